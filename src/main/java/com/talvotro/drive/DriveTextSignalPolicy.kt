/*
 * Judges OCR text for a frame by uppercasing it, splitting it into letter and digit tokens, and
 * building a space-joined fingerprint. Letter counts and a few name lists decide credibility, and
 * a minimum area ratio decides size. The reason names the first failed check, and promising is
 * true only when the reason is credible_text.
 */
package com.talvotro.drive

/**
 * A letter count is necessary, but not sufficient. Ordinary road words such as
 * EXIT/STOP on their own are rejected.
 */
object DriveTextSignalPolicy {
    private val tokenPattern = Regex("[A-Z0-9]+")
    private val knownShortBrands = setOf("FEDEX", "U HAUL", "UHAUL")
    private val genericSingleTokens = setOf(
        "EXIT", "STOP", "YIELD", "SCHOOL", "PARKING", "SPEED", "LIMIT", "DETOUR"
    )

    fun evaluate(rawText: String, textAreaRatio: Double): DriveTextDecision {
        val upper = rawText.uppercase()
        // Any other character splits tokens, and only the first 12 are kept.
        val tokens = tokenPattern.findAll(upper)
            .map { it.value }
            .filter(String::isNotBlank)
            .take(12)
            .toList()
        // The single space join lets "U HAUL" match the known-brand set, and the result is capped
        // at 96 characters.
        val fingerprint = tokens.joinToString(" ").take(96)
        val alphaCount = fingerprint.count(Char::isLetter)
        val longestTokenLetters = tokens.maxOfOrNull { token -> token.count(Char::isLetter) } ?: 0
        val singleGeneric = tokens.size == 1 && tokens.first() in genericSingleTokens
        // For example, "AB CDE" passes with two tokens and five letters, while a lone "ABC" fails.
        val credibleWords =
            fingerprint in knownShortBrands ||
                (alphaCount >= 4 &&
                    (longestTokenLetters >= 4 || (tokens.size >= 2 && alphaCount >= 5)))
        val spatiallyMeaningful = textAreaRatio >= 0.0007
        val promising = spatiallyMeaningful && credibleWords && !singleGeneric
        // Empty text also fails credibleWords, so no_text is never promising.
        val reason = when {
            tokens.isEmpty() -> "no_text"
            !spatiallyMeaningful -> "text_too_small"
            singleGeneric -> "generic_road_text"
            !credibleWords -> "weak_text"
            else -> "credible_text"
        }
        return DriveTextDecision(promising, reason, fingerprint, alphaCount, tokens.size)
    }
}
