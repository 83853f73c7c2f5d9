/*
 * Runs the app's main screen. In onCreate it applies the saved language, restores the alert switch
 * from the "Checkdata" preferences, wires up the language picker, the switch and the share button,
 * and plays two intro animations. When the scan animation ends, it asks to make the device
 * discoverable and, unless the launch intent carried value 2, checks permissions. A granted
 * permission, the discoverable result under value 2, or the switch turned ON each reach
 * CheckBlueToothState, which starts BluetoothService or asks to enable Bluetooth and loops back
 * through onActivityResult. The preference handle and editor are created in onCreate and used by
 * every later callback, so onCreate must run first.
 */
package com.ralrenor.app

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.location.LocationManager
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.ralrenor.app.Service.BluetoothService

import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and stays null on hardware without Bluetooth; makeDiscoverable and
     * CheckBlueToothState then show a toast instead of using it.
     */
    var bluetoothAdapter: BluetoothAdapter? = null
    private var dialog: AlertDialog? = null
    /**
     * Editor over the "Checkdata" preferences, created in onCreate; the listeners save the
     * language under "lan" and the switch under "checked" through it, and the !! uses throw if
     * they run before onCreate.
     */
    var editor: SharedPreferences.Editor? = null
    internal var locationManager: LocationManager? = null
    /**
     * Opened on "Checkdata" in loadLocate and again in onCreate; CheckBlueToothState reads
     * "checked" from it, getting true when nothing was ever saved.
     */
    var sharedPreferences: SharedPreferences? = null

    var value: Int = 0

    /**
     * Read once in onCreate to set the switch; true on a fresh install because that is the default
     * passed to getBoolean.
     */
    var check = true

    /**
     * Request code that pairs the enable-Bluetooth prompt in CheckBlueToothState with its answer
     * in onActivityResult.
     */
    private val REQUEST_ENABLE_BT = 1
    /**
     * Request code that pairs the permission request in checkAppPermissions with
     * onRequestPermissionsResult.
     */
    val MY_PERMISSIONS_REQUEST = 102


    fun go_next() {
    }


    override fun onResume() {
        super.onResume()
        System.out.print("sdf")


    }

    /**
     * Falls back to "en" when no "lan" was saved, so the !! never sees null; setLocate also copies
     * the code into the separate "Settings" file.
     */
    private fun loadLocate() {
        sharedPreferences = getSharedPreferences("Checkdata", Context.MODE_PRIVATE)
        val language = sharedPreferences!!.getString("lan", "en")
        setLocate(language!!)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView so the layout is inflated with the saved locale's
        // strings.
        loadLocate()
        setContentView(R.layout.activity_main)


        sharedPreferences = getSharedPreferences("Checkdata", Context.MODE_PRIVATE)
        editor = sharedPreferences!!.edit()

        check = sharedPreferences!!.getBoolean("checked", true)


        if (check == true) {

            findViewById<TextView>(R.id.switch_text).setText("ON")
            // The switch is set before its listener is attached, so restoring the saved state does
            // not fire onCheckedChanged and start or stop the service.
            findViewById<Switch>(R.id.stop_alerat_switch).isChecked = true


        } else {

            findViewById<TextView>(R.id.switch_text).setText("OFF")
            findViewById<Switch>(R.id.stop_alerat_switch).isChecked = false


        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        findViewById<ImageView>(R.id.choses_lan).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                // Index 0 is Hindi and index 1 is English; the click handler maps these indexes to
                // the codes "hi" and "en".
                var lan: Array<String> = arrayOf("हिंदी", "English")

                var mBuilder: AlertDialog.Builder = AlertDialog.Builder(this@MainActivity)
                mBuilder.setTitle("Choose Language")
                // -1 leaves no item preselected; the lambda fires as soon as an item is tapped,
                // with no confirm button.
                mBuilder.setSingleChoiceItems(lan, -1
                ) { dialogInterface, i ->


                    if (i == 0) {
                        // Applied at once as well as saved, although the restarted activity
                        // applies it again from "lan" in loadLocate.
                        setLocate("hi");
                        editor!!.putString("lan", "hi")
                        editor!!.commit()
                        editor!!.apply()
                        // Starts a new MainActivity in place of this one so its onCreate runs
                        // loadLocate again and re-inflates the layout in the saved language.
                        intent = Intent(applicationContext, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        overridePendingTransition(0, 0)
                        startActivity(intent)
                        finish()
                    } else if (i == 1) {
                        // The English branch does not call setLocate here; the restarted activity
                        // gets English when loadLocate reads "en".
                        editor!!.putString("lan", "en")
                        editor!!.commit()
                        editor!!.apply()
                        intent = Intent(applicationContext, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        overridePendingTransition(0, 0)
                        startActivity(intent)
                        finish()
                    }


                    // Reached after finish has been called in either branch, so the dialog closes
                    // along with the outgoing activity.
                    dialogInterface.dismiss()
                }

                val mDialog: AlertDialog = mBuilder.create()
                mDialog.show()


            }
        })


        findViewById<Switch>(R.id.stop_alerat_switch).setOnCheckedChangeListener(object :


            CompoundButton.OnCheckedChangeListener {

            // The new state is saved under "checked" before CheckBlueToothState runs, because that
            // method reads the same key and stops when it is false.
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {


                if (isChecked) {
                    findViewById<TextView>(R.id.switch_text).setText("ON")
                    editor!!.putBoolean("checked", isChecked)
                    editor!!.commit()
                    editor!!.apply()
                    CheckBlueToothState()

                } else {
                    findViewById<TextView>(R.id.switch_text).setText("OFF")
                    editor!!.putBoolean("checked", isChecked)
                    editor!!.commit()
                    editor!!.apply()
                    // Turning the switch OFF stops BluetoothService directly, whether or not it
                    // was running.
                    var mIntent = Intent(getApplicationContext(), BluetoothService::class.java)
                    stopService(mIntent)
                }
            }

        })


        findViewById<LinearLayout>(R.id.Share_app).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {


                // Builds a plain-text ACTION_SEND with the install message; createChooser lets the
                // user pick the target app each time.
                var sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND

                    val str: String = "Stay 1 Meter Away." + " " + "Download App for Play Store" + '\n' + " http://play.google.com/store/apps/details?id=com.ralrenor.app"
                    putExtra(Intent.EXTRA_SUBJECT, "My application name")

                    putExtra(Intent.EXTRA_TEXT, str)
                    type = "text/plain"

                }

                startActivity(Intent.createChooser(sendIntent, "choose one"))
            }
        })

        // Kept in the class field for onActivityResult. The extra defaults to 4; only the value 2
        // skips the permission check after the intro animation.
        value = intent.getIntExtra("value", 4)

        // Only vector_scan gets a listener, so the discoverable and permission steps wait for that
        // animation, not the logo's.
        var image_logo = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_up)
        var vector_scan = AnimationUtils.loadAnimation(applicationContext, R.anim.enter)
        findViewById<ImageView>(R.id.logo).startAnimation(image_logo)
        findViewById<ImageView>(R.id.vector_image).startAnimation(vector_scan)

        vector_scan.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(p0: Animation) {

            }

            override fun onAnimationEnd(p0: Animation) {

                // Example: launched with value 2, only the discoverable prompt runs and its 1001
                // result drives the Bluetooth check; launched without the extra, value is 4 and
                // both the prompt and the permission check run.
                if (value == 2) {
                    makeDiscoverable()
                } else {
                    makeDiscoverable()
                    checkAppPermissions()
                }

            }

            override fun onAnimationRepeat(p0: Animation) {

            }

        })
    }


    /**
     * Asks the system to make the device discoverable for 3600 seconds, one hour, and the answer
     * returns to onActivityResult under request code 1001. Exceptions are caught and printed, so a
     * failure here still lets onAnimationEnd go on to checkAppPermissions.
     */
    private fun makeDiscoverable() {

        //Making your device discoverable
        try {
            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Bluetooth is not support", Toast.LENGTH_LONG).show()
            } else {
                // The prompt is only shown when the device is not already connectable and
                // discoverable. Its 1001 result checks Bluetooth only when the screen was opened
                // from the warning (value 2); otherwise the permission path does that check.
                if (bluetoothAdapter!!.scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    val discoverableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
                    startActivityForResult(discoverableIntent, 1001)
                    Log.i("Log", "Discoverable ");
                }
            }


        } catch (e: Exception) {
            e.printStackTrace();
        }

        Log.d("Fasdf",BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
    }



    /**
     * Starts BluetoothService only when an adapter exists, is enabled and the alert switch is saved
     * ON. With the switch OFF it does nothing; with Bluetooth off it asks the
     * user to enable Bluetooth, and the answer comes back to onActivityResult with
     * REQUEST_ENABLE_BT.
     */
    private fun CheckBlueToothState() {



        if (bluetoothAdapter == null) {


            Toast.makeText(this, "Bluetooth is not support", Toast.LENGTH_LONG).show()


        } else if (sharedPreferences!!.getBoolean("checked", true)) {


            if (bluetoothAdapter!!.isEnabled) {
                startService(Intent(applicationContext, BluetoothService::class.java))


            } else {


                // If the user enables Bluetooth, onActivityResult calls this method again, which
                // then finds the adapter enabled and starts the service.
                startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE_BT
                )
            }
        }
    }


    /**
     * Handles two request codes: REQUEST_ENABLE_BT from CheckBlueToothState and 1001 from
     * makeDiscoverable; any other code is passed only to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_ENABLE_BT) {

            // RESULT_CANCELED means the user refused to enable Bluetooth. The app
            // then goes to the home screen and exits the process.
            if (resultCode == RESULT_CANCELED) {
                val a = Intent(Intent.ACTION_MAIN)
                a.addCategory(Intent.CATEGORY_HOME)
                a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(a)

                System.exit(0)
                finish()

                stopService(Intent(applicationContext, BluetoothService::class.java))
            } else if (resultCode != RESULT_CANCELED) {

                // Any result other than cancel runs the check again: with Bluetooth now on it
                // starts the service, and if it is still off the enable prompt appears again.
                CheckBlueToothState()

            }
        } else if (requestCode == 1001 && value == 2) {
            CheckBlueToothState()
        }
    }


    /**
     * Goes straight to CheckBlueToothState only when all five permissions are granted; if any one
     * is missing, it either takes the rationale branch or requests all five at once.
     */
    fun checkAppPermissions() {


        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_NETWORK_STATE
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_ADMIN
            ) == PackageManager.PERMISSION_GRANTED
        ) {


            //Got Permission
            CheckBlueToothState()

        } else {
            // shouldShowRequestPermissionRationale is true only after an earlier refusal; when it
            // holds for all four of these, no request is made and the Bluetooth check runs
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
                ) &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.BLUETOOTH_ADMIN
                ) &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.BLUETOOTH
                )
            ) {

                CheckBlueToothState()

            } else {

                // The result comes back in onRequestPermissionsResult under
                // MY_PERMISSIONS_REQUEST.
                ActivityCompat.requestPermissions(
                    this, arrayOf(

                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.BLUETOOTH_ADMIN


                    ),
                    MY_PERMISSIONS_REQUEST
                )

            }
        }
    }

    /**
     * Only grantResults[0] decides the outcome, which is fine location in the order requested by
     * checkAppPermissions; a denial shows a dialog that can send the user to the app's settings.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.size > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    CheckBlueToothState()
                } else {
                    val builder =
                        AlertDialog.Builder(this@MainActivity)
                    builder.setMessage("App required some permission please enable it")
                        .setPositiveButton(
                            "Yes",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, id: Int) {
                                    openPermissionScreen()
                                }
                            })
                        .setNegativeButton(
                            "Cancle",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, id: Int) {
                                    dialog.dismiss()
                                }
                            })
                    // Kept in the dialog field; choosing the negative button only dismisses it,
                    // without starting the service.
                    dialog = builder.show()
                }
                return
            }
        }
    }

    /**
     * Targets this app's own details page by building a package URI from getPackageName; NEW_TASK
     * opens the settings screen in its own task.
     */
    fun openPermissionScreen() {
        // Open Setting screen to ask for  permissions
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getPackageName(), null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }


    // save the language
    fun setLocate(Lang: String) {
        // Sets the default Locale and overrides the base context's resources, so later string
        // lookups and inflation use this language. Views already on screen keep their text, which
        // is why the language picker restarts the activity.
        val locale = Locale(Lang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(
            config,
            baseContext.resources.displayMetrics
        )


        // This copy goes to a separate "Settings" file under "My_Lang"; loadLocate reads "lan"
        // from "Checkdata", so this copy does not restore the language here.
        val editor =
            getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
        editor.putString("My_Lang", Lang)
        editor.apply()
    }


    /**
     * Sends the user to the home screen without calling super, so back does not finish this
     * activity.
     */
    override fun onBackPressed() {
        var a = Intent(Intent.ACTION_MAIN);
        a.addCategory(Intent.CATEGORY_HOME);
        a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(a)
    }
}
