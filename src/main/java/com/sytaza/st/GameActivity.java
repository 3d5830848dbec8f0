package com.sytaza.st;

import com.lorvolor.engine.NtrGameActivity;

/**
 * The game Activity. All the emulation and rendering behaviour lives
 * in the engine's {@link NtrGameActivity}.
 */
public final class GameActivity extends NtrGameActivity {}
