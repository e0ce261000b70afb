package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ToggleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each scanner family from the app's start: it is connected through the device list, gets the
 * commands its code sends on connect, answers them with its own bytes, and its scans are posted.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
	private static final String ESC = "\u001b";
	private SerialMagicGears smg;
	private ScannerSim sim;
	private GridMagic grid;
	private final StringBuilder sent = new StringBuilder();

	private void start(String name) {
		sim = ScannerSim.pair(name)[0];
		smg = AppHost.start();
	}

	private void connect(String name) {
		if (smg == null)
			start(name);
		sim.connectFrom(smg);
		grid = (GridMagic) smg.mScrollView.getChildAt(0);
	}

	/** Waits until what the app wrote to the scanner since the last call matches cmd, then answers. */
	private void expect(String cmd, String answer) throws Exception {
		try {
			ScannerSim.idleUntil(() -> drain().toString().matches(cmd));
		} catch (AssertionError e) {
			throw new AssertionError("sent: " + sent.toString().replace("\r", "\\r").replace("\n", "\\n"), e);
		}
		sent.setLength(0);
		if (answer != null)
			sim.send(answer);
	}

	/** Lets the parsing thread take in the last answer (it polls every 100 ms). */
	private static void settle() {
		long end = System.currentTimeMillis() + 400;
		ScannerSim.idleUntil(() -> System.currentTimeMillis() > end);
	}

	private StringBuilder drain() {
		try {
			sent.append(sim.received());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return sent;
	}

	private void scan(String bytes, int row, String posted) throws Exception {
		if (bytes != null)
			sim.send(bytes);
		ScannerSim.idleUntil(() -> grid.getRowCount() > row);
		assertEquals(posted, grid.getText(row, 1));
	}

	private static void broadcast(Intent i) {
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}

	private static Intent action(String name) {
		return new Intent("com.garrobex.serialmagic.gears.action." + name);
	}

	private String snInDB() {
		return smg.mHelper.select("main", "device_sn", "device_addr='" + sim.device.getAddress() + "'", false).get(0)[0];
	}

	static String bin(int... b) {
		StringBuilder sb = new StringBuilder();
		for (int x : b)
			sb.append((char) (x & 0xFF));
		return sb.toString();
	}

	/** FS900 frame: the bytes, then their CRC high byte first. */
	static String fs(int... b) {
		byte[] a = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			a[i] = (byte) b[i];
		int crc = FS900Scanner.calculateChecksum(a, a.length);
		return bin(b) + bin(crc >> 8, crc);
	}

	/** IDBlue frame: the bytes, then their XOR. */
	static String xor(int... b) {
		int x = 0;
		for (int v : b)
			x ^= v;
		return bin(b) + bin(x);
	}

	private static String q(String s) {
		return java.util.regex.Pattern.quote(s);
	}

	@Test
	public void kdc200SendsSerialAndTokenCommandsThenPostsScans() throws Exception {
		connect("KDC200[01234]");
		// 'M' goes out again every second until the scanner answers
		ScannerSim.idleUntil(() -> drain().toString().startsWith("MM"));
		sent.setLength(0);
		sim.send("K0077@");
		expect("M*bTW0", "@");
		expect("GZSG", "A1B2C3@");
		ScannerSim.idleUntil(() -> "A1B2C3".equals(smg.m_strScannerToken));
		assertEquals("K0077", smg.m_strScannerSN);
		assertEquals("K0077", snInDB());

		broadcast(action("TRIGGERSCAN"));
		expect("D", "!4006381333931\n");
		scan(null, 1, "4006381333931");
		scan("ABC-123@\n", 2, "ABC-123");
	}

	@Test
	public void scanfobReadsSerialWithEscCommandsAckedBy06() throws Exception {
		connect("Scanfob-2000A1");
		expect(q(ESC + "M\r"), "S2000-0042\u0006");
		expect(q(ESC + "RY1BRZ1J\r"), "\u0006");
		expect(q(ESC + "Z1\r"), "FW 4.02\u0006");
		scan("\u00020123456789\n", 1, "0123456789");
		assertEquals("S2000-0042", smg.m_strScannerSN);
		assertEquals("S2000-0042", snInDB());

		broadcast(action("TRIGGERSCAN"));
		expect(q(ESC + "TRIG\r"), "\u0006\u0002ABC-42\n");
		scan(null, 2, "ABC-42");
	}

	@Test
	public void scanfobSetupFromMenuTurnsBeepOff() throws Exception {
		connect("Scanfob-2000A1");
		expect(q(ESC + "M\r"), "S2000-0042\u0006");
		expect(q(ESC + "RY1BRZ1J\r"), "\u0006");
		expect(q(ESC + "Z1\r"), "FW 4.02\u0006");
		settle();

		shadowOf(smg).clickMenuItem(R.id.btnConfigureScanner);
		AlertDialog setup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((ToggleButton) setup.findViewById(R.id.toggleBeep)).setChecked(false);
		setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		expect(q(ESC + "RY1BRZ1J\r"), "\u0006");
		expect(q(ESC + "W0\r"), "\u0006");
		expect(q(ESC + "Z1\r"), "FW 4.02\u0006");
	}

	@Test
	public void fs900ReadsProductInfoThenSearchesOneTag() throws Exception {
		connect("FS901_000123");
		expect(q(fs(0xC1, 0x02)), fs(0xC1, 0x03, 0x00));
		expect(q(fs(0xC5, 0x02)), fs(0xC5, 0x11, 0x00, 0, 0, 0, 0, 0, 0, 0x01, 0x02, 0x03, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E));
		ScannerSim.idleUntil(() -> "0A0B0C0D0E".equals(smg.m_strScannerSN));
		assertEquals("010203", smg.m_strScannerFW);
		assertEquals("0A0B0C0D0E", snInDB());

		broadcast(action("TRIGGERSCAN"));
		expect(q(fs(0xC0, 0x03, 0x01)), fs(0xC0, 0x03, 0x00) + fs(0x01, 0x1A, 0x00, 0x00,
				0xE2, 0x00, 0x34, 0x12, 0xB8, 0x02, 0x01, 0x15, 0x26, 0x30, 0x5F, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		scan(null, 1, "E2003412B802011526305F01");
		// a single read stops the search
		expect(q(fs(0xC1, 0x02)), fs(0xC1, 0x03, 0x00));
	}

	@Test
	public void idBlueReadsFirmwareThenStartsConstantReadAndPostsTags() throws Exception {
		start("IDBlue_000123");
		Intent on = action("SETCONSTANTREAD").putExtra("value", true);
		broadcast(on);
		connect("IDBlue_000123");
		expect(q(bin(0x23, 0x00, 0x00, 0x23)), xor(0x23, 0x00, 0x05, 0x01, 0x00, 0x02, 0x05, 0x07));
		ScannerSim.idleUntil(() -> "020507".equals(smg.m_strScannerFW));
		assertEquals("IDBlue_000123", smg.m_strScannerSN);

		broadcast(action("TRIGGERSCAN"));
		expect(q(bin(0x08, 0x00, 0x03, 0x00, 0x00, 0x01, 0x0A)), xor(0x08, 0x00, 0x00));
		expect(q(bin(0x32, 0x00, 0x01, 0x01, 0x32)), xor(0x32, 0x00, 0x00));
		scan(xor(0x70, 0, 0, 0, 0, 0, 0x0B, 0, 0, 0, 0, 0, 0, 0x04, 0x01, 0x02, 0x03, 0x04), 1, "04030201");
		scan(xor(0x70, 0, 0, 0, 0, 0, 0x0B, 0, 0, 0, 0, 0, 0, 0x04, 0xA0, 0xB0, 0xC0, 0xD0), 2, "D0C0B0A0");
	}

	@Test
	public void scanfobUhfConfiguresPostsEpcAndWritesAndReadsUserData() throws Exception {
		connect("Scanfob-UHF0001");
		expect(q("$:06000E\r\n"), "$:08000001\r\n");
		expect(q("$:0A001F1E00\r\n"), "$:060000\r\n");
		expect(q("$:12000E020001000405\r\n"), "$:060000\r\n");
		expect(q("$:0A000DFD1F\r\n"), "$:060000\r\n");
		expect(q("$:0A001EF200\r\n"), "$:060000\r\n");
		settle();
		String epc = "E2003412B802011526305F01";
		scan(epc + "\r", 1, epc);

		broadcast(action("WRITETAG").putExtra("data", "CAFE").putExtra("epc", epc).putExtra("offset", 0));
		expect(q("$:2A001400" + epc + "030001CAFE\r\n"), "$:060000\r\n");
		ScannerSim.idleUntil(() -> ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.WRITETAG_RESPONSE") != null);
		assertTrue(ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.WRITETAG_RESPONSE").getBooleanExtra("result", false));

		broadcast(action("READTAG").putExtra("epc", epc).putExtra("offset", 0).putExtra("length", 4));
		expect(q("$:26001305" + epc + "030001\r\n"), "$:0A0000CAFE\r\n");
		scan(null, 2, "CAFE");
		assertEquals("CAFE", ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.READTAG_RESPONSE").getStringExtra("data"));
	}

	@Test
	public void scanfobHfSetsIsoModeTriggersAndReadsUserData() throws Exception {
		connect("Scanfob-Ni0001");
		expect(q("$:06000E\r\n"), "$:08000001\r\n");
		expect(q("$:0A001F") + "[0-9A-F]{2}00\r\n", "$:060000\r\n");
		expect(q("$:12000E020001000405\r\n"), "$:060000\r\n");
		expect(q("$:0A000DFD1F\r\n"), "$:060000\r\n");
		expect(q("$:0A001EF200\r\n"), "$:060000\r\n");
		// no NFC mode chosen: ISO 14443
		expect(q("$:08000F02\r\n"), "$:08000000\r\n");
		settle();

		broadcast(action("TRIGGERSCAN"));
		String uid = "04A1B2C3D4E580";
		expect(q("$:08003108\r\n"), "$:08000000\r\n" + uid + "\r");
		scan(null, 1, uid);

		broadcast(action("READTAG").putExtra("epc", uid).putExtra("offset", 0).putExtra("length", 4));
		expect(q("$:1C001305" + uid + "030001\r\n"), "$:0A0000BEEF\r\n");
		scan(null, 2, "BEEF");
	}

	@Test
	public void ip30ConfiguresReadingWithChecksummedCommandsAndPostsTagEvents() throws Exception {
		connect("IP30-000123");
		expect(q("SET STARTREADING = \"READ REPORT=EVENT\"2C\r\n"), "OK>\r\n");
		expect(q("SET STOPREADING = \"READ STOP\"8F\r\n"), "OK>\r\n");
		expect(q("TRIGGER \"TRIGSTART\" GPIOEDGE 1 0 FILTER 0 ACTION \"STARTREADING\"41\r\n"), "OK>\r\n");
		expect(q("TRIGGER \"TRIGSTOP\" GPIOEDGE 1 1 FILTER 0 ACTION \"STOPREADING\"B2\r\n"), "OK>\r\n");
		expect(q("ATTRIB FS=30DB\r\n"), "OK>\r\n");
		scan("EVT:TAG H300833B2DDD9014000000000\r\n", 1, "300833B2DDD9014000000000");
		scan("EVT:TRIGGER TRIGSTART\r\nEVT:TAG H3000E2003412\r\n", 2, "3000E2003412");
		assertEquals(3, grid.getRowCount());
	}

	@Test
	public void uhfReader1128TakesBothConfigurationCommandsThenPostsTags() throws Exception {
		connect("UHF-1128");
		expect(q(".sa -s usr\r\n"), "OK:\r\n");
		expect(q(".sp -s .iv -qs s3\r\n"), "OK:\r\n");
		settle();
		scan("EP: E2003412\r\n", 1, "E2003412");
	}

	@Test
	public void laserChampAcksEachScanWithItsLastFourCharacters() throws Exception {
		connect("LaserChamp-000123");
		scan("\u0002ABC0001\r", 1, "ABC");
		scan("\u0002XYZ0002\r", 2, "XYZ");
		expect(q("0001\u00060002\u0006"), null);
	}

	@Test
	public void restockPostsCrEndedScansAndItsOwnLicenceNotice() throws Exception {
		connect("Restock-000123");
		scan("4006381333931\r", 1, "4006381333931");
		scan("9780201379624\r", 2, "9780201379624");
		scan("0012345678905\r", 3, "Please use genuine Restock device");
		Thread.sleep(300);
		expect("", null);
	}

	@Test
	public void n330bPostsTagsAndWritesAndReadsUserDataByOffset() throws Exception {
		connect("RS-9BTRFIDReader-0001");
		String epc = "E2000017221101241890ABCD";
		scan(epc + "\r", 1, epc);

		broadcast(action("WRITETAG").putExtra("data", "CAFE").putExtra("epc", epc).putExtra("offset", 2));
		expect(q("$:12001400030201CAFE\r\n"), "$:060000\r\n");
		ScannerSim.idleUntil(() -> ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.WRITETAG_RESPONSE") != null);
		assertTrue(ScannerSim.lastBroadcast("com.garrobex.serialmagic.gears.action.WRITETAG_RESPONSE").getBooleanExtra("result", false));

		broadcast(action("READTAG").putExtra("epc", epc).putExtra("offset", 2).putExtra("length", 4));
		expect(q("$:0E001305030201\r\n"), "$:0A0000CAFE\r\n");
		scan(null, 2, "CAFE");
	}
}
