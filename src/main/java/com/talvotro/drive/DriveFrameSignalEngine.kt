/*
 * Turns each frame's signal into capped visual, text and object scores, then picks a trigger
 * reason, with text ranked first. It throttles triggers with a cooldown per reason and a window
 * that blocks repeat fingerprints. The last trigger time, last fingerprint and an object streak
 * persist across calls, so frames should arrive in time order. reset() restores the initial state.
 */
package com.talvotro.drive

import kotlin.math.max

class DriveFrameSignalEngine {
    /**
     * Long.MIN_VALUE means no trigger yet, which evaluate treats as unlimited elapsed time.
     */
    private var lastTriggerAt = Long.MIN_VALUE
    private var lastFingerprint = ""
    /**
     * Counts consecutive frames with hasObject true, and any frame without an object zeroes it.
     */
    private var visualObjectStreak = 0

    fun reset() {
        lastTriggerAt = Long.MIN_VALUE
        lastFingerprint = ""
        visualObjectStreak = 0
    }

    fun evaluate(signal: DriveFrameSignal, moving: Boolean, nowMs: Long): DriveSignalDecision {
        // Each term is a ratio capped at 1 and weighted, and the weights sum to 1; for example,
        // contrast 26 adds 26/52*0.28 = 0.14.
        val visualScore = (
            (signal.contrast / 52.0).coerceAtMost(1.0) * 0.28 +
                (signal.edgeDensity / 0.18).coerceAtMost(1.0) * 0.34 +
                (signal.colourDensity / 0.24).coerceAtMost(1.0) * 0.18 +
                (signal.exposure / 0.82).coerceAtMost(1.0) * 0.20
            ).coerceIn(0.0, 1.0)
        val textScore = (
            (signal.textCharacters / 22.0).coerceAtMost(1.0) * 0.68 +
                (signal.textAreaRatio / 0.035).coerceAtMost(1.0) * 0.32
            ).coerceIn(0.0, 1.0)
        val objectScore = (
            (signal.objectCount / 2.0).coerceAtMost(1.0) * 0.30 +
                (signal.maxObjectAreaRatio / 0.28).coerceAtMost(1.0) * 0.45 +
                (signal.colourDensity / 0.22).coerceAtMost(1.0) * 0.25
            ).coerceIn(0.0, 1.0)
        val hasText = signal.textCharacters >= 3 &&
            signal.textAreaRatio >= 0.0007 &&
            signal.exposure >= 0.38 &&
            signal.contrast >= 14.0 &&
            textScore >= 0.22
        val hasObject = signal.objectCount > 0 &&
            signal.maxObjectAreaRatio in 0.018..0.88 &&
            signal.exposure >= 0.45 &&
            signal.contrast >= 18.0 &&
            signal.edgeDensity >= 0.045 &&
            signal.colourDensity >= 0.055 &&
            visualScore >= 0.42
        // Updated before any early return, so frames rejected for cooldown or as duplicates still
        // extend the streak.
        visualObjectStreak = if (hasObject) visualObjectStreak + 1 else 0
        // When not moving, an object counts only if the scene changed by at least 0.022.
        val movingObject = !moving && hasObject && signal.sceneChange >= 0.022
        // While moving, an object has to persist for consecutive frames before it counts.
        val movingObjectCredible = moving && hasObject && visualObjectStreak >= 2 && objectScore >= 0.42
        // Text outranks both object reasons; with no reason, the frame returns untriggered with
        // its highest score.
        val reason = when {
            hasText -> "text"
            movingObject -> "moving_object"
            movingObjectCredible -> "tracked_object"
            else -> return DriveSignalDecision(false, "none", max(visualScore, max(textScore, objectScore)))
        }
        val fingerprint = if (reason == "text" && signal.textFingerprint.isNotBlank()) {
            "text:${signal.textFingerprint}"
        } else {
            "visual:${signal.visualFingerprint}"
        }
        val elapsed = if (lastTriggerAt == Long.MIN_VALUE) Long.MAX_VALUE else nowMs - lastTriggerAt
        val minimumDistance = when (reason) {
            "text" -> 900L
            else -> if (moving) 2_200L else 1_200L
        }
        // The gap is 900 ms for text, and 2200 ms (moving) or 1200 ms (still) otherwise; for
        // example, an object trigger at 1000 ms blocks a moving object at 2500 ms, since 1500 <
        // 2200.
        if (elapsed < minimumDistance) {
            return DriveSignalDecision(false, "cooldown", max(visualScore, max(textScore, objectScore)))
        }
        // The same fingerprint can trigger again only after 7.5 s.
        if (fingerprint == lastFingerprint && elapsed < 7_500L) {
            return DriveSignalDecision(false, "duplicate", max(visualScore, max(textScore, objectScore)))
        }
        // State changes only on a trigger, so rejected frames never restart the cooldown.
        lastTriggerAt = nowMs
        lastFingerprint = fingerprint
        val finalScore = (if (reason == "text") {
            textScore * 0.72 + visualScore * 0.28
        } else {
            objectScore * 0.62 + visualScore * 0.38
        }).coerceIn(0.0, 1.0)
        return DriveSignalDecision(true, reason, finalScore)
    }
}
