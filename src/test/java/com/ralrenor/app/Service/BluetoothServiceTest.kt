/*
 * Tests BluetoothService as built from the intent that MainActivity's switch sends. Main-looper
 * time is then advanced to drive the service's repeated checks: discovery, a foreground
 * notification that follows adapter state and language, an alarm for a near phone, teardown, and
 * showNotification. found() acts as the adapter by broadcasting ACTION_FOUND for one fixed device
 * with a chosen class and signal strength. The service reads the same "Checkdata" preferences and
 * adapter shadow, so a test changes them and then passes time for the service to react.
 */
package com.ralrenor.app.Service

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.AudioManager
import android.os.Vibrator
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import com.ralrenor.app.MainActivity
import com.ralrenor.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BluetoothServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("Checkdata", 0)
    private val bluetooth = BluetoothAdapter.getDefaultAdapter()
    private val adapter = shadowOf(bluetooth).apply { setEnabled(true) }
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val audio = app.getSystemService(AudioManager::class.java)

    init {
        // Every file the shadow media player loads reports a 2000 ms duration and no preparation
        // delay, so the service's ring can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
    }

    /** The service as the host builds it from the intent that MainActivity's switch started. */
    private fun startService(): ServiceController<BluetoothService> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The switch starts on, so it is turned off and then on to make the activity start the
        // service.
        activity.findViewById<Switch>(R.id.stop_alerat_switch).apply { isChecked = false; isChecked = true }
        // Only create() runs on the service built from the intent, so everything checked here
        // follows from onCreate and later timed work.
        return Robolectric.buildService(BluetoothService::class.java, shadowOf(app).nextStartedService).create()
    }

    /**
     * Runs the tasks due on the main looper within the given time. The tests use 1500 ms as enough
     * for one round of the service's checks.
     */
    private fun passTime(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun BluetoothService.title() = shadowOf(this).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)

    private fun found(deviceClass: Int, rssi: Int) {
        val device = bluetooth.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setBluetoothClass(BluetoothClass(deviceClass))
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()))
        // passTime(0) runs the queued broadcast, so the receiver has handled the device when
        // found() returns.
        passTime(0)
    }

    @Test
    fun serviceDiscoversAndItsNotificationFollowsTheAdapter() {
        val service = startService().get()
        assertTrue(bluetooth.isDiscovering)
        // The adapter is not yet discoverable, so the notification asks for visibility. Its tap
        // intent opens MainActivity with value 2.
        assertEquals("Allow Bluetooth visibility", service.title())
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(2, tap.getIntExtra("value", 0))

        adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        passTime(1500)
        assertEquals(R.layout.notiction_keep_distance, shadowOf(service).lastForegroundNotification.contentView.layoutId)

        adapter.setEnabled(false)
        // 200 ms is already enough for the title to follow the adapter turning off.
        passTime(200)
        assertEquals("Turn on Bluetooth", service.title())
    }

    @Test
    fun hindiUsesItsOwnNotificationLayoutAndText() {
        prefs.edit().putString("lan", "hi").commit()
        adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        // With "lan" set to "hi" and the adapter discoverable, the first notification uses the
        // Hindi layout.
        val view = shadowOf(startService().get()).lastForegroundNotification.contentView
        assertEquals(R.layout.notifation_custom, view.layoutId)
        // apply() inflates the RemoteViews into a real view so that its text can be read.
        assertEquals("1 मीटर की दूरी बनाए रखें", view.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.maintain).text)
    }

    @Test
    fun discoveryRestartsEachTickAndRingingStopsWhenAlertsOrBluetoothGoOff() {
        val service = startService().get()
        // Discovery is cancelled by hand, and one tick later it is running again.
        bluetooth.cancelDiscovery()
        passTime(1500)
        assertTrue(bluetooth.isDiscovering)

        service.ring!!.play()
        prefs.edit().putBoolean("checked", false).commit()
        // Turning alerts off in preferences stops a playing ring within one tick. So does turning
        // the adapter off.
        passTime(1500)
        assertFalse(service.ring!!.isPlaying)

        prefs.edit().putBoolean("checked", true).commit()
        service.ring!!.play()
        adapter.setEnabled(false)
        passTime(1500)
        assertFalse(service.ring!!.isPlaying)
        adapter.setEnabled(true)
        bluetooth.cancelDiscovery()
        passTime(1500)
        assertTrue(bluetooth.isDiscovering)
    }

    @Test
    fun nearPhoneRingsVibratesAndNotifiesOnce() {
        val service = startService().get()
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0)
        // A smart phone at -58 dBm stops discovery and sets the ring volume to its maximum. It
        // also vibrates for 2000 ms, plays the ring and posts notification id 3.
        found(BluetoothClass.Device.PHONE_SMART, -58)
        assertFalse(bluetooth.isDiscovering)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING))
        assertEquals(2000, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertTrue(service.ring!!.isPlaying)
        assertEquals("Please maintain 1 meter distance", notifications.getNotification(3).extras.getString(Notification.EXTRA_TITLE))

        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0)
        // The same device found again, even at a stronger -40, leaves the volume at 0, so the
        // alarm is not raised a second time.
        found(BluetoothClass.Device.PHONE_CELLULAR, -40)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING))
    }

    @Test
    fun weakSignalOrOtherDeviceRaisesNoAlarm() {
        val service = startService().get()
        // -59 dBm is one step weaker than the -58 that raised the alarm, and it raises none. A
        // laptop raises none even at -40.
        found(BluetoothClass.Device.PHONE_SMART, -59)
        found(BluetoothClass.Device.COMPUTER_LAPTOP, -40)
        assertTrue(bluetooth.isDiscovering)
        assertFalse(service.ring!!.isPlaying)
        assertNull(notifications.getNotification(3))
    }

    @Test
    fun destroyStopsTheRingTheReceiverAndTheTimer() {
        // Threads are recorded before the start so that the one new thread named "Timer", as
        // java.util.Timer names its threads, can be singled out as the service's.
        val threads = Thread.getAllStackTraces().keys
        val controller = startService()
        val timer = Thread.getAllStackTraces().keys.single { it !in threads && it.name.startsWith("Timer") }
        val service = controller.get()
        service.ring!!.play()
        controller.destroy()
        passTime(1500)
        // Waits up to one second for the timer thread to end after destroy.
        timer.join(1000)
        assertFalse(timer.isAlive)
        assertFalse(service.ring!!.isPlaying)
        // Compared by identity, so this checks that the service's own receiver object is no longer
        // registered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === service.ActionFoundReceiver })
    }

    @Test
    fun showNotificationPostsOnItsOwnChannel() {
        startService().get().showNotification("From", "Text", Intent(app, MainActivity::class.java), 7)
        val notification = notifications.getNotification(7)
        // Uses the given id 7 and its own channel "my_channel_id_01", apart from the package-named
        // channel that MainActivity creates.
        assertEquals("my_channel_id_01", notification.channelId)
        assertEquals("From", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT))
    }
}
