package com.norlelin.camino

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norlelin.camino.ui.CaminoApp

/** L'activité unique de Camino ; elle reçoit aussi les fichiers GPX ouverts avec l'application. */
class MainActivity : ComponentActivity() {

    /** A GPX file handed over by "Open with", until the app has opened it. */
    private var gpxToOpen by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only on a fresh start. After recreation the intent is still the launching one, so
        // reading it again would reopen a file that was already opened.
        if (savedInstanceState == null) gpxToOpen = gpxOf(intent)
        setContent { CaminoApp(gpxToOpen = gpxToOpen, onGpxOpened = { gpxToOpen = null }) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without a GPX file leaves any pending one in place instead of clearing it.
        gpxOf(intent)?.let { gpxToOpen = it }
    }

    /**
     * Only ACTION_VIEW carries a file to open; a plain launch or a null intent yields null.
     */
    private fun gpxOf(intent: Intent?): Uri? = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data
}
