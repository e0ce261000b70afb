/*
 * Types scans received by broadcast into the focused field, and turns on-screen keys, volume and
 * search keys into text, key events or broadcasts back to the app. A receiver registered in
 * onCreate and unregistered in onDestroy handles five actions. Scans go through postScan, which
 * waits the preferred delay on the main-thread Handler, then typeScan, which commits prefix, scan
 * and suffix to the current input connection. onInitializeInterface builds the three layouts;
 * onStartInput then picks mCurKeyboard, and onStartInputView applies it through setLatinKeyboard.
 * Key presses arrive at onKey, which dispatches to shift, mode change, the hot command, the
 * options screen or a committed character.
 */
package com.garrobex.serialmagickeys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The keyboard: types the scans that SerialMagicGears (or CameraActivity) broadcasts into the
 * focused field, passes volume and search keys back to SerialMagicGears as hot keys, and sends
 * the hot command to the scanner when its done (cancel) key is pressed.
 */
public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

	/**
	 * The keys log, shared by every class of this package. It exists before the service starts
	 * and writes nothing until START_LOG opens it.
	 */
	static Logger gLogger = new Logger();

	/**
	 * Key of the string extra that carries the scan in the send-string and camera broadcasts.
	 */
	static final String EVENT_KEY_EXTRA = "com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA";

	/**
	 * Inflated in onCreateInputView and null before it, which is why setLatinKeyboard checks it;
	 * the key handlers use it unchecked because only this view calls onKey.
	 */
	private LatinKeyboardView mInputView;
	private LatinKeyboard mQwertyKeyboard;
	private LatinKeyboard mSymbolsKeyboard;
	private LatinKeyboard mSymbolsShiftedKeyboard;
	/**
	 * The layout in use, shared by onStartInput, setLatinKeyboard, handleShift and onKey; it stays
	 * from field to field when keep_last_keyboard is on.
	 */
	private LatinKeyboard mCurKeyboard;
	/**
	 * The focused field's imeOptions, passed again to each layout that setLatinKeyboard applies,
	 * so a layout switch keeps the field's options.
	 */
	private int mImeOptions;

	/**
	 * Created with the service, so the delayed typing posted by postScan runs on the service's
	 * main thread.
	 */
	private Handler mHandler = new Handler();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			gLogger.putt("SoftKeyboard.onReceive %s\n", action);
			// The send-string and camera actions are typed the same way; only the sender differs.
			if (action.equals("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING")
					|| action.equals("com.garrobex.serialmagickeys.action.IME_BROADCAST_CAMERA")) {
				postScan(intent.getStringExtra(EVENT_KEY_EXTRA));
			}
			else if (action.equals("com.garrobex.serialmagickeys.action.IME_BROADCAST_TOGGLE_KEYBOARD")) {
				// Hides the keyboard if it is showing and shows it otherwise.
				if (isInputViewShown())
					requestHideSelf(0);
				else
					requestShowSelf(0);
			}
			else if (action.equals("com.garrobex.serialmagickeys.action.START_LOG")) {
				// The check keeps a second START_LOG from reopening a log that is already open.
				if (!gLogger.isOpened())
					gLogger.open("/sdcard/SMKeysLog.txt", true);
				gLogger.putt("SoftKeyboard: log opened\n");
			}
			else if (action.equals("com.garrobex.serialmagickeys.action.CLOSE_LOG")) {
				// Written before close so the closing line reaches the file.
				gLogger.putt("SoftKeyboard: log closed\n");
				gLogger.close();
				// Tells listeners that the log file is complete.
				sendBroadcast(new Intent("com.garrobex.serialmagickeys.action.LOG_CLOSED"));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		gLogger.putt("SoftKeyboard.onCreate\n");

		// Lists exactly the five actions that onReceive tests; an action left out here would never
		// reach it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING");
		filter.addAction("com.garrobex.serialmagickeys.action.IME_BROADCAST_CAMERA");
		filter.addAction("com.garrobex.serialmagickeys.action.IME_BROADCAST_TOGGLE_KEYBOARD");
		filter.addAction("com.garrobex.serialmagickeys.action.START_LOG");
		filter.addAction("com.garrobex.serialmagickeys.action.CLOSE_LOG");
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		gLogger.putt("SoftKeyboard.onDestroy\n");
		// Done before super.onDestroy, while the service can still unregister.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onInitializeInterface() {
		// Built before any input starts, since onStartInput dereferences mCurKeyboard; letters are
		// the first layout.
		mQwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty);
		mSymbolsKeyboard = new LatinKeyboard(this, R.xml.symbols);
		mSymbolsShiftedKeyboard = new LatinKeyboard(this, R.xml.symbols_shift);
		mCurKeyboard = mQwertyKeyboard;
	}

	@Override
	public View onCreateInputView() {
		mInputView = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
		mInputView.setOnKeyboardActionListener(this);
		mInputView.setKeyboard(mCurKeyboard);
		return mInputView;
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		// The fullscreen preference defaults to off.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("full_screen_mode", false);
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);

		// With "keep last keyboard" the keyboard in use stays; otherwise the field's type picks it.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_last_keyboard", false)) {
			// Only the class bits of inputType decide: number, date or time and phone fields open
			// on symbols, every other class on letters.
			switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
			case InputType.TYPE_CLASS_NUMBER:
			case InputType.TYPE_CLASS_DATETIME:
			case InputType.TYPE_CLASS_PHONE:
				mCurKeyboard = mSymbolsKeyboard;
				break;
			default:
				mCurKeyboard = mQwertyKeyboard;
				break;
			}
		}
		mImeOptions = attribute.imeOptions;
		mCurKeyboard.setImeOptions(getResources(), mImeOptions);
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		setLatinKeyboard(mCurKeyboard);
		// Dismisses any popup still open from the previous field.
		mInputView.closing();
	}

	/**
	 * Volume and search keys go to SerialMagicGears as hot keys when "pass hot keys" is on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only these three keys can be passed; any other key, or these with "pass hot keys" off,
		// gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pass_hotkeys", false)) {
				// A held key repeats onKeyDown; only the first press is passed.
				if (event.getRepeatCount() == 0) {
					gLogger.putt("SoftKeyboard hotkey %d\n", keyCode);
					Intent intent = new Intent("com.garrobex.serialmagickeys.action.HOTKEY");
					intent.putExtra("hotkey", keyCode);
					sendBroadcast(intent);
				}
				// The key is consumed even on repeats, so while passing is on the system never
				// acts on it.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Makes the layout current, gives it the field's imeOptions and mode-key label, and shows it
	 * when the view exists.
	 */
	private void setLatinKeyboard(LatinKeyboard keyboard) {
		mCurKeyboard = keyboard;
		mCurKeyboard.setImeOptions(getResources(), mImeOptions);
		// The mode key shows the layout it switches to: "123" on letters, "ABC" on symbols.
		mCurKeyboard.setVoiceMode(getResources(), keyboard == mQwertyKeyboard ? 2 : 1);
		if (mInputView != null)
			mInputView.setKeyboard(keyboard);
	}

	/**
	 * Types the scan after the posting delay (ms).
	 */
	private void postScan(final String text) {
		// The preference is stored as text: "250" waits 250 ms, while an empty or non-numeric
		// value falls back to typing at once.
		int delay = 0;
		try {
			delay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("posting_delay", "0"));
		} catch (NumberFormatException e) {
			delay = 0;
		}
		// The scan is captured now but typed later, on the Handler's thread.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				typeScan(text);
			}
		}, delay);
	}

	private void typeScan(String text) {
		// The connection is read when the delay ends, so the scan goes to whatever field has focus
		// then, or is dropped with a log line if none does.
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) {
			gLogger.putt("SoftKeyboard.typeScan: no input connection\n");
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		gLogger.putt("SoftKeyboard.typeScan\n");
		// Prefix and scan are committed as one piece with the cursor after it: prefix "ID:" and
		// scan "123" give "ID:123".
		ic.commitText(sp.getString("scan_prefix", "") + text, 1);

		String suffix = sp.getString("scan_suffix", "none");
		// Enter goes through sendKeyChar and tab as a key down and up, while space and custom text
		// are committed as text; "none" or any other value adds nothing.
		if (suffix.equals("enter"))
			sendKeyChar('\n');
		else if (suffix.equals("tab"))
			sendDownUpKeyEvents(KeyEvent.KEYCODE_TAB);
		else if (suffix.equals("space"))
			ic.commitText(" ", 1);
		else if (suffix.equals("text"))
			ic.commitText(sp.getString("scan_suffix_text", ""), 1);
	}

	/**
	 * The done key: starts a camera scan when "camera scan" is on, otherwise sends the hot
	 * command data to the scanner through SerialMagicGears.
	 */
	private void doHotCommand() {
		// The camera option, when on, takes the place of the data command entirely.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getBoolean("hot_command_camera_scan", false)) {
			gLogger.putt("SoftKeyboard: camera scan\n");
			Intent intent = new Intent(this, CameraActivity.class);
			// Needed because the activity is started from a service and not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}

		// An empty command sends nothing.
		String data = sp.getString("hot_command_data", "");
		if (data.length() == 0)
			return;
		byte[] cmd;
		// In hex mode the data must pass the hex check first; otherwise it is logged and nothing
		// is sent.
		if (sp.getBoolean("hot_command_send_in_hex", false)) {
			if (!StringUtils.isValidHexString(data)) {
				gLogger.putt("SoftKeyboard: hot command is not hex: %s\n", data);
				return;
			}
			cmd = StringUtils.hexStringToByteArray(data);
		}
		else {
			// Text mode sends the string's bytes in the platform's default charset.
			cmd = data.getBytes();
		}
		gLogger.putt("SoftKeyboard: hot command\n");
		gLogger.putHex(cmd, -1);
		// The command bytes travel in the "data" extra as a byte array.
		Intent intent = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_COMMAND");
		intent.putExtra("data", cmd);
		sendBroadcast(intent);
	}

	/**
	 * On letters, shift toggles the view's shift state; on the symbol layouts it flips between the
	 * two symbol pages.
	 */
	private void handleShift() {
		Keyboard current = mInputView.getKeyboard();
		if (current == mQwertyKeyboard) {
			mInputView.setShifted(!mInputView.isShifted());
		}
		else if (current == mSymbolsKeyboard) {
			setLatinKeyboard(mSymbolsShiftedKeyboard);
			mSymbolsShiftedKeyboard.setShifted(true);
		}
		else {
			setLatinKeyboard(mSymbolsKeyboard);
			mSymbolsKeyboard.setShifted(false);
		}
	}

	private void handleCharacter(int primaryCode) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null)
			return;
		// Upper case is applied only on the letters layout, never to symbols.
		if (mInputView.getKeyboard() == mQwertyKeyboard && mInputView.isShifted()) {
			primaryCode = Character.toUpperCase(primaryCode);
			// Shift holds for one letter.
			mInputView.setShifted(false);
		}
		// The key code is committed as a single char with the cursor after it.
		ic.commitText(String.valueOf((char) primaryCode), 1);
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE:
			sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			break;
		case Keyboard.KEYCODE_SHIFT:
			handleShift();
			break;
		case Keyboard.KEYCODE_MODE_CHANGE:
			// From letters it goes to symbols; from either symbol page it goes back to letters.
			setLatinKeyboard(mInputView.getKeyboard() == mQwertyKeyboard ? mSymbolsKeyboard : mQwertyKeyboard);
			break;
		// The cancel key is used as the hot command key.
		case Keyboard.KEYCODE_CANCEL:
			doHotCommand();
			break;
		// The options key opens TransparentActivity in a new task, since the caller is a service.
		case LatinKeyboardView.KEYCODE_OPTIONS:
		{
			Intent intent = new Intent(this, TransparentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} break;
		case '\n':
			// Performs the field's action (Go, Next, Send, Search) or sends an enter key.
			sendKeyChar('\n');
			break;
		// Every code not matched above is typed as a character.
		default:
			handleCharacter(primaryCode);
			break;
		}
	}

	/**
	 * Whole-text keys are committed in one piece, and dropped when no field is connected.
	 */
	public void onText(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
			ic.commitText(text, 1);
	}

	/**
	 * Press, release and the swipes are required by the listener interface and do nothing.
	 */
	public void onPress(int primaryCode) {
	}

	public void onRelease(int primaryCode) {
	}

	public void swipeLeft() {
	}

	public void swipeRight() {
	}

	public void swipeDown() {
	}

	public void swipeUp() {
	}
}
