/*
 * Drives the app end to end in Robolectric: opens the launcher activity and saves a PNG of it,
 * places widget 1, feeds the readings from the battery system property one every ten simulated
 * minutes, saves the widget's drawing, then taps its statistic view and opens the activity that
 * tap starts. Its static helpers are shared with WidgetServiceTest, which likewise calls
 * placeWidget, then startService, then sendBattery.
 */
package com.pelbelio.teslabattery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: plays the launcher, the home screen and the battery, and nothing more.
 * Run with mvn -q test -Dtest=Start -Dbattery="level,scale,temperature,plugged,voltage;..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity settings = open(launcher);
		save(settings.getWindow().getDecorView(), "target/settings.png");
		System.out.println("launcher opened " + settings.getClass().getSimpleName() + ", saved target/settings.png");

		int id = 1;
		startService(placeWidget(app, id));
		// Readings are separated by semicolons; with no property a single default reading is sent.
		for (String reading : System.getProperty("battery", "80,100,305,0,3900").split(";")) {
			// The host's clock moves ten minutes between readings, as a battery takes its time.
			later(10 * 60000);
			sendBattery(app, reading);
		}
		// getViewFor gives the view Robolectric built from what the service last sent for this id,
		// so the saved picture reflects the final reading.
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		save(widget, "target/widget.png");
		System.out.println("widget drawn, saved target/widget.png");

		widget.findViewById(R.id.statistic).performClick();
		// The click's started activity is recorded by the shadow application rather than launched,
		// so it is opened here by hand.
		Intent tapped = shadowOf(app).getNextStartedActivity();
		Activity opened = open(tapped);
		System.out.println("tap opened " + opened.getClass().getSimpleName());
	}

	/** As Android does with an activity intent: opens the activity it names. */
	static Activity open(Intent intent) throws Exception {
		// asSubclass throws ClassCastException if the named component is not an Activity; setup
		// takes the activity through its lifecycle until it is visible.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Moves the host's clock on, running what falls due. */
	static void later(long millis) {
		// Delayed messages falling within the span run, and times the app reads from the main
		// looper's clock move by exactly millis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** As a home screen does: binds the widget ids to the provider, sends it APPWIDGET_UPDATE and returns the service intent it started. */
	static Intent placeWidget(Application app, int... ids) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		for (int id : ids) {
			shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, BatteryWidgetProvider.class));
		}
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		// The broadcast is delivered on the main looper, so idling lets the provider's onUpdate
		// run before the started service is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// Gives null if onUpdate started no service.
		return shadowOf(app).getNextStartedService();
	}

	/** As Android does with a started service: creates it and hands it the intent. */
	static WidgetService startService(Intent intent) {
		// startCommand(0, 1) hands the intent to onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1).get();
	}

	/** As the battery does: "level,scale,temperature,plugged,voltage" as a sticky ACTION_BATTERY_CHANGED. */
	static void sendBattery(Application app, String reading) {
		// Parts are trimmed, so spaces after commas are allowed; fewer than five parts throws
		// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
		String[] values = reading.split(",");
		// Sticky, so a receiver registered after this call still receives the last reading, as
		// with the real battery broadcast.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(values[0].trim()))
				.putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(values[1].trim()))
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.parseInt(values[2].trim()))
				.putExtra(BatteryManager.EXTRA_PLUGGED, Integer.parseInt(values[3].trim()))
				.putExtra(BatteryManager.EXTRA_VOLTAGE, Integer.parseInt(values[4].trim())));
		// Idling runs the receivers before returning, so callers can assert on their effects at
		// once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void save(View view, String file) throws Exception {
		// A view never attached to a window has width 0, so it is measured without limits and laid
		// out at its natural size; a view that still measures 0 makes createBitmap throw.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		int width = view.getWidth();
		int height = view.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
