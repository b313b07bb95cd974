package com.bratanex.dialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratanex.dialer.DialHelper;
import com.bratanex.dialer.R;
import com.bratanex.tele.LocalSipPeer;
import com.bratanex.dialer.contacts.FakeContactsProvider;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.extra.VoicePlayer;
import com.bratanex.tele.call.SipAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** A number's conversation opened from recents lists its calls; selected calls are deleted; a recording
 * plays; a SIP message is sent and shown. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    @Test
    public void conversationListsTheNumbersCallsAndDeletesThem() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        FakeContactsProvider.install();
        FakeCallLogProvider calls = FakeCallLogProvider.install();
        long now = System.currentTimeMillis();
        calls.addCall("02087654321", CallLog.Calls.INCOMING_TYPE, now - 60_000, 30);
        calls.addCall("13800138000", CallLog.Calls.OUTGOING_TYPE, now - 120_000, 5);
        calls.addCall("02087654321", CallLog.Calls.MISSED_TYPE, now - 180_000, 0);

        DialtactsActivity a = UiTestSupport.launch().get();
        RecyclerView list = RecentsTest.showRecents(a, 3);
        // a tap right of the separator (the icon area) opens the conversation
        View row = list.getChildAt(0).findViewById(R.id.rlItem);
        View spr = row.findViewById(R.id.ivSpr);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, spr.getRight() + 5, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_CANCEL, spr.getRight() + 5, 10, 0));
        row.performClick();
        UiTestSupport.idle(100);
        Intent open = UiTestSupport.nextStarted(a, ConversationActivity.class.getName());
        assertNotNull(open);
        assertEquals("02087654321", open.getStringExtra("number"));

        ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class, open).setup().visible().get();
        RecyclerView history = (RecyclerView) c.findViewById(R.id.recycle_calls);
        assertTrue(UiTestSupport.waitFor(3000, () -> history.getAdapter() != null && history.getAdapter().getItemCount() == 2));
        String header = ((TextView) c.findViewById(R.id.tvTitle)).getText() + "|" + ((TextView) c.findViewById(R.id.tvSub)).getText();
        assertTrue(header, header.replace(" ", "").contains("02087654321"));

        // a long press starts the multi-select; select all, delete, confirm: the number's calls leave the call log
        RecentsTest.layout(history);
        history.getChildAt(0).findViewById(R.id.rlItem).performLongClick();
        UiTestSupport.idle(50);
        c.findViewById(R.id.tvEdt3).performClick();
        c.findViewById(R.id.tvEdt2).performClick();
        UiTestSupport.idle(50);
        Dialog confirm = ShadowDialog.getLatestDialog();
        RecentsTest.findText(confirm.getWindow().getDecorView(), c.getString(R.string.str_ok)).performClick();
        UiTestSupport.idle(100);
        assertEquals(0, calls.count("number='02087654321'"));
        assertEquals(1, calls.count(null));
        assertEquals(0, history.getAdapter().getItemCount());
    }

    @Test
    public void recordingOfACallPlayed() throws Exception {
        UiTestSupport.setMode(null);
        FakeContactsProvider.install();
        FakeCallLogProvider calls = FakeCallLogProvider.install();
        long call = System.currentTimeMillis() - 60_000;
        calls.addCall("02087654321", CallLog.Calls.INCOMING_TYPE, call, 30);
        RecordManagerTest.writeRecording(call, "");
        File file = new File(new File(SetupOptions.getDirectory(5), new SimpleDateFormat("yyyyMM").format(new Date(call))), call + ".amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(UiTestSupport.ctx(), Uri.parse(file.getPath())),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));

        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        UiTestSupport.launch();
        Intent open = new Intent(UiTestSupport.ctx(), ConversationActivity.class)    // as recents opens it
                .putExtra("name", "").putExtra("number", "02087654321").putExtra("subId", -1).putExtra("iconBg", 0);
        ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class, open).setup().visible().get();
        RecyclerView history = (RecyclerView) c.findViewById(R.id.recycle_calls);
        assertTrue(UiTestSupport.waitFor(3000, () -> history.getAdapter() != null && history.getAdapter().getItemCount() == 1));
        RecentsTest.layout(history);
        history.getChildAt(0).findViewById(R.id.rlItem).performClick();             // a tap on a recorded call plays it
        UiTestSupport.idle(100);
        assertEquals(View.VISIBLE, c.findViewById(R.id.rlPlayerBar).getVisibility());
        Field player = ConversationActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        assertTrue(((VoicePlayer) player.get(c)).isPlaying());
    }

    @Test
    public void sipMessageSentAndShown() throws Exception {
        UiTestSupport.setMode(null);
        UiTestSupport.setLastVersion(UiTestSupport.VERSION);
        FakeContactsProvider.install();
        FakeCallLogProvider.install();
        LocalSipPeer server = new LocalSipPeer();                                 // the SIP server on a loopback port
        Context ctx = UiTestSupport.ctx();
        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putString("sip1_userName", "200")
                .putString("sip1_domain", "127.0.0.1:" + server.port()).putString("sip1_passwd", "secret").commit();
        UiTestSupport.bindTeleService();
        UiTestSupport.launch();
        assertTrue(UiTestSupport.waitFor(5000, () -> DialHelper.getInstance().isServiceConnected()
                && server.received("REGISTER")));
        UiTestSupport.idle(300);

        Intent open = new Intent(ctx, ConversationActivity.class)                   // the conversation with 300 on SIP line 1
                .putExtra("name", "").putExtra("number", "300").putExtra("subId", 91).putExtra("iconBg", 0);
        ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class, open).setup().visible().get();
        UiTestSupport.idle(200);
        c.findViewById(R.id.tvAct2).performClick();
        ((EditText) c.findViewById(R.id.etMessage)).setText("Meeting at ten");
        c.findViewById(R.id.tvSend).performClick();
        assertTrue(UiTestSupport.waitFor(3000, () -> server.requests.stream().anyMatch(r -> r.startsWith("MESSAGE sip:300@"))));
        RecyclerView history = (RecyclerView) c.findViewById(R.id.recycle_calls);
        assertTrue(UiTestSupport.waitFor(3000, () -> {
            RecentsTest.layout(history);
            return RecentsTest.findText(history, "Meeting at ten") != null;
        }));

        List<SipAccount> accounts = SipAccount.loadAccounts(ctx);                  // the line lets go of its port
        for (SipAccount acc : accounts) {
            acc.setUserName(null);
            acc.setDomain(null);
        }
        SipAccount.saveAccounts("test", ctx, accounts);
        UiTestSupport.idle(100);
        server.close();
    }
}
