package com.garrobex.mobile.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.ImagePoolEvent;
import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.aim.utils.UrlImageLoader;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Image Pool, used to obtain images from various sources on internets and cache
 * them locally for future use. 
 * 
 */

public class ImagePool
{
	/**
	 * The maximum number of simultaneous imageload requests
	 */
	static private int MAX_SIMULTANEOUS_REQUESTS = 5;

	/**
	 * A callback API that can be registereds with loadImageFromPool method.
	 * You can use it if you need to do some additional post processing on
	 * image that has been fetched. See loadImageFromPool method for details.
	 */
	public interface ImagePoolCallback
	{
		public void onImageUpdate(String imageId, Drawable newImage);
	}

	/**
	 * To flag whether to cache downloaded images locally.
	 */
	private boolean mCacheImages = true;
	
	/**
	 * A list of images currently locally cached. Keyed by image id.
	 */
	private HashMap<String, ImageResource> mImages = new HashMap<String, ImageResource>();

	/**
	 * List of images that are pending to be loaded
	 */
	private HashMap<String, ImageResource> mPendingImageResources = new HashMap<String, ImageResource>();
	
	/**
	 * A stack that dictates order in which pending images will be loaded
	 */
	private Stack<String> mImageIdsInQueue = new Stack<String>();
	
	/**
	 * List of UrlImageLoaders that have image download in progress (keyed by image id) 
	 */
	private HashMap<String, UrlImageLoader> mCurrentlyLoading = new HashMap<String, UrlImageLoader>();

	/**
	 * The number of outstanding requests for loading images. 
	 */
	private int mNumLoading = 0;
	
	private Session mSession = Globals.getSession();
	private EventManager mEventManager = mSession.getEventManager();
	private HashMap<String, List<ImageUpdate>> mImageUpdateList = new HashMap<String, List<ImageUpdate>>();
	
	/**
	 * Constructor
	 */
	public ImagePool()
	{
	    mEventManager.addEventListener(mImagePoolEventListener);
	}
	
	/**
	 * Cleanup ImagePool when it is no longer needed.
	 */
	public void cleanup() 
	{
	    mEventManager.removeEventListener(mImagePoolEventListener);
	}
	
	/**
	 * Loads image from asset pool. If asset pool does not contain desired image,
	 * image will be fetched, and placed in the pool. Once image is received, imageView
	 * will be updated and imagePoolCallback will be invoked. If the image is already
	 * cached, this may happen before this method returns.
	 * 
	 * @param	imageId			  Image id (unique)  
	 * @param	url				  Url from which to fetch image
	 * @param	imageView		  View image to update
	 * @param	imagePoolCallback Optional callback function to invoke (can be null) 
	 */
	public ImageUpdate loadImageFromPool(String imageId, String url, ImageView imageView, ImagePoolCallback imagePoolCallback)
	{
        if ((Globals.sTrace & 0x40) != 0 && Globals.sLogLevel >= 2)
        {
    		long tid = Thread.currentThread().getId();
            Log.d("libLifestream", "(" + tid + ")ImagePool.loadImageFromPool: imageId=" + imageId + " url=" + url);
        }
        
		// The event listener will cover image load if cached
		ImageUpdate imageUpdate = new ImageUpdate(imageId, imageView, imagePoolCallback);
        // The update is registered before loadImageResource runs, because a cache hit dispatches
        // the event from inside that call. The listener must already find this entry then.
        List<ImageUpdate> imageUpdateList = mImageUpdateList.get(imageId);
        if (imageUpdateList == null)
        {
            imageUpdateList = new ArrayList<ImageUpdate>();
            mImageUpdateList.put(imageId, imageUpdateList);
        }
        imageUpdateList.add(imageUpdate);

        loadImageResource(imageId, url, false);
		return (imageUpdate);
	}

	public ImageUpdate loadImageFromPool(String imageId, String url, ImageView imageView)
	{
	    return (loadImageFromPool(imageId, url, imageView, null));
	}
	
	/**
	 * Invalidates URL associated with image id. Specifying empty image URL (using different
	 * from null values for later cache match checks) will cause associated image to be 
	 * updated the next time it is requested. This is useful for a case when some other
	 * process knows that associated image resource has changed without images URL changing.
	 * 
	 * Note that this only works when images are set to be cached.
	 * 
	 * @param imageId
	 */
	public void invalidateImageUrl(String imageId)
	{
		if (mCacheImages)
		{
			ImageResource curImage = mImages.get(imageId);
			if (curImage != null)
			{
			    // An empty string is stored rather than null, because loadImageResource calls
			    // mUrl.equals() on a cached entry. Any non-matching URL makes the next request
			    // refetch, while the old drawable stays in use until the new one arrives.
			    curImage.mUrl = "";
			}
		}
	}
	
	public boolean isCacheImages()
	{
		return (mCacheImages);
	}
	
	public void setCacheImages(boolean value)
	{
		if (mCacheImages != value)
		{
			mCacheImages = value;
			if (! mCacheImages)
			{
				// Turning caching off drops every cached drawable. Turning it back on starts with
				// an empty cache.
				resetCache();
			}
		}
	}
	
	/**
	 * Resets image pool cache. All images will have to be refetched once requested
	 * the next time. 
	 */
	public void resetCache()
	{
		mImages.clear();
	}
	
	/**
	 * Load bitmap resource from the network
	 * 
	 * @param imageId		Id of the image to load
	 * @param imageUrl		Url from which to fetch image
	 * @param forceUpdate	Whether to force fetching image
	 */
	private void loadImageResource(String imageId, String imageUrl, boolean forceUpdate)
	{
		// A second request for an id that is queued or in flight is dropped. Its ImageUpdate is
		// still served when the event for the first load arrives, because the listener handles
		// every registered update for that id.
		if (imageId == null || loadIsPending(imageId))
		{
			return;
		}
		
		boolean requiresFetch = true;
		
		// If image pool is to cache images then we already check and do not issue a load
		// request if required (similarly to how we would do it if there was no event firing).
        // If cache is set not to cache then we need to issue load.
		if (mCacheImages)
		{
		    Drawable availImage = null;
		    
		    ImageResource curImage = mImages.get(imageId);
		    if (curImage != null)
		    {
		        availImage = curImage.mDrawable;
		    }
		    	
			// Also check whether imageUrl is the same, if available to trigger fetching
			if (! forceUpdate && availImage != null)
			{
				// On a URL change the stored URL is updated at once, but the old drawable is kept
				// until the fetch completes. onImageLoaded then reports it as the old image.
				if (! curImage.mUrl.equals(imageUrl))
				{
				    if (mCacheImages)
				    {
				    	curImage.mUrl = imageUrl;
				    }
				}
				else
				{
					requiresFetch = false;
					
					Drawable bmp = curImage.mDrawable;
					// A cache hit is reported with the same drawable as old and new, and
					// loadedFromCache set to true.
					notifyImageUpdated(imageId, bmp, bmp, true);
				}
			}
		}
			
		if (forceUpdate || requiresFetch)
		{
			ImageResource imgResource = new ImageResource(imageId, imageUrl);
			if (canRequestImmediately())
			{
				fetchImageResource(imgResource, null);
			}
			else
			{
				addImageResourceToRequestQueue(imgResource);
			}
		}
	}
	
	/**
	 * Fetch image resource.
	 * 
	 * @param	imgResource	Image resource to fetch.
	 */
	private void fetchImageResource(ImageResource imgResource, String overrideUrl)
	{
		// id and url must be valid
		if (imgResource.mId == null || (imgResource.mUrl == null && overrideUrl == null))
		{
			return;
		}
		
		// The loader's id ties the completion back to mCurrentlyLoading and to the registered
		// updates.
		UrlImageLoader loader = new UrlImageLoader(imgResource.mId, new UrlImageLoader.Callback() {
			public void onComplete(UrlImageLoader loader) {
				onImageLoaded(loader);
			}
		});
		
		String s = (overrideUrl != null ? overrideUrl : imgResource.mUrl);

		// The loader is counted as in flight before it starts. That way loadIsPending and the slot
		// count already include it when the next request arrives.
		addLoaderRequest(loader);
		loader.execute(new String[] { s });
	}
	
	/**
	 * Invoked when an image has been loaded 
	 * @param loader The finished loader that has loaded image resource
	 */
	private void onImageLoaded(UrlImageLoader loader)
	{
		// Freeing the slot first lets queued images start, even if the rest of this handler does
		// nothing.
		removeLoaderRequest(loader);
		
		String imageId = loader.getId();
		String url = loader.getUrl();
		
		// Get image from loader
		Drawable newBitmapData = loader.getDrawable();
		
		Drawable oldBitmapData = null;

		// Determine if we have a previous image cached
		ImageResource imageResource = mImages.get(imageId);
		if (imageResource != null)
		{
			oldBitmapData = imageResource.mDrawable;
		}
		else if (mCacheImages)
		{
			// With caching off and no earlier entry, nothing is stored, but the event is still
			// dispatched so waiting views are updated.
			imageResource = new ImageResource(imageId, url);
			mImages.put(imageId, imageResource);
		}

		if (mCacheImages)
		{
			imageResource.mDrawable = newBitmapData;
		}
		
		// Notify about image update (note: "fromCache" is false since we
		// just retrieved from network)
		notifyImageUpdated(imageId, newBitmapData, oldBitmapData, false);
	}
	
	/**
	 * Update event listeners as well as registered UI views (imageView)
	 * 
	 * @param imageId
	 */
	private void notifyImageUpdated(String imageId, Drawable newBitmapData, Drawable oldBitmapData, boolean loadedFromCache)
	{
        ImagePoolEvent event = new ImagePoolEvent(imageId, newBitmapData, oldBitmapData, loadedFromCache);
		mEventManager.dispatchEvent(event);
	}
	
	/**
	 * Adds an image resource to request queue
	 * 
	 * @param	imgResource		Image resource to add to queue
	 */
	private void addImageResourceToRequestQueue(ImageResource imgResource)
	{
		if (mPendingImageResources.get(imgResource.mId) == null)
		{
			mPendingImageResources.put(imgResource.mId, imgResource);
			// mImageIdsInQueue is a Stack, so the most recently queued image is fetched first.
			mImageIdsInQueue.push(imgResource.mId);
		}
	}
	
	/**
	 * If possible, load pending images.
	 */
	private void loadImagesForPendingImageResources()
	{
		if (canRequestImmediately())
		{
			int numImagesToProcess = mImageIdsInQueue.size();
			if (MAX_SIMULTANEOUS_REQUESTS > 0)
			{
				// Only free slots are used. For example, with a limit of 5, 3 loads running and 4
				// queued, 2 images are started and 2 stay queued.
				numImagesToProcess = Math.min(numImagesToProcess, MAX_SIMULTANEOUS_REQUESTS - mNumLoading);
			}
			
			for (int i=0;i<numImagesToProcess;i++)
			{
				String imageId = mImageIdsInQueue.pop();
				ImageResource imgResource = mPendingImageResources.get(imageId);
				// The id leaves the pending map before it is reloaded. Otherwise loadIsPending
				// would still report it and loadImageResource would skip it.
				mPendingImageResources.remove(imageId);
				
				loadImageResource(imgResource.mId, imgResource.mUrl, false);
			}
		}
	}
	
	/**
	 * Returns true if a load for specified urlString is already pending
	 * 
	 * @param	imageId		Image id to lookup    
	 * @return	True 		if loading for specified urlString is pending; false otherwise
	 */
	private boolean loadIsPending(String imageId)
	{
		return (mPendingImageResources.get(imageId) != null || mCurrentlyLoading.get(imageId) != null);
	}
	
	/**
	 * Called when a request has been sent and load has started.
	 * 
	 * @param loader
	 */
	private void addLoaderRequest(UrlImageLoader loader)
	{
		mCurrentlyLoading.put(loader.getId(), loader);
		mNumLoading++;
	}

	/**
	 * Called when a request has been completed/fails and load has finished.
	 * 
	 * @param loader
	 */
	private void removeLoaderRequest(UrlImageLoader loader)
	{
		mCurrentlyLoading.remove(loader.getId());
		// The count drops before the queue is drained, so the freed slot is available to
		// loadImagesForPendingImageResources.
		mNumLoading--;
		loadImagesForPendingImageResources();
	}

	/**
	 * @return true if image pool can proceed with synchronous request.
	 */
	private boolean canRequestImmediately()
	{
		return (numSlotsAvailable() > 0);
	}
	
	/**
	 * @return number of available request slots.
	 */
	private int numSlotsAvailable()
	{
		// A limit of zero or less means unlimited parallel loads.
		return (MAX_SIMULTANEOUS_REQUESTS <= 0 ? Integer.MAX_VALUE : MAX_SIMULTANEOUS_REQUESTS - mNumLoading);
	}
	
	/***************************************************************************
	/ Event management
	/**************************************************************************/ 
	/**
	 * Image pool event processor
	 */
	private EventListener<ImagePoolEvent> mImagePoolEventListener = new EventListener<ImagePoolEvent>()
	{
		@Override
		public boolean onEvent(ImagePoolEvent event)
		{
			String imageId = event.getImageId();
			BitmapDrawable bitmapDrawable = (BitmapDrawable)event.getBitmapData();
			List<ImageUpdate> imageUpdateList = mImageUpdateList.get(imageId);
			List<ImageUpdate> imageUpdateRemoveList = new ArrayList<ImageUpdate>();
            if ((Globals.sTrace & 0x40) != 0 && Globals.sLogLevel >= 3)
            {
        		long tid = Thread.currentThread().getId();
                Log.d("libLifestream", "(" + tid + ")ImagePool.onEvent: imageId=" + imageId + " listSize=" + imageUpdateList.size());
            }
            
			for (ImageUpdate imageUpdate : imageUpdateList)
			{
				if (bitmapDrawable != null)
				{
					// Each view gets its own BitmapDrawable over the shared bitmap.
					Bitmap bitmap = bitmapDrawable.getBitmap();
					// Each view gets its own BitmapDrawable around the shared Bitmap, so changing
					// one view's drawable state does not affect the others.
					Drawable newDrawable = new BitmapDrawable(bitmap);
					newDrawable.mutate();
					// Update view
					if (imageUpdate.mImageView != null)
					{
						imageUpdate.mImageView.setImageDrawable(newDrawable);
					}
	
					// Do optional callback
					if (imageUpdate.mImagePoolCallback != null)
					{
					    imageUpdate.mImagePoolCallback.onImageUpdate(imageUpdate.mImageId, newDrawable);
					}
				}
				
                // Every registered update for the id is removed after one event, even when the
                // bitmap is null. A view must call loadImageFromPool again to get a later image.
                imageUpdateRemoveList.add(imageUpdate);
			}
			
			// Removal happens in a second loop, because removing from imageUpdateList while
			// iterating over it would throw ConcurrentModificationException.
			for (ImageUpdate imageUpdate : imageUpdateRemoveList)
			{
			    imageUpdateList.remove(imageUpdate);
			}
			
			return (false);
		}
	};

	/***************************************************************************
     /* Local image pool operations
     /**************************************************************************/
	public void saveImageLocally(final Context context, final String iconURL)
	{
			// The URL is used as both image id and fetch URL, so this request shares cache entries
			// and in-flight loads with any other request for that URL.
			this.loadImageFromPool(iconURL, iconURL, null, new ImagePoolCallback() {
				@Override
				public void onImageUpdate(String imageId, Drawable newImage) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable)newImage;
					Bitmap bitmap = null;
					if (bitmapDrawable != null){
						bitmap = bitmapDrawable.getBitmap();
					}
					if (bitmap != null){
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
					    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						FileOutputStream fos;
						try {
							// The file name is the MD5 of the URL, the same name getLocalImage
							// looks up. If the hash is empty, nothing is written.
							String fileID = Crypto.stringToMD5(iconURL);
							if (!StringUtil.isNullOrEmpty(fileID)) {
								fos = context.openFileOutput(fileID, Context.MODE_PRIVATE);
								bos.writeTo(fos);
								fos.close();
							}
							bos.close();
						} catch (FileNotFoundException e) {
							Log.d("libLifestream", "ImagePool.getLocalImage: imageId=" + iconURL + " not found on a device");
						}catch (IOException e) {
							Log.d("libLifestream", "ImagePool.getLocalImage: imageId=" + iconURL + " failed to write to file");
						}
					}
				}
			});
	}

	public static Drawable getLocalImage(Context context, final String iconUrlStr){
		if (context == null) return null;

		String fileID = Crypto.stringToMD5(iconUrlStr);

		try {
			// Missing and zero-length files both return null instead of being decoded.
			if (imageExists(context, fileID) && imageSize(context, fileID) > 0) {

				final FileInputStream fis;
				fis = context.openFileInput(fileID);
				if (fis != null) {
					BufferedInputStream bis = new BufferedInputStream(fis, 8192);
					Bitmap bm;
					try {
						bm = BitmapFactory.decodeStream(bis);
					} finally {
						try {
							bis.close();
						} catch (IOException e) {
							Log.d("libLifestream", "ImagePool.getLocalImage: imageId=" + iconUrlStr + " failed to close file");
						}
					}
					return new BitmapDrawable(bm);
				}
			}
		} catch (FileNotFoundException e) {
			Log.d("libLifestream", "ImagePool.getLocalImage: imageId=" + iconUrlStr + " not found on a device");
		}
		return null;
	}

	public static boolean imageExists(Context context, String image) {
		File filesDir = context.getFilesDir();
		File imageFile = new File(filesDir, image);
		return imageFile.exists();
	}

	public static long imageSize(Context context, String image) {
		File filesDir = context.getFilesDir();
		File imageFile = new File(filesDir, image);
		// -1 means the file does not exist, which keeps it apart from an existing empty file (0).
		return (imageFile.exists()) ? imageFile.length() : -1;
	}

	/***************************************************************************
	/ Inner data classes
	/**************************************************************************/ 
	
	/**
	 * Class that stores image resource data including a drawable, url and associated id.
	 */
	class ImageResource
	{
		String		mId;
		String		mUrl;
		Drawable 	mDrawable;

		ImageResource(String id, String url)
		{
			mId = id;
			mUrl = url;
		}
	}
	
	/**
	 * Class that stores image update data including the image view to update and the 
	 * optional callback to invoke.
	 */
	public class ImageUpdate
	{
		ImageView mImageView;
		String mImageId;
		ImagePoolCallback mImagePoolCallback;
		
		ImageUpdate(String imageId, ImageView imageView, ImagePoolCallback imagePoolCallback)
		{
			mImageId = imageId;
			mImageView = imageView;
			mImagePoolCallback = imagePoolCallback;
		}
	}
}
