// Stand-in for ML Kit's ObjectDetector (ML Kit needs Android-native libraries that don't load on the JVM),
// a plain one: it finds the picture's large regions that stand out from its background by colour or
// contrast, on a grid of cell averages, and gives the boxes of the five largest. Specks are ignored, and a
// plain picture has none.
package com.google.mlkit.vision.objects

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.recognitionExecutor
import java.awt.image.BufferedImage
import kotlin.math.abs

class ObjectDetector internal constructor() : AutoCloseable {
  fun process(image: InputImage): Task<List<DetectedObject>> = Tasks.call(recognitionExecutor) { detect(image.picture) }

  /**
   * Does nothing, where ML Kit's close frees the detector's native resources.
   */
  override fun close() = Unit

  private fun detect(picture: BufferedImage): List<DetectedObject> {
    val cell = maxOf(1, maxOf(picture.width, picture.height) / GRID)
    val columns = (picture.width + cell - 1) / cell
    val rows = (picture.height + cell - 1) / cell
    val colours = Array(rows) { row -> IntArray(columns) { column -> cellAverage(picture, column * cell, row * cell, cell) } }
    // The background is the median colour, channel by channel, of the cells along the border.
    val border = (0 until columns).flatMap { listOf(colours[0][it], colours[rows - 1][it]) } +
      (0 until rows).flatMap { listOf(colours[it][0], colours[it][columns - 1]) }
    val background = (16 downTo 0 step 8).map { shift -> border.map { it shr shift and 0xff }.sorted()[border.size / 2] }
    val standsOut = Array(rows) { row ->
      BooleanArray(columns) { column ->
        val colour = colours[row][column]
        (0..2).sumOf { channel -> abs((colour shr (16 - 8 * channel) and 0xff) - background[channel]) } >= DIFFERENCE
      }
    }
    val seen = Array(rows) { BooleanArray(columns) }
    val regions = mutableListOf<Pair<Int, Rect>>()
    for (row in 0 until rows) {
      for (column in 0 until columns) {
        if (!standsOut[row][column] || seen[row][column]) continue
        // Flood fill over the four neighbours, counting the cells and growing the box.
        var cells = 0
        val box = Rect(column, row, column + 1, row + 1)
        val pending = ArrayDeque(listOf(row to column))
        seen[row][column] = true
        while (pending.isNotEmpty()) {
          val (y, x) = pending.removeFirst()
          cells += 1
          box.union(x, y, x + 1, y + 1)
          for ((ny, nx) in listOf(y - 1 to x, y + 1 to x, y to x - 1, y to x + 1)) {
            if (ny in 0 until rows && nx in 0 until columns && standsOut[ny][nx] && !seen[ny][nx]) {
              seen[ny][nx] = true
              pending.addLast(ny to nx)
            }
          }
        }
        if (cells * 100 >= rows * columns) regions += cells to box
      }
    }
    // Up to five boxes come back whatever the options say, where ML Kit gives only the most
    // prominent object unless multiple objects are enabled.
    return regions.sortedByDescending { it.first }.take(5).map { (_, box) ->
      DetectedObject(Rect(box.left * cell, box.top * cell, minOf(picture.width, box.right * cell), minOf(picture.height, box.bottom * cell)))
    }
  }

  private fun cellAverage(picture: BufferedImage, left: Int, top: Int, cell: Int): Int {
    val sums = IntArray(3)
    var count = 0
    for (y in top until minOf(picture.height, top + cell)) {
      for (x in left until minOf(picture.width, left + cell)) {
        val rgb = picture.getRGB(x, y)
        sums[0] += rgb shr 16 and 0xff
        sums[1] += rgb shr 8 and 0xff
        sums[2] += rgb and 0xff
        count += 1
      }
    }
    return (sums[0] / count shl 16) or (sums[1] / count shl 8) or (sums[2] / count)
  }

  private companion object {
    const val GRID = 64
    const val DIFFERENCE = 90
  }
}
