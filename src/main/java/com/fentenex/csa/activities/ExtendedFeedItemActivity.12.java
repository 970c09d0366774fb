package com.fentenex.csa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.smartreply.SmartReplyGenerator;
import com.google.mlkit.nl.smartreply.SmartReplySuggestion;
import com.google.mlkit.nl.smartreply.SmartReplySuggestionResult;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.csa.managers.GeneralManager;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one feed item with its likes and comments. The mention interfaces serve the comment box,
 * which also offers on-device smart reply suggestions.
 */
public class ExtendedFeedItemActivity extends FentenexBaseActivity
		implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

	private static final String TAG;

	private FeedItem mFeedItem;

	private ProgressBar mAttachmentProgressBar;
	private MentionsEditText mCommentEditText;
	private SmartReplyGenerator smartReply;
	private SmartReplyAdapter mSmartReplyAdapter;
	private RecyclerView mSmartReplyRecycler;
	private ImagePicker mImagePicker;
	private CameraImagePicker mImageCameraPicker;
	private VideoPicker mVideoPicker;
	private CameraVideoPicker mVideoCameraPicker;
	private String mPickerPath;
	private ImageButton mCommentSend;
	private List<TextMessage> messageList = new ArrayList<>();
	private List<String> mSmartReplyMessagesList = new ArrayList<>();
	private View header;

	private String mMyUid;


	/**
	 * Adds a profile image (with the possibility of a team image on top) to the passed ImageView.
	 *
	 * @param profileImage the view of which to set the profileImage
	 * @param teamImage    the view of which to set the team image
	 * @param feedItem      user and team information
	 * @param pictureSuffix appended to the picture id in the image url
	 */
	private void addProfileImage(ImageView profileImage, ImageView teamImage, final FeedItem feedItem,
								 String pictureSuffix) {

		//set team image
		if (!TextUtils.isEmpty(feedItem.getTeamId()) && !feedItem.getTeamId().equalsIgnoreCase("null")) {
			teamImage.setVisibility(View.VISIBLE);
			GlideApp.with(this)
					.asDrawable()
					.error(com.fentenex.csa.R.color.grey3)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.centerInside()
					.transition(DrawableTransitionOptions.withCrossFade())
					.load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" +
							feedItem.getTeamId() + "/image_t_xxs.png")
					.into(teamImage);
		} else {
			// INVISIBLE rather than GONE keeps the team badge's space in the layout.
			teamImage.setVisibility(View.INVISIBLE);
		}

		//set image
		if (TextUtils.isEmpty(feedItem.getUserId()) ||
				TextUtils.isEmpty(feedItem.getPictureId()) ||
				feedItem.getPictureId().equalsIgnoreCase("null")) {
			profileImage.setImageResource(com.fentenex.csa.R.drawable.ic_profileimage_feed);
		} else {
			// The URL is the "s3_user_url" preference + userId + "/profile/" + pictureId + suffix.
			// For example, user "u1", picture "p9" and suffix "_t.jpg" give base +
			// "u1/profile/p9_t.jpg".
			GlideApp.with(this)
					.asDrawable()
					.error(com.fentenex.csa.R.drawable.ic_profileimage_feed)
					.placeholder(com.fentenex.csa.R.drawable.ic_profileimage_feed)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.circleCrop()
					.transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
					.load(mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + "/profile/" +
							feedItem.getPictureId() + pictureSuffix)
					.into(profileImage);
		}

		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception while building or starting the profile screen is printed, and the
				// tap then does nothing.
				try {
					Intent i = new Intent(ExtendedFeedItemActivity.this,
							feedItem.getUserId().equals(mMyUid) ? ProfileMyActivity.class : ProfileActivity.class);
					i.putExtra("FeedItem", feedItem);

					//Scale animation for transition to profile
					ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
							v.getLeft(),
							v.getTop(),
							v.getWidth(),
							v.getHeight());

					ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		//Only for guests
		if (GeneralManager.isGuest) {
			// A View keeps a single click listener, so for guests this replaces the
			// profile-opening listener set above.
			profileImage.setOnClickListener(onGuestClickListener);
		}
	}

	private void pickImage() {
		mImagePicker = new ImagePicker(this);
		mImagePicker.setDebugglable(true);
		// Request id 1234 tags this gallery pick.
		mImagePicker.setRequestId(1234);
		// Picked images are limited to 1080 by 1080.
		mImagePicker.ensureMaxSize(1080, 1080);
		mImagePicker.shouldGenerateMetadata(true);
		mImagePicker.shouldGenerateThumbnails(false);
		mImagePicker.setImagePickerCallback(imageChooserListener);
		mImagePicker.setCacheLocation(400);
		mImagePicker.pickImage();
	}

	private void takeImage() {
		mImageCameraPicker = new CameraImagePicker(this);
		mImageCameraPicker.setDebugglable(true);
		mImageCameraPicker.ensureMaxSize(1080, 1080);
		mImageCameraPicker.shouldGenerateMetadata(true);
		mImageCameraPicker.shouldGenerateThumbnails(false);
		mImageCameraPicker.setImagePickerCallback(imageChooserListener);
		mImageCameraPicker.setCacheLocation(400);
		// The path returned by the camera picker is kept in mPickerPath. The captured image is
		// written to that location.
		mPickerPath = mImageCameraPicker.pickImage();
	}

	private void pickVideo() {
		mVideoPicker = new VideoPicker(this);
		mVideoPicker.shouldGenerateMetadata(true);
		mVideoPicker.shouldGeneratePreviewImages(true);
		mVideoPicker.setCacheLocation(400);
		mVideoPicker.setVideoPickerCallback(videoChooserListener);
		mVideoPicker.pickVideo();
	}

	private void takeVideo() {
		mVideoCameraPicker = new CameraVideoPicker(this);
		mVideoCameraPicker.shouldGenerateMetadata(true);
		mVideoCameraPicker.setCacheLocation(400);
		mVideoCameraPicker.shouldGeneratePreviewImages(true);
		Bundle bundle = new Bundle();
		// EXTRA_VIDEO_QUALITY 0 asks the camera app for low-quality video.
		bundle.putInt(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		mVideoCameraPicker.setExtras(bundle);
		mVideoCameraPicker.setVideoPickerCallback(videoChooserListener);
		// The path returned by the camera picker is kept in mPickerPath as well.
		mPickerPath = mVideoCameraPicker.pickVideo();
	}

	private void handleUploadError(String errorMessage) {
		showShutterMessage(getString(com.fentenex.csa.R.string.an_error_occurred),
				errorMessage,
				0,
				0,
				null,
				null,
				null);
		// Send is re-enabled and the progress bar hidden so the user can try again after a failed
		// upload.
		this.mCommentSend.setEnabled(true);
		this.mAttachmentProgressBar.setVisibility(View.GONE);
	}

	//---functions for smart reply---
	private void generateSmartReply() {
		// The whole messageList is passed as the conversation context.
		smartReply.suggestReplies(messageList)
				.addOnSuccessListener(new OnSuccessListener() {
					@Override
					public void onSuccess(Object o) {
						SmartReplySuggestionResult result = (SmartReplySuggestionResult) o;
						if (result.getStatus() == SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE) {
							// This conversation's language isn't supported by the model.
							Log.e(TAG, "suggestion STATUS_NOT_SUPPORTED_LANGUAGE");
						} else if (result.getStatus() == SmartReplySuggestionResult.STATUS_SUCCESS) {
							// A new list instance is assigned. The adapter reads the field on
							// every call, so it sees the new list after the notify below. An empty
							// result hides the suggestion row. An unsupported language leaves
							// earlier suggestions unchanged.
							mSmartReplyMessagesList = new ArrayList<>();
							for (SmartReplySuggestion suggestion : result.getSuggestions()) {
								mSmartReplyMessagesList.add(suggestion.getText());
								Log.e(TAG, "suggestion added " + suggestion.getText());
							}
							mSmartReplyRecycler.setVisibility(mSmartReplyMessagesList.size() > 0 ? View.VISIBLE : View.GONE);
							mSmartReplyAdapter.notifyDataSetChanged();
						}
					}
				})
				.addOnFailureListener(
						new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								Log.e(TAG, "suggestion exception " + e);
							}
						});
	}

	/**
	 * Lists the header row followed by every entry of mFeedItem's comments, so list position n
	 * shows comment n - 1.
	 */
	private class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int VIEW_HEADER = 0;
		private static final int VIEW_COMMENT = 1;
		private static final int VIEW_COCOMMENT = 2;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == VIEW_HEADER) {
				// The same header View instance is returned every time. A View can have only one
				// parent, so this relies on getItemCount reserving exactly one header slot.
				return new HeaderViewHolder(header);
			}

			View v;
			RecyclerView.ViewHolder vh;

			v = LayoutInflater.from(parent.getContext()).inflate(com.fentenex.csa.R.layout.item_comment, parent, false);
			vh = new CommentViewHolder(v);

			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Only rows of type VIEW_COMMENT are filled here. Header and co-comment rows return
			// without binding.
			if (getItemViewType(position) != VIEW_COMMENT) {
				return;
			}

			// position 0 is the header
			Comment comment = mFeedItem.getComments().get(position - 1);

			Log.d(TAG, "position = " + position + " type=" + ((comment.getParentId() != null) ? "CoComment" : "Comment"));

			buildComment((CommentViewHolder) holder, comment, position);
		}


		@Override
		public int getItemCount() {
			//add header to the item count
			return (mFeedItem != null && mFeedItem.getComments() != null) ? mFeedItem.getComments().size() + 1 : 1;
		}


		/**
		 * Co-comments also sit in the flat comments list. Removing a comment first unlinks it from
		 * its parent's co-comment list, then drops its own co-comments and finally the comment
		 * itself. A full refresh follows because several positions can shift at once.
		 */
		public void removeItem(Comment comment) {
			if (comment.getParentComment() != null) {
				comment.getParentComment().getCoComments().remove(comment);
			}
			if (comment.getCoComments() != null) {
				for (Comment cocomment : comment.getCoComments()) {
					mFeedItem.getComments().remove(cocomment);
				}
			}
			mFeedItem.getComments().remove(comment);

			notifyDataSetChanged();
		}

	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Grid of profile images for the first likes of the feed item. Tapping one opens that user's
	 * profile, or the own-profile screen for the current user.
	 */
	private class LickAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mFeedItem != null && mFeedItem.getLikes() != null) {
				// At most 6 likes are shown. With 10 likes the count is 6; with 4 it is 4. subList
				// is a view over the original list, not a copy.
				List<ProfileItem> likes = (mFeedItem.getLikes().size() >= 6) ?
						mFeedItem.getLikes().subList(0, 6) :
						mFeedItem.getLikes();
				return likes.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int i) {
			// This has the same cap as getCount, so any position it receives is below 6. It
			// assumes getLikes is non-null, which holds because getCount returns 0 otherwise.
			List<ProfileItem> likes = (mFeedItem.getLikes().size() >= 6) ?
					mFeedItem.getLikes().subList(0, 6) :
					mFeedItem.getLikes();
			return likes.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ProfileItem like = (ProfileItem) getItem(position);

			// An inflated row is reused when the list hands one back.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ExtendedFeedItemActivity.this);
				convertView = inflater.inflate(com.fentenex.csa.R.layout.item_lick_image, parent, false);
			}

			ImageView likeImage = convertView.findViewById(com.fentenex.csa.R.id.item_lick_image);

			//set image
			if (TextUtils.isEmpty(like.getUserId()) ||
					TextUtils.isEmpty(like.getPictureId())) {
				likeImage.setImageResource(com.fentenex.csa.R.drawable.ic_profileimage_feed);
			} else {
				GlideApp.with(ExtendedFeedItemActivity.this)
						.asDrawable()
						.error(com.fentenex.csa.R.drawable.ic_profileimage_feed)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.circleCrop()
						.transition(DrawableTransitionOptions.withCrossFade())
						.load(mPreferenceManager.getString("s3_user_url", "") + like.getUserId() + "/profile/" +
								like.getPictureId() + "_t.jpg")
						.into(likeImage);
			}

			// The listener is set on every call because a recycled convertView still carries the
			// previous like's listener.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ExtendedFeedItemActivity.this,
							like.getUserId().equals(mMyUid) ? ProfileMyActivity.class : ProfileActivity.class);
					i.putExtra("Profile", like);

					//Scale animation for transition to profile
					ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
							v.getLeft(),
							v.getTop(),
							v.getWidth(),
							v.getHeight());

					ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());
				}
			});
			//Only for guests
			if (GeneralManager.isGuest) {
				convertView.setOnClickListener(onGuestClickListener);
			}

			return convertView;
		}
	}

	private class SmartReplyAdapter extends RecyclerView.Adapter<SmartReplyAdapter.MessageViewHolder> {

		@Override
		public SmartReplyAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(com.fentenex.csa.R.layout.item_smart_reply, parent, false);
			return new MessageViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SmartReplyAdapter.MessageViewHolder holder, int position) {
			holder.bind(mSmartReplyMessagesList.get(position));
		}

		@Override
		public int getItemCount() {
			return mSmartReplyMessagesList.size();
		}

		class MessageViewHolder extends RecyclerView.ViewHolder {
			private final TextView text;

			MessageViewHolder(View itemView) {
				super(itemView);
				this.text = itemView.findViewById(com.fentenex.csa.R.id.item_smart_reply);
			}

			private void bind(String str) {
				this.text.setText(str);
				this.text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Tapping a suggestion replaces whatever is in the comment box instead of
						// appending.
						mCommentEditText.setText(str);
					}
				});
			}
		}
	}

	//---End of Smart Reply---

	private void StartPostActivity(final View v, FeedItem feedItem, boolean value) {
		Intent i = new Intent(this, PostActivity.class)
				.putExtra("FeedItem", feedItem)
				.putExtra("isEditMode", value);

		//Scale animation for transition to the post screen
		ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
				v.getLeft(),
				v.getTop(),
				v.getWidth(),
				v.getHeight());

		// The post and share screens both use request code 9305, so the result cannot tell them
		// apart by code.
		ActivityCompat.startActivityForResult(this, i, 9305, options.toBundle());
	}

	private void StartSharePostActivity(final View v, FeedItem feedItem, boolean value) {
		Intent i = new Intent(this, PostShareActivity.class)
				.putExtra("FeedItem", feedItem)
				.putExtra("isEditMode", value);

		//Scale animation for transition to the share screen
		ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v,
				v.getLeft(),
				v.getTop(),
				v.getWidth(),
				v.getHeight());

		ActivityCompat.startActivityForResult(this, i, 9305, options.toBundle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This returns true without inflating anything, so no menu items are added here.
		return true;
	}
}
