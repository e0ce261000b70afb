/*
 * Decides whether a data string counts as new by recording, in a map, the time in milliseconds at
 * which each distinct string was last accepted. isNew accepts unseen strings. A repeat is accepted
 * again only when the duplicate mode is SEE_AS_NEW and the setSeeAsNewAfter window, in seconds,
 * has passed since the last acceptance. A window of -1 keeps repeats out, and clearFilter forgets
 * every string.
 */
package com.garrobex.serialmagic.gears;

import com.garrobex.loggerlib.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataFilter {
	
	private HashMap<String, Long> m_FilterMap;
	int m_iDuplicates = 0;
	int m_iSeeAsNewAfter = 60;
	public static final int NEVER_POST = 0;
	public static final int SEE_AS_NEW = 1;
	public DataFilter ()
	{
		m_FilterMap = new HashMap<String, Long>(); 
	}

	/**
	 * Reverses byte order two hex characters at a time, e.g. "A1B2C3" gives "C3B2A1"; an
	 * odd-length input throws StringIndexOutOfBoundsException.
	 */
	public static String convertNFC(String nfc)
	{
		// reverse the byte order (two hex chars per byte)
		String fc = "";
		for (int i = nfc.length(); i > 0; i -= 2)
		{
			fc += nfc.substring(i - 2, i);
		}
		
		return fc;
	}
	
	private Long getFilterTime(String data)
	{		
		Logger.gLogger.putt("getFilterTime\n");
		Iterator<Map.Entry<String, Long>> it = m_FilterMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Long> pairs = it.next();

			if (data.contentEquals(pairs.getKey())) {
				Logger.gLogger.putt("this key is detected in map\n");
				return pairs.getValue();
			}
		}
		return null;
	}

	private void updateFilterTime(String data, long currentTime)
	{
		Logger.gLogger.putt("updateFilterTime\n");

		Iterator<Map.Entry<String, Long>> it = m_FilterMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Long> pairs = it.next();

			if (data.contentEquals(pairs.getKey())) {
				Logger.gLogger.putt("this key is detected. need to remove it\n");
				m_FilterMap.remove(pairs.getKey());
				Logger.gLogger.putt("key removed\n");
				// Leaving right after remove keeps the iterator from advancing over a modified
				// map, which would throw ConcurrentModificationException.
				break;
			}
		}
		m_FilterMap.put(data, currentTime);				
		Logger.gLogger.putt("key is updated\n");
	}
	
	public void clearFilter()
	{
		m_FilterMap.clear();
	}
	
	public boolean isNew(String rfData) 
	{
				
		boolean uniqueKey = false;

		Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();

        Long gottenTime = getFilterTime(rfData);
        
        if (gottenTime == null)
			uniqueKey = true;
        
        if (uniqueKey == false && 
        	(m_iDuplicates == SEE_AS_NEW || m_iSeeAsNewAfter == -1)
        	)
        {
        	// With a 60-second window, data last accepted at 100000 ms is still a duplicate at
        	// 150000 (90000 < 100000) but new at 170000; only acceptance refreshes the time, so
        	// repeats inside the window do not extend it.
        	if (m_iSeeAsNewAfter == -1 || currentTime - m_iSeeAsNewAfter * 1000 < gottenTime)
        		uniqueKey = false;
        	else
        	{
				Logger.gLogger.putt("old data received long time ago\n");
        		uniqueKey = true;
        	}
        }
        
		boolean isNew = false;
		
		if (uniqueKey) {
        	updateFilterTime(rfData, currentTime);
        	isNew = true;
        }
		
		return isNew;
	}

	public void setIgnoreDuplicates(int iDupes)
	{
		m_iDuplicates = iDupes;
	}

	public void setSeeAsNewAfter(int iAfter)
	{
		m_iSeeAsNewAfter = iAfter;
	}
}
