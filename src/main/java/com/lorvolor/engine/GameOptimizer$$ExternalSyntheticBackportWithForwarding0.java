/*
 * Declares an empty public final class in this package, with no members.
 */
package com.lorvolor.engine;

public final class GameOptimizer$$ExternalSyntheticBackportWithForwarding0 {}
