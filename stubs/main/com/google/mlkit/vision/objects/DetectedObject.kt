// Stand-in for ML Kit's DetectedObject: the box of one region that the stand-in ObjectDetector found.
package com.google.mlkit.vision.objects

import android.graphics.Rect

/**
 * Only the box is kept; ML Kit's object also carries labels and a tracking id.
 */
class DetectedObject internal constructor(val boundingBox: Rect)
