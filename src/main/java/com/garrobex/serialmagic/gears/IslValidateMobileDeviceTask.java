/*
 * Validates a mobile device against a remote XML-RPC service off the UI thread and reports the
 * outcome to a caller-supplied Handler. doInBackground stores five string arguments,
 * doGetValidation builds the request through createXml, posts it and reduces the reply to its
 * first string value with getMessage, and onPostExecute turns that text into a confirmed flag.
 * setParentHandler must be called before the task finishes, because onPostExecute sends through
 * that handler without a null check.
 */
package com.garrobex.serialmagic.gears;

import android.os.AsyncTask;
import android.os.Handler;

import com.garrobex.loggerlib.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import biz.source_code.base64Coder.Base64Coder;

public class IslValidateMobileDeviceTask extends AsyncTask<String, Void, String>
{
	/**
	 * Filled only by doInBackground and read by createXml on the same background thread.
	 */
	private String m_strIslUser;
	private String m_strIslPass;
	private String m_strDeviceName;
	private String m_strDeviceType;
	private String m_strDeviceAddr;

	private Handler m_parentHandler = null;

	private final String VERSION="1.0";

	public IslValidateMobileDeviceTask()
	{
	}

	/**
	 * Builds the XML-RPC validation request with Base64 encoded params
	 * @return request xml
	 */
	private String createXml()
	{
		StringBuffer content = new StringBuffer();

		try
		{
			// The whole string is built before append runs, so if any field is null, getBytes
			// throws, nothing is appended and the method returns an empty string. Each value is
			// Base64 encoded from the platform-default byte encoding.
			content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>iscanlist.validateMobileDevice</methodName><params><param><value><string>" + VERSION + "</string></value></param><param><value><string>" + new String(Base64Coder.encode((m_strIslUser.getBytes ()))) + "</string></value></param><param><value><string>" + new String(Base64Coder.encode((m_strIslPass.getBytes ()))) + "</string></value></param><param><value><string>" + new String(Base64Coder.encode((m_strDeviceName.getBytes ()))) + "</string></value></param><param><value><string>" + new String(Base64Coder.encode((m_strDeviceType.getBytes ()))) + "</string></value></param><param><value><string>" + new String(Base64Coder.encode((m_strDeviceAddr.getBytes ()))) + "</string></value></param></params></methodCall>");
		}
		catch (Exception e)
		{
            Logger.gLogger.putt("iScanList IO Exception prior to upload %s\n", e.toString());
		}

        return content.toString();
	}

	/**
	 * Posts the validation request and extracts the server message
	 * @return server message, null if no response, "Network problem" on error
	 */
	private String doGetValidation()
	{
		String data = createXml();

		// Connection timeout 15 sec
		HttpParams httpParameters = new DefaultHttpClient().getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);

		// Read timeout 15 sec
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpHost target = new HttpHost("validation.example", 80, "http");
		HttpPost httpPost = new HttpPost("http://validation.example/upload_scanlist.php");

	    httpPost.addHeader("Accept", "text/xml");
	    httpPost.addHeader("Content-Type", "text/xml");
	    httpPost.addHeader("applicationname", SerialMagicGears.VER_INFO);

		try
		{
			StringEntity body = new StringEntity(data, "UTF-8");
			body.setContentType("application/xml");
			httpPost.setEntity(body);
			HttpEntity entity = httpClient.execute(target, httpPost).getEntity();

			if (entity != null)
			{
                Logger.gLogger.putt("Have result from iScanList\n");

				InputStream ins = entity.getContent();
				byte[] byteTemp = new byte[1024];
				// Only this single read is used, capped at 1023 bytes; a read of -1 at end of
				// stream becomes an empty reply, which getMessage returns unchanged.
				int size = ins.read(byteTemp, 0, 1023);
				if (size < 0)
					size = 0;
				byte[] byteBuf = new byte[size];
				for (int i = 0; i < size; i++)
					byteBuf[i] = byteTemp[i];
				String strReplay = getMessage(new String(byteBuf));

                Logger.gLogger.putt("detected ISL message: %s\n", strReplay);

				return strReplay;
			}
			else
			{
                Logger.gLogger.putt("no result from iScanList\n");
				return null;
			}
		}
		catch (UnsupportedEncodingException e)
		{
            Logger.gLogger.putt("encoding exception: %s\n", e.toString());
			e.printStackTrace();
			// Each failure returns the same text, which onPostExecute treats as not confirmed,
			// just like a null result.
			return "Network problem";
		}
		catch (ClientProtocolException e)
		{
            Logger.gLogger.putt("protocol exception: %s\n", e.toString());
			e.printStackTrace();
			return "Network problem";
		}
		catch (IOException e)
		{
            Logger.gLogger.putt("network exception: %s\n", e.toString());
			e.printStackTrace();
			return "Network problem";
		}
	}


	/**
	 * Returns the text between the first "<value><string>" and the first "</string></value>"; 15
	 * is the length of the opening marker. For example,
	 * "<methodResponse>...<value><string>success</string></value>..." yields "success". The
	 * opening marker must start after index 0, and the whole input is returned when either marker
	 * is missing.
	 */
	private String getMessage(String errString)
	{
		String res = errString;

		int nBegin = errString.indexOf("<value><string>");
		if (nBegin > 0)
		{
			int nEnd = errString.indexOf("</string></value>");
			if (nEnd > 0)
			{
				res = errString.substring(nBegin + 15, nEnd);
			}
		}

		return res;
	}


	@Override
	protected String doInBackground(String... params)
	{
		// Callers must pass at least five values in this order: user, password, device name,
		// device type and device address.
		m_strIslUser =params[0];
		m_strIslPass =params[1];
		m_strDeviceName =params[2];
		m_strDeviceType =params[3];
		m_strDeviceAddr =params[4];

		String strReplay = doGetValidation();

		return strReplay;
	}


	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);

		int nConfirmed = 0;

		// The comparison ignores case and is null-safe, so a null or "Network problem" result
		// leaves the flag at 0.
		if ("success".equalsIgnoreCase(result))
			nConfirmed = 1;

		m_parentHandler.obtainMessage(15, nConfirmed, 0).sendToTarget();
	}


	public void setParentHandler(Handler parentHandler)
	{
		m_parentHandler = parentHandler;
	}
}
