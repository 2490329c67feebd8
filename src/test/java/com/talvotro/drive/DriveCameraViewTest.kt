/*
 * Mounts the camera view the way React Native would and checks the events it sends. Each test
 * draws frames into a folder, names it in the camera.frames system property, shows the view with
 * active set in a resumed activity, and pumps the main looper until the expected event arrives.
 * The cases cover a capture from the live stream, starting again after a detach and after a pause,
 * and the three error codes for a missing permission, a missing lifecycle and an empty stream. The
 * property is cleared after every test, so no test's frames reach the next.
 */
package com.talvotro.drive

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.core.app.ComponentActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reacthost.HostReactContext
import reacthost.runMainLooper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DriveCameraViewTest {
  @get:Rule val folder = TemporaryFolder()

  @After
  fun unplugCamera() {
    System.clearProperty("camera.frames")
  }

  /** Shows the camera view as React Native does, in a resumed activity, with the props active and moving. */
  private fun showCamera(activity: Activity, frames: File?, moving: Boolean = false): HostReactContext {
    // A null folder leaves the property as it was, which in reportsCameraErrors means unset for
    // the first two views.
    frames?.let { System.setProperty("camera.frames", it.path) }
    // The host is resumed with the activity before the view is made, in the same order as the
    // example host.
    val host = HostReactContext(RuntimeEnvironment.getApplication()).apply { onHostResume(activity) }
    val manager = DrivePackage().createViewManagers(host).single() as DriveCameraManager
    val view = manager.createView(7, ThemedReactContext(host, activity), null, null, null)
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("active", true, "moving", moving)))
    activity.setContentView(view)
    return host
  }

  private fun lifecycleActivity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

  private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

  @Test
  fun capturesACandidateFromTheLiveStream() {
    grantCamera()
    // Frames 00 to 02 are a plain grey road with no sign and no block, and only 03 to 09 carry the
    // sign text.
    val frames = folder.newFolder("frames")
    (0..2).forEach { drawStreet(File(frames, "0$it.png"), null, block = false) }
    (3..9).forEach { drawStreet(File(frames, "0$it.png"), "MAIN STREET BAKERY") }
    val host = showCamera(lifecycleActivity(), frames)
    // This waits up to 60 s of real time but stops as soon as a candidate event appears.
    runMainLooper(60_000) { host.named("topDriveCandidate").isNotEmpty() }

    assertEquals(1, host.named("topDriveCameraReady").size)
    assertTrue(host.named("topDriveCameraState").first().payload!!.getBoolean("ready"))
    val candidate = host.named("topDriveCandidate").single().payload!!
    assertEquals("text", candidate.getString("reason"))
    assertTrue(candidate.getInt("burstFrames") in 1..3)
    assertTrue(File(Uri.parse(candidate.getString("uri")).path!!).length() > 0)
    assertTrue(candidate.getString("uri")!!.startsWith("file://"))
    assertTrue(host.named("topDriveAnalysisStats").last().payload!!.getDouble("analyzed") >= 1.0)
    // Every event must carry tag 7, the tag given to createView.
    assertTrue(host.events.all { it.viewTag == 7 })
  }

  @Test
  fun startsAgainAfterADetachAndAPause() {
    grantCamera()
    val frames = folder.newFolder("frames")
    (0..2).forEach { drawStreet(File(frames, "0$it.png"), null, block = false) }
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val host = showCamera(activity.get(), frames)
    runMainLooper(30_000) { host.named("topDriveCameraReady").isNotEmpty() }

    // A navigator detaches the screen and restores it: the camera starts again and still analyses.
    (3..9).forEach { drawStreet(File(frames, "0$it.png"), "MAIN STREET BAKERY") }
    val view = activity.get().findViewById<DriveCameraView>(7)!!
    (view.parent as ViewGroup).apply { removeView(view); addView(view) }
    runMainLooper(60_000) { host.named("topDriveCandidate").isNotEmpty() }
    assertEquals(2, host.named("topDriveCameraReady").size)

    // The app is in the background past the 3 s stall limit: no restart or error, and ready again on resume.
    activity.pause().stop()
    host.onHostPause()
    // 6 s is twice the 3 s stall limit, yet every state event must still say ready, so a paused
    // host raises no stall.
    runMainLooper(6_000)
    assertTrue(host.named("topDriveCameraState").all { it.payload!!.getBoolean("ready") })
    activity.start().resume()
    host.onHostResume(activity.get())
    runMainLooper(30_000) { host.named("topDriveCameraReady").size == 3 }
    assertEquals(3, host.named("topDriveCameraReady").size)
  }

  @Test
  fun reportsCameraErrors() {
    val noPermission = showCamera(lifecycleActivity(), null)
    // The 1 s idle lets the first view report its permission error before CAMERA is granted;
    // granting first would give that view the permission too.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    grantCamera()
    val noLifecycle = showCamera(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
    val noFrames = showCamera(lifecycleActivity(), folder.newFolder("empty"))
    // idleFor moves Robolectric's clock 20 s at once, without the real-time waiting of
    // runMainLooper.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))

    assertEquals("camera_permission", noPermission.named("topDriveCameraError").single().payload!!.getString("code"))
    assertEquals("camera_lifecycle", noLifecycle.named("topDriveCameraError").single().payload!!.getString("code"))
    // Each host records only its own view's events, so each list must hold exactly one error.
    assertEquals("camera_stream", noFrames.named("topDriveCameraError").single().payload!!.getString("code"))
  }
}
