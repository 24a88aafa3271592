/*
 * Robolectric checks of the two screens: BatteryInformation's four buttons each start the matching
 * system settings screen, and the package's launcher entry opens the app's own Settings activity
 * with an action bar and the statistic view.
 */
package com.pelbelio.teslabattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void eachButtonOpensItsSettings() {
		Activity activity = Robolectric.setupActivity(BatteryInformation.class);
		// buttons and actions are parallel arrays, so index i of one pairs with index i of the
		// other and both must keep the same order and length.
		int[] buttons = {R.id.battery_button, R.id.wifi_button, R.id.location_button, R.id.screen_button};
		String[] actions = {Intent.ACTION_POWER_USAGE_SUMMARY, Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS};
		for (int i = 0; i < buttons.length; i++) {
			Button button = activity.findViewById(buttons[i]);
			// A button with empty text would still click, so its label is checked separately.
			assertFalse(button.getText().toString().isEmpty());
			button.performClick();
			// getNextStartedActivity takes the intent off the recorded queue, so each check sees
			// only the intent its own click started.
			assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
		}
	}

	@Test
	public void launcherOpensSettingsWithTheWidgetLayout() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbelio.teslabattery");
		// The full name is needed because the short name Settings refers to
		// android.provider.Settings, which is imported.
		assertEquals(com.pelbelio.teslabattery.Settings.class.getName(), launcher.getComponent().getClassName());
		com.pelbelio.teslabattery.Settings activity = Robolectric.buildActivity(com.pelbelio.teslabattery.Settings.class, launcher).setup().get();
		assertNotNull(activity.getSupportActionBar());
		assertNotNull(activity.findViewById(R.id.statistic));
	}
}
