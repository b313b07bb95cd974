package com.bratanex.tele.web;

import com.bratanex.tele.TeleModes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.database.Cursor;
import android.provider.CallLog;

import com.bratanex.desk.DeskDevice;
import com.bratanex.dialer.contacts.FakeContactsProvider;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.DssKeys;
import com.bratanex.dialer.ui.FakeCallLogProvider;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.tele.pstn.PstnConfig;
import com.pelvaro.http.util.ServerPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The web configuration server that TeleService starts in device mode, driven by an HTTP client on port 8080. */
@RunWith(RobolectricTestRunner.class)
public class ActionServletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServiceController<TeleService> service;

	private static DeskDevice desk;

	@BeforeClass
	public static void startDesk() throws Exception {
		desk = DeskDevice.start(Files.createTempDirectory("desk").toFile());
	}

	@AfterClass
	public static void stopDesk() {
		desk.stop();
		System.clearProperty("tele.dev.dir");
		System.clearProperty("tele.relay.host");
	}

	@Before
	public void startDeviceMode() throws Exception {
		// The mode is found once per process.
		TeleModes.forget();
		service = Robolectric.buildService(TeleService.class).create();
		// Uploads land under the data dir's temp folder, not the device's /sdcard.
		ServerPaths.setDataDir(tmp.newFolder("data").getPath());
	}

	@After
	public void stop() {
		service.destroy();
	}

	private static String post(String funcId, String type, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080/action.go?funcId=" + funcId).openConnection();
		conn.setRequestMethod("POST");
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", type);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body);
		}
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				data.write(buf, 0, n);
			}
			return new String(data.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static JSONObject json(String funcId, String body) throws Exception {
		return new JSONObject(post(funcId, "application/json", body.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void adminLogsInAndChangesPstnAntiSpamAndDssKeySettings() throws Exception {
		String md5 = "E10ADC3949BA59ABBE56E057F20F883E";
		assertEquals(0, json("loginCommit", "{\"account\":\"admin\",\"pwd\":\"" + md5.toLowerCase() + "\"}").getInt("return"));
		DialerDatabase db = new DialerDatabase(RuntimeEnvironment.getApplication());
		db.open();
		db.addCache(0, "admin", md5, null);
		db.close();
		assertEquals(0, json("loginCommit", "{\"account\":\"root\",\"pwd\":\"" + md5 + "\"}").getInt("return"));
		assertEquals(1, json("loginCommit", "{\"account\":\"admin\",\"pwd\":\"" + md5.toLowerCase() + "\"}").getInt("return"));

		json("pstnCommit", "{\"area\":\"0755\",\"usePstn\":\"1\",\"ext\":\"8001\",\"inlen\":\"4\",\"inprefix\":\"9\","
				+ "\"rmIncomingPrefix\":\"0\",\"flashtime\":\"300\",\"ringAfterNumber\":\"0\"}");
		assertEquals("0755", PstnConfig.getAreaCode());
		assertEquals(4, PstnConfig.getInnerLength());
		assertEquals("9", PstnConfig.getInnerPrefix());
		JSONObject pstn = json("getPstnParam", "");
		assertEquals("0755", pstn.getString("area"));
		assertEquals("9", pstn.getString("inprefix"));

		json("harassCommit", "{\"swindle\":\"1\",\"harass\":\"0\",\"loans\":\"1\",\"intermediary\":\"0\",\"market\":\"1\","
				+ "\"insurance\":\"0\",\"noContacts\":\"1\",\"startime\":\"22:30\",\"endtime\":\"07:15\"}");
		assertTrue(SetupOptions.antiCheat && SetupOptions.antiFpdk && SetupOptions.antiAds && SetupOptions.antiFlxr);
		assertTrue(!SetupOptions.antiDisturb && !SetupOptions.antiFczj && !SetupOptions.antiBxlc);
		assertEquals(2230, SetupOptions.quietStartTime);
		assertEquals(715, SetupOptions.quietEndTime);
		assertEquals("true", json("getHarassParams", "").getString("swindleIntercept"));

		json("keySettingCommit", "{\"key1\":\"{LINE>PSTN}\",\"key3\":\"{DIAL>123@SIP}\"}");
		assertEquals("1:{LINE>PSTN};3:{DIAL>123@SIP};", DssKeys.keyString);
	}

	@Test
	public void sipVoicemailAndCommonSettingsAreSavedAndReadBack() throws Exception {
		JSONObject sip = json("getSipAccounts", "");
		JSONObject sip1 = sip.getJSONObject("sip1");
		sip1.put("username", "2001").put("userid", "2001").put("password", "pw").put("domain", "127.0.0.1");
		sip.remove("return");
		assertEquals(1, json("SipAccountCommit", sip.toString()).getInt("return"));
		SipAccount account = SipAccount.loadAccounts(RuntimeEnvironment.getApplication()).get(0);
		assertEquals("2001", account.getUserName());
		assertEquals("127.0.0.1", account.getDomain());
		assertEquals("2001", json("getSipAccounts", "").getJSONObject("sip1").getString("username"));

		json("postVMData", "{\"isAutoRecord\":\"1\",\"sd\":\"0\",\"isAutoAnswer\":\"1\",\"isOnlyNonWork\":\"1\","
				+ "\"dele\":\"0\",\"delay\":\"15\",\"ws\":\"900\",\"we\":\"1730\"}");
		assertTrue(SetupOptions.autoRecord && TeleConfig.isVoWorkingOff());
		assertEquals(15000, TeleConfig.getVoMailDelay());
		JSONObject vm = json("getVMData", "");
		assertEquals("15", vm.getString("delay"));
		assertEquals("17", vm.getString("we_hh"));
		assertEquals("30", vm.getString("we_mm"));

		json("commonCommit", "{\"showHead\":\"1\",\"dialSize\":\"2\",\"dialbg\":\"type02\",\"ddsusable\":\"1\",\"CallRecordsCount\":\"300\"}");
		assertTrue(SetupOptions.showIcons);
		assertEquals(1, SetupOptions.dialBackground);
		assertEquals("300", json("getCommonSetting", "").getString("CallRecordsCount"));
	}

	@Test
	public void clickToDialDialsOnTheLandlineNumberIsLocatedAndARecordingIsFetched() throws Exception {
		desk.setLineConnected(true);
		assertEquals(1, json("postDialRequest", "{\"number\":\"88001234\",\"type\":\"pstn\"}").getInt("return"));
		for (int i = 0; i < 100 && !desk.getDialled().contains("88001234"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(desk.getDialled(), desk.getDialled().contains("88001234"));

		assertEquals("广州", json("getAttribution", "{\"num\":\"02088886666\"}").getString("attribution"));

		File record = new File(SetupOptions.getDirectory(5), "20261216_0900_88001234.amr");
		Files.write(record.toPath(), "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		assertEquals("#!AMR\n", post("downRecordFile", "application/json", ("\"" + record.getPath() + "\"").getBytes(StandardCharsets.UTF_8)));
		// a file outside the recordings folders is not sent, even when named through them
		File other = new File(SetupOptions.getDirectory(1), "notes.txt");
		Files.write(other.toPath(), "private\n".getBytes(StandardCharsets.US_ASCII));
		String reply = post("downRecordFile", "application/json", ("\"" + record.getParent() + "/../notes.txt\"").getBytes(StandardCharsets.UTF_8));
		assertTrue(reply, !reply.contains("private"));
	}

	@Test
	public void blacklistIsImportedFromAnUploadedFileListedExportedAndCleared() throws Exception {
		String multipart = "--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"black.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n13800138000\r\n02088886666\r\nxx\r\n--b0undary--\r\n";
		post("ImportBlacklist", "multipart/form-data; boundary=b0undary", multipart.getBytes(StandardCharsets.UTF_8));
		String listed = json("getHarassBlacklist", "").getJSONArray("tel").toString();
		assertTrue(listed, listed.length() == 29 && listed.contains("\"13800138000\"") && listed.contains("\"02088886666\""));
		// The export is written to the device's fixed /sdcard/IR2CO folder, sent, then deleted.
		File folder = new File("/sdcard/IR2CO");
		assertTrue(folder.isDirectory() || folder.mkdirs());
		String exported = post("ExportBlacklist", "application/json", new byte[0]);
		assertTrue(exported, exported.length() == 26 && exported.contains("13800138000\r\n") && exported.contains("02088886666\r\n"));
		long end = System.currentTimeMillis() + 5000;                 // deleted once it is sent
		while (folder.list((dir, name) -> name.startsWith("contacts_")).length > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(0, folder.list((dir, name) -> name.startsWith("contacts_")).length);
		assertEquals("", post("ExportWhitelist", "application/json", new byte[0]));
		assertEquals(1, json("clearBWList", "{\"type\":\"blacklist\"}").getInt("return"));
		assertEquals("无", json("getHarassBlacklist", "").getString("tel"));
	}

	private static String upload(String funcId, String name, String text) throws Exception {
		String multipart = "--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + text + "\r\n--b0undary--\r\n";
		return post(funcId, "multipart/form-data; boundary=b0undary", multipart.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void contactsAreAddedListedExportedAsVCardDeletedAndImported() throws Exception {
		FakeContactsProvider.install();
		assertEquals(1, json("postNewContact", "{\"firstname\":\"Wang\",\"lastname\":\"Alice\",\"company\":\"Acme\",\"phone\":\"13800138001\"}").getInt("return"));
		JSONArray list = json("getContactList", "").getJSONArray("data");
		assertEquals(1, list.length());
		JSONObject alice = list.getJSONObject(0);
		assertTrue(alice.toString(), alice.getString("phones").contains("13800138001"));

		File folder = new File("/sdcard/IR2CO");                      // the export's fixed folder on the device
		assertTrue(folder.isDirectory() || folder.mkdirs());
		String vcf = post("exportVCFContacts", "application/json", new byte[0]);
		assertTrue(vcf, vcf.startsWith("BEGIN:VCARD") && vcf.contains("13800138001"));

		JSONObject ids = new JSONObject().put("raw_contact_id", alice.get("raw_contact_id")).put("contact_id", alice.get("contact_id"));
		assertEquals(1, json("deleteContact", ids.toString()).getInt("return"));
		assertEquals(0, json("getContactList", "").getJSONArray("data").length());

		upload("uploadContacts", "book.vcf", vcf);
		list = json("getContactList", "").getJSONArray("data");
		assertEquals(1, list.length());
		assertTrue(list.toString(), list.getJSONObject(0).getString("phones").contains("13800138001"));
	}

	@Test
	public void enterpriseDirectoryIsPublishedAndCustomerMembersImported() throws Exception {
		String csv = "Acme Corp\nAcmeSales\n20240501\n" + RuntimeEnvironment.getApplication().getString(com.bratanex.dialer.R.string.str_ent_header_2)
				+ "\nAlice Wang,8001,13800138001,13900139001,alice@acme.example,Beijing,Sales,Manager\n";
		assertEquals("发布成功", new JSONObject(upload("publishAddressbook&pwd=s3cret", "acme.csv", csv)).getString("result"));
		File ent = new File(SetupOptions.getDirectory(8) + "AcmeSales_20240501.ent");
		assertTrue(new File(SetupOptions.getDirectory(7) + "AcmeSales_20240501.irx").exists() && ent.exists());
		assertTrue(!new String(Files.readAllBytes(ent.toPath()), StandardCharsets.UTF_8).contains("Alice"));
		assertEquals("406 File exists", new JSONObject(upload("publishAddressbook&pwd=s3cret", "acme.csv", csv)).getString("result"));
		assertEquals("400 Bad password", new JSONObject(upload("publishAddressbook&pwd=abc", "b.csv", csv)).getString("result"));

		DialerDatabase db = new DialerDatabase(RuntimeEnvironment.getApplication());
		db.open();		// dialer.db exists before the import thread opens it
		upload("userdbImport", "members.csv", "C001,Bob Li,13800138002,VIP,Acme,Road 1,,bob@acme.example,\n;comment\nC002,Carol,13800138003,Gold,Acme,\"Road 2, Bldg 3\",,carol@acme.example,new\n");
		String name = null;
		for (int i = 0; i < 100 && name == null; i++) {
			Cursor c = db.queryCustomerById("C002");
			name = c != null && c.moveToFirst() ? c.getString(3) : null;
			if (c != null) c.close();
			if (name == null) Thread.sleep(50);
		}
		assertEquals("Carol", name);
		Cursor carol = db.queryCustomerById("C002");
		assertTrue(carol.moveToFirst());
		assertEquals("Road 2, Bldg 3", carol.getString(carol.getColumnIndex(DialerDatabase.COL_ADDR)));   // a quoted field keeps its comma
		carol.close();
		assertEquals(1, json("clearKHHYK", "").getInt("return"));
		Cursor c = db.queryCustomerById("C001");
		assertTrue(c == null || !c.moveToFirst());
		db.close();
	}

	@Test
	public void callHistoryListsTheCallLog() throws Exception {
		FakeCallLogProvider calls = FakeCallLogProvider.install();
		long now = System.currentTimeMillis();
		calls.addCall("02087654321", CallLog.Calls.MISSED_TYPE, now - 60_000, 0);
		calls.addCall("13800138000", CallLog.Calls.OUTGOING_TYPE, now - 3_600_000, 65);
		calls.addCall("13800138001", CallLog.Calls.INCOMING_TYPE, now - 7_200_000, 3605);
		JSONArray rec = json("getCallHistory", "").getJSONArray("record");
		assertEquals(3, rec.length());
		assertEquals("02087654321", rec.getJSONObject(0).getString("number"));
		assertEquals("00:00", rec.getJSONObject(0).getString("duration"));
		assertEquals("13800138000", rec.getJSONObject(1).getString("number"));
		assertEquals("01:05", rec.getJSONObject(1).getString("duration"));
		assertEquals("01:00:05", rec.getJSONObject(2).getString("duration"));
	}
}
