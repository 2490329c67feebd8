/*
 * Registers the drive features with React Native: one frame analyzer module per context, and a new
 * DriveCameraManager on every createViewManagers call, so separate calls never share a manager.
 */
package com.talvotro.drive

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DrivePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(DriveFrameAnalyzerModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(DriveCameraManager())
}
