package com.zennelor.glasses.core.impl

/**
 * Error from a hosted local-brain request.
 */
class HostedLocalBrainException(
    message: String,
) : Exception(message)
