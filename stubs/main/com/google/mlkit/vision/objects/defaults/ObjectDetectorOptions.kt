// Stand-in for ML Kit's default ObjectDetectorOptions: the stand-in ObjectDetector works alike in every mode.
package com.google.mlkit.vision.objects.defaults

class ObjectDetectorOptions private constructor() {
  class Builder {
    fun setDetectorMode(mode: Int): Builder = this

    fun enableMultipleObjects(): Builder = this

    fun enableClassification(): Builder = this

    fun build(): ObjectDetectorOptions = ObjectDetectorOptions()
  }

  companion object {
    const val STREAM_MODE = 1
    const val SINGLE_IMAGE_MODE = 2
  }
}
