package com.pelbelio.teslabattery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Rotates about the image centre and keeps the original size.
 */
public class RotateBitmap {

	public static Bitmap rotate(Bitmap bitmap, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap targetBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// Rotation grows the bounding box, so this cuts out the centred original-sized area and
		// the pivot stays put.
		Bitmap bitmapend = Bitmap.createBitmap(targetBitmap, targetBitmap.getWidth()/2 - bitmap.getWidth()/2, targetBitmap.getHeight()/2 - bitmap.getHeight()/2, bitmap.getWidth(), bitmap.getHeight());
		return bitmapend;
	}
	
	public static Bitmap rotate(Drawable drawable, float angle) {
		// Only a BitmapDrawable works here; any other Drawable throws ClassCastException.
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		return rotate(bitmap, angle);
	}	
	
	public static Bitmap rotate(int resourceId, float angle, Context context) {
		return rotate(context.getResources().getDrawable(resourceId), angle);
	}
}
