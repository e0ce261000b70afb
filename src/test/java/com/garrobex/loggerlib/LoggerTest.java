/*
 * Each test opens a logger on a temporary file, writes one hex dump, closes it and reads the file
 * back as UTF-8. One test covers the loggerlib Logger's byte dump and the other the keyboard
 * package's Logger char dump.
 */
package com.garrobex.loggerlib;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The logs' hex dumps: what is not a letter or digit is written as its code. */
public class LoggerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bytesAbove7FAreWrittenAsTheirCode() throws Exception {
		File f = tmp.newFile();
		Logger log = new Logger();
		log.open(f.getPath(), false);
		log.putHex(new byte[] {'A', 1, (byte) 0xFF, (byte) 0x80}, -1);
		log.close();
		// 0xFF and 0x80 are negative as Java bytes; the expected [FF] and [80] show they are
		// dumped as unsigned values.
		assertEquals("A[01][FF][80]\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void keyboardLogWritesCharsOtherThanLettersAsTheirCode() throws Exception {
		File f = tmp.newFile();
		com.garrobex.serialmagickeys.Logger log = new com.garrobex.serialmagickeys.Logger();
		log.open(f.getPath(), false);
		log.putHex("a b\n".toCharArray());
		log.close();
		// "a b\n" becomes a[20]b[0A]: the space and the newline as two uppercase hex digits, then
		// the dump's own newline.
		assertEquals("a[20]b[0A]\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}
}
