/*
 * Runs a Bluetooth proximity alarm as a foreground service. It repeatedly starts classic
 * discovery, and when a found device reports a phone class with signal strength at or above -58
 * dBm, it raises the ring stream to maximum, vibrates, plays an alert sound and posts a warning.
 * Two main-thread loops drive it: checkRunnable re-reads the "checked" preference every
 * notify_interval and either starts discovery or silences the alarm, while refreshRunnable
 * rebuilds the foreground notification every 200 ms. ActionFoundReceiver handles discovery results
 * and shares the adapter and Ringtone with those loops. onCreate starts both loops, and onDestroy
 * removes them, stops the sound and unregisters the receiver.
 */
package com.ralrenor.app.Service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.ralrenor.app.MainActivity
import com.ralrenor.app.R

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class BluetoothService : Service() {
    private val mHandler = Handler()   // Handler on the thread that creates the service
    private val mRefreshHandler = Handler()
    private var mTimer: Timer? = null  // Timer Object
    /**
     * Mirrors the "checked" preference in "Checkdata" and defaults to true when the key is
     * missing; it is re-read on every checkRunnable tick, so a settings change takes effect within
     * one interval.
     */
    var check: Boolean = true
    var stopOnBluetoothOff: Boolean = true
    var wasRinging: Boolean = true
    /**
     * Set to true on the first refreshRunnable tick and never set back to false in this class.
     */
    var send: Boolean = false

    /**
     * Period in milliseconds: the first delay for both loops and the repeat delay of
     * checkRunnable, while refreshRunnable repeats every 200 ms instead.
     */
    var notify_interval: Long = 1500
    var intent: Intent? = null
    /**
     * Language code read from the "lan" preference, "en" when absent; the value "hi" selects a
     * different notification layout in check_bluetooth.
     */
    var lan = ""
    var bluetoothAdapter: BluetoothAdapter? = null

    var sharedPreferences: SharedPreferences? = null
    var ring: Ringtone? = null

    override fun onCreate() {
        super.onCreate()
        loadLocate()
        sharedPreferences = getSharedPreferences("Checkdata", Context.MODE_PRIVATE)
        sharedPreferences!!.edit()
        check = sharedPreferences!!.getBoolean("checked", true)
        // One Ringtone built from a raw resource URI is shared: the receiver plays it, and
        // checkAlertSetting, CheckBlueToothState and onDestroy stop it.
        val defaultSound: Uri = Uri.parse("android.resource://${ packageName }/" + R.raw.alert)
        ring = RingtoneManager.getRingtone(applicationContext, defaultSound)
        mTimer = Timer()   // recreate new timer
        // Runs once after notify_interval; the timer is later cancelled in CheckBlueToothState and
        // onDestroy, and cancelling an already cancelled Timer has no effect.
        mTimer!!.schedule(EmptyTimerTask(), notify_interval)  // schedule a one-shot task
        intent = Intent(str_receiver);
        // intent to send
        mRefreshHandler.postDelayed(refreshRunnable, notify_interval)   // initiate the schedules task

        // Both loops first run only after notify_interval on this same main looper, so
        // bluetoothAdapter, assigned synchronously below in onCreate, is set before either runs.
        mHandler.postDelayed(checkRunnable, notify_interval)   // initiate the schedules task
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Registered once here, again on every refreshRunnable tick, and unregistered once in
        // onDestroy.
        registerReceiver(ActionFoundReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        // With checking off at start, no foreground notification is posted here; refreshRunnable
        // posts it on its first run.
        if (check) {
            CheckBlueToothState()
            check_bluetooth()
        }
    }

    /**
     * Called from onCreate and from every check_bluetooth, so notification text follows a language
     * change within one refresh tick of about 200 ms.
     */
    private fun loadLocate() {
        sharedPreferences =
            getSharedPreferences("Checkdata", Context.MODE_PRIVATE)
        lan = sharedPreferences!!.getString("lan", "en").toString()
        setLocate(lan)
    }

    /**
     * Sets the process-wide default Locale and pushes it into the base context's resources, so
     * later resources.getString calls in this service resolve in that language.
     */
    private fun setLocate(lang: String?) {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(
            config,
            baseContext.resources.displayMetrics
        )
    }

    /**
     * Starts a discovery round when Bluetooth is on and idle; when Bluetooth is off, the
     * stopOnBluetoothOff flag makes the stop happen once.
     */
    private fun CheckBlueToothState() {
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not support", Toast.LENGTH_LONG).show()
        } else {
            if (bluetoothAdapter!!.isEnabled) {
                // While a discovery round is still running, nothing new is started, and the next
                // checkRunnable tick tries again.
                if (bluetoothAdapter!!.isDiscovering) {
                    System.out.print("asdf")
                } else {
                    // wasRinging records whether the alarm was already sounding when this round
                    // began.
                    if (ring!!.isPlaying) {
                        System.out.print("asdf")
                        wasRinging = true
                    } else {
                        wasRinging = false
                        System.out.print("asdfa")
                    }
                    // startDiscovery returns at once; each device found arrives later as an
                    // ACTION_FOUND broadcast handled by ActionFoundReceiver.
                    bluetoothAdapter!!.startDiscovery()
                }
            } else {
                // The ring stops and the timer is cancelled once while the service lives. The
                // removal does not hold: checkRunnable posts itself again after this returns, so
                // the check goes on and restarts discovery once Bluetooth is back on.
                if (stopOnBluetoothOff) {
                    stopOnBluetoothOff = false
                    if (ring!!.isPlaying) {
                        ring!!.stop()
                    }
                    mTimer!!.cancel()
                    mHandler.removeCallbacks(checkRunnable)
                }
            }
        }
    }

    /**
     * Every 200 ms this posts the foreground notification again and registers the receiver again,
     * so changes in adapter state or discoverability show up within about 200 ms.
     */
    val refreshRunnable: Runnable = object : Runnable {
        override fun run() {
            check_bluetooth()
            registerReceiver(ActionFoundReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
            // Trace: on the first tick send is false, so the condition holds and send becomes
            // true; after that it is only set to true again when the device is discoverable, so
            // send stays true.
            if (!(bluetoothAdapter!!.scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE && send)) {
                send = true
                System.out.print("sdfa")
            }
            mRefreshHandler.postDelayed(this, 200)
        }
    }

    /**
     * Chooses one of two foreground notifications, both posted with id 1 so each call replaces the
     * previous one: a warning when Bluetooth is off or the device is not connectable and
     * discoverable, otherwise the keep-distance view.
     */
    fun check_bluetooth() {
        loadLocate()
        var message: String

        var customView: RemoteViews
        if (bluetoothAdapter!!
                .scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE || !bluetoothAdapter!!.isEnabled
        ) {
            // Turning Bluetooth on is asked first; the visibility text appears only when the
            // adapter is enabled but not discoverable.
            if (!bluetoothAdapter!!.isEnabled) message = resources.getString(R.string.trun_on_bluetooth) else
                message = resources.getString(R.string.allow_visiblty)
            val notificationIntent = Intent(applicationContext, MainActivity::class.java)
            // Both branches request code 0 for the same activity, so they share one PendingIntent,
            // and FLAG_UPDATE_CURRENT swaps its extras; only this branch adds "value" = 2.
            notificationIntent.putExtra("value", 2)
            val notify: Notification
            val pendingIntent: PendingIntent?
            pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            notify =
                NotificationCompat.Builder(this, App.CHANNEL_ID).setContentTitle(message)
                    .setShowWhen(false).setLocalOnly(true)
                    .setAutoCancel(true).setColor(resources.getColor(R.color.red))
                    .setSmallIcon(R.drawable.icon).setDefaults(0).setContentIntent(pendingIntent)
                    .build()
            // Clears the notification's own sound; together with setDefaults(0), this keeps the
            // warning silent on every 200 ms refresh.
            notify.sound = null
            startForeground(1, notify)
        } else {
            // "hi" gets notifation_custom and every other language gets notiction_keep_distance;
            // both layouts are filled through the same two text ids.
            if (lan == "hi") {
                customView = RemoteViews(packageName, R.layout.notifation_custom)
            } else {
                customView = RemoteViews(packageName, R.layout.notiction_keep_distance)
            }
            customView.setTextViewText(R.id.prowed_by, resources.getString(R.string.powered))
            customView.setTextViewText(R.id.maintain, resources.getString(R.string.Maintainmeter))
            val notificationIntent = Intent(this, MainActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, App.CHANNEL_ID)
                    .setContentTitle("1 Meter").setAutoCancel(true).setDefaults(0)
                    .setCustomContentView(customView).setSmallIcon(R.drawable.icon).setContentIntent(
                        pendingIntent
                    )
            startForeground(1, builder.build())
        }
    }

    /**
     * Posts a max-priority notification with default sound, vibration and lights on its own
     * channel "my_channel_id_01", creating that channel again on each call on API 26 and above;
     * tapping it fires the given intent through request code 1.
     */
    fun showNotification(from: String, notification: String, intent: Intent, id: Int) {
        val pendingIntent =
            PendingIntent.getActivity(applicationContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = "my_channel_id_01"
        val notificationManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                channelId, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT
            )

            // Configure the notification channel.
            mChannel.description = "Channel description"

            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.vibrationPattern = longArrayOf(50, 500, 50, 500)
            mChannel.enableVibration(true)
            notificationManager.createNotificationChannel(mChannel)
        }

        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, channelId).setContentTitle(from) // required
                .setContentText(notification) // required
                .setTicker("Hearty365").setContentInfo("Info").setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent).setAutoCancel(true).setDefaults(
                    Notification.DEFAULT_ALL
                )
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        applicationContext.resources,
                        R.drawable.meterico
                    )
                )

        notificationManager.notify(id, notificationBuilder.build())
    }

    /**
     * Runs on the Timer's own thread and only hands an empty block to the main-thread handler.
     */
    inner class EmptyTimerTask : TimerTask() {
        override fun run() {
            mHandler.post { }
        }
    }

    /**
     * Re-checks the Bluetooth state every notify_interval milliseconds.
     */
    val checkRunnable: Runnable = object : Runnable {
        override fun run() {
            checkAlertSetting()
            mHandler.postDelayed(this, notify_interval)
        }
    }




    /**
     * Re-reading the preference on every tick lets a toggle made elsewhere apply on the next tick;
     * when unchecked, no new discovery starts and a ringing alarm is silenced.
     */
    private fun checkAlertSetting() {
        sharedPreferences = getSharedPreferences("Checkdata", Context.MODE_PRIVATE)
        sharedPreferences!!.edit()
        check = sharedPreferences!!.getBoolean("checked", true)
        if (check) {
            CheckBlueToothState()
        } else {
            if (ring!!.isPlaying) {
                ring!!.stop()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Removing both loops first means no later tick can repost the notification or restart
     * discovery after the timer and sound are stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacks(checkRunnable)
        mRefreshHandler.removeCallbacks(refreshRunnable)
        mTimer!!.cancel()
        if (ring!!.isPlaying) {
            ring!!.stop()
        }
        unregisterReceiver(ActionFoundReceiver)

    }

    /**
     * Only ACTION_FOUND is in the filter this receiver is registered with.
     */
    val ActionFoundReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                Log.d("fs", "dsf");
            }
            if (BluetoothDevice.ACTION_FOUND == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // When the RSSI extra is missing, rssi is Short.MIN_VALUE (-32768), far below the
                // threshold, so that result never triggers the alarm.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                Log.d(
                    "sadf", device.name + "\n" + device.address + "\n"
                            + device.bluetoothClass + "\n" + device.bondState + rssi
                );
                val bluetooth_class = device.bluetoothClass
                // Only the four phone device classes count; headsets, computers and other classes
                // are ignored whatever their signal.
                if (bluetooth_class.deviceClass==BluetoothClass.Device.PHONE_SMART ||
                      bluetooth_class.deviceClass==BluetoothClass.Device.PHONE_CELLULAR ||
                      bluetooth_class.deviceClass==BluetoothClass.Device.PHONE_CORDLESS ||
                      bluetooth_class.deviceClass==BluetoothClass.Device.PHONE_ISDN
                ) {
                    // The threshold is in dBm, so a phone at -50 triggers the alarm and one at -70
                    // does not. Discovery is cancelled at once, and while alerts stay enabled,
                    // checkRunnable starts a fresh round on its next tick, up to 1500 ms later.
                    if (rssi >= -58) {
                        bluetoothAdapter!!.cancelDiscovery()
                        Log.d("safd", "Phone")
                        if (rssi >= -58) {
                            Log.d(
                                "sadf", device.name + "\n" + device.address + "\n"
                                        + device.bluetoothClass + "\n" + device.bondState + rssi
                            );
                            val mNotification = 3
                            val mNotifyManager: NotificationManagerCompat =
                                NotificationManagerCompat.from(context)
                            // If the sound is already playing, volume, vibration and playback are
                            // left alone, but the warning notification below is still posted
                            // again.
                            if (ring!!.isPlaying) {
                                System.out.print("Play")
                            } else {
                                try {
                                    // Sets the ring stream to its maximum with flags 0, so no
                                    // volume UI appears; any exception is caught and printed, so
                                    // vibration and playback still follow.
                                    val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
                                    audioManager
                                        .setStreamVolume(
                                            AudioManager.STREAM_RING,
                                            audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                                            0
                                        )
                                } catch (e: Exception) {
                                    System.out.print(e)
                                }
                                val vibrator =
                                    getSystemService(VIBRATOR_SERVICE) as Vibrator
                                // VibrationEffect needs API 26; older devices use the duration
                                // overload, and both vibrate for 2000 ms.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(
                                        VibrationEffect.createOneShot(
                                            2000,
                                            VibrationEffect.DEFAULT_AMPLITUDE
                                        )
                                    )
                                } else {
                                    vibrator.vibrate(2000)
                                }  //deprecated in API 26
                                ring!!.play()
                            }
                            // The fixed id 3 makes repeated alerts replace a single notification
                            // instead of stacking.
                            mNotifyManager
                                .notify(
                                    mNotification, NotificationCompat.Builder(
                                        applicationContext,
                                        App.CHANNEL_ID
                                    )
                                        .setDefaults(0).setContentTitle(
                                            resources
                                                .getString(R.string.plz_mantrin)
                                        )
                                        .setSmallIcon(R.drawable.icon)
                                        .setColor(resources.getColor(R.color.red))
                                        .build()
                                )

                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Action string for the Intent built in onCreate.
         */
        var str_receiver = "servicetutorial.service.receiver"
    }
}
