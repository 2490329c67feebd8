// Stand-in for CameraX's Preview: it tells its SurfaceProvider when the stand-in camera's stream starts and stops.
package androidx.camera.core

class Preview private constructor() : UseCase() {
  /** Told whether frames are flowing; PreviewView's provider turns that into its stream state. */
  fun interface SurfaceProvider {
    /**
     * CameraX's SurfaceProvider instead gets onSurfaceRequested with a surface to draw into.
     */
    fun onStreamStateChanged(streaming: Boolean)
  }

  internal var surfaceProvider: SurfaceProvider? = null
    private set

  fun setSurfaceProvider(provider: SurfaceProvider?) {
    surfaceProvider = provider
  }

  class Builder {
    fun setTargetRotation(rotation: Int): Builder = this

    fun build(): Preview = Preview()
  }
}
