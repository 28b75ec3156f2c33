/*
 * Shows chat messages in a RecyclerView. Each row is a ViewHolder that bind fills from a
 * JsonMessage: user name, text, an optional thumbnail, the like count and a time. Taps go three
 * ways. A tap on the name calls back into the hosting ChatActivity. A tap on the image opens
 * FullScreenImageActivity. Taps on the row or the star go to the OnItemClickListener given through
 * setOnItemClickListener. The star icon's tag holds the like state; bind and the star tap both set
 * it, so onStarClick fires at most once while a message is bound.
 */
package com.larvalabs.myapps.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.myapps.R;
import com.larvalabs.myapps.activity.ChatActivity;
import com.larvalabs.myapps.activity.FullScreenImageActivity;
import com.larvalabs.myapps.model.JsonMessage;
import com.larvalabs.myapps.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

/**
 * Rows are read by position from mData, the list kept by the parent list adapter.
 */
public class ChatAdapter extends AbstractListAdapter<JsonMessage, ChatAdapter.ViewHolder> {

	/**
	 * Tag value on the star icon meaning the bound message is already liked; any other tag lets a
	 * star tap go through.
	 */
	private static final String ALREADY_LIKED = "Already Liked";
	/**
	 * Used to inflate, look up strings and start activities; the username and image taps cast it
	 * to ChatActivity and to Activity, so it must be such an activity.
	 */
	private final Context mContext;

	private final LayoutInflater mInflater;

	private OnItemClickListener mOnItemClickListener;

	public ChatAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
		// Inflates with attachToRoot false so the RecyclerView adds the row itself.
		return new ViewHolder(mInflater.inflate(R.layout.list_item_chat, viewGroup, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		viewHolder.bind(mData.get(position));
	}

	public void setOnItemClickListener(OnItemClickListener listener){
		mOnItemClickListener = listener;
	}

	public interface OnItemClickListener{
		void onItemClick(JsonMessage message);
		void onStarClick(JsonMessage message);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Message last given to bind; every click handler reads it, so a tap acts on whatever
		 * message the recycled row shows now.
		 */
		private JsonMessage mMessage;

		private final TextView mUsername;
		private final TextView mContent;
		private TextView mTimestampView;
		private final ImageView mImageView;
		private View mStarContainer;
		private ImageView mStarIcon;
		private TextView mStarCountTextView;
		private final SimpleDateFormat format = new SimpleDateFormat("dd-M-yyyy hh:mm:ss", Locale.ENGLISH);

		public ViewHolder(View v) {
			super(v);
			mStarContainer = v.findViewById(R.id.star_container);
			mStarIcon = (ImageView) v.findViewById(R.id.starIcon);
			mStarCountTextView = (TextView) v.findViewById(R.id.star_count);
			mUsername = (TextView) v.findViewById(R.id.username);
			mUsername.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ChatActivity) mContext).onUsernameTouchEvent(mMessage);
				}
			});
			mTimestampView = (TextView) v.findViewById(R.id.timestamp);
			mContent = (TextView) v.findViewById(R.id.content);
			mImageView = (ImageView) v.findViewById(R.id.image);
			mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Util.log("Image clicked...");
					Intent fullScreenImageIntent = new Intent(mContext, FullScreenImageActivity.class);
					fullScreenImageIntent.putExtra(FullScreenImageActivity.EXTRA_IMAGE_URL, mMessage.imageUrl);
					fullScreenImageIntent.putExtra(FullScreenImageActivity.EXTRA_THUMBNAIL_URL, mMessage.imageThumbUrl);
					// On API 21 and later the tapped thumbnail becomes a shared element named by
					// transition_full_screen_image; older versions just start the activity.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						String transitionName = mContext.getString(R.string.transition_full_screen_image);
						ActivityOptionsCompat options = ActivityOptionsCompat
								.makeSceneTransitionAnimation((Activity) mContext, view, transitionName);
						ActivityCompat.startActivity((Activity) mContext, fullScreenImageIntent, options.toBundle());
					} else {
						mContext.startActivity(fullScreenImageIntent);
					}
				}
			});
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mOnItemClickListener != null){
						mOnItemClickListener.onItemClick(mMessage);
					}
				}
			});

			mStarContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap counts only once per message. The tag is set to ALREADY_LIKED here, and
					// the message is marked liked so that bind sets the tag again.
					if(mOnItemClickListener != null && !ALREADY_LIKED.equals(mStarIcon.getTag())){
						// Toggle display and update by callback into calling activity
						mStarIcon.setImageResource(R.drawable.ic_star_fill);
						mStarIcon.setTag(ALREADY_LIKED);
						// These edit the shared JsonMessage object, so a later bind of the same
						// message shows it as liked with the raised count.
						mMessage.userDidLike = true;
						mMessage.likeCount += 1;
						updateLikeCount(mMessage);
						mOnItemClickListener.onStarClick(mMessage);
					}
				}
			});

		}

		public void bind(JsonMessage message){
			mMessage = message;
			mUsername.setText(message.user.username);
			mContent.setText(message.message);

			// Mark this message as liked by the user if applicable
			mStarIcon.setImageResource(R.drawable.ic_star_normal);
			if (message.userDidLike) {
				Util.log("User did like message " + message.id);
				mStarIcon.setImageResource(R.drawable.ic_star_fill);
			}
			mStarIcon.setTag(null);
			if (message.imageUrl != null) {
				mImageView.setVisibility(View.VISIBLE);
				// The row shows only the thumbnail URL; the full image URL is passed on only when
				// the image is tapped.
				ImageLoader.getInstance().displayImage(message.imageThumbUrl, mImageView);
			} else {
				mImageView.setVisibility(View.GONE);
			}

			updateLikeCount(message);

			// The tag is replaced on every bind, so a recycled holder accepts one star tap again
			// unless the user already liked the message.
			mStarIcon.setTag(message.userDidLike ? ALREADY_LIKED : message.likeCount);

			// Messages not marked local get the default time zone's offset at that instant added;
			// local ones are used as they are. For example, in a zone at UTC+2 the offset is
			// 7,200,000 ms, so a 10:00 time becomes 12:00 before it is formatted.
			Calendar cal = Calendar.getInstance();
			Util.log("Local message?" + mMessage.localMessage);
			long offset = mMessage.localMessage ? 0 : TimeZone.getDefault().getOffset(mMessage.createDate.getTime());
			cal.setTimeInMillis(mMessage.createDate.getTime() + offset);
			CharSequence timestamp = Util.formatSmartDate(mContext, new DateTime(cal));
			mTimestampView.setText(timestamp);
		}

		private void updateLikeCount(JsonMessage message){
			String likeCountText;
			// Caps the shown count: 10000 prints as 9999+, 9999 prints as 9999.
			if (message.likeCount > 9999) {
				likeCountText = "9999+";
			} else {
				likeCountText = String.valueOf(message.likeCount);
			}
			mStarCountTextView.setText(likeCountText);
		}

		public TextView getUsername() {
			return mUsername;
		}

		public TextView getContent() {
			return mContent;
		}

		@Override
		public String toString() {
			return "ViewHolder{" + mUsername.getText() + ", " + mContent.getText() + "}";
		}

	}

}
