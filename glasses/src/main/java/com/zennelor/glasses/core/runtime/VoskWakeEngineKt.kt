/*
 * Declares a string constant that is private to this file.
 */
package com.zennelor.glasses.core.runtime

private val TAG = "Zennelor"
