// The example: the host's part, and no more. Under Robolectric it does what the phone and React Native do:
// installs the stand-in secure hardware, sends the sticky battery broadcast, makes the React context, takes
// the modules and the view manager from the two packages, calls each @ReactMethod and shows the camera view
// in a LifecycleOwner activity with CAMERA granted, printing what each job resolves, rejects or emits.
// Inputs (-D): canonical, battery (tenths of a degree), image (a file), camera.frames (a folder), seconds.
import android.Manifest
import android.content.Intent
import android.os.BatteryManager
import androidx.core.app.ComponentActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.talvotro.devicekey.DeviceKeyModule
import com.talvotro.devicekey.DeviceKeyPackage
import com.talvotro.drive.DriveCameraManager
import com.talvotro.drive.DriveFrameAnalyzerModule
import com.talvotro.drive.DrivePackage
import keystore.AndroidKeyStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reacthost.HostPromise
import reacthost.HostReactContext
import reacthost.runMainLooper
import java.io.File
import java.security.Security

/**
 * Runs under Robolectric as a JUnit test with no assertions, so its only output is the printed
 * lines, or an exception when a lookup or wait fails.
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostExample {
  /**
   * A blank property counts as absent, and the elvis branch prints a skip notice and still yields
   * null, so each caller's ?.let skips its step.
   */
  private fun input(name: String): String? =
    System.getProperty(name)?.takeIf { it.isNotBlank() } ?: null.also { println("$name: not given, skipped") }

  /**
   * await pumps the main looper until the promise settles and throws after 60 s; a null code is
   * read as a resolution.
   */
  private fun show(job: String, promise: HostPromise) {
    promise.await()
    println(if (promise.code == null) "$job resolved ${promise.value}" else "$job rejected ${promise.code}: ${promise.message}")
  }

  @Test
  fun run() {
    // Installed before the first key call, because DeviceKeyModuleTest shows that getRegistration
    // and sign reject without this provider.
    Security.addProvider(AndroidKeyStoreStandIn())
    val app = RuntimeEnvironment.getApplication()
    input("battery")?.let {
      // Sent sticky so it is still there when batteryTemperatureC asks later, so -Dbattery=315
      // reads back as 31.5; a value that is not a number throws NumberFormatException.
      app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, it.toInt()))
    }
    val host = HostReactContext(app) { println("event ${it.name} ${it.payload}") }
    val modules = (DeviceKeyPackage().createNativeModules(host) + DrivePackage().createNativeModules(host)).associateBy { it.name }
    val deviceKey = modules.getValue(DeviceKeyModule.NAME) as DeviceKeyModule
    val analyzer = modules.getValue(DriveFrameAnalyzerModule.NAME) as DriveFrameAnalyzerModule

    show("getRegistration", HostPromise().also(deviceKey::getRegistration))
    input("canonical")?.let { canonical -> show("sign", HostPromise().also { deviceKey.sign(canonical, it) }) }
    show("batteryTemperatureC", HostPromise().also(analyzer::batteryTemperatureC))
    input("image")?.let { image -> show("analyze", HostPromise().also { analyzer.analyze("file://" + File(image).absolutePath, it) }) }

    if (input("camera.frames") == null) return
    // Granted before the view exists, because the camera test shows that a view made without the
    // grant reports camera_permission.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // A ComponentActivity because the camera test shows that a plain Activity makes the view
    // report camera_lifecycle.
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    host.onHostResume(activity)
    val manager = DrivePackage().createViewManagers(host).single { it.name == DriveCameraManager.REACT_CLASS } as DriveCameraManager
    // The tag 1 comes back as viewTag on every event this view sends.
    val view = manager.createView(1, ThemedReactContext(host, activity), null, null, null)
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("active", true, "moving", false)))
    activity.setContentView(view)
    // This waits in real time, not only in looper time: the default of 10 seconds keeps the run
    // busy for 10 000 ms.
    runMainLooper((input("seconds") ?: "10").toLong() * 1000)
    println("camera: ${host.events.size} events")
  }
}
