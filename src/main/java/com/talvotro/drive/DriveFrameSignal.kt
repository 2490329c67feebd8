/*
 * Per-frame text, object and image-quality measurements, which DriveFrameSignalEngine scores to
 * decide whether the frame triggers.
 */
package com.talvotro.drive

data class DriveFrameSignal(
    val textCharacters: Int,
    val textAreaRatio: Double,
    val textFingerprint: String,
    val objectCount: Int,
    val maxObjectAreaRatio: Double,
    val sceneChange: Double,
    val contrast: Double,
    val edgeDensity: Double,
    val colourDensity: Double,
    val exposure: Double,
    val visualFingerprint: Long
)
