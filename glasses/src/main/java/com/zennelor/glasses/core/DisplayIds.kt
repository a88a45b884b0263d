package com.zennelor.glasses.core

/**
 * Sequential id generator: returns `prefix-0`, `prefix-1`, and so on.
 */
public class DisplayIds {
    private var n: Int = 0
    /**
     * One counter serves all prefixes: next("a") then next("b") gives a-0, b-1.
     */
    public fun next(prefix: String): String {
        val v = n
        n += 1
        return "$prefix-$v"
    }
}
