// Stand-in for CameraX's ResolutionStrategy: the requested size and its fallback rule.
package androidx.camera.core.resolutionselector

import android.util.Size

/**
 * Both arguments are dropped, and nothing reads them.
 */
class ResolutionStrategy(boundSize: Size, fallbackRule: Int) {
  companion object {
    const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
  }
}
