/*
 * Registers the device over the network on a worker thread while a progress dialog shows. onCreate
 * reads the stored serial number and starts the thread. The thread then goes back to the UI thread
 * to dismiss the dialog and finish with RESULT_OK, whatever message doRegister returned.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.loggerlib.Logger;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import biz.source_code.base64Coder.Base64Coder;

/**
 * Register via web: sends the device ID and the scanner serial number to the registration service
 * (ISL_XML_RPC). A key in the reply is saved as "reg_key"; the reply text goes back under "msg".
 */
@SuppressWarnings("deprecation")
public class RegisterViaWebActivity extends Activity {
	private ProgressDialog m_ProgressDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "Unknown" is sent when no serial number has been stored yet.
		final String sn = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE).getString("btsn", "Unknown");
		m_ProgressDlg = ProgressDialog.show(this, "", "Registering...", true);
		new Thread() {
			// The HTTP call blocks, so it runs here; only dismissing the dialog and finishing go
			// back through runOnUiThread.
			public void run() {
				final String msg = doRegister(SerialMagicGears.getDeviceID(), sn);
				runOnUiThread(new Runnable() {
					public void run() {
						m_ProgressDlg.dismiss();
						Intent data = new Intent();
						data.putExtra("msg", msg);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
		}.start();
	}

	/**
	 * Builds an XML-RPC call, posts it, and pulls the first string value out of the reply by plain
	 * text search. It never throws, because every failure becomes a message.
	 */
	private String doRegister(String deviceId, String sn) {
		// Both parameters are Base64 of the strings' default-charset bytes.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>iscanlist.registerMobileDevice</methodName><params>"
			+ "<param><value><string>" + new String(Base64Coder.encode(deviceId.getBytes())) + "</string></value></param>"
			+ "<param><value><string>" + new String(Base64Coder.encode(sn.getBytes())) + "</string></value></param></params></methodCall>";
		try {
			HttpPost post = new HttpPost(SerialMagicGears.ISL_XML_RPC);
			post.addHeader("Accept", "text/xml");
			post.addHeader("Content-Type", "text/xml");
			post.setEntity(new StringEntity(xml, "UTF-8"));
			String reply = EntityUtils.toString(new DefaultHttpClient()
				.execute(new HttpHost(SerialMagicGears.ISL_DOMAIN, 80, "http"), post).getEntity());
			int b = reply.indexOf("<value><string>"), e = reply.indexOf("</string></value>");
			// 15 is the length of "<value><string>". Without that pair the whole reply is used.
			// For example, "<value><string>Key: AB12</string></value>" gives "Key: AB12".
			String value = (b >= 0 && e > b) ? reply.substring(b + 15, e) : reply;
			Logger.gLogger.putt("registration reply: %s\n", value);
			// Only a "Key: " prefix counts as success. The rest, trimmed, is saved and the caller
			// gets a fixed message; any other value is passed back as it stands.
			if (value.startsWith("Key: ")) {
				getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE).edit()
					.putString("reg_key", value.substring(5).trim()).commit();
				return "Registration key received";
			}
			return value;
		} catch (Exception ex) {
			// Any exception, whether from the network or the reply, gives the same "Network
			// problem" text.
			Logger.gLogger.putt("registration failed: %s\n", ex.toString());
			return "Network problem";
		}
	}
}
