/*
 * Shows a splash screen and closes only through the Continue button, with RESULT_CANCELED. The
 * window title carries the app's version name. The WebView shows HTML from the raw splashscreen
 * resource, or a small inline page when loading fails. loadResToString is a public static helper
 * for reading a raw resource as text.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SplashActivity extends Activity
{
	/**
	 * Reads the whole raw resource into memory in 4096-byte chunks and decodes it with the
	 * platform default charset. Any exception during opening or reading makes it return null.
	 */
	public static String loadResToString(int resId, Activity activity)
	{
		try
		{
			InputStream inputStream = activity.getResources().openRawResource(resId);
			byte[] buffer = new byte[4096];
	    	ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    	
	    	while(true)
	    	{
	    		int len = inputStream.read(buffer);
	    		// read returns -1 at end of stream, which ends the loop; any other count is
	    		// appended as is.
	    		if(len == -1)
	    			break;
	    		byteBuffer.write(buffer, 0, len);
	    	}
	    	
			byteBuffer.close();
	    	inputStream.close();
	    	return byteBuffer.toString();
		}
		catch(final Exception e)
		{
			return null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.splashscreen);

		setResult(Activity.RESULT_CANCELED);
		
		Button w;
		
		w = (Button)findViewById(R.id.btnContinue);
		w.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
			
		});
		
	// If the package lookup fails, the title keeps its default.
	PackageManager manager = this.getPackageManager();
	PackageInfo info;
	try
	{
		info = manager.getPackageInfo(this.getPackageName(), 0);
		setTitle(String.format("SerialMagic Gears %s", info.versionName));
	}
	catch (NameNotFoundException e) 
	{
	}
    
        WebView webview;
        
        webview = (WebView)findViewById(R.id.wvBrowser);
        
		String html = "<html><body>boo</body></html>";
		String t;
				
		// The inline page is used only when loadResToString returns null.
		if((t = loadResToString(R.raw.splashscreen, this)) != null)
			html = t;
		
		webview.loadData(html, "text/html", "UTF-8");
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored; the splash screen closes only through the Continue button
	}
}
