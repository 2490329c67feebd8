// Stand-in for CameraX's UseCase: what ProcessCameraProvider binds to the stand-in camera.
package androidx.camera.core

abstract class UseCase
