package com.zennelor.glasses.meta

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.RegistrationState
import kotlinx.coroutines.flow.first

/**
 * Suspends until the registration state is REGISTERED.
 */
suspend fun awaitRegisteredState(): com.meta.wearable.dat.core.types.RegistrationState =
    Wearables.registrationState.first { it == RegistrationState.REGISTERED }

/** True when the given state is REGISTERED. */
fun isRegistered(state: RegistrationState): Boolean = state == RegistrationState.REGISTERED
