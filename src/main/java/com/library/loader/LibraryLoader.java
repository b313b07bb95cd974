package com.library.loader;

import android.content.Context;

/** Loads the app's native libraries (lib<name>.so from the app's library path). */
public class LibraryLoader {
    public static void loadLibrary(Context context, String name) {
        System.loadLibrary(name);
    }
}
