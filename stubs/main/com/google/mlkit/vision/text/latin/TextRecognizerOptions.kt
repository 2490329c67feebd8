// Stand-in for ML Kit's Latin-script TextRecognizerOptions: Tesseract's default (English) model.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
  companion object {
    @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
  }
}
