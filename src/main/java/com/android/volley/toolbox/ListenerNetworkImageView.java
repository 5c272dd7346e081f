package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;

/**
 * A subclass of {@link NetworkImageView} to include a listener if the image cannot be retrieved
 */
public class ListenerNetworkImageView extends NetworkImageView {

	private static final String TAG = ListenerNetworkImageView.class.getSimpleName();

	private ErrorListener mErrorListener;

	public interface ErrorListener {
		 void onError();
	}

	public ListenerNetworkImageView(Context context) {
		super(context);
	}

	public ListenerNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListenerNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the listener for errors
	 * @param l the listener notified when the image cannot be retrieved
	 */
	public void setErrorListener(ErrorListener l){
		mErrorListener = l;
	}

	/**
	 * Loads the image for the current URL, notifying the error listener if loading fails.
	 */
	@Override
	protected void loadImageIfNecessary(final boolean isInLayoutPass) {
		int width = getWidth();
		int height = getHeight();
		boolean isFullyWrapContent = getLayoutParams() != null
				&& getLayoutParams().height == LayoutParams.WRAP_CONTENT
				&& getLayoutParams().width == LayoutParams.WRAP_CONTENT;

		// Without a measured size there is nothing to load into, unless both dimensions wrap
		// content and need no size first.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return;
		}

		if (TextUtils.isEmpty(mUrl)) {
			if (mImageContainer != null) {
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}
			setImageBitmap(null);
			return;
		}

		// A request for the same URL is already pending or done, so it is kept; a different URL
		// cancels the old request and clears the stale bitmap.
		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			if (mImageContainer.getRequestUrl().equals(mUrl)) {
				return;
			} else {
				mImageContainer.cancelRequest();
				setImageBitmap(null);
			}
		}

		ImageContainer newContainer = mImageLoader.get(mUrl,

				new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The error image is set before the listener runs, so the listener can
						// replace it.
						if (mErrorImageId != 0) {
							setImageResource(mErrorImageId);
						}

						if (mErrorListener != null) {
							mErrorListener.onError();
						}
					}

					@Override
					public void onResponse(final ImageContainer response, boolean isImmediate) {
						// A cache hit delivered inside a layout pass is reposted to the message
						// queue, so the bitmap is set after layout finishes rather than during it.
						if (isImmediate && isInLayoutPass) {
							post(new Runnable() {
								@Override
								public void run() {
									onResponse(response, false);
								}
							});
							return;
						}

						if (response.getBitmap() != null) {
							setImageBitmap(response.getBitmap());
						} else if (mDefaultImageId != 0) {
							setImageResource(mDefaultImageId);
						}
					}
				});

		mImageContainer = newContainer;
	}

	/**
	 * Accessor for mImageContainer
	 * @return the container of the current image request
	 */
	public ImageContainer getImageContainer(){
		return mImageContainer;
	}
}
