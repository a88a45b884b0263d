package com.zennelor.glasses.core.assistant

import com.zennelor.glasses.core.defaultGreetingDirective

/**
 * What the assistant says to open the conversation — in its own voice, before
 * any user speech.
 */
sealed class Greeting {
    /** Say the default greeting. */
    object Default : Greeting()

    /** Direct the assistant to say [directive] in its own voice. Write it as an
        instruction, e.g. "say 'hi, ready to help with that workout'". */
    data class Custom(val directive: String) : Greeting()

    /** Don't greet. */
    object Off : Greeting()

    /**
     * Evaluated once, when the companion is initialized, so every later read gets that same
     * string.
     */
    companion object {
        /** The default greeting directive. */
        val DEFAULT_DIRECTIVE: String = defaultGreetingDirective()
    }
}
