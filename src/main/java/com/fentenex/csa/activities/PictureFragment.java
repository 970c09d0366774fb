/*
 * Shows one picture full screen with like and comment counts and buttons, for either a post or
 * profile picture or a group media item, depending on which factory built the fragment.
 * onCreateView reads the arguments, builds the image URL and loads it, then wires the buttons. For
 * a post picture it wraps the Picture in a FeedItem and asks the data manager for its metadata.
 * The resolved FeedItem comes back over EventBus while the fragment is resumed, and its like and
 * comment state is copied into the Picture before the row is redrawn. Tapping the image hides or
 * shows the action bar together with the like/comment row.
 */
package com.fentenex.csa.activities;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.github.piasy.biv.view.BigImageView;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.Picture;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PictureFragment extends Fragment {

	private static final String TAG = "PictureFragment";

	private Picture mPicture;
	private GroupMedia mMedia;
	private FeedItem mFeedItem;
	/**
	 * When true, the like/comment row stays hidden, tapping never toggles it, and the image URL
	 * ends in "_r160.png" instead of ".jpg".
	 */
	private boolean isProfileImage;
	private boolean isGroupMedia;
	/**
	 * Source tag compared against "chat", "group-chat", "group-image", "comment",
	 * "profile-gallery", "profile-image" and "post" to choose the URL, the visible actions and
	 * what the buttons open.
	 */
	private String mRel;
	/**
	 * Owner uid, set only on the picture path; updateUI compares it with the stored "uid"
	 * preference to block liking one's own post.
	 */
	private String mUid;

	/**
	 * True while the action bar and the like/comment row are hidden; it starts false, so both
	 * begin visible.
	 */
	private boolean isHiddenActions;

	private BigImageView mPhotoView;
	private TextView mLikeNum;
	private TextView mCommentNum;

	private ConstraintLayout mLickCommentLo;
	private LottieAnimationView mLike;
	private ImageView mComment;

	/**
	 * Builds a fragment for a post or profile picture; the Picture travels serialized in the
	 * arguments, so the fragment works on its own deserialized instance.
	 */
	public static PictureFragment newInstance(Picture picture, String rel, String uid, boolean isProfileImage){
		PictureFragment mInstance = new PictureFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("picture", picture);
		bundle.putString("rel", rel);
		bundle.putString("uid", uid);
		bundle.putBoolean("isProfileImage", isProfileImage);
		mInstance.setArguments(bundle);
		return mInstance;
	}

	/**
	 * Builds a fragment for group media; no uid is passed and the "isGroupMedias" key routes
	 * instantiateData to the media branch, leaving mPicture and mFeedItem null.
	 */
	public static PictureFragment newInstance(GroupMedia media, String rel){
		PictureFragment mInstance = new PictureFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("media", media);
		bundle.putString("rel", rel);
		bundle.putBoolean("isProfileImage", false);
		bundle.putBoolean("isGroupMedias", true);
		mInstance.setArguments(bundle);
		return mInstance;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The action bar belongs to the activity, so a page that becomes visible while actions are
		// hidden flips them back to shown rather than starting with a hidden bar.
		if (isVisibleToUser && isHiddenActions){
			switchHiddenState();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_picture, null);

		// Order matters: initUI needs mRel, mUid and mPicture or mMedia from instantiateData, and
		// initButtons needs the views that initUI looks up.
		instantiateData();
		initUI(mView);
		initButtons();

		// Subscribe for metas to be resolved for the post
		if (mFeedItem != null && !TextUtils.isEmpty(mFeedItem.getId())
			&& !isProfileImage && (mRel.equals("profile-gallery") || mRel.equals("profile-image") || mRel.equals("post")))
			FentenexBaseActivity.mDataManager.requestMediaMetaData(mFeedItem);
		else if (mRel.equals("comment"))
			updateUI();

		return mView;
	}

	@Override
	public void onActivityCreated (@Nullable Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);


	}

	@Override
	public void onStart() {
		super.onStart();


	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means metadata answers that arrive while
		// the fragment is not resumed are not handled here.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.w(TAG, "onDestroyView");
		super.onDestroyView();
	}

	/**
	 * Only an event whose id equals the current FeedItem id is applied. updateUI reads the counts
	 * from mPicture, not mFeedItem, so the liked flag and both counts are copied into mPicture
	 * first.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(FeedItem item) {
		if (item != null && item.getId() != null && mFeedItem != null && item.getId().equals(mFeedItem.getId())){
			mFeedItem = item;
			if (mPicture != null) {
				mPicture.setIsLiked(item.isLicked());
				mPicture.setLikesNum(mFeedItem.getLicksNumber());
				mPicture.setCommentsNum(mFeedItem.getCommentNumber());
			}
			updateUI();
		}
	}

	/**
	 * Reads the factory arguments; a missing "uid" becomes "empty", and on the group media path
	 * mFeedItem stays null, which skips the metadata request in onCreateView.
	 */
	private void instantiateData(){
		mRel = getArguments().getString("rel");		//used to distinguish between source of data (post, event, profile etc)
		isProfileImage = getArguments().getBoolean("isProfileImage", false);
		isGroupMedia = getArguments().getBoolean("isGroupMedias", false);
		if (isGroupMedia){
			mMedia = (GroupMedia) getArguments().getSerializable("media");
		} else {
			mPicture = (Picture) getArguments().getSerializable("picture");		//Picture holder to pass to FeedItem implementation instance for like/comment
			mUid = getArguments().getString("uid", "empty");					//Owner of post
			// This FeedItem's id is what onMessageEvent matches incoming events against, and the
			// like and comment buttons pass it on.
			mFeedItem = new FeedItem(mPicture, mUid);
		}
	}

	private void initUI(View rootView){

		mPhotoView = rootView.findViewById(R.id.image_photo);

		mLikeNum = rootView.findViewById(R.id.image_lick_text_num);
		mCommentNum = rootView.findViewById(R.id.image_comment_text_num);

		mLickCommentLo = rootView.findViewById(R.id.image_lick_comment_lo);
		mLike = rootView.findViewById(R.id.image_like);
		mComment = rootView.findViewById(R.id.image_comment);

		String url_string;
		// Group URL is the stored "s3_user_url" base, the rel segment for 4, the group id, "/",
		// the media id and the image ending; the post URL instead uses the owner uid, the segment
		// for mRel, the image id and a profile or full-size suffix.
		if (isGroupMedia){
			url_string = FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") 		//	Group-Feed Picture Url
					+ FentenexBaseActivity.getURLRelParam(4) + mMedia.getGroupId() + "/"
					+ mMedia.getMediaId() + FentenexBaseActivity.getURLEnding("image");
		}else {
			url_string = MainActivity.mPreferenceManager.getString("s3_user_url", "")							//	Post Picture Url
					+ mUid + FentenexBaseActivity.getURLRelParam(mRel) + mPicture.getImageId()
					+ (isProfileImage ? "_r160.png" : ".jpg");
		}
		mPhotoView.showImage(Uri.parse(url_string));

		updateUI();
	}

	private void updateUI(){
		// Counts fall back to 0 when there is no Picture, as on the group media path.
		if (!mRel.equals("chat") && !mRel.equals("group-chat") && !mRel.equals("group-image") && !isProfileImage) {
			mLickCommentLo.setVisibility(View.VISIBLE);

			mLikeNum.setText(FentenexBaseActivity.getNumberString((mPicture != null ? mPicture.getLicksNum() : 0)));
			mCommentNum.setText(FentenexBaseActivity.getNumberString((mPicture != null ? mPicture.getCommentsNum() : 0)));

			// Three like states: the owner sees a disabled icon, a liked post shows the disabled
			// clicked icon, and otherwise the button is enabled with the plain icon.
			if (mUid.equals(FentenexBaseActivity.mPreferenceManager.getString("uid", "")) ){		//If user is the owner of post
				mLike.setEnabled(false);
				mLike.setImageResource(R.drawable.ic_lick_white_disabled);
			} else {
				if (mFeedItem != null && mFeedItem.isLicked()) {
					mLike.setEnabled(false);
					mLike.setImageResource(R.drawable.ic_like_white_m_clicked);
				} else {
					mLike.setEnabled(true);
					mLike.setImageResource(R.drawable.ic_like_white_m);
				}
			}

		} else
			mLickCommentLo.setVisibility(View.INVISIBLE);
	}

	private void initButtons(){
		mPhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchHiddenState();
			}
		});

		mLikeNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The likers list opens only when the count is above zero; for "comment" it uses
				// state 5 with the count and public id of the host's comment item, otherwise state
				// 4 with the post's count and id.
				if (mFeedItem.getLicksNumber() > 0) {

					((FentenexBaseActivity) getActivity()).googleAnalyticsSendPostEvent(
							"Post_Like",
							mFeedItem.getId(),
							"Media_View",
							mFeedItem.getMediaType(),
							0, null);

					Intent intent;
					if (mRel.equals("comment")){
						intent = new Intent(getActivity(), UserListGeneralActivity.class);
						intent.putExtra("State", 5);
						intent.putExtra("Count", ((PicturesDisplayActivity) getActivity()).getmCommentItem().getLikesNum());
						intent.putExtra("Id", ((PicturesDisplayActivity) getActivity()).getmCommentItem().getPublicId());
						ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
								view,
								0, 0,
								view.getWidth(),
								view.getHeight());

						ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
					} else {
						intent = new Intent(getActivity(), UserListGeneralActivity.class);
						intent.putExtra("State", 4);
						intent.putExtra("Count", mFeedItem.getLicksNumber());
						intent.putExtra("Id", mFeedItem.getId());
						ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
								view,
								0, 0,
								view.getWidth(),
								view.getHeight());

						ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
					}
				}
			}
		});

		mCommentNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("ImageViewer",
						"Goto ExtendedPost", "feed");

				Intent intent = new Intent(getActivity(), ExtendedFeedItemActivity.class);

				// For "comment" a fresh FeedItem is built from the comment's feed item id with
				// classification 2 instead of passing mFeedItem.
				intent.putExtra("FeedItem", mRel.equals("comment") ? new FeedItem(((PicturesDisplayActivity) getActivity()).getmCommentItem().getFeedItemId(), (short) 2) : mFeedItem);
				intent.putExtra("CommentMode", 1);			//Pass packaged feedItem and make the comment opened at start

				intent.putExtra("RebuildLayout", true);
				ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
						view,
						0, 0,
						view.getWidth(),
						view.getHeight());
				ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

			}
		});

		mComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("ImageViewer",
						"Goto ExtendedPost", "feed");

				Intent intent = new Intent(getActivity(), ExtendedFeedItemActivity.class);
				intent.putExtra("FeedItem", mFeedItem);
				intent.putExtra("CommentMode", 2);				//Pass packaged feedItem and make the comment opened at start
				intent.putExtra("RebuildLayout", true);
				ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
						view,
						0, 0,
						view.getWidth(),
						view.getHeight());
				ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

			}
		});

		// Once the like animation finishes, updateUI redraws the button, replacing the animation
		// with the liked icon.
		mLike.addAnimatorListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				updateUI();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		mLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The like is applied locally before the request: the count is raised by one and
				// the flag set, so a second tap on the same post does nothing, and
				// setClickable(false) blocks taps while the animation plays.
				if (!mFeedItem.isLicked()) {								//check for only one like per post

					mLike.setClickable(false);


					mFeedItem.setLicksNumber(mFeedItem.getLicksNumber() + 1);
					mFeedItem.setLiked(true);

					((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("ImageViewer",
							"LikeBtn", "feed");

					FentenexBaseActivity.mGeneralManager.playSound(10, 1);

					mLike.setAnimation("anim_like.json");
					mLike.playAnimation();

					// A comment like goes out with the host's comment item, its parent id and the
					// feed item's classification; any other like sends the FeedItem itself.
					if (mRel.equals("comment") && ((PicturesDisplayActivity) getActivity()).mCommentItem != null )
						FentenexBaseActivity.mDataManager.requestLike(((PicturesDisplayActivity) getActivity()).mCommentItem, ((PicturesDisplayActivity) getActivity()).mCommentItem.getParentId(), mFeedItem.getClassification());
					else
						FentenexBaseActivity.mDataManager.requestLike(mFeedItem);

					// Mirrors the new like state into the Picture because updateUI reads the
					// counts from it.
					mPicture.setLikesNum(mFeedItem.getLicksNumber());		//Update picture Holder passed to the instance
					mPicture.setIsLiked(true);

				}
			}
		});

		// Guest mode swaps in the host's guest listener for all four action views; this has to run
		// after the listeners above, since each setOnClickListener call replaces the previous one,
		// while the photo tap still toggles.
		if (GeneralManager.isGuest) {
			mLikeNum.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
			mCommentNum.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
			mComment.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
			mLike.setOnClickListener(((FentenexBaseActivity) getActivity()).onGuestClickListener);
		}
	}

	private void switchHiddenState(){
		// The flag only flips when an action bar exists and the page shows actions, so chat,
		// group image and profile image pages never change state.
		if ((AppCompatActivity) getActivity() != null &&
				((AppCompatActivity) getActivity()).getSupportActionBar() != null && !mRel.equals("chat") && !mRel.equals("group-chat") && !mRel.equals("group-image") && !isProfileImage){
			// Showing and hiding act on the activity's action bar, so the change is seen on every
			// page until setUserVisibleHint resets it.
			if (isHiddenActions) {
				mLickCommentLo.setVisibility(View.VISIBLE);
				((AppCompatActivity) getActivity()).getSupportActionBar().show();
			} else {
				mLickCommentLo.setVisibility(View.INVISIBLE);
				((AppCompatActivity) getActivity()).getSupportActionBar().hide();
			}
			isHiddenActions = !isHiddenActions;
		}
	}

}
