/*
 * Builds the game's config and hands it out through GameConfig.Provider; subclasses supply the
 * config via createGameConfig.
 */
package com.lorvolor.engine;

import android.app.Application;

/**
 * Owns the host's {@link GameConfig}.
 *
 * <p>A game's Application subclass extends this and supplies its config
 * through {@link #createGameConfig}.
 */
public abstract class NtrApplication extends Application implements GameConfig.Provider {
    private volatile GameConfig config;

    @Override
    public void onCreate() {
        super.onCreate();
        gameConfig();
    }

    /**
     * The config of this game.
     *
     * <p>Built here on first use when {@link #onCreate} has not run yet.
     */
    @Override
    public GameConfig gameConfig() {
        // Double-checked locking on the volatile field publishes a config built here to every
        // thread. onCreate keeps a config built here before it ran.
        if (config == null) {
            synchronized (this) {
                if (config == null) {
                    config = createGameConfig();
                }
            }
        }
        return config;
    }

    /** Build this game's config. */
    protected abstract GameConfig createGameConfig();
}
