/*
 * Checks WidgetService through Start's helpers: every placed instance gets all its images, a later
 * temperature-only reading still leaves a complete widget after a rebuild, RotateBitmap keeps a
 * non-square image's size on a quarter turn, and step times are filed by plug state and turned
 * into timeToEnd and the progress image.
 */
package com.pelbelio.teslabattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void placingWidgetsDrawsEveryInstance() {
		Intent started = Start.placeWidget(app, 1, 2);
		assertTrue(started.getBooleanExtra("UPDATE", false));
		Start.startService(started);
		for (int id : new int[] {1, 2}) {
			View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
			for (int view : new int[] {R.id.progress, R.id.hand_red, R.id.hand_orange, R.id.hand_blue, R.id.statistic}) {
				assertNotNull(((ImageView) widget.findViewById(view)).getDrawable());
			}
		}
	}

	@Test
	public void aTemperatureChangeKeepsTheOtherParts() {
		Start.startService(Start.placeWidget(app, 1));
		Start.sendBattery(app, "50,100,300,0,4000");
		// Only the temperature differs from the previous reading.
		Start.sendBattery(app, "50,100,310,0,4000");
		// As after a rotation, the widget is built again from the last update alone.
		shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(1);
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1);
		for (int view : new int[] {R.id.progress, R.id.hand_red, R.id.hand_orange}) {
			assertNotNull(((ImageView) widget.findViewById(view)).getDrawable());
		}
	}

	@Test
	public void aQuarterTurnOfANonSquareHandKeepsItsSize() {
		// A 40 by 20 bitmap turned 90 degrees must stay 40 by 20 with its centre pixel (20, 10)
		// still red, so the hand turns within its own frame instead of becoming 20 by 40.
		Bitmap hand = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		hand.eraseColor(Color.RED);
		Bitmap rotated = RotateBitmap.rotate(hand, 90);
		assertEquals(40, rotated.getWidth());
		assertEquals(20, rotated.getHeight());
		assertEquals(Color.RED, rotated.getPixel(20, 10));
	}

	@Test
	public void readingsAreTimedAndFiledByPlugState() {
		WidgetService service = Start.startService(Start.placeWidget(app, 1));
		Start.sendBattery(app, "50,100,300,2,4000");
		Start.later(60000);
		Start.sendBattery(app, "51,100,300,2,4000");
		assertEquals(60000, new BatteryStatisticTime().getAverageUp());
		// From 51 percent, 49 one-percent steps remain to 100, each at the 60000 average, so 60000
		// * 49 = 2940000.
		assertEquals(60000 * 49, service.timeToEnd);

		// Unplugging restarts the timing, so the first step after it is not filed.
		Start.sendBattery(app, "51,100,300,0,4000");
		Start.later(120000);
		Start.sendBattery(app, "50,100,300,0,4000");
		// The 51 to 50 step began at the unplug, so nothing is filed and the drain average stays
		// 0.
		assertEquals(0, new BatteryStatisticTime().getAverageDown());
		Start.later(120000);
		Start.sendBattery(app, "49,100,300,0,4000");
		assertEquals(120000, new BatteryStatisticTime().getAverageDown());
		// 49 percent is left to drain at 120000 per step, giving 5880000.
		assertEquals(120000 * 49, service.timeToEnd);

		// A forced refresh mid step leaves the step's timing alone.
		Start.later(60000);
		service.onStartCommand(Start.placeWidget(app, 1), 0, 2);
		Start.later(60000);
		Start.sendBattery(app, "48,100,300,0,4000");
		// The 49 to 48 step spans 60000 + 60000 = 120000 across the refresh, so the average stays
		// 120000; a step timed from the refresh would pull it lower.
		assertEquals(120000, new BatteryStatisticTime().getAverageDown());

		Start.sendBattery(app, "45,50,300,0,4000");
		// 45 of a scale of 50 gives 90 percent, so the level is scaled rather than used as sent,
		// and it picks drawable p90.
		assertEquals(90, service.percent);
		ImageView progress = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1).findViewById(R.id.progress);
		assertEquals(R.drawable.p90, shadowOf(progress.getDrawable()).getCreatedFromResId());
	}
}
