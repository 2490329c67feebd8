// Part of the stand-in camera (see ProcessCameraProvider): one played picture as a YUV_420_888 frame,
// a full-size Y plane and half-size U and V planes, the layout a phone camera hands to its analyzer.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.awt.image.BufferedImage
import java.nio.ByteBuffer

class YuvFrame(picture: BufferedImage, private val onClose: () -> Unit = {}) : ImageProxy {
  override val width = picture.width
  override val height = picture.height
  override val imageInfo = object : ImageInfo {
    override val rotationDegrees = 0
  }
  private val chromaWidth = (width + 1) / 2
  private val luma = ByteArray(width * height)
  private val u = ByteArray(chromaWidth * ((height + 1) / 2))
  private val v = ByteArray(u.size)

  init {
    for (y in 0 until height) {
      for (x in 0 until width) {
        val rgb = picture.getRGB(x, y)
        val r = rgb shr 16 and 0xff
        val g = rgb shr 8 and 0xff
        val b = rgb and 0xff
        luma[y * width + x] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
        if (x % 2 == 0 && y % 2 == 0) {
          val index = (y / 2) * chromaWidth + x / 2
          u[index] = (128 - 0.169 * r - 0.331 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
          v[index] = (128 + 0.5 * r - 0.419 * g - 0.081 * b).toInt().coerceIn(0, 255).toByte()
        }
      }
    }
  }

  private class YuvPlane(private val bytes: ByteArray, override val rowStride: Int) : ImageProxy.PlaneProxy {
    override val pixelStride = 1
    /**
     * Each read wraps the bytes in a new heap buffer, not the direct ByteBuffer that an
     * Image.Plane gives.
     */
    override val buffer: ByteBuffer get() = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
  }

  override val planes: Array<ImageProxy.PlaneProxy> =
    arrayOf(YuvPlane(luma, width), YuvPlane(u, chromaWidth), YuvPlane(v, chromaWidth))

  override val image: Image = object : Image() {
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = this@YuvFrame.width
    override fun getHeight() = this@YuvFrame.height
    // Every frame has timestamp 0, where a real android.media.Image carries each frame's capture
    // time.
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Image.Plane> = this@YuvFrame.planes.map { plane ->
      object : Image.Plane() {
        override fun getRowStride() = plane.rowStride
        override fun getPixelStride() = plane.pixelStride
        override fun getBuffer() = plane.buffer
      }
    }.toTypedArray()
    override fun close() = this@YuvFrame.close()
  }

  override fun close() = onClose()
}
