/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.sytaza.st;

public final class GameOptimizer$$ExternalSyntheticBackportWithForwarding0 {}
