/*
 * Hosts the whole Compose UI: the activity draws edge to edge, then shows the app's navigation
 * graph, driven by a remembered navigation controller, inside the theme.
 */
package com.evnotia.android.ui.screen.main

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.navigation.compose.rememberNavController

import com.evnotia.android.ui.navigation.EvnoTiaNavGraph
import com.evnotia.android.ui.theme.EvnoTiaTheme

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the content is laid out edge to edge from the first frame.
        enableEdgeToEdge()
        setContent {
            EvnoTiaTheme {
                EvnoTiaNavGraph(rememberNavController())
            }
        }
    }
}
