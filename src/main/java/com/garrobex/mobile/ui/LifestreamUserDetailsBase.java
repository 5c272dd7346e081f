/*
 * Renders one lifestream activity into a list-entry view. inflateView creates the view and caches
 * its child widgets in a ViewHolder stored as the view's tag, and build later fills that holder
 * from an activity, so build must only be given views that came from inflateView. Icons load
 * asynchronously through the shared image pool, and a per-holder callback checks the icon id
 * before drawing. The clickable flag switches between a detail form (full text, followable links,
 * tappable location) and a list form (like and comment counts). Subclasses decide what a location
 * tap opens.
 */
package com.garrobex.mobile.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.data.lifestream.LifestreamMediaItem;
import com.garrobex.mobile.data.lifestream.LifestreamUser;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.models.LifestreamManagerBase;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.models.Session2Base;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.TimestampManager;
import com.garrobex.mobile.utils.Utils;

import java.text.MessageFormat;
import java.util.List;

/**
 * Shared logic used to display the top level user details data for s Lfiestream entry.
 */
public abstract class LifestreamUserDetailsBase {
	protected Context mContext;
	private ImagePool mImagePool;
	private Session mSession;
	private LifestreamManagerBase mLifestreamManager;

	/**
	 * Read only by build, and only on the clickable path, so toggling it affects views bound after
	 * the change, not views already built.
	 */
	private boolean mLocationLinkedDisabled = false;

	public void disableLocationLink() {
		mLocationLinkedDisabled = true;
	}

	public void enableLocationLink() {
		mLocationLinkedDisabled = false;
	}

	/**
	 * Per-view cache of child widgets plus the activity currently bound, so a recycled view can be
	 * rebound without repeated findViewById calls.
	 */
	public class ViewHolder {
		ImageView mIcon;
		TextView mName;
		TextView mTitle;
		TextView mBody;
		LinearLayout mMediaItems;
		TextView mLocation;
		TextView mLocationIcon;
		LinearLayout mServiceIcons;
		ImageView mTestFavIcon;
		TextView mTimestamp;
		TextView mPostedVia;
		LinearLayout mLikeComment;
		TextView mLikeString;
		TextView mCommentString;

		public LifestreamActivity mLifestreamActivity;

		/**
		 * One callback, builder and span per holder, reused on every bind instead of allocating
		 * new objects each time the view is rebuilt.
		 */
		ImagePoolCallbackHandler mImagePoolCallbackHandler = new ImagePoolCallbackHandler();

		private SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
		private MyClickableSpan mClickableSpan = new MyClickableSpan();

		/**
		 * Clears the shared builder, appends "at <name>" when a location is given, spans the whole
		 * text with the reusable span (now pointed at this location), and replaces the location
		 * text, overriding any plain text set earlier.
		 */
		public void setLocation(LifestreamLocation location) {
			mSpannableStringBuilder.clear();

			int start = mSpannableStringBuilder.length();
			if (location != null) {
				mSpannableStringBuilder.append("at " + location.getName());
			}
			int end = mSpannableStringBuilder.length();

			mClickableSpan.setLocation(location);

			mSpannableStringBuilder.setSpan(mClickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			mLocation.setText(mSpannableStringBuilder);
		}

		/**
		 * Image loads finish later, possibly after the holder was rebound to another activity, so
		 * the drawable is applied only when its id still equals the current user's icon id; a
		 * stale or null result leaves the icon unchanged.
		 */
		class ImagePoolCallbackHandler implements ImagePool.ImagePoolCallback {
			public void onImageUpdate(String imageId, Drawable d) {
				if ((d != null) && (mLifestreamActivity != null) && (mLifestreamActivity.getUser() != null) && (!StringUtils.isNullOrEmpty(mLifestreamActivity.getUser().getUserIconId())) && (!StringUtils.isNullOrEmpty(imageId)) && (mLifestreamActivity.getUser().getUserIconId().equals(imageId)))
					mIcon.setImageDrawable(d);
			}
		}
	}

	/**
	 * Location link span; clicks are forwarded to the subclass through launchLocationLifestream,
	 * and nothing happens while no location is set.
	 */
	private class MyClickableSpan extends ClickableSpan {
		private LifestreamLocation mLocation;

		public MyClickableSpan() {
		}

		@Override
		public void onClick(View widget) {
			if (mLocation != null)
				launchLocationLifestream(mLocation);
		}

		/**
		 * ClickableSpan's default draw state underlines the text and applies the link color;
		 * overriding it with nothing keeps the color that build sets explicitly.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			// leave the text paint unchanged
		}

		public void setLocation(LifestreamLocation location) {
			mLocation = location;
		}
	}

	/**
	 * Takes the image pool and lifestream manager from the global sessions once, so every view
	 * built by this instance shares them.
	 */
	public LifestreamUserDetailsBase(Context context) {
		mContext = context;
		mSession = Globals.getSession();
		mImagePool = mSession.getImagePool();
		mLifestreamManager = ((Session2Base) Globals.getSession2()).getLifestreamManagerBase();
	}

	/**
	 * Inflated without a parent; the holder starts with the given activity, but the widgets stay
	 * empty until build is called.
	 */
	public View inflateView(LifestreamActivity lifestreamActivity) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.lifestream_list_entry, null);

		ViewHolder holder = new ViewHolder();
		holder.mLifestreamActivity = lifestreamActivity;
		holder.mIcon = (ImageView) v.findViewById(R.id.icon);
		holder.mName = (TextView) v.findViewById(R.id.name);
		holder.mTitle = (TextView) v.findViewById(R.id.title);
		holder.mBody = (TextView) v.findViewById(R.id.body);
		holder.mLocation = (TextView) v.findViewById(R.id.location);
		holder.mTimestamp = (TextView) v.findViewById(R.id.timestamp);
		holder.mPostedVia = (TextView) v.findViewById(R.id.postedVia);
		holder.mServiceIcons = (LinearLayout) v.findViewById(R.id.service_icons);
		holder.mTestFavIcon = (ImageView) v.findViewById(R.id.test_favicon);
		holder.mMediaItems = (LinearLayout) v.findViewById(R.id.media_items);
		holder.mLikeComment = (LinearLayout) v.findViewById(R.id.like_comment);
		holder.mLikeString = (TextView) v.findViewById(R.id.like_string);
		holder.mCommentString = (TextView) v.findViewById(R.id.comment_string);

		v.setTag(holder);
		return v;
	}

	/**
	 * Reads the holder from the view tag, so the view must come from inflateView; every section is
	 * reset or overwritten here because the view may still show a previous activity's data.
	 */
	public void build(LifestreamActivity lifestreamActivity, View view, boolean clickable) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.mLifestreamActivity = lifestreamActivity;

		LifestreamUser user = lifestreamActivity.getUser();

		String displayName = user.getDisplayName();
		String url = user.getBuddyIconUrl();
		// The placeholder goes in first so a recycled view never shows the previous user's icon
		// while the new one loads; without a URL the placeholder stays.
		holder.mIcon.setImageResource(R.drawable.placeholderbuddy);
		if (!StringUtils.isNullOrEmpty(url)) {
			String iconId = user.getUserIconId();
			mImagePool.loadImageFromPool(iconId, url, null, holder.mImagePoolCallbackHandler);
		}

		String profileUrl = user.getProfileUrl();
		// The profile URL is kept in the view tags; the name gets the listener only in clickable
		// mode, while the icon always gets it.
		holder.mIcon.setTag(profileUrl);
		holder.mIcon.setOnClickListener(mFollowDisplayName);
		holder.mName.setTag(profileUrl);
		holder.mName.setText(displayName);
		if (clickable)
			holder.mName.setOnClickListener(mFollowDisplayName);

		List<LifestreamActivity> combinedActivities = lifestreamActivity.getCombinedActivities();
		int len = combinedActivities.size();

		// Old icons are removed first, then one icon is added per combined activity's user; with
		// no combined activities the entry's own user supplies the single icon.
		holder.mServiceIcons.removeAllViews();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				addServiceIcon(combinedActivities.get(i).getUser(), holder.mServiceIcons, holder.mTestFavIcon);
			}
		} else {
			addServiceIcon(user, holder.mServiceIcons, holder.mTestFavIcon);
		}

		View.OnClickListener l = null;
		// In clickable mode the title and body lose their ellipsis and line limit and receive the
		// link listener; otherwise the listener stays null.
		if (clickable) {
			l = mFollowLink;

			holder.mTitle.setEllipsize(null);
			holder.mTitle.setMaxLines(Integer.MAX_VALUE);

			holder.mBody.setEllipsize(null);
			holder.mBody.setMaxLines(Integer.MAX_VALUE);
		}

		Utils.setText(lifestreamActivity.getTitle(), holder.mTitle, l);
		Utils.setText(lifestreamActivity.getBody(), holder.mBody, l);

		// A media view is attached only when the media count and the actual list are both
		// non-empty.
		holder.mMediaItems.removeAllViews();
		if (lifestreamActivity.getMediaCount() > 0) {
			List<LifestreamMediaItem> media = lifestreamActivity.getMedia();
			if (media.size() > 0)
				new LifestreamMediaView(mContext, view, holder.mMediaItems, lifestreamActivity, clickable);
		}

		// Location is treated as valid only for a non-null location with a non-empty name;
		// otherwise the row is collapsed below.
		boolean isValidLocationData = false;
		LifestreamLocation location = lifestreamActivity.getLocation();
		if (location != null) {
			String locationName = location.getName();
			if (!StringUtils.isNullOrEmpty(locationName)) {
				locationName = "at " + locationName;
				holder.mLocation.setText(locationName);
				if (clickable) {
					holder.mLocation.setEllipsize(null);
					holder.mLocation.setMaxLines(Integer.MAX_VALUE);
					if (!mLocationLinkedDisabled) {
						holder.setLocation(location);
						// The movement method is installed only if it is not already
						// LinkMovementMethod, which is what makes the span receive taps.
						MovementMethod m = holder.mLocation.getMovementMethod();
						if (m == null || !(m instanceof LinkMovementMethod))
							holder.mLocation.setMovementMethod(LinkMovementMethod.getInstance());
						holder.mLocation.setTextColor(Globals.sRes.getColor(R.color.location_link));
					}
				}
				isValidLocationData = true;
			}
		}
		// The row is hidden by collapsing its maximum height to 0, and that height is restored on
		// rebind when a location exists.
		if (!isValidLocationData) {
			holder.mLocation.setMaxHeight(0);
		} else {
			holder.mLocation.setMaxHeight(Integer.MAX_VALUE);
		}

		// The like and comment row shows only in the non-clickable form.
		if (!clickable) {
			holder.mLikeComment.setVisibility(View.VISIBLE);
			int likeCount = lifestreamActivity.getLikeCount();
			int commentCount = lifestreamActivity.getCommentCount();
			if (likeCount > 0) {
				String likeString = null;
				if (likeCount > 1)
					likeString = Globals.sRes.getString(R.string.like_string_plural);
				else
					likeString = Globals.sRes.getString(R.string.like_string_singular);
				// With 3 likes the plural pattern is formatted with 3 as argument 0, and with 1
				// like the singular one is; at 0 the branch below runs instead.
				likeString = MessageFormat.format(likeString, likeCount);
				holder.mLikeString.setText(likeString);
				holder.mLikeString.setVisibility(View.VISIBLE);
			} else {
				int visibility = View.GONE;
				// With no likes yet, a plain "like" prompt shows only if the manager allows liking
				// this activity; otherwise the text is hidden.
				if (mLifestreamManager.canLikeActivity(lifestreamActivity)) {
					holder.mLikeString.setText(R.string.like);
					visibility = View.VISIBLE;
				}
				holder.mLikeString.setVisibility(visibility);
			}
			if (commentCount > 0) {
				String commentString = null;
				if (commentCount > 1)
					commentString = Globals.sRes.getString(R.string.comment_string_plural);
				else
					commentString = Globals.sRes.getString(R.string.comment_string_singular);
				commentString = MessageFormat.format(commentString, commentCount);
				holder.mCommentString.setText(commentString);
				holder.mCommentString.setVisibility(View.VISIBLE);
			} else {
				int visibility = View.GONE;
				// Same rule for comments: at 0 a prompt appears only when commenting is allowed.
				if (mLifestreamManager.canCommentOnActivity(lifestreamActivity)) {
					holder.mCommentString.setText(R.string.comment);
					visibility = View.VISIBLE;
				}
				holder.mCommentString.setVisibility(visibility);
			}
		} else {
			holder.mLikeComment.setVisibility(View.GONE);
		}

		// The relative timestamp is always set, while the "via" source line is hidden when the
		// source is null or empty.
		String ts = TimestampManager.getRelativeTimestamp(lifestreamActivity.getTimestamp());
		holder.mTimestamp.setText(ts);
		String postedVia = lifestreamActivity.getSource();
		if (!StringUtils.isNullOrEmpty(postedVia)) {
			holder.mPostedVia.setText("via " + postedVia);
			holder.mPostedVia.setVisibility(View.VISIBLE);
		} else {
			holder.mPostedVia.setVisibility(View.GONE);
		}
	}

	/**
	 * Skips quietly when any argument is null or the user has no service icon URL; the new icon
	 * copies the scale type and layout params of the template favicon view so every added icon
	 * matches it.
	 */
	private void addServiceIcon(LifestreamUser user, LinearLayout ll, ImageView favIcon) {
		if ((user != null) && (ll != null) && (favIcon != null)) {
			String url = user.getServiceIconUrl();
			if (!StringUtils.isNullOrEmpty(url)) {
				ImageView icon = new ImageView(mContext);
				icon.setScaleType(favIcon.getScaleType());
				icon.setLayoutParams(favIcon.getLayoutParams());
				mImagePool.loadImageFromPool(user.getService(), url, icon);
				ll.addView(icon);
			}
		}
	}

	protected abstract void launchLocationLifestream(LifestreamLocation location);

	/**
	 * Opens the URL stored in the clicked view's tag, and records the action even when that tag is
	 * empty.
	 */
	private View.OnClickListener mFollowLink = new View.OnClickListener() {
		public void onClick(View v) {
			String url = (String) v.getTag();
			if (!StringUtils.isNullOrEmpty(url)) {
				Utils.openBrowser(mContext, url);
			}
			Globals.getSession().reportAction("LST:FollowLink");
		}
	};

	private View.OnClickListener mFollowDisplayName = new View.OnClickListener() {
		public void onClick(View v) {
			// intentionally does nothing
		}
	};
}
