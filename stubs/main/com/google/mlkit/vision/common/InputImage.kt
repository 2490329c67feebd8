// Stand-in for ML Kit's InputImage (ML Kit needs Android-native libraries that don't load on the JVM):
// the picture to recognise, upright, decoded from a file or from a camera's YUV_420_888 frame.
package com.google.mlkit.vision.common

import android.content.Context
import android.media.Image
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.IOException
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class InputImage private constructor(internal val picture: BufferedImage) {
  /**
   * These give the size of the upright picture after rotation, where ML Kit's InputImage reports
   * the unrotated frame's size and keeps the rotation apart.
   */
  val width: Int get() = picture.width
  val height: Int get() = picture.height

  companion object {
    @JvmStatic
    @Throws(IOException::class)
    fun fromFilePath(context: Context, uri: Uri): InputImage {
      val picture = context.contentResolver.openInputStream(uri)?.use { ImageIO.read(it) }
      return InputImage(picture ?: throw IOException("Not a readable image: $uri"))
    }

    @JvmStatic
    fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
      val (luma, u, v) = image.planes
      val picture = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
      for (y in 0 until image.height) {
        for (x in 0 until image.width) {
          val l = luma.buffer.get(y * luma.rowStride + x * luma.pixelStride).toInt() and 0xff
          val cb = (u.buffer.get(y / 2 * u.rowStride + x / 2 * u.pixelStride).toInt() and 0xff) - 128
          val cr = (v.buffer.get(y / 2 * v.rowStride + x / 2 * v.pixelStride).toInt() and 0xff) - 128
          val r = (l + 1.402 * cr).toInt().coerceIn(0, 255)
          val g = (l - 0.344 * cb - 0.714 * cr).toInt().coerceIn(0, 255)
          val b = (l + 1.772 * cb).toInt().coerceIn(0, 255)
          picture.setRGB(x, y, (r shl 16) or (g shl 8) or b)
        }
      }
      return InputImage(rotate(picture, rotationDegrees))
    }

    /** Turns the frame clockwise by the degrees that make it upright. */
    private fun rotate(picture: BufferedImage, degrees: Int): BufferedImage {
      val w = picture.width
      val h = picture.height
      if (degrees % 360 == 0) return picture
      val sideways = degrees == 90 || degrees == 270
      val turned = BufferedImage(if (sideways) h else w, if (sideways) w else h, BufferedImage.TYPE_INT_RGB)
      for (y in 0 until h) {
        for (x in 0 until w) {
          when (degrees) {
            90 -> turned.setRGB(h - 1 - y, x, picture.getRGB(x, y))
            180 -> turned.setRGB(w - 1 - x, h - 1 - y, picture.getRGB(x, y))
            else -> turned.setRGB(y, w - 1 - x, picture.getRGB(x, y))
          }
        }
      }
      return turned
    }
  }
}

/** Where the recognisers' Tasks run: off the main thread, as ML Kit's do. */
internal val recognitionExecutor = Executors.newCachedThreadPool { runnable ->
  Thread(runnable, "stand-in-recognition").apply { isDaemon = true }
}
