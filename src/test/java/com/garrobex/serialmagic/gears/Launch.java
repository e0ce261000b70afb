package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would (AppHost) and prints what the screen shows: title, visible views
 * with their texts, options menu. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Activity act = AppHost.start();
		System.out.println("== launcher: " + act.getClass().getName());
		System.out.println("== title: " + act.getTitle());
		dump(act.getWindow().getDecorView(), 0);
		Menu menu = ((SerialMagicGears) act).mgMenu;
		for (int i = 0; menu != null && i < menu.size(); i++)
			if (menu.getItem(i).isVisible()) System.out.println("== menu: " + menu.getItem(i).getTitle());
	}

	private static void dump(View v, int depth) {
		if (!v.isShown()) return;
		StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
		try {
			if (v.getId() != View.NO_ID) sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
		} catch (Exception ignored) {
			// framework or generated ids
		}
		if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
		System.out.println(sb);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1);
	}
}
