/*
 * Turns each widget update broadcast into a start of WidgetService; the widget ids the host passes
 * in are not put on the intent.
 */
package com.pelbelio.teslabattery;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Called by the home screen; each update starts WidgetService for a forced redraw of every
 * placed instance.
 */
public class BatteryWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent(context, WidgetService.class);
		// WidgetServiceTest checks that this UPDATE extra arrives as true on the started intent.
		intent.putExtra("UPDATE", true);
		context.startService(intent);
	}
}
