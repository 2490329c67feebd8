// Stand-in for CameraX's ImageInfo: the rotation of a stand-in camera frame.
package androidx.camera.core

interface ImageInfo {
  val rotationDegrees: Int
}
