// Stand-in for CameraX's ImageCapture: takePicture writes the stand-in camera's current frame (see
// ProcessCameraProvider) as a JPEG of the requested quality.
package androidx.camera.core

import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executor
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

class ImageCapture private constructor(private val jpegQuality: Int) : UseCase() {
  @Volatile internal var currentFrame: BufferedImage? = null

  interface OnImageSavedCallback {
    fun onImageSaved(outputFileResults: OutputFileResults)

    fun onError(exception: ImageCaptureException)
  }

  class OutputFileOptions private constructor(internal val file: File) {
    class Builder(private val file: File) {
      fun build(): OutputFileOptions = OutputFileOptions(file)
    }
  }

  class OutputFileResults internal constructor()

  /**
   * Fails through onError when no frame has arrived yet, where CameraX would capture a new picture
   * instead of saving the last one played.
   */
  fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
    val frame = currentFrame
    executor.execute {
      try {
        checkNotNull(frame) { "The camera has no frame yet" }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
          compressionMode = ImageWriteParam.MODE_EXPLICIT
          compressionQuality = jpegQuality / 100f
        }
        ImageIO.createImageOutputStream(options.file).use { output ->
          writer.output = output
          writer.write(null, IIOImage(frame, null, null), param)
        }
        writer.dispose()
      } catch (e: Exception) {
        callback.onError(ImageCaptureException("The picture could not be saved", e))
        return@execute
      }
      callback.onImageSaved(OutputFileResults())
    }
  }

  class Builder {
    private var jpegQuality = 95

    fun setCaptureMode(mode: Int): Builder = this

    /**
     * There is no range check here, where CameraX rejects a quality outside 1 to 100.
     */
    fun setJpegQuality(quality: Int): Builder = apply { jpegQuality = quality }

    /**
     * The rotation is ignored, where CameraX uses it to orient the saved JPEG.
     */
    fun setTargetRotation(rotation: Int): Builder = this

    fun build(): ImageCapture = ImageCapture(jpegQuality)
  }

  companion object {
    const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
  }
}
