/*
 * Checks BatteryStatisticTime's stored times and averages under Robolectric, with the down times
 * kept in .batterydowntime on external storage; averages are read through fresh instances, so they
 * must outlast the instance that saved them.
 */
package com.pelbelio.teslabattery;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatisticTimeTest {
	private final File down = new File(Environment.getExternalStorageDirectory(), ".batterydowntime");

	@Test
	public void keepsTheTenNewestFirstAndAveragesFilledSlots() throws Exception {
		BatteryStatisticTime statisticTime = new BatteryStatisticTime();
		for (long time = 1000; time <= 11000; time += 1000) {
			// Eleven times are saved, so the oldest, 1000, must be dropped.
			statisticTime.saveDown(time);
		}
		statisticTime.saveUp(600000);
		statisticTime.saveUp(300000);
		List<String> expected = Arrays.asList("11000", "10000", "9000", "8000", "7000", "6000", "5000", "4000", "3000", "2000");
		assertEquals(expected, Files.readAllLines(down.toPath()));
		// The ten kept times 2000 to 11000 sum to 65000, so the average is 6500.
		assertEquals(6500, new BatteryStatisticTime().getAverageDown());
		// Only two up slots are filled, and (600000 + 300000) / 2 = 450000, so empty slots do not
		// count toward the mean.
		assertEquals(450000, new BatteryStatisticTime().getAverageUp());
	}

	@Test
	public void missingOrBadFilesGiveZeros() throws Exception {
		// A line that is not a number must read as no data, giving 0 rather than an exception.
		Files.write(down.toPath(), "12x\n".getBytes());
		BatteryStatisticTime statisticTime = new BatteryStatisticTime();
		assertEquals(0, statisticTime.getAverageDown());
		assertEquals(0, statisticTime.getAverageUp());
	}
}
