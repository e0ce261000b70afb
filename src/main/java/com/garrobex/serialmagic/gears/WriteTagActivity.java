/*
 * Lets the user enter a tag value, choose whether it is read as hex, ASCII or decimal, and return
 * it to the caller as a hex string. onCreate restores the chosen format from shared preferences,
 * prefills the text field from the static strTag and sets the result to canceled. The button
 * converts the text with formatTag. If that succeeds, it saves the format, returns the hex under
 * the bt_message_data extra with RESULT_OK and finishes; otherwise it shows a toast and stays
 * open. The static m_bVisible flag follows the lifecycle and is read through isVisible().
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garrobex.loggerlib.Logger;

import java.math.BigInteger;

public class WriteTagActivity extends Activity implements OnItemSelectedListener {

    /**
     * Static, so it reflects whichever instance last changed it: true after onCreate or onResume,
     * false after onPause or onDestroy.
     */
    private static boolean m_bVisible = false;
    /**
     * Static, so the last entered text is shown again the next time the activity opens.
     */
    static String strTag = "";

    /**
     * Holds one of DATA_POSTING_FORMAT_LIST; the spinner sets it and it is persisted under
     * "writing_format".
     */
    String m_strFormat = DATA_POSTING_FORMAT_LIST[0];

    public static final String[] DATA_POSTING_FORMAT_LIST = {"HEX", "ASCII", "DEC"};

    private Spinner spnFormats 	= null;

    /**
     * Returns a hex string or null. HEX input comes back unchanged once it parses as base 16, and
     * an empty string fails that check. ASCII becomes two hex digits per byte, and DEC goes
     * through decToHex, whose null is passed back here. An unmatched format gives an empty string.
     */
    private String formatTag(String strTag) {
        String formatedTag = "";
        Logger.gLogger.putt("formatTag: %s (%s)\n", strTag, m_strFormat);
        // if hex (default) return as is
        if (m_strFormat.contentEquals(DATA_POSTING_FORMAT_LIST[0])) {
            try {
                new BigInteger(strTag, 16);
                formatedTag = strTag;
            } catch (NumberFormatException e) {
                return null;
            }

        } else if (m_strFormat.contentEquals(DATA_POSTING_FORMAT_LIST[1])) {
            // if ascii, convert with asciiToHex
            formatedTag = asciiToHex(strTag);
        } else if (m_strFormat.contentEquals(DATA_POSTING_FORMAT_LIST[2])) {
            // if dec, convert with decToHex
            formatedTag = decToHex(strTag);
        }

        Logger.gLogger.putt("formatted tag: %s\n", formatedTag);
        Logger.gLogger.putt("padded tag: %s\n", formatedTag);
        return formatedTag;
    }

    private String asciiToHex(String text) {
        String hex = new String("");

        // Text shorter than two characters yields an empty string; otherwise "AB" gives "4142",
        // with the bytes taken in the platform default charset.
        if (text != null && text.length() > 1) {
            byte[] bBuffer = text.getBytes();

            for (int i = 0; i < bBuffer.length; i++) {
                hex += String.format("%02X", bBuffer[i]);// convert each character code to hex
            }
        }

        return hex;
    }

    /**
     * Returns lowercase hex with no padding, e.g. "255" gives "ff", or null when the text is not a
     * decimal integer.
     */
    private String decToHex(String value) {
        try {
            BigInteger biginteger = new BigInteger(value, 10);
            return biginteger.toString(16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isVisible() {
        return m_bVisible;
    }

    /**
     * Left-pads to 24 hex characters: "ABCD" gets 20 '0' characters. For ASCII the pad unit is
     * "20", the hex code of a space, and the count is halved, so "4142" gets ten "20" units. An
     * odd gap leaves the result one character short, and a value already longer than 24 is
     * returned unchanged.
     */
    private String makePaddingZero(String value) {
        int iMinHexLeng = 24;

        String formated = "";

        int iDisValue = iMinHexLeng - value.length();

		/* If it is ASCII format then one alphabet should be preceded with two '0' characters
		 * Otherwise the serial terminal will not get all the char in a string */

        String strToBePrefixedWithZeros = "0";
        if (m_strFormat.contentEquals(DATA_POSTING_FORMAT_LIST[1])) { // if ascii, pad with hex-coded spaces
            strToBePrefixedWithZeros = String.format("%02X", " ".getBytes()[0]);
            // We cannot make odd number of '0's.
            // So the count need to be assigned as even number here.
            iDisValue = iDisValue / 2;
        }

        //make as many strToBePrefixedWithZeros as iDisValue
        for (int i = 0; i < iDisValue; i++) {
            formated = formated + strToBePrefixedWithZeros;
        }
        // add the actual tag to it
        formated = formated + value;

        return formated;
    }

    public void loadPreferences() {
        SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS,
                MODE_PRIVATE);

        // Keeps the current format, HEX on a first run, when nothing is stored yet.
        m_strFormat = settings.getString("writing_format", m_strFormat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.gLogger.putt("WriteTagActivity\n");
        setContentView(R.layout.write_tag);

        loadPreferences();

        spnFormats = (Spinner) findViewById(R.id.spnFormat);
        spnFormats.setOnItemSelectedListener(this);

        // Initialize a new SpinnerAdapter
        ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                DATA_POSTING_FORMAT_LIST);

        spnAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnFormats.setAdapter(spnAdapter);
        spnFormats.setSelection(spnAdapter.getPosition(m_strFormat));

        final EditText editTag = (EditText) findViewById(R.id.editTag);
        editTag.setText(strTag);

        Button btnWriteTag = (Button) findViewById(R.id.btn_write_tag);
        btnWriteTag.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // strTag is updated even when conversion fails, so the rejected text is shown
                // again the next time the activity opens.
                strTag = editTag.getText().toString();
                Intent intent = new Intent();
                String strFormattedTag = formatTag(strTag);

                // Null means the text did not fit the selected format; the activity then stays
                // open with the canceled result set in onCreate.
                if (strFormattedTag != null) {
                    Logger.gLogger.putt("do send write tag\n");
                    savePreferences();
                    intent.putExtra("com.garrobex.serialmagic.gears.bt_message_data", strFormattedTag);
                    setResult(RESULT_OK, intent);
                    // finish activity
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Error: inappropriated format selected",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Initialize activity result to CANCELED (if the activity is canceled,
        // the calling activity is notified of the result code)
        setResult(Activity.RESULT_CANCELED);
        m_bVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_bVisible = false;
    }

    /**
     * Spinner positions match DATA_POSTING_FORMAT_LIST because the adapter is built from that
     * array, so the position indexes it directly.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        m_strFormat = DATA_POSTING_FORMAT_LIST[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        /* nothing to do */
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

    /**
     * commit writes synchronously, so the format is stored before the result is set and the
     * activity finishes.
     */
    public void savePreferences() {
        SharedPreferences settings = getSharedPreferences(SerialMagicGears.MGPREFS,
                MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = settings.edit();

        prefEditor.putString("writing_format", m_strFormat);
        prefEditor.commit();
    }
}
