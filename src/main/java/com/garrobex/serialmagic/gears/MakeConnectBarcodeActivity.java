/*
 * Shows, in a WebView, a barcode that encodes the selected Bluetooth device's address for scanners
 * that can connect as Bluetooth master. onCreate reads the address and name from the launching
 * intent, removes the colons from the address, and configures the WebView. If the device name
 * passes SerialMagicGears.isDeviceSPPBridge, it posts a message that opens a device-type context
 * menu; otherwise it shows a toast and finishes. Picking a menu item builds a barcode-generator
 * URL that contains the address and loads it. The page callbacks drive the title-bar progress
 * indicator and retry loads that fail on network errors.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garrobex.loggerlib.Logger;

public class MakeConnectBarcodeActivity extends Activity
{
	String m_strAddr ;
	private static final int MSG_SHOW_MENU=1 ;
	private WebView wvBrowser = null ;
	/**
	 * Counts network-error retries; it is only ever incremented, so the limit covers every load in
	 * this activity instance.
	 */
	private int m_iReloadTimes = 0 ;
	private static final int MAX_RELOAD_TIMES = 3 ;
	
	/**
	 * The menu is opened from a posted message instead of directly in onCreate, so it runs only
	 * after onCreate has returned.
	 */
	private final Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what){
			case MSG_SHOW_MENU:
				openContextMenu(wvBrowser);
				break;
			}
		}
		
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String strURL = "" ;
		// Each device type picks a barcode type and a data prefix: address 00:11:22:33:44:55 gives
		// bc=001122334455 for Scanfob, bc=65001122334455 with rb=C for KDC, and
		// bc=LnkB001122334455 for the ring scanner.
		if ( item.getItemId() == R.id.device_scanfob)
		{
			strURL = String.format("http://barcode-tools.example/Tools/Barcode/barcode_gen.php?"
					+ "mk=1&rb=B&bc=%s&bar_h=40", m_strAddr) ;
		}
		else if ( item.getItemId() == R.id.device_kdc)
		{
			strURL = String.format("http://barcode-tools.example/Tools/Barcode/barcode_gen.php?"
					+ "mk=1&rb=C&bc=65%s&bar_h=40", m_strAddr) ;
		}
		else if ( item.getItemId() == R.id.device_8650_ring)
		{
			strURL = String.format("http://barcode-tools.example/Tools/Barcode/barcode_gen.php?"
					+ "mk=1&rb=B&bc=LnkB%s&bar_h=40", m_strAddr) ;
		}

		// For any other item id the URL stays empty, and the empty string is what gets loaded.
		wvBrowser.loadUrl(strURL);
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS) ;

		Logger.gLogger.putt("MakeConnectBarcodeActivity.onCreate\n");

		Intent intent = getIntent();
		// The address extra must be present, because replace is called on it directly.
		m_strAddr = intent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		m_strAddr = m_strAddr.replace(":", "") ;
		String devName = intent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME);
		Logger.gLogger.putt("device name: %s\n", devName) ;
		Logger.gLogger.putt("device addr: %s\n", m_strAddr) ;

		// No shown path sets another result, so callers always receive RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		setProgressBarIndeterminateVisibility(true) ;
		setContentView(R.layout.make_barcode);
		wvBrowser = (WebView) findViewById(R.id.webView1);
		wvBrowser.setWebViewClient(new WebViewClient() 
		{
			@Override
			public void onLoadResource(WebView view, String url)
			{
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				setProgressBarIndeterminateVisibility(false) ;
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				setProgressBarIndeterminateVisibility(true) ;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				setProgressBarIndeterminateVisibility(false) ;
				// Only I/O, timeout and connect errors are retried; with the counter at 0 the
				// first three failures reload, and the fourth makes it 4 > 3 and only shows the
				// toast.
				if ( errorCode == ERROR_IO || errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT )
				{
					Logger.gLogger.putt("onReceivedError: %d\n", errorCode) ;
					m_iReloadTimes++ ;
					if ( m_iReloadTimes > MAX_RELOAD_TIMES ) 
					{
						Toast.makeText(getApplicationContext(),
								"Can't open page: " + failingUrl,
								Toast.LENGTH_LONG).show();
					}
					else 
					{
						Toast.makeText(getApplicationContext(),
								"Can't open page: " + failingUrl + "\nTrying to load again",
								Toast.LENGTH_LONG).show();
						wvBrowser.loadUrl(failingUrl) ;
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							"Can't open page: " + failingUrl,
							Toast.LENGTH_LONG).show();
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		wvBrowser.getSettings().setJavaScriptEnabled(true);
		wvBrowser.getSettings().setSupportZoom(true);
		wvBrowser.getSettings().setBuiltInZoomControls(true) ;
		wvBrowser.getSettings().setLoadsImagesAutomatically(true) ;
		wvBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true) ;
		wvBrowser.getSettings().setSupportMultipleWindows(true) ;
		wvBrowser.getSettings().setPluginsEnabled(true);
		wvBrowser.getSettings().setSaveFormData(true) ;
		wvBrowser.getSettings().setSavePassword(true) ;

		registerForContextMenu(wvBrowser) ;

		if ( SerialMagicGears.isDeviceSPPBridge(devName) )
		{
			Logger.gLogger.putt("device is allowed\n") ;

			Message msgNext;

			msgNext = Message.obtain();
			msgNext.what = MSG_SHOW_MENU;
			
			// A short delay of 10 ms is enough to put the menu opening after onCreate.
			handler.sendMessageDelayed(msgNext, 10);
		}
		else
		{
			Logger.gLogger.putt("device is NOT allowed\n") ;
			Toast.makeText(getApplicationContext(), 
					"This feature can display a connect barcode for some scanners that can connect as Bluetooth Master. "
						+ "The Bluetooth device type selected is not supported by this feature",
					Toast.LENGTH_LONG).show();
			finish() ;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(Menu.NONE, R.id.device_scanfob, Menu.NONE, "Scanfob");
		menu.add(Menu.NONE, R.id.device_kdc, Menu.NONE, "KDC200");
		menu.add(Menu.NONE, R.id.device_8650_ring, Menu.NONE, "8650 Ring Scanner");
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with registerForContextMenu in onCreate.
		unregisterForContextMenu(wvBrowser) ;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String strURL = "" ;
		
		// Toggles the item's checked state before the URL is chosen; unlike the context menu, this
		// path has no ring-scanner branch.
		item.setChecked (!item.isChecked());

		if ( item.getItemId() == R.id.device_scanfob)
		{
			strURL = String.format("http://barcode-tools.example/Tools/Barcode/barcode_gen.php?"
					+ "mk=1&rb=B&bc=%s&bar_h=40", m_strAddr) ;
		}
		else if ( item.getItemId() == R.id.device_kdc)
		{
			strURL = String.format("http://barcode-tools.example/Tools/Barcode/barcode_gen.php?"
					+ "mk=1&rb=C&bc=65%s&bar_h=40", m_strAddr) ;
		}

		wvBrowser.loadUrl(strURL);
		return super.onOptionsItemSelected(item);
	}

	
}
