/*
 * Carries one named camera event and its payload to the React Native emitter for a view, so a
 * single class serves all five event names below.
 */
package com.talvotro.drive

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

internal class DriveCameraEvent(
  viewId: Int,
  private val name: String,
  private val payload: WritableMap,
) : Event<DriveCameraEvent>(viewId) {
  companion object {
    const val EVENT_READY = "topDriveCameraReady"
    const val EVENT_STATE = "topDriveCameraState"
    const val EVENT_CANDIDATE = "topDriveCandidate"
    const val EVENT_STATS = "topDriveAnalysisStats"
    const val EVENT_ERROR = "topDriveCameraError"
  }

  override fun getEventName(): String = name

  override fun dispatch(rctEventEmitter: RCTEventEmitter) {
    rctEventEmitter.receiveEvent(viewTag, eventName, payload)
  }

  /**
   * Only stats events may be merged while queued, so each ready, state, candidate and error event
   * is delivered.
   */
  override fun canCoalesce(): Boolean = name == EVENT_STATS
}
