// Stand-in for ML Kit's TextRecognizer (ML Kit needs Android-native libraries that don't load on the JVM):
// it hands the picture on to Debian's Tesseract (tesseract-ocr), run as `tesseract FILE stdout tsv`. Text.text
// is the recognised text, a line of words to a line; each Tesseract block is one TextBlock whose box is the
// union of its words' boxes. When Tesseract fails, the Task fails.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.recognitionExecutor
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

class TextRecognizer internal constructor() : AutoCloseable {
  fun process(image: InputImage): Task<Text> = Tasks.call(recognitionExecutor) { recognize(image) }

  /**
   * Does nothing, where ML Kit's close releases the recognizer's native model.
   */
  override fun close() = Unit

  private fun recognize(image: InputImage): Text {
    val file = File.createTempFile("text-recognition", ".png")
    try {
      ImageIO.write(image.picture, "png", file)
      // A tesseract program must be on the PATH, where ML Kit needs no outside program.
      val process = ProcessBuilder("tesseract", file.path, "stdout", "tsv")
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
      val rows = process.inputStream.bufferedReader().readLines()
      if (process.waitFor() != 0) throw IOException("tesseract exited with ${process.exitValue()}")
      // Columns: level page block paragraph line word left top width height confidence text; level 5 is a word.
      val words = rows.drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
      val blocks = words.groupBy { "${it[1]}.${it[2]}" }.values
      val text = blocks.joinToString("\n") { block ->
        block.groupBy { "${it[3]}.${it[4]}" }.values.joinToString("\n") { line -> line.joinToString(" ") { it[11] } }
      }
      return Text(text, blocks.map { block ->
        val box = Rect()
        block.forEach { word ->
          val (left, top, width, height) = word.subList(6, 10).map(String::toInt)
          box.union(left, top, left + width, top + height)
        }
        Text.TextBlock(box)
      })
    } finally {
      file.delete()
    }
  }
}
