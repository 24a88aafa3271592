/*
 * Activity with four buttons that each open a system settings screen through an implicit intent:
 * power usage summary, Wi-Fi, location sources and display. It keeps no state of its own, and the
 * widget drawn by WidgetService opens it when tapped.
 */
package com.pelbelio.teslabattery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class BatteryInformation extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_information);
		
		// The listeners only call startActivity; the layout must contain all four button ids for
		// these lookups to find views.
		findViewById(R.id.battery_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
			}
		});
		
		findViewById(R.id.wifi_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These three screens are named by their action strings instead of Intent
				// constants.
				startActivity(new Intent("android.settings.WIFI_SETTINGS"));
			}
		});
		
		findViewById(R.id.location_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
			}
		});
		
		findViewById(R.id.screen_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent("android.settings.DISPLAY_SETTINGS"));
			}
		});
	}
}
