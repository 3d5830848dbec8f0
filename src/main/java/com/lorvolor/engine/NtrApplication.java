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
        config = createGameConfig();
    }

    /**
     * The config of this game.
     *
     * <p>Built here on first use when {@link #onCreate} has not run yet.
     */
    @Override
    public GameConfig gameConfig() {
        // Double-checked locking on the volatile field publishes a config built here to every
        // thread. onCreate still assigns its own config when it runs.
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
