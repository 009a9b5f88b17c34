/*
 * Replaces any bitmap set on it, directly or through a BitmapDrawable, with a circular crop. The
 * crop is built in an AsyncTask and applied on the main looper through the ImageView setter that
 * matches the original call. A generation counter, bumped by every image change, lets a late
 * result from an older request be dropped rather than overwrite a newer image.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
	private Handler handler;
	private int generation;

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
			generation++;
			super.setImageDrawable(drawable);
		}

	}

	@Override
	public void setImageResource(int resId) {
		generation++;
		super.setImageResource(resId);
	}

	private void setRoundedBitmap(final Bitmap bitmap, final int mode) {
		if (bitmap != null) {
			final int requested = ++generation;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// The output is a square whose side is the smaller bitmap dimension. The
					// bitmap is drawn at 0,0, so the circle covers its top-left square; a 200 by
					// 120 bitmap gives a 120 px circle over its left part.
					int radius = Math.min(bitmap.getWidth(), bitmap.getHeight());
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					final Bitmap rounded = Bitmap.createBitmap(radius,
							radius, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(rounded);
					// These are integer halves, so a side of 101 gives a centre and radius of 50.
					canvas.drawCircle(radius / 2, radius / 2, radius / 2, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmap, 0, 0, paint);
					if (handler == null) {
						handler = new Handler(getContext().getMainLooper());
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// For example, setImageBitmap(A) makes generation 1 and a later
							// setImageResource makes it 2. A's result then finds 1 != 2 and is
							// discarded.
							if (requested != generation) {
								return;
							}
							switch (mode) {
							case 0:
								RoundImageView.super.setImageBitmap(rounded);
								break;
							case 1:
								RoundImageView.super
										.setImageDrawable(new BitmapDrawable(
												rounded));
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
