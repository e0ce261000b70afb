/*
 * Tests the SoftKeyboard input method without an input window. otherAppsField makes a focused
 * EditText on a plain Activity, and startOn binds the service's input to that field and builds its
 * key view. Tests then call onKey as the key view would and read the field or the started
 * activities. The helpers are public so CameraTest can use them. The last test drives the
 * keyboard's Bluetooth handling with ACL-connected and input-method-changed broadcasts, with the
 * current keyboard set in secure settings.
 */
package com.garrobex.serialmagickeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

	/** Another app's screen, in front, with a focused text field. */
	public static EditText otherAppsField(int imeOptions) {
		ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
		EditText field = new EditText(other.get());
		field.setSingleLine();
		// The field's IME options decide what the enter key shows and does.
		field.setImeOptions(imeOptions);
		other.get().setContentView(field);
		field.requestFocus();
		// The window must have focus for the field to count as focused when the keyboard starts on
		// it.
		other.windowFocusChanged(true);
		return field;
	}

	/**
	 * The system's part: the keyboard is started on the field and its view is shown (its window
	 * can't be attached under Robolectric, so the view is made as showWindow would make it).
	 */
	public static LatinKeyboardView startOn(SoftKeyboard ime, EditText field) {
		EditorInfo ei = new EditorInfo();
		// Input starts through the service's input method interface, with the field's own input
		// connection.
		ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(ei), ei);
		LatinKeyboardView kv = (LatinKeyboardView) ime.onCreateInputView();
		// Called after the view exists, so the keyboard can set up the view for this field's
		// editor info.
		ime.onStartInputView(ei, false);
		return kv;
	}

	static Keyboard.Key key(LatinKeyboardView kv, int code) {
		// Returns the first key whose primary code matches, and fails the test if there is none.
		for (Keyboard.Key k : kv.getKeyboard().getKeys())
			if (k.codes[0] == code) return k;
		throw new AssertionError("no key " + code);
	}

	@Test
	public void keysTypeIntoTheField() {
		SoftKeyboard ime = Robolectric.buildService(SoftKeyboard.class).create().get();
		EditText field = otherAppsField(EditorInfo.IME_ACTION_DONE);
		LatinKeyboardView kv = startOn(ime, field);
		ime.onKey('a', new int[] { 'a' });
		// Shift applies to one letter only: 'a', shift, 'b', 'c' types "aBc".
		ime.onKey(Keyboard.KEYCODE_SHIFT, null);
		ime.onKey('b', new int[] { 'b' });
		ime.onKey('c', new int[] { 'c' });
		ime.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
		// In the symbol layout the mode key is labelled "ABC" to lead back to letters.
		assertEquals("ABC", key(kv, Keyboard.KEYCODE_MODE_CHANGE).label.toString());
		ime.onKey('1', new int[] { '1' });
		// The '1' typed in symbol mode is deleted, leaving "aBc".
		ime.onKey(Keyboard.KEYCODE_DELETE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("aBc", field.getText().toString());
	}

	@Test
	public void enterKeyFollowsTheField() {
		SoftKeyboard ime = Robolectric.buildService(SoftKeyboard.class).create().get();
		EditText field = otherAppsField(EditorInfo.IME_ACTION_GO);
		final int[] action = { 0 };
		field.setOnEditorActionListener((v, id, ev) -> { action[0] = id; return true; });
		LatinKeyboardView kv = startOn(ime, field);
		// The enter key's label follows the field's IME action, here Go.
		assertEquals("Go", key(kv, '\n').label.toString());
		ime.onKey('\n', new int[] { '\n' });
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing enter sends the field's action to its listener instead of typing a newline.
		assertEquals(EditorInfo.IME_ACTION_GO, action[0]);
	}

	@Test
	public void longPressOfDoneOpensAboutThenSettings() {
		Application app = RuntimeEnvironment.getApplication();
		SoftKeyboard ime = Robolectric.buildService(SoftKeyboard.class).create().get();
		LatinKeyboardView kv = startOn(ime, otherAppsField(0));
		// A long press on the cancel key is handled and opens the about screen.
		assertTrue(kv.onLongPress(key(kv, Keyboard.KEYCODE_CANCEL)));
		Intent about = shadowOf(app).getNextStartedActivity();
		assertEquals(TransparentActivity.class.getName(), about.getComponent().getClassName());
		TransparentActivity ta = Robolectric.buildActivity(TransparentActivity.class, about).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The about dialog's positive button opens the keyboard's settings.
		Intent settings = shadowOf(ta).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		PreferenceActivity sa = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		assertTrue(sa.findPreference("hot_command_data") != null);
	}

	@Test
	public void connectingDevicePromptsToPickTheKeyboard() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(dev).setName("iMedia-7");
		Intent acl = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev);
		String ours = "com.garrobex.serialmagic.gears/com.garrobex.serialmagickeys.SoftKeyboard";

		setCurrentKeyboard(ours);
		broadcast(acl);
		// No prompt while this keyboard is already the current one.
		assertNull(shadowOf(app).getNextStartedActivity());

		setCurrentKeyboard("com.android.inputmethod.latin/.LatinIME");
		broadcast(acl);
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), prompt.getComponent().getClassName());
		// With another keyboard current, a connection opens the prompt screen and posts one
		// notification.
		assertEquals(1, shadowOf(nm).size());
		broadcast(acl);
		// A second connection while the prompt is pending starts nothing new.
		assertNull(shadowOf(app).getNextStartedActivity());

		MessageActivity ma = Robolectric.buildActivity(MessageActivity.class, prompt).setup().get();
		setCurrentKeyboard(ours);
		broadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
		// Switching to this keyboard closes the prompt and removes the notification.
		assertTrue(ma.isFinishing());
		assertEquals(0, shadowOf(nm).size());
	}

	static void setCurrentKeyboard(String id) {
		// The current keyboard is whatever id DEFAULT_INPUT_METHOD holds in secure settings.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
	}

	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling lets the registered receivers handle the broadcast before the test's assertions
		// run.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
