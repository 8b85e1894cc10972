/*
 * When the effect is disposed, this sets the window's soft input mode back to the value saved
 * earlier.
 */
package dev.poca.android

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

class LoginScreenRestoreSoftInput(
    private val window: Window,
    private val previousSoftInputMode: Int,
) : DisposableEffectResult {
  override fun dispose() {
    window.setSoftInputMode(previousSoftInputMode)
  }
}
