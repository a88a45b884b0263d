/*
 * Runs the example flow in one coroutine on the main thread: connect, wait for the Active state,
 * capture a photo, show a card with a button, then register a phrase. Each step's outcome is
 * appended to log through say. onDestroy cancels the scope, which stops the sequence wherever it
 * has reached.
 */
package com.zennelor.glasses.example

import android.app.Activity
import android.os.Bundle
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.ZennelorResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Connects to the glasses, takes a photo, shows a card with a button, and listens for a phrase.
 * What happens goes to [log], one line a step.
 */
class ExampleActivity : Activity() {
    /**
     * The Job lets scope.cancel() in onDestroy end the launched sequence, and Dispatchers.Main
     * runs every step on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Public so the test can read it, and each entry starts with a step label such as "photo" or
     * "phrase heard".
     */
    val log = mutableListOf<String>()

    private fun say(line: String) {
        log += line
        println("example: $line")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val glasses = (application as ExampleApp).glasses
        scope.launch {
            say("connect: ${glasses.connection.connect()}")
            // first suspends until the state flow emits an Active state, so none of the later
            // steps run until the glasses become active.
            say("state: ${glasses.connection.state.first { it is GlassesState.Active }}")
            // A failed capture is logged as an Err and the sequence still goes on to the display
            // and voice steps.
            when (val photo = glasses.camera.capturePhoto()) {
                is ZennelorResult.Ok -> say("photo: ${photo.value.width}x${photo.value.height} ${photo.value.uri?.take(40)}")
                is ZennelorResult.Err -> say("photo failed: ${photo.error}")
            }
            glasses.display.show {
                column {
                    text("Hello from the example")
                    button("Snap") { say("button clicked") }
                }
            }
            say("display shown")
            glasses.voice.onPhrase("take a picture") {
                say("phrase heard: take a picture")
            }
            // The test waits for this line before it plays the phrase.
            say("listening for \"take a picture\"")
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
