// Stand-in for CameraX's ImageCaptureException: a stand-in camera capture that could not be saved.
package androidx.camera.core

/**
 * CameraX's exception also takes and exposes an imageCaptureError code.
 */
class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
