/*
 * Keyboard view that turns a long press on the cancel key into an options event, sending
 * KEYCODE_OPTIONS (-100) to the attached action listener in place of the default long-press
 * handling.
 */
package com.garrobex.serialmagickeys;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.Log;

public class LatinKeyboardView extends KeyboardView {
    
    static final int KEYCODE_OPTIONS = -100;
    
    static final String TAG = "LatinKeyboardView";

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected boolean onLongPress(Keyboard.Key key) {
    	Log.d(TAG, new StringBuilder("onLongPress [ ").append(key).append(" ]").toString() );
        if (key.codes[0] == Keyboard.KEYCODE_CANCEL) {
        	// A listener must be set before a long press reaches this line; returning true marks
        	// the press as handled.
        	getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
            return true;
		}else{
			return super.onLongPress(key);
		}
    }
}
