/*
 * Describes, for JNA, a native struct whose slots hold ten observer callbacks followed by a
 * uniffiFree callback, so one native block carries them all. FieldOrder fixes the order of the
 * slots in memory. uniffiSetValue copies every slot from another instance. UniffiByValue is the
 * variant that JNA passes as the whole struct rather than as a pointer to it.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * These names must match the field names exactly, and their order is the native layout. Moving or
 * renaming one shifts every later slot, so native code would read the wrong callback.
 */
@Structure.FieldOrder("onStateChanged", "onPhoto", "onAudio", "onAudioChunk", "onTap", "onClick", "onImu", "onFocusStep", "onDeviceLog", "onHandshakeFailed", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceBrilliantObserver(
    @JvmField internal var onStateChanged: UniffiCallbackInterfaceBrilliantObserverMethod0? = null,
    @JvmField internal var onPhoto: UniffiCallbackInterfaceBrilliantObserverMethod1? = null,
    @JvmField internal var onAudio: UniffiCallbackInterfaceBrilliantObserverMethod2? = null,
    @JvmField internal var onAudioChunk: UniffiCallbackInterfaceBrilliantObserverMethod3? = null,
    @JvmField internal var onTap: UniffiCallbackInterfaceBrilliantObserverMethod4? = null,
    @JvmField internal var onClick: UniffiCallbackInterfaceBrilliantObserverMethod5? = null,
    @JvmField internal var onImu: UniffiCallbackInterfaceBrilliantObserverMethod6? = null,
    @JvmField internal var onFocusStep: UniffiCallbackInterfaceBrilliantObserverMethod7? = null,
    @JvmField internal var onDeviceLog: UniffiCallbackInterfaceBrilliantObserverMethod8? = null,
    @JvmField internal var onHandshakeFailed: UniffiCallbackInterfaceBrilliantObserverMethod9? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Copies the eleven slot references one by one, nulls included. It changes only the Java
     * fields, which reach native memory when JNA next writes this structure.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceBrilliantObserver) {
        onStateChanged = other.onStateChanged
        onPhoto = other.onPhoto
        onAudio = other.onAudio
        onAudioChunk = other.onAudioChunk
        onTap = other.onTap
        onClick = other.onClick
        onImu = other.onImu
        onFocusStep = other.onFocusStep
        onDeviceLog = other.onDeviceLog
        onHandshakeFailed = other.onHandshakeFailed
        uniffiFree = other.uniffiFree
    }

    /**
     * Structure.ByValue is only a JNA marker, and the constructor forwards every argument
     * unchanged to the parent.
     */
    internal class UniffiByValue(
        onStateChanged: UniffiCallbackInterfaceBrilliantObserverMethod0? = null,
        onPhoto: UniffiCallbackInterfaceBrilliantObserverMethod1? = null,
        onAudio: UniffiCallbackInterfaceBrilliantObserverMethod2? = null,
        onAudioChunk: UniffiCallbackInterfaceBrilliantObserverMethod3? = null,
        onTap: UniffiCallbackInterfaceBrilliantObserverMethod4? = null,
        onClick: UniffiCallbackInterfaceBrilliantObserverMethod5? = null,
        onImu: UniffiCallbackInterfaceBrilliantObserverMethod6? = null,
        onFocusStep: UniffiCallbackInterfaceBrilliantObserverMethod7? = null,
        onDeviceLog: UniffiCallbackInterfaceBrilliantObserverMethod8? = null,
        onHandshakeFailed: UniffiCallbackInterfaceBrilliantObserverMethod9? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceBrilliantObserver(onStateChanged, onPhoto, onAudio, onAudioChunk, onTap, onClick, onImu, onFocusStep, onDeviceLog, onHandshakeFailed, uniffiFree), Structure.ByValue
}
