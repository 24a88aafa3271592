/*
 * Activity that only shows the widget layout as its content.
 */
package com.pelbelio.teslabattery;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class Settings extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget);
	}
}
