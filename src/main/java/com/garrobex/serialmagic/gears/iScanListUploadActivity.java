/*
 * Uploads a list of scan strings, passed in by intent, to a remote list service as an XML-RPC
 * request over HTTPS, and reports the outcome as the activity result. onCreate reads settings and
 * the scan list, and showing the progress dialog starts a worker thread. The thread splits each
 * scan on ':' into columns, builds a send_multimapping request with createXml and stores it in
 * postXml. It then calls postIScanList, which posts the request and maps the reply text to
 * setResults before the thread finishes the activity. Account, device and column settings live in
 * fields that loadPreferences fills from shared preferences and savePreferences writes back under
 * the same keys.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import biz.source_code.base64Coder.Base64Coder;

public class iScanListUploadActivity extends Activity {

	public static final String BTRC_MESSAGE_DATA = "com.garrobex.serialmagic.gears.btrc_message_data";	
	/**
	 * Kept as an int so it can be passed to String.indexOf(int) when postIScanList locates the
	 * first field boundary of a scan.
	 */
	public static final int SEPARATOR = ':';

	/**
	 * Account name and password; both are base64 encoded into every request body built here.
	 */
	String isl_user = "", isl_pass = "";
	String list_name_prefix = "", btsn = "", last_address = "";
	/**
	 * Raw scan strings from the launching intent, read once in onCreate; each entry holds
	 * colon-separated fields, with the scan value first.
	 */
	ArrayList<String> arraylistvalues = null;
	
	/**
	 * Written by ProgressThread from createXml's result and read back by postIScanList on the same
	 * thread, which is why createXml must run before the post.
	 */
	String postXml = "";
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Starts true and nothing in this class reassigns it, so postIScanList sends postXml rather
	 * than the request it builds itself.
	 */
	Boolean grid_mode = true;
	
	/**
	 * A column beyond the first is counted by ProgressThread whenever its state is not 8, but
	 * postIScanList includes it only when its state is exactly 0.
	 */
	int col2_state = 8, col3_state = 8, col4_state = 8, col5_state = 8;
	String col1_name = "Scan", col2_name = "", col3_name = "", col4_name = "", col5_name = "";

    private Boolean packet_mode_on = true;
    private Boolean bt_auto_reconnect = true;
    private Boolean vibrate_on_scan = true;
    private Boolean launch_on_reboot = false;

    private int action_byte = SerialMagicGears.ACTION_BYTE_CR;
    private int start_byte = SerialMagicGears.START_BYTE_NONE;
		
    static final int DIALOG_PROGRESS_DIALOG = 7001;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        }
    };	

	/**
	 * prod is indexed [column][row], while files is indexed [row][column] yet read as files[i][j]
	 * with j running over files[0].length, so the caller must size both to agree. Exceptions are
	 * only logged, and the XML appended up to that point is still returned; with no scans, files
	 * has no rows, files[0] throws, and the result stops after the products marker.
	 */
	public String createXml( String[][] prod, String[][] files, String[] cols, String list_id) {
		// A fresh timestamped name is made here, independent of the one postIScanList is passed,
		// so the two can differ by the seconds between calls.
		String __list_name = makeIslListName();
		
		StringBuffer xml = new StringBuffer();
		try {
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
						"<methodCall>" +
						"<methodName>iscanlist.send_multimapping</methodName>" +
						"<params>" +
						"<param><value><string>" + new String(Base64Coder.encode(isl_user.getBytes())) + "</string></value></param>" +
						"<param><value><string>" + new String(Base64Coder.encode(isl_pass.getBytes())) + "</string></value></param>" +
						"<param><value><string>" + new String(Base64Coder.encode(__list_name.getBytes())) + "</string></value></param>" +
						"<param><value><array><data>" +
						"<value><array><data>" +
						"<value><string></string></value>" +
						"<value><string></string></value>" +
						"<value><string></string></value>" +
						"</data></array></value>" +
						"<value><array><data>" +
						"<value><string>" + new String(Base64Coder.encode("products".getBytes())) + "</string></value>");
			// Each non-empty column name is base64 encoded and a comma is added only when the next
			// name is non-empty; for names Scan, Qty and three blanks this gives the two encoded
			// names joined by one comma, and the whole string is then base64 encoded again below.
			StringBuffer buffer = new StringBuffer();
			for(int i=0; i<cols.length; i++)
			{
				if(!cols[i].equals(""))
				{
					buffer.append(new String(Base64Coder.encode(cols[i].getBytes())));
					if(i < cols.length-1)
						if(!cols[i+1].equals(""))
							buffer.append(",");
				}
			}
				
			StringBuffer prod_buffer = new StringBuffer();
			// Walks row by row: for two columns and rows (a,b) and (c,d) it writes
			// enc(a),enc(b);enc(c),enc(d); with a semicolon closing each row.
			for(int j = 0; j < prod[0].length; j++)
			{
				for(int i = 0; i < prod.length; i++)
				{
					prod_buffer.append(new String(Base64Coder.encode(prod[i][j].getBytes())) + ((i<prod.length-1)?",":";"));
				}
			}
				
			StringBuffer files_buffer = new StringBuffer();
			// Outer loop runs over the second index and inner over the first, so a semicolon
			// closes each group of files[...][j]; with two scans, three columns and all entries
			// empty it yields ",;,;,;".
			for(int j = 0; j < files[0].length; j++)
			{
				for(int i = 0; i < files.length; i++)
				{
					if(files[i][j].length() > 0)
					{
						// image contents are not attached, only the file name
						byte[] img_data = "".getBytes();
						
		                if(img_data != null)
		                	files_buffer.append(new String(Base64Coder.encode(files[i][j].substring(files[i][j].lastIndexOf('/')+1).getBytes())) + ":" + new String(Base64Coder.encode("IMAGE".getBytes())) + new String(Base64Coder.encode(img_data)));
					}
					// Separators are written even for empty entries, so position in the list still
					// identifies the cell.
					files_buffer.append((i<files.length-1)?",":";");
				}
			}
			
			// the file list is sent as is, not base64 encoded as a whole
			xml.append("<value><string>" + new String(Base64Coder.encode(buffer.toString().getBytes())) + "</string></value>" +
						"<value><string>" + new String(Base64Coder.encode(prod_buffer.toString().getBytes())) + "</string></value>" +
						"<value><string>" + files_buffer + "</string></value>");
			xml.append("</data></array></value>" +
						"</data></array></value>" +
						"</param>" +
						"<param><value><string>" + new String(Base64Coder.encode(btsn.getBytes())) + "</string></value></param>" +
						"<param><value><string>" + new String(Base64Coder.encode(list_id.getBytes())) + "</string></value></param></params></methodCall>");
		} catch(Exception e) {
			Log.e("SerialMagicGears","iScanList IO Exception prior to upload");
		}
		return xml.toString();
	}

	/**
	 * Reading overwrites every setting field, including column states and names; keys that were
	 * never stored fall back to the defaults given here, where launch_on_reboot defaults to true
	 * although the field starts false.
	 */
	public void loadPreferences() {
		SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS,MODE_PRIVATE);
        packet_mode_on = settings.getBoolean("packet_mode_on", true);
        bt_auto_reconnect = settings.getBoolean("bt_auto_reconnect", true);
        vibrate_on_scan = settings.getBoolean("vibrate_on_scan", true);
        launch_on_reboot = settings.getBoolean("launch_on_reboot", true);
        action_byte = settings.getInt("action_byte", SerialMagicGears.ACTION_BYTE_CR);
        start_byte = settings.getInt("start_byte", SerialMagicGears.START_BYTE_NONE);

        isl_user = settings.getString("isl_user", "");
        isl_pass = settings.getString("isl_pass", "");
        list_name_prefix = settings.getString("list_name_prefix","");
        last_address = settings.getString("last_address", "");
        btsn = settings.getString("btsn", "Unknown");
        
        col2_state = settings.getInt("col2_state", 8);
        col3_state = settings.getInt("col3_state", 8);
        col4_state = settings.getInt("col4_state", 8);
        col5_state = settings.getInt("col5_state", 8);
        col1_name = settings.getString("col1_name", col1_name);
        col2_name = settings.getString("col2_name", col2_name);
        col3_name = settings.getString("col3_name", col3_name);
        col4_name = settings.getString("col4_name", col4_name);
        col5_name = settings.getString("col5_name", col5_name);
	}

	/**
	 * The pattern uses hh, a 12-hour hour with no AM/PM marker, so 14:05:09 and 02:05:09 both give
	 * the time part 020509.
	 */
	public String makeIslListName() {
	    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_hhmmss");
	    String formattedDate = df.format(new Date());
	    
	    String __list_name = list_name_prefix + btsn + "_" + formattedDate;
	    return __list_name;
	}
	    
	/**
	 * Preferences must load before the thread starts, since the thread reads the column states and
	 * names and createXml reads the account fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadPreferences();
		
        arraylistvalues = getIntent().getStringArrayListExtra("com.garrobex.serialmagic.gears.isldata2");
		// Creating this dialog through onCreateDialog is what starts the upload thread.
		showDialog(DIALOG_PROGRESS_DIALOG);
	}
	
    ProgressDialog progressDialog = null;

    /**
     * Returns the spinner dialog and starts ProgressThread as a side effect, so the upload begins
     * when the dialog is first created; any other id gets null.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case DIALOG_PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Sending scans to upload-service.example");
            progressThread = new ProgressThread(handler);
            progressThread.start();
            return progressDialog;
        default:
            return null;
        }
    }
    
    ProgressThread progressThread = null;
	/**
	 * Runs the whole build, upload and finish sequence off the UI thread; the handler passed in is
	 * not kept.
	 */
	private class ProgressThread extends Thread {

		ProgressThread(Handler h) {
		
		}
		
		public void run() {
			// get scans from list
			Vector<String> scans = new Vector<String>();
			for(int i = 0; i < arraylistvalues.size(); i++)
			{
				String scan = arraylistvalues.get(i);
				scans.add(scan);
			}
			
			// The first column is always present; for example, states 0, 8, 0 and 8 give cols = 3.
			int cols = 1;
			if(col2_state != 8)
				cols++;
			if(col3_state != 8)
				cols++;
			if(col4_state != 8)
				cols++;
			if(col5_state != 8)
				cols++;

			String[][] prod_array = new String[cols][arraylistvalues.size()];
			for(int j = 0; j < prod_array[0].length; j++)
			{
				// StringTokenizer drops empty tokens, so "A::B" yields A then B and later fields
				// shift left; missing fields become "", so "123:4" with three columns gives 123, 4
				// and "".
				StringTokenizer tokz = new StringTokenizer(arraylistvalues.get(j),":");
				
				for(int i = 0; i < prod_array.length; i++)
				{
					String tmp = "";
					if(tokz.hasMoreTokens())
						tmp = tokz.nextToken();
					prod_array[i][j] = tmp;
				}
			}
        
			// Every file cell is left empty, so createXml sends file names only as empty entries
			// with separators.
			String[][] files_array = new String[arraylistvalues.size()][cols];
			for(int i = 0; i < files_array.length; i++)
				for(int j = 0; j < files_array[0].length; j++)
					files_array[i][j] = "";
				
			// All five names are passed regardless of column state; createXml skips only names
			// that are empty.
			String[] cols_a = new String[5];
			cols_a[0] = col1_name;
			cols_a[1] = col2_name;
			cols_a[2] = col3_name;
			cols_a[3] = col4_name;
			cols_a[4] = col5_name;

			// List id "0" is sent as the last request parameter.
			postXml = createXml(prod_array, files_array, cols_a,"0");
			
			postIScanList(scans, makeIslListName(), btsn);
				
			// Ends the activity after the post, so the result set by setResults is returned to the
			// caller.
			finish();
		}
	}
    
	/**
	 * Always returns true; the outcome is reported only through setResults, and if an exception
	 * escapes the request block no result is set here.
	 */
	public Boolean postIScanList(Vector<String> postScans, String ListName, String btsn) {
		HttpParams myHttpParams = new DefaultHttpClient().getParams();
		HttpConnectionParams.setConnectionTimeout(myHttpParams,15*1000); // in milli sec
		HttpConnectionParams.setSoTimeout(myHttpParams,15*1000);
		
		// Reloads settings so the header and row columns reflect the stored states, overwriting
		// any field changes made since onCreate.
		loadPreferences();
		
		StringBuffer xml_buffer = new StringBuffer();
		
		int scan_count = postScans.size();
		
		Log.i("MobileGridiScanListUploadActivity","Sending " + scan_count + " scans to upload-service.example...");
		
		xml_buffer.append("<?xml version=\"1.0\"?>");
		xml_buffer.append("<methodCall>");
		xml_buffer.append("<methodName>iscanlist.send</methodName>");
		xml_buffer.append("<params>");
		xml_buffer.append("<param><value><string>");
		xml_buffer.append(Base64Coder.encodeString(isl_user));
		xml_buffer.append("</string></value></param>");
		xml_buffer.append("<param><value><string>");
		xml_buffer.append(Base64Coder.encodeString(isl_pass));
		xml_buffer.append("</string></value></param>");
		xml_buffer.append("<param><value><string>");
		xml_buffer.append(Base64Coder.encode(ListName.getBytes()));
		xml_buffer.append("</string></value></param>");
		xml_buffer.append("<param><value><string>");
		
		StringBuffer cols_buffer = new StringBuffer();
		
		// The first column name is always sent, and each further name only when its state is 0;
		// the comma-joined list of encoded names is itself base64 encoded.
		cols_buffer.append(Base64Coder.encode(col1_name.getBytes()));
		if(col2_state == 0) {
			cols_buffer.append(",");
			cols_buffer.append(Base64Coder.encode(col2_name.getBytes()));
		}
		if(col3_state == 0) {
			cols_buffer.append(",");
			cols_buffer.append(Base64Coder.encode(col3_name.getBytes()));
		}
		if(col4_state == 0) {
			cols_buffer.append(",");
			cols_buffer.append(Base64Coder.encode(col4_name.getBytes()));
		}
		if(col5_state == 0) {
			cols_buffer.append(",");
			cols_buffer.append(Base64Coder.encode(col5_name.getBytes()));
		}
		
		xml_buffer.append(Base64Coder.encode(cols_buffer.toString().getBytes()));
		
		xml_buffer.append("</string></value></param>");
		
		xml_buffer.append("<param><value><string>");
		
		StringBuffer rows_buffer = new StringBuffer();
		try {
		for(int i = 0; i < postScans.size(); i++) {
			String data_scan = postScans.elementAt(i);
			
			// fallback values when a field has no token of its own
			String tmp0 = data_scan.substring(0,data_scan.indexOf(SEPARATOR));
			// These substrings offset from the first colon throw StringIndexOutOfBoundsException
			// when a scan has no colon, or fewer than three characters after it; the outer catch
			// then ends the loop and keeps the rows already appended.
			String tmp1 = data_scan.substring(1+data_scan.indexOf(SEPARATOR));
			String tmp2 = data_scan.substring(2+data_scan.indexOf(SEPARATOR));
			String tmp3 = data_scan.substring(3+data_scan.indexOf(SEPARATOR));
			String tmp4 = data_scan.substring(4+data_scan.indexOf(SEPARATOR));

			StringTokenizer strtok = new StringTokenizer(data_scan,":");
			
			// Tokens overwrite the fallbacks only where present: for "A:BCDEF" tmp1 becomes BCDEF,
			// while tmp2, tmp3 and tmp4 keep CDEF, DEF and EF.
			tmp0 = strtok.nextToken();
			try {
				tmp1 = strtok.nextToken();
			} catch(Exception e) {
			}
			try {
				tmp2 = strtok.nextToken();
			} catch(Exception e) {
			}
			try {
				tmp3 = strtok.nextToken();
			} catch(Exception e) {
			}
			try {
				tmp4 = strtok.nextToken();
			} catch(Exception e) {
			}

			// Empty optional fields are sent as the literal text "null".
			if(tmp1 == null || tmp1.equals(""))
				tmp1 = "null";
			if(tmp2 == null || tmp2.equals(""))
				tmp2 = "null";
			if(tmp3 == null || tmp3.equals(""))
				tmp3 = "null";
			if(tmp4 == null || tmp4.equals(""))
				tmp4 = "null";

			rows_buffer.append(Base64Coder.encode(tmp0.getBytes()));
			if(col2_state == 0) {
				rows_buffer.append(",");
				rows_buffer.append(Base64Coder.encode(tmp1.getBytes()));
			}
			if(col3_state == 0) {
				rows_buffer.append(",");
				rows_buffer.append(Base64Coder.encode(tmp2.getBytes()));
			}
			if(col4_state == 0) {
				rows_buffer.append(",");
				rows_buffer.append(Base64Coder.encode(tmp3.getBytes()));
			}
			if(col5_state == 0) {
				rows_buffer.append(",");
				rows_buffer.append(Base64Coder.encode(tmp4.getBytes()));
			}
			
			// Each row ends with a semicolon, matching the row separator createXml uses.
			rows_buffer.append(";");
		}
		} catch(StringIndexOutOfBoundsException e) {
			
		}
		
		xml_buffer.append(Base64Coder.encode(rows_buffer.toString().getBytes()));
		
		xml_buffer.append("</string></value></param>");
		
		xml_buffer.append("<param><value><string>");
		xml_buffer.append(Base64Coder.encode(btsn.getBytes()));
		xml_buffer.append("</string></value></param>");

		// This parameter is sent empty, taking the list id position that createXml fills with its
		// list_id.
		xml_buffer.append("<param><value><string>");
		
		xml_buffer.append("</string></value></param>");
		xml_buffer.append("</params>");
		xml_buffer.append("</methodCall>");
		
		String xml_string = xml_buffer.toString();

		// in grid mode the request prepared by createXml is sent instead
		if(this.grid_mode)
			xml_string = this.postXml;

		DefaultHttpClient httpclient = new DefaultHttpClient(myHttpParams);
		// The host given here with port 443 is the one the request is executed against, together
		// with the POST's path.
		HttpHost targetHost = new HttpHost("upload-service.example",443,"https");
		HttpPost httppost = new HttpPost("https://upload-service.example/upload_scanlist.php");
			
		httppost.addHeader("Accept","text/xml");
		httppost.addHeader("Content-Type","text/xml");
		try {
			StringEntity entity = new StringEntity(xml_string,"UTF-8");
			entity.setContentType("application/xml");
			httppost.setEntity(entity);
			
			Logger.gLogger.putt("Request to ISL:\n");
			HttpResponse response = httpclient.execute(targetHost, httppost);

			HttpEntity resEntity = response.getEntity();
			
			if (resEntity != null) {
				InputStream is = resEntity.getContent();

				byte[] buffer = new byte[1024];
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] = 0;
				}
				// Only one read of at most 1023 bytes is made, so the error texts below are
				// matched against whatever prefix that call returns; a read of -1 makes the array
				// size negative and the exception is logged by the catch below.
				int read = is.read(buffer, 0, 1023);
				byte[] tmp = new byte[read];
				for (int i = 0; i < tmp.length; i++) {
					tmp[i] = buffer[i];
				}

				String in = new String(tmp);
				
				Logger.gLogger.putt("Response from ISL (%d):\n",read);
				Logger.gLogger.putt("%s\n", in);
				
				// Checks run in order, and any reply that matches none of these texts counts as a
				// success, reporting the number of scans given.
				if(in.contains("Error: Invalid username or password")) {
					setResults(false,"Error: Invalid username or password");
				} else if(in.contains("Error: Product data is empty")) {
					setResults(false,"Error: Product data is empty");
				} else if(in.contains("<string>Invalid request</string>")) {
					setResults(false, "Upload failed: Invalid request");
				} else
					setResults( true,"Uploaded " + scan_count + " rows to upload-service.example");
			} else {
				Logger.gLogger.putt("ISL upload fail\n");
				Log.e("SerialMagicGears","null results from ISL");
				setResults(false,"Upload Failed: null reply from server");
			}
			Log.e("SerialMagicGears", "+++ iScanList upload done");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SerialMagicGears", e.toString());
		}
		return true;
	}		
	
	/**
	 * Writes the same keys that loadPreferences reads, and commits synchronously.
	 */
	public void savePreferences() {
		SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS,MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("bt_auto_reconnect", bt_auto_reconnect);
		editor.putBoolean("packet_mode_on", packet_mode_on);
		editor.putInt("action_byte", action_byte);
		editor.putInt("start_byte", start_byte);
		
		editor.putString("isl_user",isl_user);
		editor.putString("isl_pass",isl_pass);
		editor.putString("btsn",btsn);
		editor.putString("list_name_prefix",list_name_prefix);
		
		// An empty last_address leaves the stored value unchanged rather than clearing it.
		if(!"".equals(last_address)) {
			editor.putString("last_address",last_address);
			Logger.gLogger.putt("Stored last address: %s\n",last_address);
		}
		editor.putBoolean("vibrate_on_scan", vibrate_on_scan);
		editor.putBoolean("launch_on_reboot", launch_on_reboot);
		
		editor.putInt("col2_state", col2_state);
		editor.putInt("col3_state", col3_state);
		editor.putInt("col4_state", col4_state);
		editor.putInt("col5_state", col5_state);
		
        editor.putString("col1_name", col1_name);
        editor.putString("col2_name", col2_name);
        editor.putString("col3_name", col3_name);
        editor.putString("col4_name", col4_name);
        editor.putString("col5_name", col5_name);

		editor.commit();
		return;
	}
	
	/**
	 * RESULT_OK is set even on failure; the caller must read the upload_ok and msg extras to tell
	 * success from failure.
	 */
	public void setResults(Boolean ok, String msg) {
		Logger.gLogger.putt("iScanListUploadActivity.setResult: %s\n",msg);

		Intent res_intent = new Intent(null,Uri.parse("content://com.garrobex.serialmagic.gears.islupload/"));

		res_intent.putExtra("upload_ok", ok);
		res_intent.putExtra("msg",msg);
		setResult(Activity.RESULT_OK,res_intent);
	}
}
