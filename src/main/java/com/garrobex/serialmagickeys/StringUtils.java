/*
 * Converts between bytes and lowercase hex text, and checks hex strings. byteToHex and hexToBytes
 * are inverses for even-length input. hexToBytes only checks the length, so isValidHexString can
 * be used first to reject other characters.
 */
package com.garrobex.serialmagickeys;

public class StringUtils {
	private static final char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7',
	    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	// Convert byte to hex chars
	public static final char[] byteToHex(byte b) {

		char[] ch = new char[2];
		
		// Masking after the shift drops sign-extension bits, e.g. byte -1 gives 15 and 15, so
		// "ff".
		int x1 = (0xF&(b>>4));
		ch[0] = hexDigit[x1];
		ch[1] = hexDigit[0xF&b];
        
        return ch;
	}
	
	// Converts hex String to Byte array
	public static final byte[] hexStringToByteArray(String s) {
	    return hexToBytes(s.toCharArray());
	}
	
	public static final byte[] hexToBytes(char[] hex) {
	    if (hex.length % 2 != 0) {
	        throw new IllegalArgumentException("Input string must contain an even number of characters");
	    }
	    int length = hex.length / 2;
	    byte[] raw = new byte[length];
	    for (int i = 0; i < length; i++) {
	        int high = Character.digit(hex[i * 2], 16);
	        int low = Character.digit(hex[i * 2 + 1], 16);
	        // E.g. "c8" gives 12*16+8 = 200, and subtracting 256 gives -56, the signed byte with
	        // bits 0xC8.
	        int value = (high << 4) + low;
	        if (value > 127)
	            value -= 256;
	        raw[i] = (byte) value;
	    }
	    return raw;
	}
	
	public static final  boolean isValidHexString(String hString){
		
		// even length?
		boolean bRet = (hString.length() %2) == 0 ? true : false;
		
		int len = hString.length();
		// Odd length fails without scanning; otherwise the loop stops at the first character
		// Character.digit rejects.
		for(int i=0; bRet && i<len; i++){
			char c = hString.charAt(i);
			int hex =  Character.digit(c, 16);
			if(hex == -1)
				bRet = false;
		}
		
		return bRet;
	}
}
