package dev.poca.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Created on every onCreate, so recreating the activity also creates a new store.
        val store = SessionStore(this)
        setContent {
            PocaTheme {
                PocaApp(store)
            }
        }
    }
}
