// Stand-in for the React Native host's side of views and events (its UI manager and JavaScript): a
// BridgeReactContext that is an EventDispatcherProvider, whose dispatcher delivers each event as React Native
// does, through Event.dispatch, keeps it and hands it to onEvent. runMainLooper plays the phone's main thread.
package reacthost

import android.content.Context
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class HostReactContext(base: Context, private val onEvent: (HostEvent) -> Unit = {}) :
  BridgeReactContext(base), EventDispatcherProvider {
  class HostEvent(val viewTag: Int, val name: String, val payload: WritableMap?)

  val events = CopyOnWriteArrayList<HostEvent>()

  private val dispatcher = object : EventDispatcher {
    /**
     * Each event is delivered at once on the calling thread, unlike React Native's dispatcher,
     * which queues events and merges coalescable ones.
     */
    override fun dispatchEvent(event: Event<*>) {
      event.dispatch(object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
          HostEvent(targetTag, eventName, params).also(events::add).also(onEvent)
        }
      })
    }

    override fun dispatchAllEvents() = Unit
    /**
     * Listeners are ignored here, so none is ever told of dispatched events.
     */
    override fun addListener(listener: EventDispatcherListener) = Unit
    override fun removeListener(listener: EventDispatcherListener) = Unit
    override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
    override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
    override fun onCatalystInstanceDestroyed() = Unit
  }

  override fun getEventDispatcher(): EventDispatcher = dispatcher

  fun named(name: String) = events.filter { it.name == name }
}

/** Runs the main looper as the phone's main thread does, its clock in step with the wall clock, until done or for millis. */
fun runMainLooper(millis: Long, done: () -> Boolean = { false }) {
  val end = System.currentTimeMillis() + millis
  while (!done() && System.currentTimeMillis() < end) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    Thread.sleep(20)
  }
}
