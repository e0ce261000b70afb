/*
 * Lets the user enter data as hex digits or ASCII text plus an integer offset, turns the data into
 * a hex string, and returns both to the calling activity as the result extras "data" and "offset".
 * The chosen format lives in m_strFormat. It is restored from shared preferences in onCreate,
 * changed by spinner selection and saved back only when the data passes validation. Static fields
 * keep the last entered text between instances and expose whether an instance is in the
 * foreground.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garrobex.loggerlib.Logger;

import java.math.BigInteger;

public class WriteUserDataActivity extends Activity implements AdapterView.OnItemSelectedListener {
    private Spinner spnFormats = null;

    /**
     * Starts as HEX until loadPreferences or the spinner replaces it.
     */
    String m_strFormat = DATA_POSTING_FORMAT_LIST[0];

    /**
     * Spinner entries; their positions match the indexes used by onItemSelected and formatTag.
     */
    public final static String[] DATA_POSTING_FORMAT_LIST = new String[] {
        "HEX",
        "ASCII"
    };

    /**
     * Static, so it reflects the lifecycle calls of whichever instance ran last: set in onCreate
     * and onResume, cleared in onPause and onDestroy.
     */
    private static boolean  m_bVisible = false;

    /**
     * Static, so the text typed last is shown again when the activity is reopened in the same
     * process.
     */
    static String strData = "";


    /**
     * Returns the data as a hex string, or null when it does not parse in the selected format or
     * converts to an empty string.
     */
    private String formatTag(String strData) {
        String strFormattedData = "";

        Logger.gLogger.putt(
            "formatTag: %s (%s)\n",
             strData,
             m_strFormat
        );

        if (m_strFormat.contentEquals(WriteUserDataActivity.DATA_POSTING_FORMAT_LIST[0])) {

            // input must parse as a hex number
            try {
                // The parse only validates. The hex text is passed on unchanged, so "0a1" stays
                // "0a1" with its case and odd length kept. An empty string throws here and yields
                // null.
                new BigInteger(strData, 16);
                strFormattedData = strData;
            } catch (NumberFormatException e) {
                return null;
            }
        } else
        if (m_strFormat.contentEquals(WriteUserDataActivity.DATA_POSTING_FORMAT_LIST[1])) {
            strFormattedData = asciiToHex(strData);
        } else
        if (m_strFormat.contentEquals(WriteUserDataActivity.DATA_POSTING_FORMAT_LIST[2])) {
            strFormattedData = decToHex(strData);
        }

        if (strFormattedData.length() == 0) {
            return null;
        }

        Logger.gLogger.putt(
            "formatted tag: %s\n",
             strFormattedData
        );

        Logger.gLogger.putt(
            "padded tag: %s\n",
             strFormattedData
        );

        return strFormattedData;
    }

    /**
     * Encodes with the platform default charset and writes each byte as two uppercase hex digits,
     * e.g. "AB" gives "4142".
     */
    private String asciiToHex(String text){
        String hex = new String("");

        if ((text != null) && (text.length() > 1)) {
            byte[] bytes = text.getBytes();

            for (int i = 0; i < bytes.length; i++) {
                 hex += String.format("%02X", bytes[i]);
            }
        }

        return hex;
    }

    /**
     * Parses base-10 text and returns lowercase hex with no leading zeros, e.g. "255" gives "ff".
     * On a parse error it returns the empty string, which formatTag turns into null.
     */
    private String decToHex(String dec) {
        String number = "";

        try {
            BigInteger bigInt = new BigInteger(dec, 10);
            number = bigInt.toString(16);
        } catch (NumberFormatException e) {
        }

        return number;
    }

    /**
     * Lets other code check whether this screen is currently in the foreground.
     */
    public static boolean isVisible() {
        return m_bVisible;
    }

    public void loadPreferences() {
        SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE);

        // Keeps the current value when no format has been saved yet.
        m_strFormat       = settings.getString("write_userdata_format", m_strFormat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_userdata);

        loadPreferences();

        spnFormats = (Spinner)findViewById(R.id.spnFormat);
        spnFormats.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapter = new ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                DATA_POSTING_FORMAT_LIST
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnFormats.setAdapter(adapter);

        // Moves the spinner to the restored format. The selection callback that follows sets
        // m_strFormat from the same list.
        int spinnerPosition = adapter.getPosition(m_strFormat);
        spnFormats.setSelection(spinnerPosition);

        final EditText editData = (EditText) findViewById(R.id.editData);
        editData.setText(strData);
        final EditText editOffset = (EditText) findViewById(R.id.editOffset);
        // The offset field always starts at 1 rather than at its last value.
        editOffset.setText("1");

        Button button = (Button) findViewById(R.id.btn_write_data);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String strOffset = editOffset.getText().toString();
                // Stored in the static field before validation, so even rejected text reappears
                // next time.
                strData = editData.getText().toString();

                Intent resultIntent    = new Intent();
                String strFormattedData = formatTag(strData);
                if (strFormattedData != null) {
                    // The format is saved before the offset is checked, so it persists even if the
                    // offset is then rejected.
                    savePreferences();

                    resultIntent.putExtra("data", strFormattedData);
                    try {
                        resultIntent.putExtra("offset", Integer.parseInt(strOffset));
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Error: wrong offset", Toast.LENGTH_LONG).show();
                        // Returns without finishing, leaving the screen open so the offset can be
                        // corrected.
                        return;
                    }

                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            "Error: inappropriated format selected",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Default result, so leaving without a successful write reports cancellation.
        setResult(RESULT_CANCELED);

        m_bVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_bVisible = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        // position indexes the same array that backs the adapter.
        m_strFormat = DATA_POSTING_FORMAT_LIST[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onPause() {
        super.onPause();
        m_bVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        m_bVisible = true;
    }

    public void savePreferences() {
        SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putString("write_userdata_format",    m_strFormat);
        // commit writes synchronously on the UI thread.
        prefEditor.commit();
    }
}
