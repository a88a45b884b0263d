/*
 * Lists five reasoning effort levels, each paired with the lowercase string held in its internal
 * wireValue.
 */
package com.zennelor.glasses.core.assistant

enum class ReasoningEffort(internal val wireValue: String) {
    Minimal("minimal"),
    Low("low"),
    Medium("medium"),
    High("high"),
    Xhigh("xhigh"),
}
