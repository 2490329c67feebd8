/*
 * Gives JS two promise-based calls: a battery temperature reading, and an on-device analysis of
 * one saved camera frame. Analysis decodes the file and starts ML Kit text recognition and object
 * detection on it together. It waits for both, then resolves with area ratios and the verdict from
 * DriveTextSignalPolicy. Any failure rejects instead of returning a partial result, and both
 * clients are closed once the tasks finish.
 */
package com.talvotro.drive

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import kotlin.math.max

@ReactModule(name = DriveFrameAnalyzerModule.NAME)
internal class DriveFrameAnalyzerModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  companion object {
    const val NAME = "TalvoTroDriveFrameAnalyzer"
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun batteryTemperatureC(promise: Promise) {
    // Passing a null receiver reads the sticky battery broadcast without registering anything.
    val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    // Int.MIN_VALUE marks both a missing intent and a missing extra, so both cases reject below.
    val tenthsCelsius =
      batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        ?: Int.MIN_VALUE
    if (tenthsCelsius == Int.MIN_VALUE) {
      promise.reject("battery_temperature", "Battery temperature is unavailable.")
      return
    }
    // The extra is in tenths of a degree, so 312 resolves as 31.2.
    promise.resolve(tenthsCelsius / 10.0)
  }

  @ReactMethod
  fun analyze(uriValue: String, promise: Promise) {
    val uri = runCatching { Uri.parse(uriValue) }.getOrNull()
    // Only file-scheme URIs pass, so content or http URIs and unparsable strings reject before any
    // decoding.
    if (uri == null || uri.scheme != "file") {
      promise.reject("invalid_uri", "Drive analysis requires an app-private file URI.")
      return
    }
    val image = try {
      InputImage.fromFilePath(context, uri)
    } catch (_: Exception) {
      promise.reject("image_decode", "The temporary Drive Mode frame could not be decoded.")
      return
    }
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    // Configured for one still image per call, reporting several objects along with their
    // categories.
    val detector = ObjectDetection.getClient(
      ObjectDetectorOptions.Builder()
        .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
        .enableMultipleObjects()
        .enableClassification()
        .build(),
    )
    val textTask = recognizer.process(image)
    val objectsTask = detector.process(image)
    // whenAllComplete waits for both tasks whether they succeed or fail, so the closes in finally
    // run only after neither task is using its client.
    Tasks.whenAllComplete(textTask, objectsTask).addOnCompleteListener {
      try {
        if (!textTask.isSuccessful || !objectsTask.isSuccessful) {
          promise.reject("local_recognition", "Local Drive Mode recognition failed closed.")
          return@addOnCompleteListener
        }
        val textResult = textTask.result
        val objects = objectsTask.result
        // max(1, ...) keeps the divisor nonzero for an empty image.
        val imageArea = max(1, image.width * image.height).toDouble()
        // Blocks without bounds add nothing; for example, two 100x50 blocks in a 640x480 frame
        // give 10000/307200, about 0.033.
        val textArea = textResult.textBlocks.sumOf { block ->
          val bounds = block.boundingBox
          if (bounds == null) 0 else max(0, bounds.width()) * max(0, bounds.height())
        }
        val textAreaRatio = (textArea / imageArea).coerceIn(0.0, 1.0)
        // Only the largest object's area is kept, and with no objects maxOfOrNull yields null, so
        // the ratio becomes 0.0.
        val maxObjectArea = objects.maxOfOrNull { detected ->
          val bounds = detected.boundingBox
          max(0, bounds.width()) * max(0, bounds.height())
        }
        val maxObjectAreaRatio = if (maxObjectArea == null) 0.0 else (maxObjectArea / imageArea).coerceIn(0.0, 1.0)
        val policy = DriveTextSignalPolicy.evaluate(textResult.text, textAreaRatio)
        promise.resolve(Arguments.createMap().apply {
          putBoolean("promising", policy.promising)
          putString("reason", policy.reason)
          putString("textFingerprint", policy.fingerprint)
          putInt("alphabeticCharacters", policy.alphabeticCharacters)
          putInt("tokenCount", policy.tokenCount)
          putDouble("textAreaRatio", textAreaRatio)
          putInt("objectCount", objects.size)
          putDouble("maxObjectAreaRatio", maxObjectAreaRatio)
        })
      } catch (_: Exception) {
        promise.reject("local_recognition", "Local Drive Mode recognition failed closed.")
      } finally {
        recognizer.close()
        detector.close()
      }
    }
  }
}
