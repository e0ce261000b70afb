/*
 * Checks whether a device name or token matches a value derived from a hex address string. Each
 * check splits the address into hex byte strings with parseBTAddr. Most then run two MD5 passes:
 * they digest the address bytes, call Init with the same table, digest part of the first result,
 * and put selected entries as hex after a fixed prefix. validLCName uses the rolling hash in hash
 * instead. Most checks compare case-insensitively, but validCS3070Name looks for its hex string
 * anywhere in the name.
 */
package com.garrobex.serialmagic.gears;

import com.garrobex.loggerlib.Logger;

public class CheckScannerLicense {


	/**
	 * Each table seeds one family of checks: the first serves the plain, 2002i and 2Di Scanfob
	 * names, the second the HF and UHF names, and the rest Restock, KDC200 and CS3070.
	 */
	static private int iScanfobMD5InitValues[] = { 0x00000000,0x00000000,0x00000000,0x00000000};				/* Initialization constants. */
	static private int iScanfobUHFMD5InitValues[] = { 0x00000000,0x00000000,0x00000000,0x00000000};			/* Initialization constants. */
	static private int iRestockMD5InitValues[] = { 0x00000000,0x00000000,0x00000000,0x00000000 };
	static private int iKDC200MD5InitValues[] = { 0x00000000,0x00000000,0x00000000,0x00000000 };
	static private int iCS3070InitValues[] = { 0x00000000,0x00000000,0x00000000,0x00000000};

	CheckScannerLicense() {
		
	}

	/**
	 * Folds the byte strings into a value below 2^31: for each byte it multiplies by 33 (shift by
	 * 5 plus itself), adds the byte and squares, masking with 0x7FFFFFFF after each step; squares
	 * of values under 2^31 fit in a long, so nothing overflows before the mask.
	 */
	private static String hash(String [] modBT)
	{
		long uhash = 62581; // prim here
		long moduhash = 2147483647; // large prim here
		// parseBTAddr leaves null slots for short addresses; parseInt(null) throws
		// NumberFormatException there, so the loop stops and slots 6 and 7 are never hashed.
		try {
			for (int i=0; i < modBT.length; i++) {
				// parse first so a bad byte leaves the hash of the previous bytes untouched
				long parsed = (long)Integer.parseInt(modBT[i],16);
				long b4 = (uhash << 5);
				long b5 = uhash & moduhash;
				uhash = ( b4 + b5 ) & moduhash;
				uhash = (uhash +  parsed) & moduhash;
				b4 = uhash * uhash;
				uhash = b4 & moduhash;
			}
		} catch (Exception e) {
			// eat-it
		}

		// The value has at most ten digits and is cut to its last nine or zero-padded to nine,
		// e.g. 2147483647 gives 147483647 and an empty array gives 000062581.
		String value = String.format("%d", uhash);
		if (value.length() > 9)
			value = value.substring(value.length() - 9);
		else
			while (value.length() < 9)
				value = "0" + value;
		return value;
	}
	/**
	 * Returns eight hex-pair strings: colons are stripped only from inputs longer than six
	 * characters, pairs fill slots from 0, an odd trailing character is dropped, and slots 6 and 7
	 * always end as "10"; fewer than six pairs leave null slots, more than eight throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String[] parseBTAddr(String btAddr)
	{
		String modBT[] = new String[8];
		if (btAddr.length() > 6)  // MAC address
			btAddr = btAddr.replaceAll(":", "");
		int max = btAddr.length()/2;
		for (int i=0; i < max; i++) {
			modBT[i] = String.format("%c%c",btAddr.charAt(i*2),btAddr.charAt(i*2+1));
		}
		modBT[6] = "10"; // last two bytes are always 0x10
		modBT[7] = "10";
		return modBT;
	}
	public static boolean validRestockName(String btAddr, String bname) 
	{
		MD5 m_MD5 = new MD5(iRestockMD5InitValues);
		String modBT []= parseBTAddr(btAddr);
		short BTAddr[] = new short[8];

		for (int i = 0; i < 8; i ++)
		{
			// The byte cast sign-extends, so pairs 80 to FF enter the digest as negative shorts
			// (FF becomes -1), while the Scanfob checks keep 0 to 255.
			BTAddr[i] = (byte)Integer.parseInt(modBT[i],16);
		}

		m_MD5.Update(BTAddr, BTAddr.length);
		short digest[] = m_MD5.Final();

		m_MD5.Init(iRestockMD5InitValues);
		// The second pass digests only the first eight entries; the name uses entries 4 to 7.
		m_MD5.Update(digest,  8);	
		short d[] = m_MD5.Final();

		String sLicense = String.format("Restock-%02X%02X%02X%02X",
				d[4],
				d[5],
				d[6],
				d[7]);

		return sLicense.equalsIgnoreCase(bname);
	}
			
	public static boolean validFS900Name(String btAddr,String bname) {
		if (btAddr != null && bname != null)
			return true;
		else
			return false;
	}
	public static boolean validKDC200Token(String btAddr,String token) {
		MD5 m_MD5 = new MD5(iKDC200MD5InitValues);
		String modBT []= parseBTAddr(btAddr);
		// Only the eight parsed slots are filled, so the last eight stay zero and all sixteen
		// enter the first pass.
		short BTAddr[] = new short[16];

		for (int i = 0; i < modBT.length; i ++)
		{
			BTAddr[i] = (byte)Integer.parseInt(modBT[i],16);
		}

		m_MD5.Update(BTAddr, BTAddr.length);
		short digest[] = m_MD5.Final();

		m_MD5.Init(iKDC200MD5InitValues);
		m_MD5.Update(digest,  16);	
		short d[] = m_MD5.Final();

		String reversed = "";
		for (int i = 0; i < 16; i++)
		{
			reversed = reversed + String.format("%02X",d[i]);
		}	
		Logger.gLogger.putt("Calculated token: %s\n",reversed);

		return reversed.equalsIgnoreCase(token);
	}
	/**
	 * The 2Di, HF, plain and UHF checks below follow the same steps, differing in prefix, in the
	 * table and in which prefixes they accept.
	 */
	public static boolean validScanfob2002iName(String btAddr, String bname) {
		MD5 m_MD5 = new MD5(iScanfobMD5InitValues);
		String modBT []= parseBTAddr(btAddr);
		short BTAddr[] = new short[8];

		for (int i = 0; i < 8; i ++)
		{
			BTAddr[i] = (short)Integer.parseInt(modBT[i],16);
		}

		m_MD5.Update(BTAddr, BTAddr.length);
		short digest[] = m_MD5.Final();

		m_MD5.Init(iScanfobMD5InitValues);
		m_MD5.Update(digest,  8);	
		short d[] = m_MD5.Final();

		String sLicense = String.format("Scanfob-!%02X%02X%02X%02X%02X",
				d[3],
				d[4],
				d[5],
				d[6],
				d[7]);

		return sLicense.equalsIgnoreCase(bname);
		
	}
	public static boolean validScanfob2DiName(String btAddr, String bname) {
		MD5 m_MD5 = new MD5(iScanfobMD5InitValues);
		String modBT []= parseBTAddr(btAddr);
		short BTAddr[] = new short[8];

		for (int i = 0; i < 8; i ++)
		{
			BTAddr[i] = (short)Integer.parseInt(modBT[i],16);
		}

		m_MD5.Update(BTAddr, BTAddr.length);
		short digest[] = m_MD5.Final();

		m_MD5.Init(iScanfobMD5InitValues);
		m_MD5.Update(digest,  8);	
		short d[] = m_MD5.Final();

		String sLicense = String.format("Scanfob-i%02X%02X%02X%02X%02X",
				d[3],
				d[4],
				d[5],
				d[6],
				d[7]);

		return sLicense.equalsIgnoreCase(bname);
	}

	public static boolean validScanfobHFName(String btAddr, String bname) {
		MD5 m_MD5 = new MD5(iScanfobUHFMD5InitValues);
		String modBT []= parseBTAddr(btAddr);
		short BTAddr[] = new short[8];

		for (int i = 0; i < 8; i ++)
		{
			BTAddr[i] = (short)Integer.parseInt(modBT[i],16);
		}

		m_MD5.Update(BTAddr, BTAddr.length);
		short digest[] = m_MD5.Final();

		m_MD5.Init(iScanfobUHFMD5InitValues);
		m_MD5.Update(digest,  8);	
		short d[] = m_MD5.Final();

		String sLicense = String.format("Scanfob-HF%02X%02X%02X%02X%02X",
				d[3],
				d[4],
				d[5],
				d[6],
				d[7]);

		return sLicense.equalsIgnoreCase(bname);
	}
	
	public static boolean validScanfobName(String btAddr, String bname) {
		MD5 m_MD5 = new MD5(iScanfobMD5InitValues);
		String modBT []= parseBTAddr(btAddr);
		short BTAddr[] = new short[8];

		for (int i = 0; i < 8; i ++)
		{
			BTAddr[i] = (short)Integer.parseInt(modBT[i],16);
		}

		m_MD5.Update(BTAddr, BTAddr.length);
		short digest[] = m_MD5.Final();

		m_MD5.Init(iScanfobMD5InitValues);
		m_MD5.Update(digest,  8);	
		short d[] = m_MD5.Final();

		String sLicense = String.format("Scanfob-%02X%02X%02X%02X%02X",
				d[3],
				d[4],
				d[5],
				d[6],
				d[7]);
		String sLicenseUi = String.format("Scanfob-Ui%02X%02X%02X%02X%02X",
				d[3],
				d[4],
				d[5],
				d[6],
				d[7]);

		if (sLicense.equalsIgnoreCase(bname)||sLicenseUi.equalsIgnoreCase(bname))
			return true;
		else
			return false;
	}
	
	public static boolean validScanfobUHFName(String btAddr, String bname) {
		MD5 m_MD5 = new MD5(iScanfobUHFMD5InitValues);
		String modBT []= parseBTAddr(btAddr);
		short BTAddr[] = new short[8];

		for (int i = 0; i < 8; i ++)
		{
			BTAddr[i] = (short)Integer.parseInt(modBT[i],16);
		}
		m_MD5.Update(BTAddr, BTAddr.length);
		short digest[] = m_MD5.Final();

		m_MD5.Init(iScanfobUHFMD5InitValues);
		m_MD5.Update(digest,  8);	
		short d[] = m_MD5.Final();

		String sLicense = String.format("Scanfob-UHF%02X%02X%02X%02X%02X",
				d[3],
				d[4],
				d[5],
				d[6],
				d[7]);
		String sLicenseUi = String.format("Scanfob-Ui%02X%02X%02X%02X%02X",
				d[3],
				d[4],
				d[5],
				d[6],
				d[7]);

		if (sLicense.equalsIgnoreCase(bname)||sLicenseUi.equalsIgnoreCase(bname))
			return true;
		else
			return false;
	}
	
	public static boolean validCS3070Name(String btAddr, String bname) {
		Logger.gLogger.putt("validCS3070Name: %s(%s)\n",bname,btAddr);
		
		MD5 m_MD5 = new MD5(iCS3070InitValues);
		String modBT []= parseBTAddr(btAddr);
		short BTAddr[] = new short[8];

		// Only six pairs are parsed; slots 6 and 7 are set directly to 0x10, the same value
		// parseBTAddr puts there.
		for (int i = 0; i < 6; i ++)
		{
			BTAddr[i] = (byte)Integer.parseInt(modBT[i],16);
		}
		BTAddr[6] = 0x10;
		BTAddr[7] = 0x10;
		m_MD5.Update(BTAddr, BTAddr.length);
		short digest[] = m_MD5.Final();

		m_MD5.Init(iCS3070InitValues);
		m_MD5.Update(digest,  8);	
		short d[] = m_MD5.Final();
		// The 0xFF mask below keeps each entry to two hex digits even when this subtraction goes
		// negative, e.g. 3 becomes -2 and prints as FE.
		d[2] = (short) (d[2]-5);
		
		String hash = "";
		for (int i = 0; i < 8; i++) {
			
			int val = (int)d[i] & 0x00FF;
			hash += String.format("%02X",val);
			Logger.gLogger.putt("CS3070 hash%d: %s\n",i,hash);
		}
		// This test is case-sensitive and matches a substring, so the 16 uppercase hex characters
		// may sit anywhere in the name.
		boolean valid = bname.contains(hash);
		return valid;
	}
	
	public static boolean validLCName(String btAddr, String bname) {
		// The name must equal "LaserChamp-" plus the nine-digit hash, ignoring case.
		if (btAddr == null || bname == null)
			return false;
		
		String modBT []= parseBTAddr(btAddr);
		
		String name = "LaserChamp-"+hash(modBT);

		boolean eq = name.equalsIgnoreCase(bname);
		
		return eq;
	}
}
