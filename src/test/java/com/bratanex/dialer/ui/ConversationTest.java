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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 4: a number's conversation opened from recents lists its calls; selected calls are deleted; a recording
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
        // the SIP server on a loopback port: it answers every request but ACK with 200 OK and keeps the request lines
        DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server.setSoTimeout(100);
        List<String> got = new CopyOnWriteArrayList<>();
        long deadline = System.currentTimeMillis() + 20_000;
        Thread far = new Thread(() -> {
            byte[] buf = new byte[8192];
            while (!server.isClosed() && System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    server.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    String first = msg.substring(0, msg.indexOf("\r\n"));
                    if (msg.startsWith("SIP/2.0") || first.startsWith("ACK")) continue;
                    got.add(first);
                    StringBuilder sb = new StringBuilder("SIP/2.0 200 OK\r\n");
                    for (String h : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
                        int i = msg.indexOf("\r\n" + h + ":") + h.length() + 3;
                        sb.append(h).append(": ").append(msg.substring(i, msg.indexOf("\r\n", i)).trim()).append("\r\n");
                    }
                    byte[] out = sb.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
                    server.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }
            server.close();
        });
        far.setDaemon(true);
        far.start();
        Context ctx = UiTestSupport.ctx();
        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putString("sip1_userName", "200")
                .putString("sip1_domain", "127.0.0.1:" + server.getLocalPort()).putString("sip1_passwd", "secret").commit();
        UiTestSupport.bindTeleService();
        UiTestSupport.launch();
        assertTrue(UiTestSupport.waitFor(5000, () -> DialHelper.getInstance().isServiceConnected()
                && got.stream().anyMatch(r -> r.startsWith("REGISTER"))));
        UiTestSupport.idle(300);

        Intent open = new Intent(ctx, ConversationActivity.class)                   // the conversation with 300 on SIP line 1
                .putExtra("name", "").putExtra("number", "300").putExtra("subId", 91).putExtra("iconBg", 0);
        ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class, open).setup().visible().get();
        UiTestSupport.idle(200);
        c.findViewById(R.id.tvAct2).performClick();
        ((EditText) c.findViewById(R.id.etMessage)).setText("Meeting at ten");
        c.findViewById(R.id.tvSend).performClick();
        assertTrue(UiTestSupport.waitFor(3000, () -> got.stream().anyMatch(r -> r.startsWith("MESSAGE sip:300@"))));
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
