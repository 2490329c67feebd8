// Stand-in for ML Kit's Text: the recognised text and its blocks, each with its box.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text internal constructor(val text: String, val textBlocks: List<TextBlock>) {
  /**
   * Only the box is kept; ML Kit's block also carries its text and lines.
   */
  class TextBlock internal constructor(val boundingBox: Rect?)
}
