/*
 * Looks up the launcher intent's activity class by name and builds it with that intent. It then
 * advances two seconds of main-looper time so delayed work runs before anything is read. The
 * window's TextView texts are gathered by walking the view tree, and the recorded intent queues
 * are drained and printed. Finally, the laid-out decor view is drawn into a bitmap.
 */
package com.ralrenor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start, not a test: opens the app as a launcher tap does in Robolectric, the phone's
 * stand-in here, prints the screen's texts and the intents the app sent, and writes
 * target/screen.png. Run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The entry activity comes from the launcher intent's component, so it follows the
        // manifest rather than a fixed class.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val root = activity.window.decorView
        // Walks depth first. A TextView, including any subclass such as a button or switch, gives
        // its own text and is not descended. Other non-group views give nothing.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("Application: ${app.javaClass.name}, activity: ${activity.javaClass.name}")
        println("On screen: ${texts(root)}")
        val shadow = shadowOf(app)
        // The queues pop newest first, so reversing prints intents in the order they were sent.
        // Reading them also empties them.
        generateSequence { shadow.nextStartedActivity }.toList().reversed().forEach { println("Started activity: $it") }
        generateSequence { shadow.nextStartedService }.toList().reversed().forEach { println("Started service: $it") }
        // The bitmap takes the decor view's laid-out size, and native graphics mode lets draw()
        // fill real pixels. PNG is lossless, so the quality value 100 has no effect.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
