// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
package com.meta.wearable.dat.core.types

/** Identifies one paired device (the simulated device uses its Bluetooth address). */
data class DeviceIdentifier(val identifier: String)

enum class DeviceType {
    RAY_BAN_META, RAY_BAN_DISPLAY, OAKLEY_HSTN, OAKLEY_VANGUARD, RAYBAN_META_OPTICS, GLASSES_GENERIC, UNKNOWN;

    companion object {
        /** The model a paired device's Bluetooth name announces, or null when it names no glasses. */
        fun fromName(name: String): DeviceType? {
            val n = name.lowercase()
            return when {
                "display" in n -> RAY_BAN_DISPLAY
                "vanguard" in n -> OAKLEY_VANGUARD
                "oakley" in n -> OAKLEY_HSTN
                "optics" in n -> RAYBAN_META_OPTICS
                "ray-ban" in n || "rayban" in n -> RAY_BAN_META
                "meta" in n -> GLASSES_GENERIC
                else -> null
            }
        }
    }
}

enum class LinkState { CONNECTED, DISCONNECTED }

enum class Compatibility { COMPATIBLE, UNKNOWN }

/** What the SDK knows of one paired device. */
data class Device(
    val deviceType: DeviceType,
    val name: String,
    val linkState: LinkState,
    val compatibility: Compatibility,
    val firmwareInfo: String?,
) {
    /** Only the display model has a lens display. */
    fun isDisplayCapable(): Boolean = deviceType == DeviceType.RAY_BAN_DISPLAY
}

enum class Permission { CAMERA }

/** A permission's status; callers tell them apart by class name ("Granted"). */
sealed class PermissionStatus {
    object Granted : PermissionStatus()
    object Denied : PermissionStatus()
}

enum class RegistrationState { UNREGISTERED, REGISTERING, REGISTERED }
