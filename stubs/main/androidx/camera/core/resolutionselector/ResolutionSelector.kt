// Stand-in for CameraX's ResolutionSelector: the stand-in camera plays its frames at their own size.
package androidx.camera.core.resolutionselector

class ResolutionSelector private constructor() {
  class Builder {
    /**
     * The strategy is dropped, where CameraX picks the size from it.
     */
    fun setResolutionStrategy(strategy: ResolutionStrategy): Builder = this

    fun build(): ResolutionSelector = ResolutionSelector()
  }
}
