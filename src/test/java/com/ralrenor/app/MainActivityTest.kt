/*
 * Drives MainActivity under Robolectric and checks what it saves, shows and starts: the alert
 * switch, the language choice, sharing, the requests made after launch, the answers to those
 * requests and the back key. Tests launch screens through launch(), then read what the app
 * recorded with started() and startedService(). Both pop queues that keep growing across the whole
 * test, so a test often drains them before the step whose intents it inspects. The "Checkdata"
 * preferences and the default Bluetooth adapter shadow are the state that tests change between
 * launches.
 */
package com.ralrenor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.ralrenor.app.Service.BluetoothService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is Context.MODE_PRIVATE. Tests read the activity's saved "checked" and "lan" values
     * from here, or write them before a launch.
     */
    private val prefs = app.getSharedPreferences("Checkdata", 0)
    /**
     * Enabling the adapter at construction gives each test Bluetooth on. Tests that need it off
     * switch it off themselves.
     */
    private val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true) }
    /**
     * Granting all of these, together with ACCESS_NETWORK_STATE, leads to launches that request no
     * permission. Marking them as needing a rationale has the same effect.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)

    /**
     * The default intent is the app's own launcher intent, so a plain launch() matches a launcher
     * tap. setup() runs create through resume and visible, so launch-time requests have already
     * been made when it returns.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * generateSequence stops at the first null, so this empties the started-activity queue and
     * returns it newest first. Calling it and ignoring the result discards older intents.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * Pops only the newest queued service intent and returns its class name, or null when none is
     * queued.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    private fun MainActivity.switch() = findViewById<Switch>(R.id.stop_alerat_switch)

    private fun MainActivity.switchText() = findViewById<TextView>(R.id.switch_text).text

    private fun MainActivity.shareLabel() = (findViewById<LinearLayout>(R.id.Share_app).getChildAt(0) as TextView).text

    /**
     * Position 0 saves "hi" and position 1 saves "en", as the language test shows.
     */
    private fun MainActivity.chooseLanguage(item: Int) {
        findViewById<View>(R.id.choses_lan).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Choose Language", shadowOf(dialog).title)
        dialog.listView.performItemClick(null, item, item.toLong())
    }

    /**
     * Calls the result callback directly with request code 102, the code the activity uses for its
     * own permission request. It returns the dialog shown on denial, so callers can press either
     * button.
     */
    private fun deniedDialog(activity: MainActivity): AlertDialog {
        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("App required some permission please enable it", shadowOf(dialog).message)
        return dialog
    }

    @Test
    fun launchShowsTheSavedSwitchState() {
        val fresh = launch()
        // The channel id is the package name, and a plain launch creates it.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("com.ralrenor.app"))
        // No "checked" value has been saved yet, so the switch is on by default.
        assertTrue(fresh.switch().isChecked)
        assertEquals("ON", fresh.switchText())

        // commit() writes synchronously, so the next launch reads false.
        prefs.edit().putBoolean("checked", false).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, *permissions)
        val off = launch()
        assertFalse(off.switch().isChecked)
        assertEquals("OFF", off.switchText())
        // With alerts off and every permission granted, the launch starts no service.
        assertNull(startedService())
    }

    @Test
    fun alertSwitchSavesStateAndStopsOrStartsTheService() {
        val activity = launch()
        // Setting isChecked fires the switch's change listener as a tap would. It fires only on a
        // real state change.
        activity.switch().isChecked = false
        assertFalse(prefs.getBoolean("checked", true))
        assertEquals("OFF", activity.switchText())
        assertEquals(BluetoothService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        activity.switch().isChecked = true
        assertTrue(prefs.getBoolean("checked", false))
        assertEquals("ON", activity.switchText())
        assertEquals(BluetoothService::class.java.name, startedService())

        adapter.setEnabled(false)
        // The switch is already on, so it must go off before it can go on again. Otherwise no
        // listener runs.
        activity.switch().isChecked = false
        activity.switch().isChecked = true
        // With the adapter off, turning alerts on asks for Bluetooth through
        // startActivityForResult and starts no service.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertNull(startedService())
    }

    @Test
    fun languageChoiceSavesItAndRestartsTheScreenInIt() {
        launch().chooseLanguage(0)
        assertEquals("hi", prefs.getString("lan", null))
        // The language choice restarts MainActivity. Launching the newest started intent builds
        // that restarted screen in Hindi.
        val hindi = launch(started().first())
        assertEquals(MainActivity::class.java.name, hindi.intent.component!!.className)
        assertEquals("ऐप शेयर करें", hindi.shareLabel())

        hindi.chooseLanguage(1)
        assertEquals("en", prefs.getString("lan", null))
        assertEquals("Share app", launch(started().first()).shareLabel())
    }

    @Test
    fun shareOpensAChooserForTheStoreLink() {
        launch().findViewById<View>(R.id.Share_app).performClick()
        val chooser = started().first()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT. Only the end of the
        // shared text, the store link, is asserted.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("http://play.google.com/store/apps/details?id=com.ralrenor.app"))
    }

    @Test
    fun introEndAsksForVisibilityThenPermissionsUnlessOpenedFromTheWarning() {
        val activity = launch()
        val discoverable = started().single { it.action == BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE }
        // The discoverable duration asked for is 3600 seconds. The permission request that follows
        // uses code 102.
        assertEquals(3600, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0))
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)

        // Extra "value" 2 is what the service's notification puts on its tap intent. With it,
        // launch asks only for visibility and requests no permission.
        val fromWarning = launch(Intent(app, MainActivity::class.java).putExtra("value", 2))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, started().single().action)
        assertNull(shadowOf(fromWarning).lastRequestedPermission)

        // Once the adapter reports connectable-discoverable mode, launch makes no visibility
        // request.
        adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        launch()
        assertTrue(started().none { it.action == BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE })
    }

    @Test
    fun permissionsGrantedStartTheServiceAndADenialOffersTheSettings() {
        val activity = launch()
        // Discards the launch-time intents so that the settings intent is the newest one.
        started()
        deniedDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the button's click handling run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = started().first()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.ralrenor.app", settings.dataString)

        val dialog = deniedDialog(activity)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The negative button only dismisses the dialog and starts nothing.
        assertTrue(started().isEmpty())

        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(BluetoothService::class.java.name, startedService())

        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        // With rationale set for every permission, launch requests nothing but still starts the
        // service.
        assertNull(shadowOf(launch()).lastRequestedPermission)
        assertEquals(BluetoothService::class.java.name, startedService())

        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, *permissions)
        assertNull(shadowOf(launch()).lastRequestedPermission)
        assertEquals(BluetoothService::class.java.name, startedService())
    }

    @Test
    fun bluetoothAnswersStartTheServiceOrEndTheApp() {
        val activity = launch(Intent(app, MainActivity::class.java).putExtra("value", 2))
        // The discoverable request returns the granted duration as its result code, so 3600 here
        // means accepted. That answer starts the service.
        shadowOf(activity).receiveResult(started().single(), 3600, null)
        assertEquals(BluetoothService::class.java.name, startedService())

        adapter.setEnabled(false)
        activity.switch().isChecked = false
        activity.switch().isChecked = true
        val enable = shadowOf(activity).nextStartedActivityForResult.intent
        adapter.setEnabled(true)
        // The adapter is re-enabled before the RESULT_OK answer, and that answer starts the
        // service.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null)
        assertEquals(BluetoothService::class.java.name, startedService())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, *permissions)
        adapter.setEnabled(false)
        started()
        val normal = launch()
        val asked = started()
        // With all permissions granted and Bluetooth off, a normal launch asks to enable it
        // exactly once, next to the discoverable request.
        assertEquals(1, asked.count { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE })
        // Answering the discoverable request does not ask to enable Bluetooth again.
        shadowOf(normal).receiveResult(asked.single { it.action == BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE }, 3600, null)
        assertTrue(started().none { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE })

        var exit: Int? = null
        // A refused enable request makes the activity call System.exit. This manager records the
        // status and throws instead, so the test JVM keeps running. Its empty checkPermission lets
        // the manager be installed and removed.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exit = status
                throw SecurityException("exit")
            }
        })
        try {
            shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null)
        } catch (expected: SecurityException) {
        } finally {
            // The manager is removed in finally so that later tests run without it.
            System.setSecurityManager(null)
        }
        assertEquals(0, exit)
        // The exit throws before anything after it can run, so the home intent must have been
        // started before System.exit.
        assertTrue(started().first().hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun backGoesHomeWithoutFinishing() {
        val activity = launch()
        // Both down and up are dispatched, as a real key press sends both.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        val home = started().first()
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }
}
