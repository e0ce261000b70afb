/*
 * Lets the user choose the format in which NFC data is posted, persisting it in the shared
 * preferences file SerialMagicGears.MGPREFS under the key "nfc_posting_format". The format starts
 * as the first DATA_POSTING_FORMAT_LIST entry and is replaced by any saved value before the
 * spinner is built from the nfc_post_format array. Spinner selections update the field, which is
 * written back on pause and on destroy. On creation the activity also checks for the
 * com.garrobex.nfcgears package and, if it is absent, offers to open a market search for it.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.garrobex.loggerlib.Logger;

public class NfcOptionsActivity extends Activity implements OnItemSelectedListener
{
	private Spinner spnNfcFormats ;
	private String[] m_lstNfcFormats ;
	private String m_strFormat ;

	public NfcOptionsActivity()
	{
		spnNfcFormats = null ;
		m_lstNfcFormats = null ;
		// Default used when no preference has been saved yet.
		m_strFormat = SerialMagicGears.DATA_POSTING_FORMAT_LIST[0];
	}
	
	private void askInstallNfc()
	{
    	// Builds a Yes/No dialog around the check_nfc layout; Yes launches a market search intent
    	// for the companion package, and No only dismisses the dialog.
    	View layout = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.check_nfc, (ViewGroup) findViewById(R.id.layout_root_NFC));
		AlertDialog.Builder builderDlg = new AlertDialog.Builder(NfcOptionsActivity.this);
		builderDlg.setIcon(R.drawable.icon) ;
		builderDlg.setView(layout) ;
		builderDlg.setTitle("Install NFC Gears application?");
		builderDlg.setMessage("This application can use the NFC reader in this device. Would you like to install NFC Gears?") ;
		builderDlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i)
			{
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://search?q=pname:com.garrobex.nfcgears"));
				startActivity(goToMarket);
			}
		});
		builderDlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		builderDlg.show();

	}

	/**
	 * The current field value is the fallback, so a missing key keeps the constructor default.
	 */
	public void loadPreferences() 
	{
		SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE);

		// Load preferences
		m_strFormat = settings.getString("nfc_posting_format", m_strFormat);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Runs before the spinner is built, so the saved format can be preselected at the
		// setSelection call below.
		loadPreferences() ;
		
		setContentView(R.layout.nfc_options);

		setResult(Activity.RESULT_CANCELED);
		
		m_lstNfcFormats = getResources().getStringArray(R.array.nfc_post_format) ;
		spnNfcFormats = (Spinner)findViewById(R.id.spnNfcFormat) ;
		spnNfcFormats.setOnItemSelectedListener(this);
		ArrayAdapter<String> aaFormats = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, m_lstNfcFormats) ;
		aaFormats.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
		spnNfcFormats.setAdapter(aaFormats);
		// The saved string must exactly match an entry in nfc_post_format for getPosition to find
		// it; otherwise getPosition returns -1.
		spnNfcFormats.setSelection(aaFormats.getPosition(m_strFormat)) ;
		
		PackageManager pm = getPackageManager();
		try
		{
			// Used only as a presence check; a missing package throws NameNotFoundException, which
			// triggers the install prompt.
			ApplicationInfo ai = pm.getApplicationInfo("com.garrobex.nfcgears", 0);
			Logger.gLogger.putt("NFCG installed: %s\n", ai.name) ;
		}
		catch(android.content.pm.PackageManager.NameNotFoundException ex)
		{
			askInstallNfc() ;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		savePreferences() ;
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
        if (parent.getId() == R.id.spnNfcFormat)
        {
            // pos indexes the same array the adapter was built from, so position and format stay
            // aligned.
            m_strFormat = m_lstNfcFormats[pos];
        }
	}
	
	@Override
	protected void onPause()
	{
		// Saving here as well as in onDestroy writes the choice before the activity can be stopped
		// or killed.
		savePreferences() ;
		super.onPause();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}

	public void savePreferences() 
	{
		SharedPreferences.Editor editor = 
				getSharedPreferences(SerialMagicGears.MGPREFS, MODE_PRIVATE).edit();
		editor.putString("nfc_posting_format", m_strFormat);
		// commit writes the value synchronously; its boolean result is not checked.
		editor.commit() ;
	}
}
