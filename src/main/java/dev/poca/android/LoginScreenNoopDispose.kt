/*
 * A dispose result that does nothing when its effect leaves composition.
 */
package dev.poca.android

import androidx.compose.runtime.DisposableEffectResult

class LoginScreenNoopDispose : DisposableEffectResult {
  override fun dispose() {
  }
}
