/*
 * Holds one frame's image statistics and a coarse fingerprint of its scene, as built by
 * DriveFrameMetricsExtractor.
 */
package com.talvotro.drive

internal data class DriveFrameMetrics(
  val contrast: Double,
  val edgeDensity: Double,
  val colourDensity: Double,
  val exposure: Double,
  val sceneChange: Double,
  val visualFingerprint: Long,
)
