/*
 * Registers the native camera view with React Native. It creates one DriveCameraView per instance
 * and forwards the "active" and "moving" props to it. It also maps the five native event names to
 * the JS handler props that receive them. A view is released only when React drops it.
 */
package com.talvotro.drive

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

@ReactModule(name = DriveCameraManager.REACT_CLASS)
internal class DriveCameraManager : ViewGroupManager<DriveCameraView>() {
  companion object {
    const val REACT_CLASS = "TalvoTroDriveCamera"
  }

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): DriveCameraView =
    DriveCameraView(context)

  /** A detach alone may be followed by a new attach; the view's executors stop only here. */
  override fun onDropViewInstance(view: DriveCameraView) {
    super.onDropViewInstance(view)
    view.release()
  }

  /**
   * When JS removes the prop, React applies the default, so the view receives false.
   */
  @ReactProp(name = "active", defaultBoolean = false)
  fun setActive(view: DriveCameraView, active: Boolean) {
    view.setAnalysisActive(active)
  }

  @ReactProp(name = "moving", defaultBoolean = false)
  fun setMoving(view: DriveCameraView, moving: Boolean) {
    view.setMoving(moving)
  }

  /**
   * Direct events reach only the view that fired them, and each key must equal the name a
   * DriveCameraEvent carries or JS never sees that event.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf(
      DriveCameraEvent.EVENT_READY to mapOf("registrationName" to "onCameraReady"),
      DriveCameraEvent.EVENT_STATE to mapOf("registrationName" to "onCameraStateChange"),
      DriveCameraEvent.EVENT_CANDIDATE to mapOf("registrationName" to "onCandidate"),
      DriveCameraEvent.EVENT_STATS to mapOf("registrationName" to "onAnalysisStats"),
      DriveCameraEvent.EVENT_ERROR to mapOf("registrationName" to "onCameraError"),
    )
}
