/*
 * Declares the five calls VoiceCore implements, each forwarded to native code.
 */
package com.zennelor.glasses.core

interface VoiceCoreInterface {
    
    fun `cancelRegistration`(`id`: String) 
    
    fun `notifyHandlerFinished`(`id`: String) 
    
    /**
     * Only method with a result; the other four return Unit.
     */
    fun `register`(`phrase`: String, `label`: String?, `stops`: List<String>, `hasHandler`: Boolean): String
    
    fun `reportFired`(`id`: String, `nowMs`: Long) 
    
    fun `submitTranscript`(`isFinal`: Boolean, `text`: String, `nowMs`: Long) 
    

    companion object
}
