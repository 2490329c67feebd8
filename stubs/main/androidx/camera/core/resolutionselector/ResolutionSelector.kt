// Stand-in for CameraX's ResolutionSelector: the stand-in camera plays its frames at their own size.
package androidx.camera.core.resolutionselector

class ResolutionSelector private constructor(val resolutionStrategy: ResolutionStrategy?) {
  class Builder {
    private var strategy: ResolutionStrategy? = null

    fun setResolutionStrategy(strategy: ResolutionStrategy): Builder = apply { this.strategy = strategy }

    fun build(): ResolutionSelector = ResolutionSelector(strategy)
  }
}
