// Stand-in for CameraX's ImageAnalysis: the stand-in camera (see ProcessCameraProvider) hands each frame to
// its analyzer on the analyzer's executor, dropping frames while the last one is still open (keep only latest).
package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector
import java.awt.image.BufferedImage
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  @Volatile private var analyzer: Pair<Executor, Analyzer>? = null
  private val frameOpen = AtomicBoolean(false)

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.analyzer = executor to analyzer
  }

  fun clearAnalyzer() {
    analyzer = null
  }

  internal fun deliver(picture: BufferedImage) {
    val (executor, target) = analyzer ?: return
    if (!frameOpen.compareAndSet(false, true)) return
    val frame = YuvFrame(picture) { frameOpen.set(false) }
    try {
      executor.execute { target.analyze(frame) }
    } catch (_: RejectedExecutionException) {
      frame.close()
    }
  }

  class Builder {
    /**
     * These builder settings are all ignored, unlike CameraX, which applies resolution,
     * backpressure and rotation to the frames it delivers.
     */
    fun setResolutionSelector(selector: ResolutionSelector): Builder = this

    fun setBackpressureStrategy(strategy: Int): Builder = this

    fun setTargetRotation(rotation: Int): Builder = this

    fun build(): ImageAnalysis = ImageAnalysis()
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
  }
}
