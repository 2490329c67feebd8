/*
 * Text policy verdict, plus the fingerprint and counts it was based on.
 */
package com.talvotro.drive

data class DriveTextDecision(
    val promising: Boolean,
    val reason: String,
    val fingerprint: String,
    val alphabeticCharacters: Int,
    val tokenCount: Int
)
