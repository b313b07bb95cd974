package com.bratanex.tele;

import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.iccid.IccidConverter;
import com.bratanex.tele.sim.SimHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Issue-5 jobs not covered by TeleServiceTest, each from TeleService's start: voicemail on no answer
 * (desk device), camera frames turned for the video encoder, SIM detection and ICCID conversion,
 * the headset media button.
 */
@RunWith(RobolectricTestRunner.class)
public class TeleJobsTest {
    private ServiceController<TeleService> controller;
    private LocalSipPeer peer;
    private DatagramSocket caller;

    @Before
    public void resetMode() throws Exception {
        System.clearProperty("tele.dev.dir");
        TeleModes.forget();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.get().getSession().getSipLine().clearAccounts();
            shadowOf(Looper.getMainLooper()).idle();
            controller.destroy();
        }
        if (peer != null) peer.close();
        if (caller != null) caller.close();
        System.clearProperty("tele.dev.dir");
    }

    private TeleService startService() {
        controller = Robolectric.buildService(TeleService.class).create().startCommand(0, 1);
        return controller.get();
    }

    @Test
    public void unansweredCallIsTakenByVoicemail() throws Exception {
        // the app ran before in this process, as in a test before this one: that start set the media engine up
        startService();
        controller.destroy();
        TeleModes.forget();
        // the desk device (its two device nodes as plain files): voicemail runs there
        File dev = Files.createTempDirectory("dev").toFile();
        new File(dev, "tele-int").createNewFile();
        new File(dev, "tele-pio").createNewFile();
        System.setProperty("tele.dev.dir", dev.getPath());
        // the greeting: 0.4 s of PCM that is not silence
        File greeting = new File(dev, "greeting.pcm");
        byte[] tone = new byte[320 * 20];
        Arrays.fill(tone, (byte) 0x11);
        Files.write(greeting.toPath(), tone);
        peer = new LocalSipPeer();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("sip1_userName", "200")
                .putString("sip1_domain", "127.0.0.1:" + peer.port()).putString("sip1_passwd", "secret")
                .putBoolean("voiceMailEnable", true).putString("voicemail", greeting.getPath())
                .putInt("voMailDelay", 1500).putBoolean("voWorkingOff", false).commit();
        installAmrEncoder();
        TeleSession session = startService().getSession();
        waitFor(() -> session.getLineStatus("sip1") == 0);

        // a caller rings line sip1 and nobody answers
        DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        rtp.setSoTimeout(50);
        caller = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        caller.setSoTimeout(50);
        String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP 0\r\na=sendrecv\r\n";
        sip("INVITE sip:200@127.0.0.1 SIP/2.0", "1 INVITE", "Content-Type: application/sdp\r\n", sdp);
        waitFor(() -> session.getStatus() == 1);
        // after the delay (the main looper's clock is moved on with the real one) the app answers
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        String ok = null;
        for (int i = 0; i < 100 && ok == null; i++) {
            String r = receive(caller);
            if (r != null && r.startsWith("SIP/2.0 200")) ok = r;
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("answered by voicemail", ok);
        sip("ACK sip:200@127.0.0.1 SIP/2.0", "1 ACK", "", "");
        // the greeting reaches the caller; then the caller's message is recorded
        int greetingFrames = 0;
        for (int i = 0; i < 100 && greetingFrames < 20; i++) {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            try {
                rtp.receive(p);
                if (p.getLength() == 12 + 320 && p.getData()[12] == 0x11) greetingFrames++;
            } catch (SocketTimeoutException e) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(20, greetingFrames);
        waitFor(session::isRecording);
        Thread.sleep(300);
        sip("BYE sip:200@127.0.0.1 SIP/2.0", "2 BYE", "", "");
        waitFor(() -> session.getStatus() <= 0);

        // the message is kept as a vo_ recording with its voicemail entry (type 11)
        File[] saved = new File[1];
        waitFor(() -> (saved[0] = findVoicemail(new File(SetupOptions.getDirectory(3)))) != null);
        DialerDatabase db = new DialerDatabase(app);
        waitFor(() -> {                                     // the entry is written after the rename
            Cursor q = db.open() == null ? null : db.queryCache(11);
            boolean in = q != null && q.moveToFirst();
            if (q != null) q.close();
            return in;
        });
        Cursor c = db.queryCache(11);
        assertTrue(c.moveToFirst());
        assertEquals("300", c.getString(c.getColumnIndex("id")));
        // "<length>,<recording>", the recording named before its vo_ rename
        assertTrue(c.getString(c.getColumnIndex("info")).endsWith("/" + saved[0].getName().substring(3)));
        c.close();
        rtp.close();
    }

    /** the platform's AMR-NB encoder (AmrInputStream finds it by format): 32-byte frames per 20 ms */
    public static void installAmrEncoder() {
        android.media.MediaFormat amr = new android.media.MediaFormat();
        amr.setString(android.media.MediaFormat.KEY_MIME, "audio/3gpp");
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("test.amrnb.encoder").setIsEncoder(true).setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder
                        .CodecCapabilitiesBuilder.newBuilder().setMediaFormat(amr).setIsEncoder(true).build()).build());
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("audio/3gpp",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(320, 32, (in, out) -> {
                    out.put((byte) 0x3c);
                    while (in.remaining() >= 10 && out.remaining() > 0) {
                        out.put(in.get());
                        in.position(in.position() + 9);
                    }
                    in.position(in.limit());
                }));
    }

    private static File findVoicemail(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.isDirectory()) {
                File v = findVoicemail(f);
                if (v != null) return v;
            } else if (f.getName().startsWith("vo_") && f.length() > 6) {
                return f;
            }
        }
        return null;
    }

    private void sip(String first, String cseq, String extra, String body) throws Exception {
        String msg = first + "\r\nVia: SIP/2.0/UDP 127.0.0.1:" + caller.getLocalPort() + ";branch=z9hG4bK" + cseq.charAt(0) + "\r\n"
                + "From: <sip:300@127.0.0.1>;tag=c1\r\nTo: <sip:200@127.0.0.1>\r\nCall-ID: vm-1@127.0.0.1\r\nCSeq: " + cseq + "\r\n"
                + "Contact: <sip:300@127.0.0.1:" + caller.getLocalPort() + ">\r\n" + extra
                + "Content-Length: " + body.length() + "\r\n\r\n" + body;
        byte[] out = msg.getBytes(StandardCharsets.UTF_8);
        caller.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), 5060));
    }

    private static String receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
        try {
            s.receive(p);
            return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /** the dual-SIM phone's SIM table, as the vendor telephony provider gives it */
    public static class SimInfoProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "sim_id", "display_name", "carrier_name", "icc_id", "mcc", "mnc", "color"});
            c.addRow(new Object[] {3, 0, "CMCC", "CMCC", "89860012230123456789", "460", "00", 0});
            c.addRow(new Object[] {5, 1, "CT", "CT", "89860312345678901234", "460", "03", 1});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void simsDetectedWhenTheServiceStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SimInfoProvider.class, "telephony");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimSerialNumber("89860012230123456789");
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setDeviceId(0, "860000000000011");
        shadowOf(tm).setDeviceId(1, "860000000000029");
        ReflectionHelpers.setStaticField(SimHelper.class, "initialized", false);
        startService();
        // both SIMs from the SIM table (the int-indexed probe): sub ids, ICCIDs, labels, device ids by slot
        assertTrue(SimHelper.hasSlotFlag);
        assertEquals(3, SimHelper.sim1SubId);
        assertEquals(5, SimHelper.sim2SubId);
        assertEquals("89860312345678901234", SimHelper.sim2SerialNumber);
        assertEquals("860000000000029", SimHelper.sim2DeviceId);
        assertEquals("CMCC", SimHelper.slotLabel(3));
        assertEquals("CT", SimHelper.slotLabel(5));
        assertEquals("SIP2", SimHelper.slotLabel(92));
        // each SIM's number prefix comes from its ICCID (China Mobile zone 851, China Telecom 567)
        assertEquals("0086851", SimHelper.prefixForSlot(3));
        assertEquals("0086567", SimHelper.prefixForSlot(5));
        // slots 0 and 1 resolve to the two sub ids
        assertEquals(5, SimHelper.resolveSlot(1));
        // a call on SIM 2 carries slot 1 and SIM 2's phone account
        Intent call = new Intent(Intent.ACTION_CALL);
        assertTrue(SimHelper.putSimExtras(call, 5));
        assertEquals(1, call.getIntExtra("slot", -1));
        assertTrue(call.getBooleanExtra("android.phone.extra.slot2", false));
        assertEquals("5", ((android.telecom.PhoneAccountHandle) call.getParcelableExtra(
                "android.telecom.extra.PHONE_ACCOUNT_HANDLE")).getId());
    }

    @Test
    public void iccidsConvertToOperatorAndArea() {
        Application app = RuntimeEnvironment.getApplication();
        // China Mobile: zone by digits 8-9 ("23" -> 851), number block by digit 6 ('1' -> 158, 'A' -> 157)
        assertEquals("86008511582", IccidConverter.convertIccid(app, "89860012230123456789", null));
        assertEquals("86004711575", IccidConverter.convertIccid(app, "898600A5051234567890", null));
        // China Unicom: digit 8 '8' keys zone B with digits 9-10 ("51" -> 020); no IMSI, no number part
        assertEquals("8601020", IccidConverter.convertIccid(app, "89860117851234567890", null));
        // China Telecom: digits 10-12 as they are
        assertEquals("8603567", IccidConverter.convertIccid(app, "89860312345678901234", null));
        // not convertible: another country, 898606, too short
        assertNull(IccidConverter.convertIccid(app, "89441000300012345678", null));
        assertNull(IccidConverter.convertIccid(app, "89860612345678901234", null));
        assertNull(IccidConverter.convertIccid(app, "8986001234", null));
    }

    @Test
    public void headsetButtonSendsOneHookControlPerPress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TeleService service = startService();
        boolean hookUp = TeleConfig.isHookUpEnable();
        // the media button's receiver is the one the manifest declares
        List<android.content.pm.ResolveInfo> r = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName()), 0);
        assertEquals(MediaButtonReceiver.class.getName(), r.get(0).activityInfo.name);
        ComponentName button = new ComponentName(app, r.get(0).activityInfo.name);
        int before = hookControls(app).size();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(button);
            press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
            service.sendBroadcast(press);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Intent> sent = hookControls(app);
        assertEquals(before + 1, sent.size());
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("mediabutton", 0));
        // TeleService's receiver takes it as a control without a licence token: nothing changes
        assertEquals(hookUp, TeleConfig.isHookUpEnable());
    }

    @Test
    public void cameraFramesAreTurnedUprightForTheEncoder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startService();
        // the H.264 encoder sees each frame it is handed
        List<byte[]> encoded = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC,
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
                    byte[] frame = new byte[in.remaining()];
                    in.get(frame);
                    encoded.add(frame);
                }));
        // a 4x2 NV21 preview frame from the phone's front camera (no desk device: camera 1)
        com.bratanex.media_stream.VideoProducer producer = new com.bratanex.media_stream.VideoProducer(4, 2, 15, 64000,
                app.getDir("fifo", 0).getAbsolutePath(), null, null);
        try {
            android.hardware.Camera camera = (android.hardware.Camera) fieldOf(producer, "camera");
            assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
            shadowOf(camera).invokePreviewCallback(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 100, 101, 102, 103});
        } finally {
            producer.release();
        }
        // turned by 270 degrees into a 2x4 frame: Y plane, then the VU pairs
        assertEquals(1, encoded.size());
        assertTrue(Arrays.equals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, 102, 103, 100, 101}, encoded.get(0)));
    }

    private static Object fieldOf(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static List<Intent> hookControls(Application app) {
        List<Intent> out = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.bratanex.tele.HOOK_CTRL".equals(i.getAction())) out.add(i);
        }
        return out;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

}
