/*
 * Background service that listens for battery broadcasts and redraws every placed
 * BatteryWidgetProvider widget as one composite. The composite has a text bitmap with percent,
 * voltage, estimated time left and temperature, three needle images rotated by percent, voltage
 * and temperature, and a progress background chosen by percent. Each start command and each
 * battery broadcast run update. update compares the new readings with those held in fields, stores
 * in BatteryStatisticTime how long the last one-percent step took, and derives timeToEnd from the
 * stored averages. Between broadcasts, timeToEnd counts down by the wall-clock time since the
 * previous update.
 */
package com.pelbelio.teslabattery;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

public class WidgetService extends Service {
	/**
	 * Degrees a needle turns at full scale, which is reached at 100 % charge or 5000 mV.
	 */
	private final static int FULL_SWEEP_DEGREES = 146;

	private BatteryReceiver batteryReceiver = null;
	/**
	 * Wall-clock ms when percent last changed on a real broadcast; 0 means no step start is known,
	 * so the next change is not stored as a duration.
	 */
	long lastPercentTime = 0;
	/**
	 * Estimated ms until full or empty; 0 means no estimate, and the placeholder text is shown
	 * instead.
	 */
	long timeToEnd = 0;
	private BatteryStatisticTime statisticTime;
	private static Bitmap bitmapFont = null;
	int level = 0;
	int scale = 0;
	int plugged = 0;
	int percent = 0;
	/**
	 * Temperature in tenths of a degree Celsius, as the battery broadcast sends it.
	 */
	int temp = 0;
	int voltage = 0;
	/**
	 * Wall-clock ms of the previous update, used to count timeToEnd down.
	 */
	long lastUpdate = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs when started.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Registers the receiver only on the first start; later starts only redraw.
		if (batteryReceiver == null) {
			batteryReceiver = new BatteryReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryReceiver, intentFilter);
		}
		update(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Loads the stored histories once per service instance, before any start command arrives.
		statisticTime = new BatteryStatisticTime();
	}

	@Override
	public void onDestroy() {
		if (batteryReceiver != null) {
			// Unregisters only if onStart registered the receiver.
			unregisterReceiver(batteryReceiver);
		}
		super.onDestroy();
	}

	private void update(Intent intent) {
		// Counts the estimate down by the time since the last update; e.g. 3 600 000 ms left and a
		// redraw 600 000 ms later leaves 3 000 000. Anything below 0 is clamped to 0 next.
		if (lastUpdate > 0 && timeToEnd > 0) {
			timeToEnd = timeToEnd - (System.currentTimeMillis() - lastUpdate);
		}
		if (timeToEnd < 0) {
			timeToEnd = 0;
		}
		// Set before the readings are taken, so the next call measures from this moment.
		lastUpdate = System.currentTimeMillis();

		boolean levelChanged = false;
		boolean pluggedChanged = false;
		boolean percentChanged = false;
		boolean tempChanged = false;
		boolean voltageChanged = false;

		// A forced refresh redraws everything from the stored readings and leaves the timing alone.
		// The intent is dropped so those readings are not replaced by defaults.
		if (intent != null && intent.getBooleanExtra("UPDATE", false)) {
			intent = null;
			levelChanged = true;
			pluggedChanged = true;
			percentChanged = true;
			tempChanged = true;
			voltageChanged = true;
		}

		// Each reading is copied into its field and flagged when it differs from the value held
		// before.
		if (intent != null) {
			int previous = level;
			level = intent.getIntExtra("level", 0);
			if (previous != level) {
				levelChanged = true;
			}

			previous = scale;
			// Defaults to 100, so a missing scale makes percent equal to level.
			scale = intent.getIntExtra("scale", 100);
			if (previous != scale) {
				//scale changed!
			}

			previous = temp;
			temp = intent.getIntExtra("temperature", 0);
			if (previous != temp) {
				tempChanged = true;
			}

			previous = plugged;
			plugged = intent.getIntExtra("plugged", 0);
			if (previous != plugged) {
				pluggedChanged = true;
			}

			previous = percent;
			// Integer division rounds down; e.g. level 57 of scale 200 gives 5700/200 = 28.
			percent = (level * 100) / scale;
			if (previous != percent) {
				percentChanged = true;
			}

			previous = voltage;
			voltage = intent.getIntExtra("voltage", 0);
			if (previous != voltage) {
				voltageChanged = true;
			}
		}

		// A plug change drops the running step and the estimate, so a step that spans the switch
		// is never stored; a percent change in this same call only starts a new step.
		if (pluggedChanged && intent != null) {
			lastPercentTime = 0;
			timeToEnd = 0;
		}

		// On a real percent change, the time since the previous change is stored as a charging or
		// discharging sample, chosen by the current plug state. The estimate is then rebuilt as
		// the average step time multiplied by the steps left.
		if (percentChanged && intent != null) {
			if (lastPercentTime != 0) {
				long diff = System.currentTimeMillis() - lastPercentTime;
				//charging or discharging?
				if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					statisticTime.saveUp(diff);
				} else {
					statisticTime.saveDown(diff);
				}
			}
			lastPercentTime = System.currentTimeMillis();
			if (lastPercentTime != 0) {
				//update info
				if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					// E.g. an average of 120 000 ms per percent at 80 % gives 120 000 × 20 = 2 400
					// 000 ms to full. With no samples the average is 0, so no estimate is shown.
					timeToEnd = statisticTime.getAverageUp() * (100 - percent);
				} else {
					// Discharging uses the percent that remains; e.g. 300 000 ms × 50 = 15 000 000
					// ms.
					timeToEnd = statisticTime.getAverageDown() * percent;
				}
			}
		}

		// updateAppWidget replaces the whole widget, so every part is drawn each time.
		levelChanged = true;
		voltageChanged = true;
		tempChanged = true;
		percentChanged = true;

		Resources resources = getResources();
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget);
		// The background's intrinsic size sets the size of every generated bitmap, and all
		// positions are fractions of it.
		Drawable drawable = resources.getDrawable(R.drawable.back);
		int h = drawable.getIntrinsicHeight();
		int w = drawable.getIntrinsicWidth();
		
		List<TextOnImage> textOnImages = new ArrayList<TextOnImage>();
		// Centred entries get their x and y here; the other entries are placed below after they
		// are measured.
		textOnImages.add(new TextOnImage(String.valueOf(percent), 22,Color.WHITE,true,true, w/2, h * 0.4F));
		
		TextOnImage numberMV = new TextOnImage(String.valueOf(voltage), 10, Color.WHITE, true, false);
		TextOnImage unitMV = new TextOnImage("mV", 10, Color.WHITE, false, false);
		// The number and the unit are measured together so the pair is centred as one run, with
		// the unit starting where the number ends.
		float sumMV = numberMV.mensureText(getApplicationContext()) + unitMV.mensureText(getApplicationContext());
		float voltageY = h * 0.45F;
		numberMV.setX(w/2 - sumMV/2);
		numberMV.setY(voltageY);
		unitMV.setX(w/2 - sumMV/2 + numberMV.mensureText(getApplicationContext()));
		unitMV.setY(voltageY);
		
		textOnImages.add(numberMV);
		textOnImages.add(unitMV);
		
		// Days, hours and minutes are shown only when an estimate exists and the charge is below
		// 100 %.
		if (timeToEnd != 0 && percent != 100) {
			// Splits milliseconds; e.g. 97 500 000 gives 1 day (86 400 000), then 3 hours from 11
			// 100 000, then 5 minutes from the 300 000 left.
			int day = (int) (timeToEnd / 86400000);
			int hour = (int) ((timeToEnd - day * 1000L * 60 * 60 * 24) / 3600000);
			int minute = (int) ((timeToEnd - day * 1000L * 60 * 60 * 24 - hour * 1000 * 60 * 60) / 60000);
			
			TextOnImage dayNumber = new TextOnImage(String.valueOf(day), 22, Color.WHITE, true, false);
			TextOnImage dayChar = new TextOnImage("d", 8, Color.WHITE, false, false);
			// Hours and minutes are padded to two digits after a space, e.g. " 03".
			TextOnImage hourNumber = new TextOnImage(" " + (hour < 10 ? "0" + hour : hour), 22, Color.WHITE, true, false);
			TextOnImage hourChar = new TextOnImage("h", 8, Color.WHITE, false, false);
			TextOnImage minuteNumber = new TextOnImage(" " + (minute < 10 ? "0" + minute : minute), 22, Color.WHITE, true, false);
			TextOnImage minuteChar = new TextOnImage("m", 8, Color.WHITE, false, false);
			
			// Total width of the six pieces; each piece's x below is the left edge plus the widths
			// of the pieces before it.
			float sumTimeStatistic = dayNumber.mensureText(getApplicationContext()) + 
					dayChar.mensureText(getApplicationContext()) + 
					hourNumber.mensureText(getApplicationContext()) + 
					hourChar.mensureText(getApplicationContext()) + 
					minuteNumber.mensureText(getApplicationContext()) + 
					minuteChar.mensureText(getApplicationContext());
			float timeStatisticY = h * 0.625F;
	
			dayNumber.setX(w/2 - sumTimeStatistic/2);
			dayNumber.setY(timeStatisticY);
			dayChar.setX(w/2 - sumTimeStatistic/2 + dayNumber.mensureText(getApplicationContext()));
			dayChar.setY(timeStatisticY);
			hourNumber.setX(w/2 - sumTimeStatistic/2 + dayNumber.mensureText(getApplicationContext()) + 
					dayChar.mensureText(getApplicationContext()));
			hourNumber.setY(timeStatisticY);
			hourChar.setX(w/2 - sumTimeStatistic/2 + dayNumber.mensureText(getApplicationContext()) + 
					dayChar.mensureText(getApplicationContext()) + 
					hourNumber.mensureText(getApplicationContext()));
			hourChar.setY(timeStatisticY);
			minuteNumber.setX(w/2 - sumTimeStatistic/2 + dayNumber.mensureText(getApplicationContext()) + 
					dayChar.mensureText(getApplicationContext()) + 
					hourNumber.mensureText(getApplicationContext()) + 
					hourChar.mensureText(getApplicationContext()));
			minuteNumber.setY(timeStatisticY);
			minuteChar.setX((w/2 - sumTimeStatistic/2 + dayNumber.mensureText(getApplicationContext()) + 
					dayChar.mensureText(getApplicationContext()) + 
					hourNumber.mensureText(getApplicationContext()) + 
					hourChar.mensureText(getApplicationContext())) + 
					minuteNumber.mensureText(getApplicationContext()));
			minuteChar.setY(timeStatisticY);
			textOnImages.add(dayNumber);
			textOnImages.add(dayChar);
			textOnImages.add(hourNumber);
			textOnImages.add(hourChar);
			textOnImages.add(minuteNumber);
			textOnImages.add(minuteChar);
		} else {
			// With no estimate, FULL is shown when the battery is at 100 % on a charger; otherwise
			// a placeholder shows until samples exist.
			if (percent == 100 && (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)) {
				textOnImages.add(new TextOnImage("FULL", 22, Color.WHITE, true, true, w/2, h * 0.625F));
			} else {
				textOnImages.add(new TextOnImage("collecting data", 12, Color.WHITE, true, true, w/2, h * 0.625F));
			}
		}
		
		// Caption under the time, left empty when the battery is full on a charger.
		textOnImages.add(new TextOnImage((plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) ? (percent == 100 ? "" : "to full") : "to discharge", 
				10, Color.GRAY, false, true, w/2, h * 0.67F));
		
		// Integer division drops the tenths; e.g. 315 shows as 31.
		TextOnImage temperature = new TextOnImage(String.valueOf(temp/10), 16, Color.WHITE, true, false);
		TextOnImage temperatureChar = new TextOnImage("\u00b0C", 16, Color.WHITE, false, false);
		float sumTemperature = temperature.mensureText(getApplicationContext()) + temperatureChar.mensureText(getApplicationContext());
		float temperatureY = h * 0.8F;
		temperature.setX(w/2 - sumTemperature/2);
		temperature.setY(temperatureY);
		temperatureChar.setX(w/2 - sumTemperature/2 + temperature.mensureText(getApplicationContext()));
		temperatureChar.setY(temperatureY);
		
		textOnImages.add(temperature);
		textOnImages.add(temperatureChar);
		
		// All the text is drawn into one bitmap the size of the background.
		remoteViews.setImageViewBitmap(R.id.statistic, getFontBitmap(getApplicationContext(), textOnImages, w, h));
		
		// Tapping the text opens BatteryInformation.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), BatteryInformation.class), 0);
		remoteViews.setOnClickPendingIntent(R.id.statistic, pendingIntent);
		
		if (levelChanged) {
			//set hand
			float levelAngle = percent * FULL_SWEEP_DEGREES / 100;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The crop image is drawn first, and SRC_IN keeps the rotated hand only where that
			// image is opaque, masking the needle to its track.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(BitmapFactory.decodeResource(resources, R.drawable.hand_red2_crop), 0, 0, null);
			canvas.drawBitmap(RotateBitmap.rotate(R.drawable.hand_red2, levelAngle, getApplicationContext()), 0, 0, paint);
			paint.setXfermode(null);
			remoteViews.setImageViewBitmap(R.id.hand_red, bitmap);
		}
		
		if (voltageChanged) {
			//set hand
			float voltageAngle = voltage * FULL_SWEEP_DEGREES / 5000 * -1;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(BitmapFactory.decodeResource(resources, R.drawable.hand_orange2_crop), 0, 0, null);
			canvas.drawBitmap(RotateBitmap.rotate(R.drawable.hand_orange2, voltageAngle, getApplicationContext()), 0, 0, paint);
			paint.setXfermode(null);
			remoteViews.setImageViewBitmap(R.id.hand_orange, bitmap);
		}

		if (tempChanged) {
			//set hand
			float temperatureAngle = temp * 56 / 1000;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(BitmapFactory.decodeResource(resources, R.drawable.hand_blue2_crop), 0, 0, null);
			canvas.drawBitmap(RotateBitmap.rotate(R.drawable.hand_blue2, temperatureAngle, getApplicationContext()), 0, 0, paint);
			paint.setXfermode(null);
			remoteViews.setImageViewBitmap(R.id.hand_blue, bitmap);
		}
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		ComponentName widget = new ComponentName(getApplicationContext(), BatteryWidgetProvider.class);

		if (percentChanged) {
			//set background
			remoteViews.setImageViewResource(R.id.progress, resources.getIdentifier("p" + String.valueOf(percent), "drawable", getPackageName()));
		}
		
		// Every placed widget receives the same views; if none are placed, nothing is sent.
		int[] allIDs = appWidgetManager.getAppWidgetIds(widget);
		for (int id : allIDs) {
			appWidgetManager.updateAppWidget(id, remoteViews);
		}
	}
	
	/**
	 * Draws each entry onto a new transparent bitmap with y as its baseline. Centred entries move
	 * left by half their measured width, so their x is the midpoint. Sizes are converted from dp
	 * to pixels, and the font is loaded from assets for each entry.
	 */
	public static Bitmap getFontBitmap(Context context, List<TextOnImage> stringList, int imageWidth, int imageHeight) {
		bitmapFont = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmapFont);
		for (TextOnImage textOnImage : stringList) {
			int fontSizePX = convertDiptoPix(context, textOnImage.size);
			Paint paint = new Paint();
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), textOnImage.bold ? "MyriadPro-Bold.otf" : "MyriadPro-Regular.otf");
			paint.setAntiAlias(true);
			paint.setTypeface(typeface);
			paint.setColor(textOnImage.color);
			paint.setTextSize(fontSizePX);
			//center text in X
			canvas.drawText(textOnImage.text, textOnImage.center ? textOnImage.x - paint.measureText(textOnImage.text)/2 : textOnImage.x, textOnImage.y, paint);
		}
		return bitmapFont;
	}
	
	/**
	 * Converts dp to pixels with the display density and truncates; e.g. 22 dp at density 2.0
	 * gives 44.
	 */
	public static int convertDiptoPix(Context context,float dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Hands each battery broadcast to update.
	 */
	private class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			update(intent);
		}
	}

	/**
	 * One piece of text with a size in dp, a colour, a weight and a position; x is the midpoint
	 * when center is set, and the left edge otherwise.
	 */
	private class TextOnImage {
		public String text;
		public float size;
		public int color;
		public float x = 0;
		public float y = 0;
		public boolean bold = false;
		public boolean center = false;

		public TextOnImage(String text, float size, int color, boolean bold, boolean center) {
			this.text = text;
			this.size = size;
			this.color = color;
			this.bold = bold;
			this.center = center;
		}
		
		public TextOnImage(String text, float size, int color, boolean bold, boolean center, float x, float y) {
			this.text = text;
			this.size = size;
			this.color = color;
			this.bold = bold;
			this.center = center;
			this.x = x;
			this.y = y;
		}
		
		public void setX(float x) {
			this.x = x;
		}
		
		public void setY(float y) {
			this.y = y;
		}
		
		/**
		 * Measures the width in pixels with the same font and integer pixel size that
		 * getFontBitmap uses, so positions computed from it line up with the drawn text.
		 */
		public float mensureText(Context context) {
			int fontSizePX = convertDiptoPix(context, size);
			Paint paint = new Paint();
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), bold ? "MyriadPro-Bold.otf" : "MyriadPro-Regular.otf");
			paint.setAntiAlias(true);
			paint.setTypeface(typeface);
			paint.setTextSize(fontSizePX);
			return paint.measureText(text);
		}
	}
}
