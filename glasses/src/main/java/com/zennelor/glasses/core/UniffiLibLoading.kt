package com.zennelor.glasses.core

/**
 * The native library's name: [componentName], unless the system property
 * `uniffi.component.<componentName>.libraryOverride` names another.
 */
fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "zennelor_core"
}

/** The call contract these bindings speak; the library must report the same number. */
internal const val UNIFFI_CONTRACT_VERSION = 29

internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    val scaffoldingContractVersion = lib.ffi_zennelor_core_uniffi_contract_version()
    if (UNIFFI_CONTRACT_VERSION != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

private const val CHECKSUM_PREFIX = "uniffi_zennelor_core_checksum_"

/**
 * The checksum both sides give a constructor or method: FNV-1a (32-bit) over its name after the
 * checksum prefix (e.g. `method_voicecore_register`), folded to 16 bits.
 */
internal fun uniffiChecksum(name: String): Short {
    var h = 0x811C9DC5.toInt()
    for (b in name.toByteArray(Charsets.UTF_8)) {
        h = (h xor (b.toInt() and 0xFF)) * 0x01000193
    }
    return ((h xor (h ushr 16)) and 0xFFFF).toShort()
}

/**
 * Every constructor and method checksum the interface declares must match the library's; the free
 * functions are written in Kotlin and have none to check.
 */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    UniffiLib::class.java.methods
        .filter { it.name.startsWith(CHECKSUM_PREFIX) && !it.name.startsWith(CHECKSUM_PREFIX + "func_") }
        .forEach { method ->
            val name = method.name.removePrefix(CHECKSUM_PREFIX)
            if (method.invoke(lib) as Short != uniffiChecksum(name)) {
                throw RuntimeException("UniFFI API checksum mismatch for $name: try cleaning and rebuilding your project")
            }
        }
}

/** The JNA cleaner serves every object wrapper. */
fun UniffiCleaner.Companion.create(): UniffiCleaner = UniffiJnaCleaner()
