/*
 * Keeps two rolling histories of ten durations, one for charging and one for discharging, each
 * saved as a hidden text file with one number per line in external storage. The constructor loads
 * both files. saveUp and saveDown push a value to the front, drop the oldest and rewrite the whole
 * file. The averages count only positive entries, so they stay 0 until a sample exists.
 */
package com.pelbelio.teslabattery;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class BatteryStatisticTime {

	/**
	 * Static but set by every constructor, so all instances share the last path computed.
	 */
	private static String externalStoragePath;
	private static String filenameDown = ".batterydowntime";
	private static String filenameUp = ".batteryuptime";
	private long[] batteryDown = {0,0,0,0,0,0,0,0,0,0};
	private long[] batteryUp = {0,0,0,0,0,0,0,0,0,0};

	public BatteryStatisticTime() {
		externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		batteryDown = load(batteryDown, filenameDown);
		batteryUp = load(batteryUp, filenameUp);
	}

	/**
	 * Fills the array in place, one parsed long per line. A missing file, a short file (readLine
	 * gives null, so parseLong throws) or a bad number stops the loop, and the remaining entries
	 * keep their earlier values.
	 */
	private long[] load(long[] times, String filename) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(externalStoragePath + filename)));
			for(int i=0; i < times.length; i++) {
				times[i] = Long.parseLong(in.readLine());
			}
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return times;
	}


	public void saveUp(long time) {
		batteryUp = addAsFirst(batteryUp, time);
		save(batteryUp, filenameUp);
	}

	public void saveDown(long time) {
		batteryDown = addAsFirst(batteryDown, time);
		save(batteryDown, filenameDown);
	}
	
	private void save(long[] times, String filename) {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(externalStoragePath + filename)));
			for(int i=0; i < times.length; i++) {
				out.write(Long.toString(times[i]));
				out.newLine();
			}
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Moves each entry one slot later, puts the new value first and drops the last one, all in
	 * place; e.g. {5,3,0,…} with 7 becomes {7,5,3,…}.
	 */
	private long[] addAsFirst(long[] array, long variable) {
		long temp1 = variable;
		for(int i=0; i < array.length; i++) {
			long temp2 = array[i];
			array[i] = temp1;
			temp1 = temp2;
		}
		return array;
	}

	public long getAverageDown() {
		return getAverage(batteryDown);
	}
	
	public long getAverageUp() {
		return getAverage(batteryUp);
	}
	
	/**
	 * Sums every entry but counts only the positive ones, so empty zero slots do not pull the mean
	 * down; e.g. {60000,30000,0,…} gives 90000/2 = 45000.
	 */
	private long getAverage(long[] times) {
		long sum = 0;
		int count = 0;
		for(int i=0; i < times.length ;i++) {
			sum = sum + times[i];
			if(times[i] > 0) {
				count++;
			}
		}
		long r = 0;
		try {
			// no samples yet: division by zero leaves r at 0
			r = sum / count;
		} catch (Exception e) {
		}
		return r;
	}
}
