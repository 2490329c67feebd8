// Stand-in for the JavaScript side of a React Native promise (React Native's own PromiseImpl builds native
// maps that cannot load on the JVM): it keeps what a module resolves or rejects.
package reacthost

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

class HostPromise : Promise {
  @Volatile var settled = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  /**
   * userInfo is dropped, and a missing code or message stays null, unlike React Native's
   * PromiseImpl, which fills in default values.
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code
    this.message = message ?: throwable?.message
    settled = true
  }

  override fun reject(code: String?, message: String?) = reject(code, message, null, null)
  override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)

  /** Runs the main looper, as the phone's main thread does, until the promise is settled. */
  fun await(timeoutMs: Long = 60_000): HostPromise {
    runMainLooper(timeoutMs) { settled }
    check(settled) { "The promise was not settled in $timeoutMs ms" }
    return this
  }
}
