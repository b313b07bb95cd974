package com.bratanex.dialer.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bratanex.dialer.R;
import com.bratanex.util.QrCodeRenderer;

import java.util.HashMap;

/**
 * Class IconCache provides static link to the important icons.
 *
 */
class IconCache {
    /**
     * Built on the first call to either method and kept for the life of the process.
     */
    private static HashMap<String, Integer> iconIds;

    /**
     * Load the icon of given name using given sizes. If the given name cannot
     * be recognized, null is returned. If the height is not positive, the
     * original bitmap will be returned, otherwise, a new bitmap of given size
     * will be created and returned.
     *
     * @return loaded bitmap or null
     */
    static Bitmap loadIcon(Context context, String iconName, int width, int height) {
        if (iconIds == null)
            initIcons();

        Integer id = iconIds.get(iconName);
        if (id == null)
            return null;

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        if (bitmap == null)
            return null;

        // A height below 1 returns the decoded bitmap unscaled, and the width is then ignored.
        if (height < 1)
            return bitmap; // use original bitmap size
        else
            return QrCodeRenderer.scaleBitmap(bitmap, width, height);
    }

    /**
     * Get uri of given icon name.
     *
     * @return uri or null
     */
    static Uri getIconUri(Context context, String iconName) {
        if (iconIds == null)
            initIcons();
        Integer id = iconIds.get(iconName);
        return (id == null) ? null : Uri.parse("android.resource://"
                + context.getPackageName() + "/" + id);
    }

    private static void initIcons() {
        iconIds = new HashMap<String, Integer>();
        iconIds.put("icon", R.drawable.default_icon);
        iconIds.put("weibo", R.drawable.weibo);
        iconIds.put("weixin", R.drawable.weixin);
    }
}
