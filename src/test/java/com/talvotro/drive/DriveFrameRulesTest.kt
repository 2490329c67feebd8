/*
 * Checks two parts of frame analysis on hand-made inputs: the signal engine's decisions over a
 * timed sequence of signals, and the metrics the extractor gives for a 480 × 300 picture that is
 * black on the left and white on the right, whose values can be worked out by hand.
 */
package com.talvotro.drive

import androidx.camera.core.YuvFrame
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.Color
import java.awt.image.BufferedImage

@RunWith(RobolectricTestRunner::class)
class DriveFrameRulesTest {
  /**
   * A baseline with no text and no objects; sign and shopFront each change only their own fields,
   * so each case differs from the scene in one way.
   */
  private val scene = DriveFrameSignal(
    textCharacters = 0, textAreaRatio = 0.0, textFingerprint = "", objectCount = 0, maxObjectAreaRatio = 0.0,
    sceneChange = 0.0, contrast = 40.0, edgeDensity = 0.1, colourDensity = 0.2, exposure = 0.8, visualFingerprint = 1L,
  )
  private val sign = scene.copy(textCharacters = 12, textAreaRatio = 0.02, textFingerprint = "MAINST")
  private val shopFront = scene.copy(objectCount = 2, maxObjectAreaRatio = 0.3)

  @Test
  fun signalEngineRules() {
    val engine = DriveFrameSignalEngine()
    fun reason(signal: DriveFrameSignal, nowMs: Long, moving: Boolean = false) = engine.evaluate(signal, moving, nowMs).reason

    assertEquals("none", reason(scene, 0))
    assertEquals("text", reason(sign, 1_000))
    // 500 ms after the text capture, a new text is held back as cooldown; at 3 000 ms the same
    // text is a duplicate; at 8 600 ms it is captured again.
    assertEquals("cooldown", reason(sign.copy(textFingerprint = "BAKERY"), 1_500))
    assertEquals("duplicate", reason(sign, 3_000))
    assertEquals("text", reason(sign, 8_600))

    engine.reset()
    // A moving object is not captured on first sight; the same object 200 ms later is reported as
    // tracked_object.
    assertEquals("none", reason(shopFront, 20_000, moving = true))
    assertEquals("tracked_object", reason(shopFront, 20_200, moving = true))
    // reset also clears the cooldown, so text 100 ms after the last capture is taken at once.
    engine.reset()
    assertEquals("text", reason(sign, 20_300))
  }

  @Test
  fun metricsOfAKnownFrame() {
    val halves = BufferedImage(480, 300, BufferedImage.TYPE_INT_RGB).apply {
      createGraphics().apply {
        color = Color.WHITE
        fillRect(240, 0, 240, 300)
        dispose()
      }
    }
    val extractor = DriveFrameMetricsExtractor()
    val first = extractor.extract(YuvFrame(halves))
    // With no earlier frame the change is 1.0; an identical second frame gives 0.0.
    assertEquals(1.0, first.sceneChange, 0.0)
    assertEquals(0.0, extractor.extract(YuvFrame(halves)).sceneChange, 0.0)
    assertEquals(0.0, first.exposure, 0.0)
    // One edge in each of the 30 rows, over 30 x 47 horizontal and 29 x 48 vertical comparisons.
    assertEquals(30.0 / 2802, first.edgeDensity, 1e-9)
    // Equal halves of luma 0 and 255 have a standard deviation of 127.5, and the 1.0 tolerance
    // allows for rounding in the luma conversion.
    assertEquals(127.5, first.contrast, 1.0)
    // A grey-scale picture has no colour.
    assertEquals(0.0, first.colourDensity, 0.0)
  }
}
