/*
 * Static helpers that rotate an image about its centre by a number of degrees and return a new
 * bitmap the same size as the input, so it can be layered at offset 0. The drawable and resource
 * forms unwrap to a Bitmap and call the bitmap form.
 */
package com.pelbelio.teslabattery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class RotateBitmap {

	public static Bitmap rotate(Bitmap bitmap, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Passing the matrix gives a bitmap enlarged to hold the rotated bounds, and the true flag
		// filters it.
		Bitmap targetBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The rotated box differs in size, so it is drawn centred on an original-sized bitmap and
		// the pivot stays put.
		Bitmap bitmapend = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// A negative offset clips the corners that stick out past the original size.
		new Canvas(bitmapend).drawBitmap(targetBitmap, bitmap.getWidth()/2 - targetBitmap.getWidth()/2, bitmap.getHeight()/2 - targetBitmap.getHeight()/2, null);
		return bitmapend;
	}
	
	public static Bitmap rotate(Drawable drawable, float angle) {
		// The cast needs a BitmapDrawable; any other drawable type throws ClassCastException.
		return rotate(((BitmapDrawable)drawable).getBitmap(), angle);
	}	
	
	public static Bitmap rotate(int resourceId, float angle, Context context) {
		return rotate(context.getResources().getDrawable(resourceId), angle);
	}
}
