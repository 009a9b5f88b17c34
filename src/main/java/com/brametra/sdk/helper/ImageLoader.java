/*
 * Loads images into ImageView widgets through Picasso from resource ids, URLs or files. URL loads
 * either use Picasso's default caching or bypass both the memory and network caches. Most entry
 * points return early on a null view and clear the drawable when there is nothing to load.
 * loadImageWithFallback swaps in a resource when the URL is empty or the download fails.
 */
package com.brametra.sdk.helper;

import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageLoader {

	public static void loadImageResource(ImageView iv, int resId) {
		if (iv == null)
			return;

		// Zero or negative ids are treated as no image, so the view is cleared instead of being
		// handed to Picasso.
		if (resId <= 0)
			iv.setImageDrawable(null);
		else
			Picasso.with(iv.getContext()).load(resId).noFade().into(iv);
	}

	public static void loadImage(ImageView iv, String url) {
		loadImageCached(iv, url, true);
	}

	public static void loadImageFile(ImageView iv, String path) {
		Picasso.with(iv.getContext()).load(new File(path)).into(iv);
	}

	public static void loadImageCached(final ImageView iv, String url,
			boolean cache) {
		if (iv == null)
			return;

		// An empty URL clears the view so a reused view stops showing its old image; with cache
		// false, NO_CACHE on both policies skips the memory cache and the HTTP cache, so the image
		// is fetched fresh.
		if (TextUtils.isEmpty(url))
			iv.setImageDrawable(null);
		else if (cache)
			Picasso.with(iv.getContext()).load(url)
					.noFade().into(iv);
		else
			Picasso.with(iv.getContext()).load(url)
					.noFade().memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[]{MemoryPolicy.NO_CACHE})
					.networkPolicy(NetworkPolicy.NO_CACHE, new NetworkPolicy[]{NetworkPolicy.NO_CACHE}).into(iv);
	}

    public static void loadImageNoCache(final ImageView iv, String url) {
        if (iv == null)
            return;

        if (TextUtils.isEmpty(url))
            iv.setImageDrawable(null);
        else
            Picasso.with(iv.getContext()).load(url)
                    .noFade().memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[]{MemoryPolicy.NO_CACHE})
                    .networkPolicy(NetworkPolicy.NO_CACHE, new NetworkPolicy[]{NetworkPolicy.NO_CACHE}).into(iv);
    }

	public static void loadImageWithFallback(final ImageView iv, String url,
			final int fallbackResId) {
		if (iv == null)
			return;

		if (TextUtils.isEmpty(url))
			loadImageResource(iv, fallbackResId);
		else
			Picasso.with(iv.getContext()).load(url).noFade()
					.into(iv, new Callback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
							// A failed download shows the fallback resource, and a fallback id of
							// 0 or less clears the view instead.
							loadImageResource(iv, fallbackResId);
						}
					});
	}

	public static void loadImageSized(ImageView iv, int resId, int width,
			int height) {
		Picasso.with(iv.getContext()).load(resId).resize(width,height).into(iv);
	}

}
