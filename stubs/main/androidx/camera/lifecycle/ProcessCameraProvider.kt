// Stand-in for CameraX's ProcessCameraProvider and the phone's camera behind it (a device). Once bound, it
// plays the PNG and JPEG files of the folder that the system property camera.frames names, in name order and
// over again, one frame every 100 ms while the owner is started: the Preview's stream starts with the first
// frame, ImageCapture keeps the current one and ImageAnalysis gets each. No folder, or no frames in it: no frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
  private var bound: List<UseCase> = emptyList()
  private var playback: ScheduledFuture<*>? = null

  /**
   * CameraX adds to the use cases already bound, returns a Camera and checks for the main thread;
   * here each call drops every earlier use case, returns nothing, ignores the selector and runs on
   * any thread.
   */
  @Synchronized
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
    stop()
    bound = useCases.toList()
    val frames = File(System.getProperty("camera.frames") ?: return).listFiles { file ->
      file.extension.lowercase() in setOf("png", "jpg", "jpeg")
    }?.sortedBy { it.name }.orEmpty()
    if (frames.isEmpty()) return
    val preview = bound.filterIsInstance<Preview>().firstOrNull()
    val capture = bound.filterIsInstance<ImageCapture>().firstOrNull()
    val analysis = bound.filterIsInstance<ImageAnalysis>().firstOrNull()
    var index = 0
    playback = camera.scheduleAtFixedRate({
      if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@scheduleAtFixedRate
      val frame = readFrame(frames[index % frames.size])
      if (frame != null) {
        if (index == 0) preview?.surfaceProvider?.onStreamStateChanged(true)
        capture?.currentFrame = frame
        analysis?.deliver(frame)
      }
      index += 1
    }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
  }

  @Synchronized
  fun unbind(vararg useCases: UseCase) {
    // CameraX unbinds only the use cases it is given; here naming any bound one stops the whole
    // playback.
    if (useCases.any { it in bound }) stop()
  }

  private fun stop() {
    playback?.cancel(false)
    playback = null
    bound.filterIsInstance<Preview>().forEach { it.surfaceProvider?.onStreamStateChanged(false) }
    bound = emptyList()
  }

  /** An unreadable file gives no frame; a picture is kept as plain RGB, as a camera sensor gives it. */
  private fun readFrame(file: File): BufferedImage? {
    val picture = runCatching { ImageIO.read(file) }.getOrNull() ?: return null
    return BufferedImage(picture.width, picture.height, BufferedImage.TYPE_INT_RGB).also {
      it.createGraphics().apply { drawImage(picture, 0, 0, null) }.dispose()
    }
  }

  companion object {
    private const val FRAME_INTERVAL_MS = 100L
    private val instance = ProcessCameraProvider()
    private val camera = Executors.newSingleThreadScheduledExecutor { runnable ->
      Thread(runnable, "stand-in-camera").apply { isDaemon = true }
    }

    @JvmStatic
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
  }
}
