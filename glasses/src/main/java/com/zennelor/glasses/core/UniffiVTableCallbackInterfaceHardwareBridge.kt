/*
 * Describes, as a JNA structure, a native table of twenty entries: nineteen hardware bridge
 * operations followed by a final uniffiFree entry. Native memory holds the entries in the order
 * that FieldOrder gives. The table can be built through the open base class, or through
 * UniffiByValue, which JNA passes by value. uniffiSetValue copies every entry from another
 * instance into this one. Any entry that is added, removed or moved must be changed in step in the
 * constructor, the FieldOrder list, UniffiByValue and uniffiSetValue.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * JNA takes the native layout from this list, not from the order of the Kotlin properties. Each
 * name must match a field exactly, and the position of each name must match the position of that
 * entry in the native table. If two names are swapped, the native side would call the wrong entry
 * for that slot. Each entry defaults to null, so a table built with no arguments has every slot
 * empty.
 */
@Structure.FieldOrder("initSdk", "startRegistration", "createDeviceSession", "startDeviceSession", "stopDeviceSession", "openStream", "closeStream", "capturePhoto", "captureVideo", "abortVideoCapture", "recordAudio", "startSttSession", "stopSttSession", "speak", "cancelSpeak", "earcon", "startHardwareObservers", "stopHardwareObservers", "hasMicPermission", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceHardwareBridge(
    @JvmField internal var initSdk: UniffiCallbackInterfaceHardwareBridgeMethod0? = null,
    @JvmField internal var startRegistration: UniffiCallbackInterfaceHardwareBridgeMethod1? = null,
    @JvmField internal var createDeviceSession: UniffiCallbackInterfaceHardwareBridgeMethod2? = null,
    @JvmField internal var startDeviceSession: UniffiCallbackInterfaceHardwareBridgeMethod3? = null,
    @JvmField internal var stopDeviceSession: UniffiCallbackInterfaceHardwareBridgeMethod4? = null,
    @JvmField internal var openStream: UniffiCallbackInterfaceHardwareBridgeMethod5? = null,
    @JvmField internal var closeStream: UniffiCallbackInterfaceHardwareBridgeMethod6? = null,
    @JvmField internal var capturePhoto: UniffiCallbackInterfaceHardwareBridgeMethod7? = null,
    @JvmField internal var captureVideo: UniffiCallbackInterfaceHardwareBridgeMethod8? = null,
    @JvmField internal var abortVideoCapture: UniffiCallbackInterfaceHardwareBridgeMethod9? = null,
    @JvmField internal var recordAudio: UniffiCallbackInterfaceHardwareBridgeMethod10? = null,
    @JvmField internal var startSttSession: UniffiCallbackInterfaceHardwareBridgeMethod11? = null,
    @JvmField internal var stopSttSession: UniffiCallbackInterfaceHardwareBridgeMethod12? = null,
    @JvmField internal var speak: UniffiCallbackInterfaceHardwareBridgeMethod13? = null,
    @JvmField internal var cancelSpeak: UniffiCallbackInterfaceHardwareBridgeMethod14? = null,
    @JvmField internal var earcon: UniffiCallbackInterfaceHardwareBridgeMethod15? = null,
    @JvmField internal var startHardwareObservers: UniffiCallbackInterfaceHardwareBridgeMethod16? = null,
    @JvmField internal var stopHardwareObservers: UniffiCallbackInterfaceHardwareBridgeMethod17? = null,
    @JvmField internal var hasMicPermission: UniffiCallbackInterfaceHardwareBridgeMethod18? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    // Copies only the Java field references from other. The structure's native memory does not
    // change until JNA writes the structure, for example through write() or when it is passed to a
    // native call.
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceHardwareBridge) {
        initSdk = other.initSdk
        startRegistration = other.startRegistration
        createDeviceSession = other.createDeviceSession
        startDeviceSession = other.startDeviceSession
        stopDeviceSession = other.stopDeviceSession
        openStream = other.openStream
        closeStream = other.closeStream
        capturePhoto = other.capturePhoto
        captureVideo = other.captureVideo
        abortVideoCapture = other.abortVideoCapture
        recordAudio = other.recordAudio
        startSttSession = other.startSttSession
        stopSttSession = other.stopSttSession
        speak = other.speak
        cancelSpeak = other.cancelSpeak
        earcon = other.earcon
        startHardwareObservers = other.startHardwareObservers
        stopHardwareObservers = other.stopHardwareObservers
        hasMicPermission = other.hasMicPermission
        // uniffiFree is copied like the other entries; leaving it out would keep this table's
        // previous value for that slot.
        uniffiFree = other.uniffiFree
    }

    // The Structure.ByValue marker makes JNA copy the whole table into a native argument or return
    // value instead of passing a pointer to it. Its constructor forwards every argument, in order,
    // to the base class.
    internal class UniffiByValue(
        initSdk: UniffiCallbackInterfaceHardwareBridgeMethod0? = null,
        startRegistration: UniffiCallbackInterfaceHardwareBridgeMethod1? = null,
        createDeviceSession: UniffiCallbackInterfaceHardwareBridgeMethod2? = null,
        startDeviceSession: UniffiCallbackInterfaceHardwareBridgeMethod3? = null,
        stopDeviceSession: UniffiCallbackInterfaceHardwareBridgeMethod4? = null,
        openStream: UniffiCallbackInterfaceHardwareBridgeMethod5? = null,
        closeStream: UniffiCallbackInterfaceHardwareBridgeMethod6? = null,
        capturePhoto: UniffiCallbackInterfaceHardwareBridgeMethod7? = null,
        captureVideo: UniffiCallbackInterfaceHardwareBridgeMethod8? = null,
        abortVideoCapture: UniffiCallbackInterfaceHardwareBridgeMethod9? = null,
        recordAudio: UniffiCallbackInterfaceHardwareBridgeMethod10? = null,
        startSttSession: UniffiCallbackInterfaceHardwareBridgeMethod11? = null,
        stopSttSession: UniffiCallbackInterfaceHardwareBridgeMethod12? = null,
        speak: UniffiCallbackInterfaceHardwareBridgeMethod13? = null,
        cancelSpeak: UniffiCallbackInterfaceHardwareBridgeMethod14? = null,
        earcon: UniffiCallbackInterfaceHardwareBridgeMethod15? = null,
        startHardwareObservers: UniffiCallbackInterfaceHardwareBridgeMethod16? = null,
        stopHardwareObservers: UniffiCallbackInterfaceHardwareBridgeMethod17? = null,
        hasMicPermission: UniffiCallbackInterfaceHardwareBridgeMethod18? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceHardwareBridge(initSdk, startRegistration, createDeviceSession, startDeviceSession, stopDeviceSession, openStream, closeStream, capturePhoto, captureVideo, abortVideoCapture, recordAudio, startSttSession, stopSttSession, speak, cancelSpeak, earcon, startHardwareObservers, stopHardwareObservers, hasMicPermission, uniffiFree), Structure.ByValue
}
