package com.fentenex.csa.activities;
import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.mlkit.nl.smartreply.TextMessage;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.FentenexEditText;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.ChatConnectionManager;
import com.fentenex.csa.managers.GeneralManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.rtchagas.pingplacepicker.PingPlacePicker;
import im.ene.toro.widget.Container;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Chat screen for one conversation: sends text, mentions and attachments through the connection
 * manager, pages older messages and handles incoming chat requests.
 */
public class ChatActivity extends FentenexBaseActivity
		implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

	private static final String TAG;

	// UI
	private ProgressBar mProgressBar;
	private ConversationItem mConversation;
	private boolean mDontDisconnectOnPause;
	private int mAttachmentType = 0;
	private Handler mHandler;
	private String mLastSentText, mFilterType;
	private boolean isLoadingMore;

	// Video noLimit Button and Audio record
	private ImageButton mQuickVideo, mQuickAudio;

	// Layout stuff
	private RecyclerView mEmojiKB;
	private LinearLayout mChatTextBar, mChatRequestOverlayLo;
	private FrameLayout mChatActionsBarLO;
	private Button mSend, mAccept, mDecline;
	private FentenexEditText mText;
	private ImageButton mAttachment, mLocation, mChatScroll, mEmoticon;
	private Container mChatRecycler;
	private LinearLayoutManagerFixed mChatLayoutManager;
	private TextView mToolbarTitle;
	private ImageView mToolbarImage;

	/**
	 * History passed to smart reply; only messages sent from this screen are added here.
	 */
	private List<TextMessage> messageList = new ArrayList<>();
	private List<UserLink> mLinks;
	private ChatAdapter mChatAdapter;

	// Business
	private ConversationMessages mConversationMessages;
	private ChatConnectionManager mChatConnectionManager;

	/** Wires up the click, text and scroll listeners of the chat screen */
	private void initButtons() {
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so whitespace-only text is never sent.
				final String temp = mText.getText().toString().trim();
				if (!TextUtils.isEmpty(temp)) {
					googleAnalyticsSendEvent("Conversation", "text", "send");
					mLastSentText = temp;

					// Remember the hashtags used in the sent text
					Matcher matcher = GeneralManager.mTagMatcher.matcher(mLastSentText);
					while (matcher.find()) {
						mGeneralManager.addLastHashtag(matcher.group());
					}

					// Find mentioned users
					if (mLinks != null && mLinks.size() > 0) {
						final StringBuilder stringBuilderRaw = new StringBuilder(temp);
						// The match test reads the untouched trimmed text, so rewrites already
						// made in the builder never decide which later links match.
						for (int i = mLinks.size() - 1; i >= 0; i--) {
							if (temp.contains("@" + mLinks.get(i).getNickname())) {
								changeTagToPattern(mLinks.get(i), stringBuilderRaw);
							}
						}
						mLastSentText = stringBuilderRaw.toString();
						// Links are cleared after every send so mentions from this message cannot
						// be rewritten into the next one.
						mLinks.clear();
					}

					// Construct new message
					final ConversationMessage conversationMessage = new ConversationMessage(UUID.randomUUID().toString(),
							mLastSentText != null ? mLastSentText : "", "chat",
							TimeFormats.FORMATTERUTC.format(new Date()), true, false);

					// Send it through the connection manager
					if (mChatConnectionManager.sendChatMessage(conversationMessage)) {
						if (mConversationMessages != null) {
							mGeneralManager.convertToReadable(conversationMessage);
							Log.w(TAG, "send message " + conversationMessage);
							mConversationMessages.addMessage(conversationMessage, true, false);
							mChatAdapter.notifyDataSetChangedAndSCroll();
							mGeneralManager.playSound(7, 1);
							mText.setText("");
							messageList.add(TextMessage.createForLocalUser(conversationMessage.getText(),
									TimeFormats.FORMATTERX.parseLocalDateTime(conversationMessage.getCreated()).toDate().getTime()));
							if (messageList.size() > 0) {
								generateSmartReply();
							}
						}
					}
				}
			}
		});

		// Bottom chat scroll
		mChatScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The smooth scroll may stop short over a long list; the hard scroll 200 ms later
				// makes sure position 0 is reached.
				mChatRecycler.smoothScrollToPosition(0);
				mChatRecycler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mChatRecycler.scrollToPosition(0);
					}
				}, 200);
			}
		});

		// Send the typing state while the text changes
		mText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				if (mChatConnectionManager != null) {
					if (!TextUtils.isEmpty(cs)) {
						mChatConnectionManager.sendState(ChatState.composing);
						if (mHandler == null) {
							mHandler = new Handler();
						}
						// Each keystroke cancels the pending paused state and schedules a new one,
						// so paused goes out only after the typing delay passes with no change
						// (5000 ms unless the "chat_typing_delay_ms" preference overrides it).
						mHandler.removeCallbacksAndMessages(null);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mChatConnectionManager.sendState(ChatState.paused);
							}
						}, mPreferenceManager.getInt("chat_typing_delay_ms", 5 * 1000));
					} else {
						// Clearing the field sends paused at once but does not cancel a scheduled
						// paused, so a second one may follow.
						mChatConnectionManager.sendState(ChatState.paused);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					closeEmojiKB();
				}
			}
		});

		mText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeEmojiKB();
			}
		});

		mAttachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores clicks while the button is disabled.
				if (!mAttachment.isEnabled()) {
					return;
				}
				final PopupMenu popup = new PopupMenu(ChatActivity.this, v);

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.popup_camera_image:
							// The type is set before the permission check, so it records the
							// chosen action even when the check does not start it right away.
							mAttachmentType = 1;
							if (checkCameraPermission()) {
								takeImage();
							}
							return true;
						case R.id.popup_camera_video:
							mAttachmentType = 2;
							if (checkCameraPermission()) {
								takeVideo();
							}
							return true;
						case R.id.popup_gallery_image:
							mAttachmentType = 3;
							pickImage();
							return true;
						case R.id.popup_gallery_video:
							mAttachmentType = 4;
							pickVideo();
							return true;
						default:
							break;
						}
						return false;
					}
				});

				popup.inflate(R.menu.popupmenu_chat_attachment);
				popup.show();
			}
		});

		// Location
		mLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens only when the check reports both location permissions.
				if (isMultiPermissionGrantedOrRequest(
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })) {

					final PingPlacePicker.IntentBuilder builder = new PingPlacePicker.IntentBuilder();
					builder.setAndroidApiKey(getResources().getString(R.string.google_api_key))
							.setMapsApiKey(getResources().getString(R.string.google_api_key));
					try {
						// Set before the picker launches and pauses this activity; it stays set if
						// building the intent throws.
						mDontDisconnectOnPause = true;
						Intent placeIntent = builder.build(ChatActivity.this);
						// Request code 59 identifies the place picker result.
						startActivityForResult(placeIntent, 59);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		// Emoticon
		mEmoticon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEmojiKB.isShown()) {
					closeEmojiKB();
				} else {
					KeyboardUtils.hideKeyboard(ChatActivity.this);
					openEmojiKB();
				}
			}
		});

		// Quick Video No limit
		if (isMultiPermissionGranted(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO })) {
			setupQuickVideoButton();
		} else {
			mQuickVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// -1 marks a quick video or audio action rather than a menu attachment.
					mAttachmentType = -1;
					if (checkQuickVideoPermission(false)) {
						setupQuickVideoButton();
						mQuickVideo.setOnClickListener(null);
					}
				}
			});
		}

		if (isMultiPermissionGranted(new String[] { Manifest.permission.RECORD_AUDIO })) {
			setupQuickAudio();
		} else {
			mQuickAudio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAttachmentType = -1;
					if (checkAudioPermission()) {
						setupQuickAudio();
						mQuickAudio.setOnClickListener(null);
					}
				}
			});
		}

		mToolbarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
				final Intent i = new Intent(ChatActivity.this, ProfileActivity.class);
				i.putExtra("Profile", new ProfileItem(mConversation));
				final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
				ActivityCompat.startActivity(ChatActivity.this, i, options.toBundle());
			}
		});

		mToolbarTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				googleAnalyticsSendEvent("Conversation", "MiniProfile", null);
				final Intent i = new Intent(ChatActivity.this, ProfileActivity.class);
				i.putExtra("Profile", new ProfileItem(mConversation));
				final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(),
						view.getTop(), view.getWidth(), view.getHeight());
				ActivityCompat.startActivity(ChatActivity.this, i, options.toBundle());
			}
		});

		// Scroll Listener For Pagination of messages
		mChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				final int firstVisibleItemPosition = mChatLayoutManager.findFirstVisibleItemPosition();
				// A null oldest time means no older page is known, so neither paging nor the
				// scroll button is updated.
				if ((mConversation != null) && (mConversationMessages != null) && (mConversationMessages.getmOldestItemTime() != null)) {
					final int messageCount = mConversationMessages.getMessages().size();
					// Loads an older page only with more than 3 messages, the view scrolled past
					// item 3 and no load in flight; the flag blocks a request per scroll event
					// until it is cleared.
					if ((messageCount > 3) && (firstVisibleItemPosition > 3) && !isLoadingMore) {
						// An empty or null filter falls back to "inbox".
						mDataManager.requestConversationMessages(mConversation.getFromUserId(),
								TextUtils.isEmpty(mFilterType) ? "inbox" : mFilterType,
								mConversationMessages.getmOldestItemTime(), false, true,
								mGeneralManager.getLocationManager().getLocation());
						isLoadingMore = true;
						mProgressBar.setVisibility(View.VISIBLE);
					}

					// Scroll button only shown once scrolled past the first messages
					mChatScroll.setVisibility(firstVisibleItemPosition > 10 ? View.VISIBLE : View.GONE);
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			}
		});

		// Chat Message Click, Like Play or view item, etc
		mChatAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(ConversationMessage messageItem, View v) {
				if ((messageItem != null) && (messageItem.getType() != null)) {
					switch (messageItem.getType()) {

					case "image":
					case "one_time_image":
						if (!messageItem.isLoading()) {
							final Album album = new Album(messageItem);
							final Intent i = new Intent(ChatActivity.this, PicturesDisplayActivity.class);
							i.putExtra("Album", album);
							// Own messages use the stored uid, others use the conversation
							// partner's id.
							i.putExtra("UID", messageItem.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId());
							i.putExtra("Rel", "chat");
							final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
							ActivityCompat.startActivity(ChatActivity.this, i, options.toBundle());
						}
						break;

					case "video":
					case "one_time_video":
						if (!messageItem.isLoading()) {
							final Intent i = new Intent(ChatActivity.this, VideoAdsActivity.class);
							// URL is the user media base, then the owner id, the relation
							// parameter, the media id and the video ending.
							i.putExtra("VideoUrl", mPreferenceManager.getString("s3_user_url", "") + (messageItem.isMine() ? mPreferenceManager.getString("uid", "") : mConversation.getFromUserId())
									+ getURLRelParam(3) + messageItem.getText() + getURLEnding("video"));
							i.putExtra("MediaId", messageItem.getText());
							i.putExtra("IsLive", false);
							i.putExtra("Type", 4);
							i.putExtra("Origin", "Chat");
							startActivity(i);
						}
						break;
					}
				}
			}
		});

		// Chat Message LongClick
		mChatAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public void onItemLongClick(ConversationMessage messageItem, View view) {
				// Copies the message text under the clip label "App chat" and confirms with a
				// sound and a toast.
				final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				final ClipData clip = ClipData.newPlainText("App chat", messageItem.getText());
				clipboard.setPrimaryClip(clip);
				mGeneralManager.playSound(-1, 1);
				Toast.makeText(ChatActivity.this, getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
			}
		});

		mAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Action 1 accepts the request and reveals the input bars; 0 declines it.
				mDataManager.requestConversationRequestAction(mConversation.getFromUserId(), 1);
				googleAnalyticsSendEvent("Chat", "Request", "Accept");
				mChatRequestOverlayLo.setVisibility(View.GONE);
				mChatActionsBarLO.setVisibility(View.VISIBLE);
				mChatTextBar.setVisibility(View.VISIBLE);
			}
		});
		mDecline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDataManager.requestConversationRequestAction(mConversation.getFromUserId(), 0);
				googleAnalyticsSendEvent("Chat", "Request", "Decline");
				// Declining closes the chat with a false result.
				finishWithResult(false);
			}
		});
	}

	/** Private custom Interface ClickListeners */
	private interface OnItemClickListener {
		void onItemClick(ConversationMessage item, View v);
	}

	private interface OnItemLongClickListener {
		void onItemLongClick(ConversationMessage item, View v);
	}
}
