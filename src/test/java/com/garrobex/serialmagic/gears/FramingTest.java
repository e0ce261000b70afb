package com.garrobex.serialmagic.gears;

import static com.garrobex.serialmagic.gears.FamilyTest.bin;
import static com.garrobex.serialmagic.gears.FamilyTest.fs;
import static com.garrobex.serialmagic.gears.FamilyTest.xor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.util.ByteArrayBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The framing and checksum rules of the scanner families, fed handcrafted bytes. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
	private final List<Message> msgs = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			msgs.add(Message.obtain(m));
		}
	};

	private static void feed(Scanner s, String data) {
		byte[] b = data.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayBuffer bb = new ByteArrayBuffer(b.length);
		bb.append(b, 0, b.length);
		s.attach(bb);
	}

	/** The last message of this code the scanner sent to the service. */
	private Message last(int what) {
		shadowOf(Looper.getMainLooper()).idle();
		Message found = null;
		for (Message m : msgs)
			if (m.what == what)
				found = m;
		return found;
	}

	private int sends() {
		shadowOf(Looper.getMainLooper()).idle();
		int n = 0;
		for (Message m : msgs)
			if (m.what == 103)
				n++;
		return n;
	}

	private String lastSent() {
		return new String(last(103).getData().getByteArray("data"), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void fs900CrcIsKermitAndOnlyWholeFramesWithTheirCrcAreTaken() {
		assertEquals(0x2189, FS900Scanner.calculateChecksum("123456789".getBytes(), 9));
		assertEquals(FS900Scanner.calculateChecksum(new byte[] {(byte) 0xC5, 0x02}, 2),
				FS900Scanner.calculateChecksum(new short[] {0xC5, 0x02}));

		FS900Scanner s = new FS900Scanner(0, handler);
		s.sendStopSearchTags();
		assertEquals(fs(0xC1, 0x02), lastSent());
		String reply = fs(0xC1, 0x03, 0x00);
		feed(s, reply.substring(0, 4) + (char) (reply.charAt(4) ^ 1));
		s.parse();
		assertEquals(1, sends());
		// noise before the lead byte is skipped; half a frame waits for the rest
		feed(s, "\u0055" + reply.substring(0, 3));
		s.parse();
		assertEquals(1, sends());
		feed(s, reply.substring(3));
		s.parse();
		assertEquals(fs(0xC5, 0x02), lastSent());
	}

	@Test
	public void idBlueStatusNeedsItsXorAndTagsAreCutAtTheirLength() {
		IDBlueScanner s = new IDBlueScanner(0, handler);
		s.readScannerFW();
		assertEquals(xor(0x23, 0x00, 0x00), lastSent());
		String status = xor(0x23, 0x00, 0x05, 0x01, 0x00, 0x02, 0x05, 0x07);
		feed(s, status.substring(0, 8) + (char) (status.charAt(8) ^ 0x40));
		s.parse();
		assertEquals("", s.getScannerFW());
		feed(s, status);
		s.parse();
		assertEquals("020507", s.getScannerFW());
		assertEquals("020507", last(111).obj);

		// a tag whose stated length runs past its packet is dropped, the next one is read
		String bad = xor(0x70, 0, 0, 0, 0, 0, 0x0B, 0, 0, 0, 0, 0, 0, 0x05, 0x01, 0x02, 0x03, 0x04);
		String good = xor(0x70, 0, 0, 0, 0, 0, 0x0B, 0, 0, 0, 0, 0, 0, 0x04, 0x11, 0x22, 0x33, 0x44);
		feed(s, "\u0001" + bad + good);
		assertFalse(s.parse());
		assertTrue(s.parse());
		assertEquals("44332211", s.getData());
	}

	@Test
	public void fs900PostsTagsAsOneDecimalOrByteByByte() {
		String tag = fs(0xC0, 0x03, 0x00) + fs(0x01, 0x1A, 0x00, 0x00,
				0xE2, 0x00, 0x34, 0x12, 0xB8, 0x02, 0x01, 0x15, 0x26, 0x30, 0x5F, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		FS900Scanner s = new FS900Scanner(0, handler);
		s.setPostingFormat("DEC");
		s.sendStartSearchTagsEPC();
		feed(s, tag);
		s.parse();
		assertEquals(new java.math.BigInteger("E2003412B802011526305F01", 16).toString(), last(115).obj);
		s = new FS900Scanner(0, handler);
		s.setPostingFormat("DEC BYTEWISE");
		s.sendStartSearchTagsEPC();
		feed(s, tag);
		s.parse();
		assertEquals("2260521818421213848951", last(115).obj);
	}

	@Test
	public void ip30PowerAlwaysGoesOutAsTwoDigits() {
		IP30Scanner s = new IP30Scanner(0, handler);
		s.setPower(5);
		s.sendCommand(7);
		assertEquals("ATTRIB FS=05DB\r\n", lastSent());
	}

	@Test
	public void chs7FindsItsMarkerAndKeepsTheRestByteForByte() {
		CHS7Scanner s = new CHS7Scanner(0, handler);
		// a byte above 0x7F before the first length byte, and in the header of the next packet
		feed(s, bin(0xC3, 0xA9, 9, 0xF3, 0, 0, 1) + "ABCD" + bin(13, 10, 9, 0xF3, 0, 0, 0x85) + "WXYZ" + bin(13, 10));
		assertTrue(s.parse());
		assertEquals("ABCD", s.getData());
		assertTrue(s.parse());
		assertEquals("WXYZ", s.getData());
	}

	@Test
	public void vWandTakesAnExtendedFrameOffItsBuffer() {
		String ack = bin(0, 0, 0xFF, 0, 0xFF, 0);
		VWandScanner s = new VWandScanner(0, handler);
		s.startConfig();
		feed(s, ack + bin(0, 0, 0xFF, 0xFF, 0xFF, 0, 3, 0xFD, 0xD5, 0x33, 0, 0xF8, 0));
		s.parse();
		s.parse();
		feed(s, ack + bin(0, 0, 0xFF, 0x0C, 0xF4, 0xD5, 0x4B, 1, 1, 0, 0x44, 0, 4, 0xA1, 0xB2, 0xC3, 0xD4, 0, 0));
		s.parse();
		s.parse();
		assertEquals("A1B2C3D4", last(115).obj);
	}

	@Test
	public void barcodeFamiliesFrameTheirScansAndDropTheirMarkers() {
		KDC200Scanner kdc = new KDC200Scanner(0, handler);
		feed(kdc, "12!34@\nXY");
		assertTrue(kdc.parse());
		assertEquals("1234", kdc.getData());
		feed(kdc, "Z\n");
		assertTrue(kdc.parse());
		assertEquals("XYZ", kdc.getData());

		ScanfobScanner fob = new ScanfobScanner(0, handler);
		feed(fob, "noise\u0002ABC\n");
		assertTrue(fob.parse());
		assertEquals("ABC", fob.getData());
		feed(fob, "\u0006");
		assertFalse(fob.parse());
		feed(fob, "\u00a6");
		assertFalse(fob.parse());
		assertTrue(last(131) != null);
		feed(fob, "\u0002D\n");
		assertTrue(fob.parse());
		assertEquals("D", fob.getData());

		LaserchampScanner lc = new LaserchampScanner(0, handler);
		feed(lc, "\u0002AB1234\r");
		assertTrue(lc.parse());
		assertEquals("AB", lc.getData());
		assertEquals("1234\u0006", lastSent());
		// the same ACK is not sent twice, and the scan then keeps its last four characters
		feed(lc, "\u0002CD1234\r");
		assertTrue(lc.parse());
		assertEquals("CD1234", lc.getData());
		assertEquals(1, sends());
	}

	@Test
	public void rfidRepliesAreNotScansAndCarryTheirResultCodes() {
		ScanfobUHFScanner uhf = new ScanfobUHFScanner(0, handler);
		uhf.sendStartTriggerUHF();
		feed(uhf, "$:08000000\r\nE200AB\r");
		assertFalse(uhf.parse());
		assertTrue(uhf.parse());
		assertEquals("E200AB", uhf.getData());
		uhf.readUserData(0, 4, "E200AB");
		assertEquals("$:14001305E200AB030001\r\n", lastSent());
		feed(uhf, "$:060009\r\n");
		assertFalse(uhf.parse());
		assertFalse(last(134).getData().getBoolean("result"));
		// a reply in two parts gives one finished result, after its second part
		msgs.clear();
		uhf.readUserData(0, 4, "E200AB");
		feed(uhf, "$:0A00");
		uhf.parse();
		assertFalse(last(134).getData().getBoolean("done"));
		feed(uhf, "00CAFE\r\n");
		uhf.parse();
		assertTrue(last(134).getData().getBoolean("result"));
		assertEquals("CAFE", last(134).getData().getString("data"));
		int done = 0;
		for (Message m : msgs)
			if (m.what == 134 && m.getData().getBoolean("done")) done++;
		assertEquals(1, done);

		ScanfobN330BScanner n = new ScanfobN330BScanner(0, handler);
		n.writeUserData(1, "AB");
		assertEquals("$:1000140003" + "0101AB\r\n", lastSent());
		feed(n, "$:060003\r\nE2001122\r");
		assertFalse(n.parse());
		assertFalse(last(135).getData().getBoolean("result"));
		assertTrue(n.parse());
		assertEquals("E2001122", n.getData());
	}
}
