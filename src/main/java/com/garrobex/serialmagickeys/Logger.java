/*
 * Appends text to one file through a FileOutputStream wrapped in a writer that uses the platform
 * default charset. open stores the file name and creates both streams, and each put, putt and
 * putHex call writes and then flushes both, so its output reaches the file at once. Before
 * writing, each of these calls checks the size limit and, when a nonzero limit is exceeded,
 * reopens the file without append, which empties it and starts again. The putt variants add a
 * timestamp and thread id prefix, and the putHex variants show bytes or chars as bracketed hex.
 * I/O and null-pointer errors are printed and swallowed, so callers never see a failure.
 */
package com.garrobex.serialmagickeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class Logger {

	private String m_sFileName;
	/**
	 * Held in bytes: setFileLengthLimit multiplies its argument by 1024. Zero turns the size check
	 * off.
	 */
	private long m_lFileLengthLimit;
	private FileOutputStream file;
	private OutputStreamWriter fileStream;

	/**
	 * Matches the limit value for which every write method skips truncation.
	 */
	public static long FILE_NO_LIMIT = 0;
	public static final long DEFAULT_LIMIT = 1024;
	public static boolean DEFAULT_LOGGING;

	public Logger() {
		m_lFileLengthLimit = 0;
		m_sFileName = "";
	}

	/**
	 * Acts only on an open file: it closes and deletes it, and on success reopens the same name
	 * empty before writing a timestamped result line and a start marker. If the delete fails, the
	 * streams stay closed, so both putt calls return at once, nothing is written, and false is
	 * returned.
	 */
	public boolean clear() {
		if(isOpened()) {
			close();

			File f = new File(m_sFileName);
			boolean bRet = f.delete();

			String fmt = "%s\n";
			String res = bRet ? "Log removed successfully." : "Couldn't remove log.";

			if(bRet) reopen(false);
			putt(fmt, res);
			putt("=== Start new log ===\n");

			return bRet;
		}

		return false;
	}

	public void close() {
		if(fileStream != null) {
			try {
				fileStream.flush();
				fileStream.close();
				file.flush();
				file.close();

				// The fields are cleared only when every flush and close call before them has
				// completed.
				fileStream = null;
				file = null;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			catch(NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the length through the stream's channel, so it counts data already in the file when it
	 * was opened in append mode.
	 */
	protected long getFileSize() throws IOException {
		long size = 0;

		if(this.file != null)
		{
			FileChannel fc = this.file.getChannel();
			size = fc.size();
		}

		return size;
	}

	public String getFilename() {
		return m_sFileName;
	}

	public boolean isOpened() {
		if(file == null)
			return false;

		return file.getChannel().isOpen();
	}

	/**
	 * The name is stored before opening, so reopen reuses it. With append false, an existing file
	 * is truncated.
	 */
	public boolean open(String filename, boolean append) {

		m_sFileName = filename;

		try {
			file = new FileOutputStream(filename, append);
			fileStream = new OutputStreamWriter(file);
		}
		catch(IOException e) {
			e.printStackTrace();
		}

		return fileStream != null;
	}

	public void put(char c) {
		if(fileStream == null) return;

		try {
			// The limit is checked before the write, so the file can pass it by one write. With a
			// limit of 1024 and a size of 1020, a 100-byte string is still appended, giving 1120,
			// and the next call empties the file.
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			fileStream.write(c);
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void put(String s) {
		if(fileStream == null) return;

		try {
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			fileStream.write(s, 0, s.length());
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void put(byte[] buf) {
		if(fileStream == null) return;

		String s;
		int len = buf.length;

		try {
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			for(int i=0; i < len; i++) {
				// Bytes 0x00 to 0x7F are defined code points and go out as characters, including
				// control codes such as newline. Negative bytes (0x80 to 0xFF) fail the test and
				// are written as unsigned hex, so (byte)0xC3 becomes [C3].
				if(Character.isDefined(buf[i]))
					fileStream.write((char)buf[i]);
				else {
					s = String.format("[%02X]", buf[i]);
					fileStream.write(s, 0, s.length());
				}
			}
			fileStream.write("\n");
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void put(char[] buf) {
		if(fileStream == null) return;

		try {
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			fileStream.write(buf, 0, buf.length);
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every byte is written in hex, so {0x41, 0xFF} gives [41][FF] followed by a newline.
	 */
	public void putHex(byte[] buf) {

		String fmt = "[%02X]";
		String s;

		try {
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			for(int i=0; i < buf.length; i++) {
				s = String.format(fmt, buf[i]);
				fileStream.write(s, 0, s.length());
			}
			fileStream.write("\n", 0, 1);
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void putHex(byte[] buf, int len) {

		String fmt;
		String s;

		// A len of -1 means the whole buffer, and a larger len is clipped to the buffer length.
		if(len == -1)
			len = buf.length;

		if(len > buf.length)
			len = buf.length;

		if(fileStream == null) return;

		try {
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			for(int i=0; i < len; i++) {
				// Letters and digits are written as themselves and everything else in hex, so
				// {'A', ' '} gives A[20].
				if(Character.isLetterOrDigit(buf[i]))
					fmt = "%c";
				else
					fmt = "[%02X]";

				s = String.format(fmt, buf[i]);
				fileStream.write(s, 0, s.length());
			}
			fileStream.write("\n", 0, 1);
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void putHex(char[] buf) {

		String fmt;
		String s;

		if(fileStream == null) return;

		try {
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			for(int i=0; i < buf.length; i++) {
				if(Character.isLetterOrDigit(buf[i]))
					fmt = "%c";
				else
					fmt = "[%02X]";

				// The char is cast to int because %X does not accept a Character argument. Chars
				// above 0xFF give more than two digits, e.g. [2028].
				s = String.format(fmt, (int) buf[i]);
				fileStream.write(s, 0, s.length());
			}
			fileStream.write("\n", 0, 1);
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void putt(String s) {
		if(fileStream == null) return;

		Calendar cal = Calendar.getInstance();
		// The date is written as year-month-day, then hours:minutes:seconds, then milliseconds,
		// then the calling thread's id in brackets. No newline is added, so the caller supplies
		// it.
		String fmt = "%tF %tT.%tL [%d]: ";
		String prefix = String.format(fmt, cal, cal, cal, Thread.currentThread().getId());

		try {
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			fileStream.write(prefix);
			fileStream.write(s, 0, s.length());
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void putt(String s, Object... args) {
		if(fileStream == null) return;

		String out, prefix;
		Calendar cal = Calendar.getInstance();
		String fmt = "%tF %tT.%tL [%d]: ";
		prefix = String.format(fmt, cal, cal, cal, Thread.currentThread().getId());

		try {
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			// The caller's pattern is formatted after the size check; clear relies on this form
			// with "%s\n".
			out = String.format(s, args);

			fileStream.write(prefix);
			fileStream.write(out, 0, out.length());
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void putt(char[] buf) {
		if(fileStream == null) return;

		Calendar cal = Calendar.getInstance();
		String fmt = "%tF %tT.%tL [%d]: ";
		String prefix = String.format(fmt, cal, cal, cal, Thread.currentThread().getId());

		try {
			if(getFileSize() > m_lFileLengthLimit && m_lFileLengthLimit != 0) {
				reopen(false);
			}

			fileStream.write(prefix);
			fileStream.write(buf, 0, buf.length);
			fileStream.flush();

			file.flush();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every size check calls this with false, so an oversized log is emptied rather than kept
	 * beside a new one.
	 */
	protected boolean reopen(boolean to_append) {
		close();

		return open(m_sFileName, to_append);
	}

	/**
	 * The argument is in units of 1024 bytes: 5 is stored as 5120.
	 */
	public void setFileLengthLimit(long flimit) {
		flimit *= 1024;
		this.m_lFileLengthLimit = flimit;
	}
}
