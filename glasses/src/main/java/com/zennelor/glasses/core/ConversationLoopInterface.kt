package com.zennelor.glasses.core

/**
 * The conversation state machine: each call to [handle] feeds one
 * [ConversationEvent] and returns the [ConversationEffect]s the driving
 * adapter should perform.
 */
public interface ConversationLoopInterface {
    
    /**
     * The caller carries out the returned effects in the order given; state() reads the current
     * state without feeding an event.
     */
    fun `handle`(`event`: com.zennelor.glasses.core.ConversationEvent): List<com.zennelor.glasses.core.ConversationEffect> 
    
    fun `setSilenceTimeoutMs`(`ms`: kotlin.UInt?) 
    
    fun `state`(): com.zennelor.glasses.core.ConversationState 
    
    companion object
}
