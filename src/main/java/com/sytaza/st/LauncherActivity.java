package com.sytaza.st;

import com.lorvolor.engine.NtrLauncherActivity;

/**
 * The launcher Activity. All the ROM setup, building and save handling
 * lives in the engine's {@link NtrLauncherActivity}.
 */
public final class LauncherActivity extends NtrLauncherActivity {}
