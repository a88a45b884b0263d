package com.zennelor.glasses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.junit.Test

class ProbeTest {
    @Test
    fun probe() {
        val img = renderPng("probe", 200, 100) {
            Box(Modifier.fillMaxSize().background(Color.Red)) { Text("Hello") }
        }
        println("PIXEL " + Integer.toHexString(img.argb(190, 90)))
    }
}
