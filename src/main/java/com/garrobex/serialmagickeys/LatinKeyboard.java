/*
 * Builds a keyboard from an XML layout and, as the parent class parses each key, keeps references
 * to the enter key (code '\n') and the mode-change key so their look can be changed in place
 * later. setImeOptions relabels the enter key from an editor's option flags, and setVoiceMode
 * relabels the mode-change key from a numeric state. Both return without effect when the layout
 * held no such key, so they only work after construction has parsed the layout. Every key is built
 * as a LatinKey, which shifts the touch test of the cancel key.
 */
package com.garrobex.serialmagickeys;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

public class LatinKeyboard extends Keyboard {

    private Key mEnterKey;
    private Key mLayoutKey;

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public LatinKeyboard(Context context, int layoutTemplateResId,
            CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        Key key = new LatinKey(res, parent, x, y, parser);
        // Only the first code of each key is tested, and each match overwrites the field, so if
        // several keys share a code the last one parsed is kept.
        if (key.codes[0] == '\n') {
            mEnterKey = key;
        } else if(key.codes[0] == KEYCODE_MODE_CHANGE){
            mLayoutKey = key; 
        }
        return key;
    }
    
    void setImeOptions(Resources res, int options) {

        if (mEnterKey == null) {
            return;
        }

        // The mask keeps the action bits and the no-enter flag, so a field with
        // IME_FLAG_NO_ENTER_ACTION set matches no action case and gets the return icon.
        switch (options&(EditorInfo.IME_MASK_ACTION|EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
        // Search and the default case show an icon and clear the label; the three text cases clear
        // the icon and its preview so that the label is drawn instead.
        case EditorInfo.IME_ACTION_SEARCH:
            mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search);
            mEnterKey.label = null;
            break;
        case EditorInfo.IME_ACTION_GO:
            mEnterKey.iconPreview = null;
            mEnterKey.icon = null;
            mEnterKey.label = res.getText(R.string.label_go_key);
            break;
        case EditorInfo.IME_ACTION_NEXT:
            mEnterKey.iconPreview = null;
            mEnterKey.icon = null;
            mEnterKey.label = res.getText(R.string.label_next_key);
            break;
        case EditorInfo.IME_ACTION_SEND:
            mEnterKey.iconPreview = null;
            mEnterKey.icon = null;
            mEnterKey.label = res.getText(R.string.label_send_key);
            break;
        default:
            mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_return);
            mEnterKey.label = null;
            break;
        }
    }
    
    //voicemode 상태에 따라 키보드 라벨수정
    void setVoiceMode(Resources res, int state) {
    	if(mLayoutKey == null){
    		return;
    	}
    	
    	// Any state other than 0 to 3 leaves the key unchanged; for example, state 2 shows the
    	// label "123" with no icon.
    	switch(state){
    	case 0:
    		mLayoutKey.icon = res.getDrawable(R.drawable.ic_btn_speak_now);
    		mLayoutKey.label = null;
    		break;
    	case 1:
    		mLayoutKey.iconPreview = null; 
    		mLayoutKey.icon = null; 
    		mLayoutKey.label = "ABC";
    		break;
    	case 2:
        	mLayoutKey.iconPreview = null; 
        	mLayoutKey.icon = null; 
    		mLayoutKey.label = "123";
    		break;
    	case 3:
        	mLayoutKey.iconPreview = null; 
        	mLayoutKey.icon = null; 
        	mLayoutKey.label = "PAD";
        	break;
    	}
    	
    }

     /**
      * Key subclass that differs from the default only in its hit test.
      */
     static class LatinKey extends Keyboard.Key {

        public LatinKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }

        @Override
        public boolean isInside(int x, int y) {
            // Shift the touch area of the cancel key
            if (codes[0] == KEYCODE_CANCEL) {
                // The test then checks a point 10 units higher, so the cancel key answers to
                // touches that land up to 10 units below it and misses those in its top 10 units.
                y -= 10;
            }
            return super.isInside(x, y);
        }
    }
}
