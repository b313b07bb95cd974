package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.FakeContactsProvider;
import com.bratanex.dialer.contacts.PhoneAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen contact widget opens the pop-up dial, which lists the phones and dials the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class PopupDialTest {

    private static ContentValues starred() {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.RawContacts.STARRED, 0);
        return v;
    }

    static long addContact(Context ctx, String name, String... phones) {
        Uri raw = ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, starred());
        long id = Long.parseLong(raw.getLastPathSegment());
        ContentValues n = new ContentValues();
        n.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        n.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        n.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, n);
        for (String p : phones) {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, p);
            v.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }
        return id + 1000;     // the stand-in's aggregate contact id
    }

    @Test
    public void widgetOpensPopupDialWhichDialsTheTappedPhone() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        UiTestSupport.simPhone();
        PhotolessContacts.install();
        Application app = (Application) UiTestSupport.ctx();
        long id = addContact(app, "Alice", "13800138000", "02087654321");

        // the launcher's tabs are up (the dialing lines are known), then the widget is placed and bound to Alice
        UiTestSupport.launch();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int widgetId = widgets.createWidget(PhoneAppWidgetProvider.class, R.layout.widget_phone);
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("widget_" + widgetId, id + "//Alice//13800138000").commit();
        new PhoneAppWidgetProvider().onUpdate(app, manager, new int[]{widgetId});
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Alice", ((TextView) widget.findViewById(R.id.tvTxt)).getText().toString());

        widget.findViewById(R.id.ivIco).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupDialActivity.class.getName(), open.getComponent().getClassName());
        PopupDialActivity popup = Robolectric.buildActivity(PopupDialActivity.class, open).setup().get();
        LinearLayout phones = (LinearLayout) popup.findViewById(R.id.llPhones);
        assertEquals(2, phones.getChildCount());

        phones.getChildAt(1).performClick();
        UiTestSupport.waitFor(2000, () -> false);
        Intent call = UiTestSupport.nextCall(popup);
        assertNotNull(call);
        assertEquals("tel:02087654321", call.getDataString());
    }
}
