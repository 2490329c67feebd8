// Stand-in for ML Kit's ObjectDetection.
package com.google.mlkit.vision.objects

import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions

object ObjectDetection {
  /**
   * The options are ignored.
   */
  @JvmStatic
  fun getClient(options: ObjectDetectorOptions): ObjectDetector = ObjectDetector()
}
