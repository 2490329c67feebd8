/*
 * Whether a frame triggers, the reason label, and its 0..1 score.
 */
package com.talvotro.drive

data class DriveSignalDecision(val trigger: Boolean, val reason: String, val score: Double)
