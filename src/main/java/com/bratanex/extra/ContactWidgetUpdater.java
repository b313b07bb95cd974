/*
 * Builds and pushes the RemoteViews for one home-screen contact widget. update picks a layout by
 * TeleConfig and shows either the contact photo, a rounded first-letter avatar or an add-contact
 * icon. The label is the contact name or a default string. When a contact is set, a tap on the
 * icon or label opens the popup dialer with that contact's numbers; otherwise it opens the phone
 * picker in widget mode. The finished views go to the given AppWidgetManager, or to the one
 * obtained from the context when none is passed.
 */
package com.bratanex.extra;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import com.bratanex.util.QrCodeRenderer;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactLoader;
import com.bratanex.dialer.contacts.ContactLookup;
import com.bratanex.dialer.contacts.SelectPhonesActivity;
import com.bratanex.dialer.contacts.VCard;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.PopupDialActivity;

import java.util.ArrayList;

public class ContactWidgetUpdater {
    /**
     * Avatar background colours, picked by widgetId % 6 so a widget gets the same colour on every
     * refresh; widget 13 gets index 1.
     */
    private static int avatarColors[] = {
        Color.rgb(0x80, 0x80, 0xFF),
        Color.rgb(0x33, 0xBD, 0xFF),
        Color.rgb(0x00, 0xE2, 0x00),
        Color.rgb(0x00, 0xEC, 0xEC),
        Color.rgb(0xFF, 0xC1, 0x07),
        Color.rgb(0x51, 0xc4, 0x22)
    };

    public static void update(Context context, AppWidgetManager manager, int widgetId,
                              long contactId, String name, String accountId) {
        // Icon size in dp, turned into pixels with rounding below; at density 1.5, 57 dp gives
        // (int)(85.5 + 0.5) = 86 px and the 10 dp corner radius gives 15 px.
        int iconSize = TeleConfig.isTeleAvailable() ? 57 : 54;
        float density = context.getResources().getDisplayMetrics().density;
        iconSize = (int) (iconSize * density + 0.5f);
        int radius = (int) (10 * density + 0.5f);

        RemoteViews views = new RemoteViews(
            context.getPackageName(),
                TeleConfig.isTeleAvailable() ? R.layout.widget_phone_dev : R.layout.widget_phone);

        Bitmap bitmap = null;
        if (contactId > 0) {
            bitmap = ContactLookup.loadContactPhoto(context, contactId, iconSize, radius);
            // Falls back to a letter avatar only when no photo loads and the name is non-empty;
            // the first character is drawn on a rounded square of the icon size.
            if (bitmap == null && name != null && name.length() > 0) {
                String title = name.substring(0, 1);
                bitmap = QrCodeRenderer.toBitmap(TextDrawable.builder().toShape()
                        .height(iconSize).width(iconSize).toText()
                        .build(title, avatarColors[widgetId % 6], radius));
            }
        }
        if (bitmap != null) {
            views.setImageViewBitmap(R.id.ivIco, bitmap);
        } else {
            views.setImageViewResource(R.id.ivIco, R.drawable.contact_add);
        }

        views.setTextViewText(R.id.tvTxt, name != null ? name : context.getResources().getString(R.string.str_contacts));

        PendingIntent pendingIntent;
        if (contactId > 0) {
            VCard card = ContactLoader.loadContactById(context, contactId);
            // Without a card or any phone number the method returns before updateAppWidget, so the
            // widget keeps whatever it showed before.
            if (card == null || card.phones.isEmpty()) {
                return;
            }
            ArrayList<String> tels = new ArrayList<>();
            for (VCard.Phone ph : card.phones) {
	        tels.add(ph.number);
	    }
            // keep only the account prefix up to and including ':'
            int i = accountId == null ? -1 : accountId.indexOf(':');
            // Only a colon at index 1 or later trims the account: for "acc:xyz" i is 3 and the
            // result is "acc:". A missing colon (-1) or one at index 0 leaves accountId as it is.
            if (i + 1 > 1) {
                accountId = accountId.substring(0, i + 1);
            }
            Intent intent = new Intent(context, PopupDialActivity.class);
            intent.putExtra("id", contactId);
            intent.putExtra("with", accountId);
            intent.putExtra("name", name);
            intent.putExtra("desc", card.getOrgName());
            intent.putStringArrayListExtra("tels", tels);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Using the widget id as request code gives each widget its own PendingIntent, and
	    // FLAG_UPDATE_CURRENT puts these extras into an existing one.
	    pendingIntent = PendingIntent.getActivity(context, widgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ivIco, pendingIntent);
            views.setOnClickPendingIntent(R.id.tvTxt, pendingIntent);
        } else {
            Intent intent = new Intent(context, SelectPhonesActivity.class);
            intent.putExtra("mode", 2);
            // The widget-specific data URI keeps the picker intents of different widgets from
            // matching each other, on top of the distinct request code.
            intent.setData(Uri.parse("widget:" + widgetId));
            intent.putExtra("widgetId", widgetId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, widgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent( R.id.ivIco, pendingIntent );
            views.setOnClickPendingIntent( R.id.tvTxt, pendingIntent );
        }

        // A caller without a manager at hand may pass null.
        if (manager != null) {
            manager.updateAppWidget(widgetId, views);
        } else {
            AppWidgetManager.getInstance( context ).updateAppWidget(widgetId, views);
        }
    }
}
