// Stand-in for CameraX's CameraSelector: the stand-in camera (see ProcessCameraProvider) has one, back-facing.
package androidx.camera.core

class CameraSelector private constructor() {
  companion object {
    /**
     * Only the back selector exists here, while CameraX also has DEFAULT_FRONT_CAMERA.
     */
    @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
  }
}
