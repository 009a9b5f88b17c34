/*
 * Replaces any bitmap set on it, directly or through a BitmapDrawable, with a copy whose top
 * corners are rounded by cornerRadius. The copy is built in an AsyncTask and handed back through a
 * main-looper Handler, which calls the ImageView setter that matches the original call. Other
 * drawables pass through unchanged.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundCornerImageView extends ImageView {
	private int cornerRadius;
	private Handler handler;

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(final Bitmap bitmap) {
		setRoundedBitmap(bitmap, 0);
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			setRoundedBitmap(bitmap, 1);
		} else {
			super.setImageDrawable(drawable);
		}

	}
	
	/**
	 * A null bitmap is ignored, and the current image stays.
	 */
	private void setRoundedBitmap(final Bitmap bitmap, final int mode) {
		if (bitmap != null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					final Bitmap rounded = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(rounded);
					canvas.drawRoundRect(
							new RectF(0, 0, width, height),
							cornerRadius, cornerRadius, paint);
					// Painting a plain strip over the bottom cornerRadius rows squares off the
					// lower corners, so only the top two stay round.
					RectF bottomRect = new RectF(0,height-cornerRadius,width,height);
					canvas.drawRect(bottomRect, paint);
					// SRC_IN keeps bitmap pixels only where the mask is opaque, which cuts away
					// the corners.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmap,0,0,paint);
					if(handler == null){
						handler = new Handler(getContext().getMainLooper());
					}
					handler.post(new Runnable(){
						@Override
						public void run() {
							switch (mode) {
							case 0:
								// Calling the super setters skips the overrides, which would
								// otherwise round the result a second time.
								RoundCornerImageView.super.setImageBitmap(rounded);
								break;
							case 1:
								RoundCornerImageView.super.setImageDrawable(new BitmapDrawable(rounded));
								break;
							}
							
						}
					});
					return null;
				}
			}.execute();
		}
	}
}
