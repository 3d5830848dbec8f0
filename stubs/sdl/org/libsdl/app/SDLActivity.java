/*
 * Stand-in for SDL's SDLActivity (SDL itself can't be had here): only the members the engine's
 * NtrGameActivity uses. onCreate loads getLibraries(), lays out a surface view in mLayout as the
 * content and hands getArguments() to the engine's main through nativeRunMain, as SDL does.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    /** The content: SDL's surface, with whatever the subclass lays over it. */
    protected ViewGroup mLayout;
    protected SurfaceView mSurface;

    /** The libraries to load; the last one holds SDL_main. */
    protected String[] getLibraries() { return new String[] { "SDL2", "main" }; }

    /** The arguments for SDL_main. */
    protected String[] getArguments() { return new String[0]; }

    /** Called when the game asks for an orientation. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] libraries = getLibraries();
        for (String lib : libraries) System.loadLibrary(lib);
        mSurface = new SurfaceView(this);
        mLayout = new FrameLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        nativeRunMain(libraries[libraries.length - 1], "SDL_main", getArguments());
    }

    /** Runs the library's main with the arguments (the engine). */
    public static native int nativeRunMain(String library, String function, Object arguments);
}
