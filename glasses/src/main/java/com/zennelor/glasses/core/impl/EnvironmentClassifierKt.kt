@file:JvmName("EnvironmentClassifierKt")

package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.EnvironmentClassification
import com.zennelor.glasses.core.EnvironmentReconciliation
import com.zennelor.glasses.core.ZennelorEnvironment

/**
 * Compute the reconciliation outcome for a declared environment and the
 * classified one; delegates to the core reconciliation function.
 */
fun reconcileEnvironment(
    declared: ZennelorEnvironment,
    classified: EnvironmentClassification,
): EnvironmentReconciliation = com.zennelor.glasses.core.reconcileEnvironment(declared, classified)
