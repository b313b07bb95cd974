package com.bratanex.dialer.ui;

import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18's own WallpaperManager shadow names an API 36 class, so on SDK 35 any call into
 * WallpaperManager fails to link; the launcher asks for the wallpaper drawable. This shadow stands
 * in for it with a plain colour.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
    @Implementation
    protected Drawable getDrawable() {
        return new ColorDrawable(0xFF455A64);
    }
}
