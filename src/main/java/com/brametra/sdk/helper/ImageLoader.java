package com.brametra.sdk.helper;

import android.text.TextUtils;
import android.widget.ImageView;

import com.a.a.p;
import com.a.a.q;
import com.a.a.t;

import java.io.File;

public class ImageLoader {

	/**
	 * A null view is ignored. A resId of zero or below clears the image.
	 */
	public static void loadImageResource(ImageView iv, int resId) {
		if (iv == null)
			return;

		if (resId <= 0)
			iv.setImageDrawable(null);
		else
			t.a(iv.getContext()).a(resId).a().a(iv);
	}

	public static void loadImage(ImageView iv, String url) {
		loadImageCached(iv, url, true);
	}

	/**
	 * Unlike the other loaders, this does not check iv or path for null.
	 */
	public static void loadImageFile(ImageView iv, String path) {
		t.a(iv.getContext()).a(new File(path)).a(iv);
	}

	/**
	 * A null view is ignored. A null or empty url clears the image. A false cache value applies
	 * the NO_CACHE options.
	 */
	public static void loadImageCached(final ImageView iv, String url,
			boolean cache) {
		if (iv == null)
			return;

		if (TextUtils.isEmpty(url))
			iv.setImageDrawable(null);
		else if (cache)
			t.a(iv.getContext()).a(url)
					.a().a(iv);
		else
			t.a(iv.getContext()).a(url)
					.a().a(p.NO_CACHE, new p[]{p.NO_CACHE})
					.a(q.NO_CACHE, new q[]{q.NO_CACHE}).a(iv);
	}

    /**
     * Same chain as loadImageCached with cache set to false.
     */
    public static void loadImageNoCache(final ImageView iv, String url) {
        if (iv == null)
            return;

        if (TextUtils.isEmpty(url))
            iv.setImageDrawable(null);
        else
            t.a(iv.getContext()).a(url)
                    .a().a(p.NO_CACHE, new p[]{p.NO_CACHE})
                    .a(q.NO_CACHE, new q[]{q.NO_CACHE}).a(iv);
    }

	public static void loadImageWithFallback(final ImageView iv, String url,
			final int fallbackResId) {
		if (iv == null)
			return;

		// An empty url goes straight to the fallback resource.
		if (TextUtils.isEmpty(url))
			loadImageResource(iv, fallbackResId);
		else
			t.a(iv.getContext()).a(url).a()
					.a(iv, new com.a.a.e() {
						@Override
						public void a() {
						}

						@Override
						public void b() {
							// Falls back to the resource, so a fallbackResId of zero or below
							// clears the image.
							loadImageResource(iv, fallbackResId);
						}
					});
	}

	public static void loadImageSized(ImageView iv, int resId, int width,
			int height) {
		t.a(iv.getContext()).a(resId).a(width,height).a(iv);
	}

}
