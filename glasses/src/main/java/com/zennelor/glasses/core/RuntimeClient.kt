/*
 * Gives runtime events both as a Flow stream and as a list returned by a suspending call.
 */
package com.zennelor.glasses.core

import kotlinx.coroutines.flow.Flow

public interface RuntimeClient {
    public val events: Flow<RuntimeEvent>
    public suspend fun snapshotEvents(): List<RuntimeEvent>
}
