/*
 * Draws street pictures with AWT and checks the frame analyzer module on them. A saved frame with
 * a three-word shop sign must come back promising with its text as fingerprint, and a lone STOP
 * must not. It also checks the rejection codes for a non-file URI and for bytes that are not an
 * image, the battery temperature read from the sticky broadcast in tenths of a degree, and the
 * rules of DriveTextSignalPolicy called directly.
 */
package com.talvotro.drive

import android.content.Intent
import android.os.BatteryManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reacthost.HostPromise
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Draws a street picture: a grey road, a shop sign with the text (if any) and a red block beside it. */
internal fun drawStreet(file: File, text: String?, block: Boolean = true): File {
  // 640 × 360 RGB; the whole frame is painted light grey first, and everything else is drawn on
  // top.
  val picture = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
  picture.createGraphics().apply {
    color = Color(200, 200, 200)
    fillRect(0, 0, 640, 360)
    if (block) {
      color = Color(200, 30, 30)
      // The red block spans x 470 to 599 and y 180 to 329, below and right of the sign panel, so
      // it never covers the text; the sign test expects at least one object.
      fillRect(470, 180, 130, 150)
    }
    if (text != null) {
      color = Color.WHITE
      // A white panel from x 20 to 619 and y 40 to 139, with black bold 44-point text whose
      // baseline is at y 108.
      fillRect(20, 40, 600, 100)
      color = Color.BLACK
      font = Font(Font.SANS_SERIF, Font.BOLD, 44)
      drawString(text, 40, 108)
    }
    dispose()
  }
  ImageIO.write(picture, "png", file)
  return file
}

@RunWith(RobolectricTestRunner::class)
class DriveFrameAnalyzerModuleTest {
  @get:Rule val folder = TemporaryFolder()
  private val context = RuntimeEnvironment.getApplication()
  private val module = DrivePackage().createNativeModules(BridgeReactContext(context)).single() as DriveFrameAnalyzerModule

  /**
   * await is needed here because analyze settles only after the main looper runs, while
   * batteryTemperatureC is read straight away below.
   */
  private fun analyze(uri: String) = HostPromise().also { module.analyze(uri, it) }.await()

  @Test
  fun analyzesASavedFrame() {
    val sign = analyze("file://" + drawStreet(folder.newFile("sign.png"), "MAIN STREET BAKERY").path).value as ReadableMap
    assertTrue(sign.getBoolean("promising"))
    assertEquals("credible_text", sign.getString("reason"))
    assertEquals("MAIN STREET BAKERY", sign.getString("textFingerprint"))
    assertEquals(3, sign.getInt("tokenCount"))
    assertTrue(sign.getInt("objectCount") >= 1)

    val stop = analyze("file://" + drawStreet(folder.newFile("stop.png"), "STOP").path).value as ReadableMap
    assertFalse(stop.getBoolean("promising"))
    // A single common road word is not promising even when it is clearly drawn.
    assertEquals("generic_road_text", stop.getString("reason"))
  }

  @Test
  fun rejectsWhatItCannotAnalyze() {
    assertEquals("invalid_uri", analyze("content://media/external/images/1").code)
    val notAnImage = folder.newFile("frame.jpg").apply { writeText("not an image") }
    assertEquals("image_decode", analyze("file://" + notAnImage.path).code)
  }

  @Test
  fun readsTheStickyBatteryTemperature() {
    assertEquals("battery_temperature", HostPromise().also(module::batteryTemperatureC).code)
    context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
    // 315 tenths of a degree reads as 31.5; before any sticky broadcast the call rejects.
    assertEquals(31.5, HostPromise().also(module::batteryTemperatureC).value)
  }

  @Test
  fun textPolicyRules() {
    assertEquals("no_text", DriveTextSignalPolicy.evaluate("  ", 0.1).reason)
    // The same words pass at the 0.1 area ratio used elsewhere, so only the tiny 0.0006 area
    // rejects them.
    assertEquals("text_too_small", DriveTextSignalPolicy.evaluate("MAIN STREET", 0.0006).reason)
    // Three capitals alone are weak, while two lower-case words pass, and so does one hyphenated
    // word.
    assertEquals("weak_text", DriveTextSignalPolicy.evaluate("ABC", 0.1).reason)
    assertTrue(DriveTextSignalPolicy.evaluate("ab cde", 0.1).promising)
    assertTrue(DriveTextSignalPolicy.evaluate("U-Haul", 0.1).promising)
    // Fifteen words are capped at 12 tokens, and the fingerprint keeps their original order,
    // starting WORD1 WORD2.
    val long = DriveTextSignalPolicy.evaluate((1..15).joinToString(" ") { "WORD$it" }, 0.1)
    assertEquals(12, long.tokenCount)
    assertEquals("WORD1 WORD2", long.fingerprint.take(11))
  }
}
