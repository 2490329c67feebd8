// Stand-in for ML Kit's TextRecognition.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
