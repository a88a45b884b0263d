/*
 * Memberless singleton object whose only meaning is its single instance.
 */
package com.zennelor.glasses.core

public object NoPointer
