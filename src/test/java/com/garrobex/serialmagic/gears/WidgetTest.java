/*
 * Exercises the home-screen widget provider Widget through Robolectric's ShadowAppWidgetManager.
 * The HomeScreen shadow is installed with @Config, so provider-wide updates reach the widgets the
 * test creates. The test reads the widget's text from the view getViewFor keeps up to date and
 * clicks its icon and label. Those clicks open the main screen and disconnect or reconnect the
 * scanner, and the label's texts must follow the app's connection status, which the test polls
 * through getStatus.
 */
package com.garrobex.serialmagic.gears;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.garrobex.serialmagic.gears.widget.Widget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {

	/**
	 * The home screen's part that Robolectric leaves out: an update sent for the provider reaches
	 * every widget of that provider (Robolectric's AppWidgetManager drops it).
	 */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * The views of the latest provider-wide update; static so the test can apply them as a
		 * home screen would.
		 */
		static RemoteViews last;

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			last = views;
			// Passing the provider's widget ids to the id-based update refreshes each created
			// widget with the same views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetShowsStateOpensAppAndTogglesConnection() throws Exception {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		SerialMagicGears smg = AppHost.start();
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget returns the new widget's id; getViewFor returns the view that later updates
		// change in place.
		View w = home.getViewFor(home.createWidget(Widget.class, R.layout.widget));
		assertEquals("Disconnected", text(w, R.id.status));
		assertEquals("Tap here to connect", text(w, R.id.action));

		w.findViewById(R.id.icon).performClick();
		// Tapping the icon opens the main screen.
		assertEquals(SerialMagicGears.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		sims[0].connectFrom(smg);
		// Connecting updates every line of the widget.
		assertEquals("Barcode-1", text(w, R.id.device));
		assertEquals("Connected", text(w, R.id.status));
		assertEquals("Tap here to disconnect", text(w, R.id.action));

		// a home screen shows the last update's views as they come: they carry the label's tap too
		HomeScreen.last.apply(app, null).findViewById(R.id.label).performClick();
		// Status 0 after the tap on the applied views shows that their click intent reached the
		// app.
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 0);
		assertEquals("Disconnected", text(w, R.id.status));
		assertEquals("Tap here to connect", text(w, R.id.action));

		ScannerSim.switchOn();
		w.findViewById(R.id.label).performClick();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
		assertEquals("Connected", text(w, R.id.status));
		Intent connecting = null;
		// Keeps the last broadcast whose state is Connecting; if none were sent, connecting stays
		// null and the next line fails.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("Connecting".equals(i.getStringExtra("state"))) connecting = i;
		assertEquals("Barcode-1", connecting.getStringExtra("device_name"));

		// the link drops: a tap connects again, as the label says
		sims[0].drop();
		// After the link drops, the wait ends when the status reads 4, and the label again offers
		// to connect.
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 4);
		assertEquals("Tap here to connect", text(w, R.id.action));
		ScannerSim.switchOn();
		w.findViewById(R.id.label).performClick();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
	}

	@Test
	public void widgetNamesTheDeviceTheAppReconnectsToAtStart() {
		ScannerSim[] sims = ScannerSim.pair("Barcode-1");
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(SerialMagicGears.MGPREFS, Context.MODE_PRIVATE).edit()
				.putString("last_address", sims[0].device.getAddress()).putBoolean("bt_auto_reconnect", true).commit();
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		// The widget exists before AppHost.start, so it receives the updates sent during the
		// reconnect at start.
		View w = home.getViewFor(home.createWidget(Widget.class, R.layout.widget));
		AppHost.start();
		ScannerSim.idleUntil(() -> SerialMagicGears.getStatus() == 3);
		assertEquals("Barcode-1", text(w, R.id.device));
	}
}
