/*
 * Every load is posted to the main looper, so Picasso requests, the pending-target set and the
 * listener call all run on the UI thread, and the HashSet needs no lock. Each load builds a Target
 * that removes itself from sPendingTargets before reporting the bitmap or null.
 */
package com.garrobex.mobile.core.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide image loader over Picasso: downloads an image by URL, keeps it in Picasso's memory
 * and disk caches, and hands it to the listener on the UI thread (a null bitmap when it could not
 * be loaded). init() must run first.
 */
public final class ImageLoader
{
	public interface Listener
	{
		void onResult(String url, Bitmap bitmap);
	}

	private static Picasso sPicasso;
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/** Picasso holds targets weakly; these keep each one alive until its result is delivered. */
	private static final Set<Target> sPendingTargets = new HashSet<Target>();

	private ImageLoader()
	{
	}

	public static void init(Context context)
	{
		// Only the first call creates the instance. Using the application context keeps it from
		// holding on to an activity.
		if (sPicasso == null)
			sPicasso = Picasso.with(context.getApplicationContext());
	}

	public static void load(String url, Listener listener)
	{
		load(url, 0, 0, listener);
	}

	/**
	 * Loads the image scaled down, keeping its aspect ratio, to fit maxWidth x maxHeight; 0 for
	 * either means full size.
	 */
	public static void load(final String url, final int maxWidth, final int maxHeight, final Listener listener)
	{
		sMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A null or empty URL reports null at once, without asking Picasso.
				if (url == null || url.length() == 0)
				{
					listener.onResult(url, null);
					return;
				}

				Target target = new Target()
				{
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
					{
						// Removing the target here lets it be collected once its result is
						// delivered.
						sPendingTargets.remove(this);
						listener.onResult(url, bitmap);
					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable)
					{
						sPendingTargets.remove(this);
						listener.onResult(url, null);
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable)
					{
					}
				};
				sPendingTargets.add(target);

				RequestCreator request = sPicasso.load(url);
				// Both limits must be positive. A 4000x3000 image fitted into 800x800 becomes
				// 800x600, while onlyScaleDown leaves a 400x300 image as it is.
				if (maxWidth > 0 && maxHeight > 0)
					request.resize(maxWidth, maxHeight).centerInside().onlyScaleDown();
				request.into(target);
			}
		});
	}
}
