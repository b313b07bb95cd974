package com.bratanex.dialer.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.bratanex.desk.DeskDevice;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactsSyncActivity;
import com.bratanex.dialer.tele.InCallWindow;
import com.bratanex.dialer.ui.DialtactsActivity;
import com.bratanex.extra.FileDialog;
import com.bratanex.servers.ExampleHosts;
import com.bratanex.servers.PospalServer;

import cn.miberio.pospal.PospalApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * Pospal member look-up: URL, app id and key set on PopOpenApiSetupActivity (id and key from a key
 * file); a landline call from the desk device (stand-in) is looked up through the SDK stand-in
 * against the Pospal stand-in server, and the member is shown on the call screen and stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PospalLookupTest {
    private DeskDevice desk;
    private ExampleHosts web;
    private com.bratanex.tele.TeleService tele;

    @After
    public void tearDown() {
        if (tele != null) tele.onDestroy();     // its LAN server (device mode) lets go of the port
        if (desk != null) {
            if (!"IDLE".equals(desk.getState())) desk.remoteHangup();
            desk.stop();
        }
        if (web != null) web.stop();
        System.clearProperty("tele.dev.dir");
        System.clearProperty("tele.relay.host");
    }

    @Test
    public void setupThenIncomingCallShowsAndStoresMember() throws Exception {
        PospalServer pospal = new PospalServer().addApp("A1", "K1secret")
                .addMember("A1", "{\"number\":\"M0007\",\"phone\":\"13912345678\",\"name\":\"王芳\",\"categoryName\":\"Gold\","
                        + "\"balance\":19.99,\"point\":88,\"discount\":95,\"enable\":1,\"onAccount\":0,"
                        + "\"createStoreAppIdOrAccount\":\"store1\",\"createdDate\":\"2024-05-01 10:00:00\"}");
        web = ExampleHosts.start(0).route("pospal.example", pospal).pointJvmHere();
        EntTestSupport.appMode();
        desk = DeskDevice.start(Files.createTempDirectory("desk").toFile());   // device mode from here on
        tele = EntTestSupport.simPhone();
        DialtactsActivity home = EntTestSupport.launch();

        // contacts sync -> POS open API -> key file; the URL field is pointed at the stand-in server
        home.openContactsSync();
        Intent syncIntent = EntTestSupport.nextStarted(home, ContactsSyncActivity.class.getName());
        ContactsSyncActivity sync = Robolectric.buildActivity(ContactsSyncActivity.class, syncIntent).setup().get();
        sync.findViewById(R.id.rlPosOpenApi).performClick();
        Intent setupIntent = EntTestSupport.nextStarted(sync, PopOpenApiSetupActivity.class.getName());
        ActivityController<PopOpenApiSetupActivity> setup = Robolectric.buildActivity(PopOpenApiSetupActivity.class, setupIntent).setup();
        setup.get().findViewById(R.id.tvFromFile).performClick();
        Intent pick = EntTestSupport.nextStarted(setup.get(), FileDialog.class.getName());
        File keys = EntTestSupport.storageFile("pospal-keys.txt", "Pospal open API keys for this store\n"
                + "appID: A1\nappKey: K1secret\nurl: https://area1-win.pospal.example/\n");
        shadowOf(setup.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", keys.getPath()));
        assertEquals("A1", ((EditText) setup.get().findViewById(R.id.etPosAppId)).getText().toString());
        assertEquals("K1secret", ((EditText) setup.get().findViewById(R.id.etPosAppKey)).getText().toString());
        ((EditText) setup.get().findViewById(R.id.etPosAppUrl)).setText("http://pospal.example/");
        setup.pause().stop().destroy();
        SharedPreferences prefs = home.getSharedPreferences(home.getPackageName(), Context.MODE_MULTI_PROCESS);
        assertEquals("http://pospal.example", prefs.getString("pospalUrl", null));
        assertEquals("A1", prefs.getString("pospalAppId", null));
        assertEquals(1, PospalApi.init(home));

        // the desk's landline rings with the member's number
        desk.ring("13912345678");
        Intent shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            EntTestSupport.idle(50);
            shown = EntTestSupport.nextStarted(home, InCallWindow.class.getName());
            if (shown == null) shown = shadowOf((android.app.Application) EntTestSupport.ctx()).getNextStartedActivity();
            if (shown != null && !InCallWindow.class.getName().equals(shown.getComponent().getClassName())) shown = null;
        }
        assertNotNull(shown);
        InCallWindow call = Robolectric.buildActivity(InCallWindow.class, shown).setup().visible().get();
        TextView name = (TextView) call.findViewById(R.id.tvName);
        for (int i = 0; i < 100 && !"王芳".equals(name.getText().toString()); i++) EntTestSupport.idle(50);
        assertEquals("王芳", name.getText().toString());
        EntMember stored = EntMember.findByNumber(home, "13912345678", null);
        assertNotNull(stored);
        assertEquals("M0007", stored.cardNo);
        assertEquals(1999, stored.balance);
        assertEquals("Gold", stored.category);
    }
}
