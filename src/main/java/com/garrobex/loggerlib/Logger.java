package com.garrobex.loggerlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.IllegalFormatException;

public class Logger {

	/**
	 * Shared handle on one log file; every put/putt call flushes to disk before returning.
	 */
	public static final boolean DEFAULT_LOGGING=true;
	public static final long DEFAULT_LIMIT=4*1024;
	
	/**
	 * Process-wide instance; nothing is written until open() succeeds.
	 */
	public static Logger gLogger=new Logger();
	/**
	 * Passing 0 to setFileLengthLimit turns the size check off.
	 */
	public static long FILE_NO_LIMIT=0;
	
	private FileOutputStream file;
	private OutputStreamWriter fileStream;
	private long m_lFileLengthLimit=0;
	private String m_sFileName="";
	
	/**
	 * Clear file
	 * (delete old and create new file with same name)
	 * @return result
	 */
	public boolean clear() {
		if(!this.isOpened())	{
			return false;
		}
		// The file must be closed before it is deleted; reopen(false) then creates an empty file
		// of the same name.
		this.close();
		boolean bRes=new File(m_sFileName).delete();
		String sRes="Couldn't remove log.";
		if(bRes) {
			this.reopen(false);
			sRes="Log removed successfully.";
		}
		// When the delete fails the stream stays closed, so these writes fail and the IOException
		// is only printed.
		putt("%s\n",sRes);
		putt("=== Start new log ===\n");
		return bRes;
	}
	
	/**
	 * Close stream and file
	 */
	 public void close() {
		 if(fileStream!=null)
			try {
				// The writer is flushed and closed before the underlying stream so buffered chars
				// reach the file first.
				fileStream.flush();
				fileStream.close();				
				file.flush();
				file.close();				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
	 }
	 
	protected long getFileSize() throws IOException {
		return file.getChannel().size();
	}
	 
	/**
	 * Return full path to the opened file
	 * @return
	 */
	public String getFilename() {
		return m_sFileName;
	}
	
	/**
	 * Is file opened
	 * @return
	 */
	public boolean isOpened() {
		if (file==null)
			return false;
		// Uses the channel's state because close() leaves the fields non-null.
		return file.getChannel().isOpen();
	}
	
	 /** 
	 * Open OutputStream to file by filename
	 * @param sFileName full path to file
	 * @param bAppend if true append to the existing file, otherwise overwrite it
	 * @return operation result
	 */
	public boolean open(String sFileName, boolean bAppend) {
		m_sFileName=sFileName;
		try {
			file = new FileOutputStream(sFileName,bAppend);
			fileStream=new OutputStreamWriter(file);
		} catch (IOException e) {			
			e.printStackTrace();
		}
		// The result only tells whether a writer exists, not whether this particular open created
		// it.
		return (fileStream!=null);
	}
	
	 /**
	 * Append c to file
	 * @param c
	 */
	public void put(char c) {
		if(fileStream==null)
			return;
		try {
			// Over the limit the file is truncated, not rotated, and the check runs before
			// writing. With a 4 KB limit (4096 bytes), a 4097-byte file is emptied and this char
			// starts the new content.
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0)) {			
				reopen(false);
			}
			fileStream.write(c);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	 /**
	 * Append string to file
	 * @param s
	 */
	public void put(String s) {
		if(fileStream==null)
			return;
		try {
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0))	{
				reopen(false);
			}
			fileStream.write(s,0,s.length());
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	
	 /**
	 * Append nonsimbols of array to file
	 * @param array
	 */
	public void put(byte[] array) {
		if(fileStream==null)
			return;
		int len=array.length;
		try {
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0))	{
				reopen(false);
			}
			for(int i=0;i<len;++i)	{
				// Bytes 0x80-0xFF widen to negative ints, which are never defined chars, so they
				// print as hex. %02X prints a negative Byte unsigned, e.g. (byte)-1 gives [FF].
				if(Character.isDefined(array[i]))
					fileStream.write((char) array[i]);
				else	{
					String sBuf = String.format("[%02X]",array[i]);
					fileStream.write(sBuf, 0, sBuf.length());
				}
			}
			// This overload and the putHex overloads end the line themselves; put(String) and putt
			// do not.
			fileStream.write("\n");
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	 /**
	 * Append all chars in array to file
	 * @param array
	 */
	public void put(char[] array) {
		if(fileStream==null)
			return;
		try {
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0))	{
				reopen(false);
			}
			fileStream.write(array,0,array.length);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Append codes of all bytes from array to file. Like this: "[30][41][09]"
	 * @param array bytes of want to convert to file
	 */
	public void putHex(byte[] array) {
		try {
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0))	{
				reopen(false);
			}
			for(int i=0;i<array.length;++i)	{
						String sBuf = String.format("[%02X]",array[i]);
						fileStream.write(sBuf, 0, sBuf.length()); 
			}
			fileStream.write("\n",0,1);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Append chars from array of bytes which are defined like alphabet and digits,
	 * and codes of bytes - like undefined and control. Like this: "07Azs[09]<"
	 * Len no bigger than size of array
	 * @param array bytes of want to convert to file
	 * @param len count
	 */
	public void putHex(byte[] array,int len) {
		// -1 means the whole array; a larger len is clamped. Any other negative len writes only
		// the newline.
		if(len==-1)
			len=array.length;
		if(len>array.length)
			len=array.length;
		if(fileStream==null)
			return;
		try {
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0))	{
				reopen(false);
			}
			for(int i=0;i<len;++i)	{
				try {
					String sBuf;
					// Bytes 0x80-0xFF widen to negative ints, which print as hex like controls:
					// %02X prints a negative Byte unsigned, e.g. (byte)-1 gives [FF].
					if(array[i] >= 0 && (Character.isLetterOrDigit(array[i]) || !Character.isISOControl(array[i])))	{
						sBuf = String.format("%c",array[i]);
					}
					else {
						sBuf = String.format("[%02X]",array[i]);
					}
					fileStream.write(sBuf,0,sBuf.length());
		        } catch(IllegalFormatException e){
					fileStream.write("format exception: "+e.toString(),0,("format exception: "+e.toString()).length());
				}
			}				
			fileStream.write("\n",0,1);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Append chars from array which are defined like alphabet and digits,
	 * and codes of other chars. Like this: "07Azs[20]<"
	 * @param array chars of want to convert to file
	 */
	public void putHex(char[] array) {
		if(fileStream==null)
			return;
		try {
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0))	{
				reopen(false);
			}
			for(int i=0;i<array.length;++i)	{
				String sBuf;
				// Spaces and punctuation print as hex too, e.g. ' ' gives [20]. Chars above 0xFF
				// give more than two digits, e.g. [20AC].
				if(Character.isLetterOrDigit(array[i]))	{
					sBuf = String.format("%c", array[i]);}	
				else	{
					sBuf = String.format("[%02X]",(int) array[i]);
				}
				fileStream.write(sBuf,0,sBuf.length());
			}
			fileStream.write("\n",0,1);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Append string with current time(up to the millisecond) to file
	 * @param s
	 */
	public void putt(String s)	{
		if(fileStream==null)
			return;
		Calendar timenow = Calendar.getInstance();
		// The prefix holds the date, the time to the millisecond and the thread id, e.g.
		// "yyyy-mm-dd hh:mm:ss.mmm [12]: ". It is taken before any truncation.
		String sBuf = String.format("%tF %tT.%tL [%d]: ",timenow,timenow,timenow,Thread.currentThread().getId());
		try {
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0))	{
				reopen(false);
			}
			fileStream.write(sBuf);
			fileStream.write(s,0,s.length());
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Append string with current time(up to the millisecond) to file
	 * @param format
	 * @param list
	 */
	public void putt(String format, Object... list)	{
		if(fileStream==null)
			return;
		Calendar timenow = Calendar.getInstance();
		String sBuf = String.format("%tF %tT.%tL [%d]: ",timenow,timenow,timenow,Thread.currentThread().getId());
		try {
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0))	{
				reopen(false);
			}
			// A bad format throws out of this method, since only IOException and
			// NullPointerException are caught.
			String out = String.format(format,list);
			fileStream.write(sBuf);
			fileStream.write(out,0,out.length());
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	 /**
	 * Append all chars in array to file with current time(up to the millisecond) 
	 * @param array
	 */
	public void putt(char[] array)	{
		if(fileStream==null)
			return;
		Calendar timenow = Calendar.getInstance();
		String sBuf = String.format("%tF %tT.%tL [%d]: ",timenow,timenow,timenow,Thread.currentThread().getId());
		try {
			if((getFileSize()>m_lFileLengthLimit)&&(m_lFileLengthLimit!=0))	{
				reopen(false);
			}
			fileStream.write(sBuf);
			fileStream.write(array,0,array.length);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Reopen file with already opened name
	  * @param bAppend 
	  * @return
	  */
	protected boolean reopen(boolean bAppend) {
		this.close();
		return this.open(m_sFileName,bAppend);
	}
	
	/**
	 * Desigate biggest possible file length in kilobytes [one byte is one char]
	 * If 0 appeared no limit for file length
	 * @param lFileLength in kilobytes
	 */
	public void setFileLengthLimit(long lFileLength)	{
		// Kilobytes become bytes: 4 gives 4096, 0 means no limit.
		m_lFileLengthLimit=lFileLength*1024;
	}
	
	
}
