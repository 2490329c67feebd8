// Stand-in for CameraX's PreviewView: shows nothing, and reports through previewStreamState whether the
// stand-in camera (see ProcessCameraProvider) is streaming to its Preview.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class PreviewView(context: Context) : FrameLayout(context) {
  enum class ImplementationMode { COMPATIBLE }

  enum class ScaleType { FILL_CENTER }

  enum class StreamState { IDLE, STREAMING }

  /**
   * CameraX defaults to PERFORMANCE; this stub has only COMPATIBLE, and the setting changes
   * nothing.
   */
  var implementationMode = ImplementationMode.COMPATIBLE
  var scaleType = ScaleType.FILL_CENTER

  private val streamState = MutableLiveData(StreamState.IDLE)
  val previewStreamState: LiveData<StreamState> get() = streamState

  val surfaceProvider = Preview.SurfaceProvider { streaming ->
    streamState.postValue(if (streaming) StreamState.STREAMING else StreamState.IDLE)
  }
}
