/*
 * Pairs the effective ZennelorEnvironment with a nullable mismatch reason, and both properties are
 * mutable vars.
 */
package com.zennelor.glasses.core

data class EnvironmentReconciliation(
    var effective: ZennelorEnvironment,
    var mismatchReason: String?,
) {
    companion object
}
