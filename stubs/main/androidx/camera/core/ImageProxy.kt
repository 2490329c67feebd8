// Stand-in for CameraX's ImageProxy: a camera frame with its planes, size and rotation.
package androidx.camera.core

import android.media.Image
import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
  val image: Image?
  val planes: Array<PlaneProxy>
  val width: Int
  val height: Int
  val imageInfo: ImageInfo

  override fun close()

  interface PlaneProxy {
    val rowStride: Int
    val pixelStride: Int
    val buffer: ByteBuffer
  }
}
