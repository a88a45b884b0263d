package com.zennelor.glasses.core

/**
 * Availability of a capability on the device.
 */
enum class CapabilityAvailability {
    /**
     * These constants use PascalCase, unlike the other enums here. Code matching on constant names
     * must use this spelling.
     */
    Active,
    Unavailable,
    Pending,
}
