/*
 * Measures brightness spread, edges, colour, exposure and scene change for a camera frame by
 * sampling a fixed grid of luma pixels and a smaller grid of chroma pixels. Averages over 12x8
 * cells are hashed into the fingerprint and kept as state, so each frame's scene change is
 * measured against the previous call; reset clears that state.
 */
package com.talvotro.drive

import androidx.camera.core.ImageProxy

import java.nio.ByteBuffer

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/** Inspects image memory directly and does not retain or copy the plane. */
internal class DriveFrameMetricsExtractor {
  private var previousSignature: IntArray? = null

  fun reset() {
    previousSignature = null
  }

  fun extract(image: ImageProxy): DriveFrameMetrics {
    val plane = image.planes[0]
    val buffer: ByteBuffer = plane.buffer.duplicate()
    val width = image.width
    val height = image.height
    val gridWidth = 48
    val gridHeight = 30
    val signatureSum = LongArray(12 * 8)
    val signatureCount = IntArray(12 * 8)
    var previousRow = IntArray(0)
    var count = 0
    var sum = 0.0
    var sumSquares = 0.0
    var exposedCount = 0
    var edgeCount = 0
    var edgeSamples = 0

    for (y in 0 until gridHeight) {
      // Samples the centre of each grid row; for example, y=0 with height 480 reads row 8, and the
      // clamp guards the edges.
      val sourceY = (((y + 0.5) * height) / gridHeight).toInt().coerceIn(0, height - 1)
      val currentRow = IntArray(gridWidth)
      for (x in 0 until gridWidth) {
        val sourceX = (((x + 0.5) * width) / gridWidth).toInt().coerceIn(0, width - 1)
        val value =
          buffer.get(sourceY * plane.rowStride + sourceX * plane.pixelStride).toInt() and 0xFF
        currentRow[x] = value
        count += 1
        sum += value
        sumSquares += value.toDouble() * value
        if (value in 24..232) exposedCount += 1
        if (x > 0) {
          // An edge is a jump of at least 34 between horizontal or vertical neighbours, and
          // edgeSamples counts comparisons, not pixels.
          if (abs(value - currentRow[x - 1]) >= 34) edgeCount += 1
          edgeSamples += 1
        }
        if (y > 0) {
          if (abs(value - previousRow[x]) >= 34) edgeCount += 1
          edgeSamples += 1
        }

        // Folds the 48x30 grid into 12x8 cells, four columns per cell; rows split unevenly,
        // because 30 is not a multiple of 8.
        val cellX = ((x * 12) / gridWidth).coerceAtMost(11)
        val cellY = ((y * 8) / gridHeight).coerceAtMost(7)
        val cell = cellY * 12 + cellX
        signatureSum[cell] += value.toLong()
        signatureCount[cell] += 1
      }
      previousRow = currentRow
    }

    val signature = IntArray(signatureSum.size) { index ->
      (signatureSum[index] / max(1, signatureCount[index]).toLong()).toInt()
    }
    val previous = previousSignature
    // The first frame after construction or reset reports full change, 1.0.
    val sceneChange = if (previous == null || previous.size != signature.size) {
      1.0
    } else {
      // Mean absolute cell difference scaled to 0..1; for example, every cell shifting by 51 gives
      // 0.2.
      signature.indices.sumOf { index -> abs(signature[index] - previous[index]).toLong() }.toDouble() /
        signature.size.toDouble() / 255.0
    }
    previousSignature = signature

    var fingerprint = 1_469_598_103_934_665_603L
    for (index in signature.indices) {
      // Dividing by 16 lets small brightness shifts within a band leave the fingerprint unchanged.
      val quantised = signature[index] / 16
      fingerprint = (fingerprint xor quantised.toLong()) * 1_099_511_628_211L
    }
    val mean = sum / max(1, count)
    // Clamped at zero against rounding in the running sums, and its square root becomes the
    // contrast.
    val variance = max(0.0, sumSquares / max(1, count) - mean * mean)
    return DriveFrameMetrics(
      contrast = sqrt(variance),
      edgeDensity = edgeCount.toDouble() / max(1, edgeSamples),
      colourDensity = colourDensity(image),
      exposure = exposedCount.toDouble() / max(1, count),
      sceneChange = sceneChange,
      visualFingerprint = fingerprint,
    )
  }

  /**
   * Share of sampled chroma points far from neutral, or 0.0 when the image has fewer than three
   * planes.
   */
  private fun colourDensity(image: ImageProxy): Double {
    if (image.planes.size < 3) return 0.0
    val uPlane = image.planes[1]
    val vPlane = image.planes[2]
    val uBuffer = uPlane.buffer.duplicate()
    val vBuffer = vPlane.buffer.duplicate()
    val chromaWidth = (image.width + 1) / 2
    val chromaHeight = (image.height + 1) / 2
    var colourful = 0
    var samples = 0
    repeat(16) { y ->
      val sourceY = ((y + 0.5) * chromaHeight / 16).toInt().coerceIn(0, chromaHeight - 1)
      repeat(24) { x ->
        val sourceX = ((x + 0.5) * chromaWidth / 24).toInt().coerceIn(0, chromaWidth - 1)
        val uIndex = sourceY * uPlane.rowStride + sourceX * uPlane.pixelStride
        val vIndex = sourceY * vPlane.rowStride + sourceX * vPlane.pixelStride
        // Points past a buffer's limit are skipped and not counted as samples.
        if (uIndex < uBuffer.limit() && vIndex < vBuffer.limit()) {
          val u = uBuffer.get(uIndex).toInt() and 0xFF
          val v = vBuffer.get(vIndex).toInt() and 0xFF
          // 128 means no colour; for example, u=150 and v=120 give a distance of 30, which is not
          // colourful.
          if (abs(u - 128) + abs(v - 128) >= 34) colourful += 1
          samples += 1
        }
      }
    }
    return colourful.toDouble() / max(1, samples)
  }
}
