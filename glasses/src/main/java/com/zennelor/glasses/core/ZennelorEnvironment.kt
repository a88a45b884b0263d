package com.zennelor.glasses.core

enum class ZennelorEnvironment {
    DEVELOPMENT, BETA, PRODUCTION;

    /**
     * Empty companion lets extension functions be declared on ZennelorEnvironment itself.
     */
    companion object
}
