package com.fentenex.csa.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.libraries.places.api.model.Place;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.ChatConnectionManager;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.rtchagas.pingplacepicker.PingPlacePicker;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Group chat screen. It also acts as the mention and hashtag query receiver for the input field,
 * and it shows the suggestion list in mUserRecycler. While resumed it takes in-process service
 * broadcasts, and EventBus delivers model events to it on the main thread.
 */
public class GroupChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener,
        SuggestionsVisibilityManager {

    private static final String TAG;

    private ChatConversationItem  mConversation;
    private ConversationMessages  mConversationMessages;
    private GroupChatAdapter      mChatAdapter;

    private ProgressBar mProgressBar;

    private BroadcastReceiver mSeserviceReceiver;

    private ChatConnectionManager mChatConnectionManager;

    /**
     * When true, onPause keeps the XMPP connection open. onActivityResult clears it on every path
     * except the successful media picker results (3111, 4222, 5333, 6444).
     */
    private boolean mDontDisconnectOnPause;

    private RecyclerView mUserRecycler;
    private PersonMentionAdapter mUserAdapter;
    private QueryToken mCurrentQueryToken;

    private boolean mIsAdmin;

    private Handler mHandler;

    private RecyclerView mEmojiKB;

    /**
     * While set, onResume does not refetch group messages and Back asks before leaving. Only the
     * fallback branch of onActivityResult clears it.
     */
    private boolean mGettingMediaLock;
    private Menu mMenu;

    private Handler mQueryHandler;
    private Runnable mQueryRunnable;

    private File mFile;
    private String mPickerPath;

    private ImagePicker mImagePicker;
    private CameraImagePicker mImageCameraPicker;
    private VideoPicker mVideoPicker;
    private CameraVideoPicker mVideoCameraPicker;

    /**
     * With "image", a file returned under request 60 is renamed to a .jpg extension before upload.
     */
    private String mSendingMessageType = "image";
    /**
     * The attachment action replayed after permission request 11: 1 camera image, 2 camera video,
     * 3 gallery image, 4 gallery video.
     */
    private int mAttachmentType = 0;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        googleAnalyticsSendScreen("/m/Conversations/GroupChat");

        // The first resume only fetches the shared manager. Later resumes reconnect if onPause
        // dropped the connection.
        if (mChatConnectionManager == null) {
            mChatConnectionManager = mGeneralManager.getChatConnectionManager();
        } else if (!mChatConnectionManager.isAuthenticated()) {
            mChatConnectionManager.connectXMPPConnection();
        }

        // Messages are refetched only in the foreground and online. The progress bar stays visible
        // until a later result hides it.
        if (mGeneralManager != null && mGeneralManager.isAppInForeground() && mGeneralManager.isOnline()) {
            if (mConversation != null && mConversation.getGroupItem().getGroupId() != null &&
                    !mGettingMediaLock) {
                mDataManager.requestGroupMessages(mConversation.getGroupItem().getGroupId(), null,
                        false, false);

                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        // An intent needs this action, and it may carry no category or only this one. An intent
        // with any other category does not match.
        final IntentFilter filter = new IntentFilter("com.fentenex.csa.SERVICE_BROADCAST");
        filter.addCategory("com.fentenex.csa.GROUPCHAT");

        // A new receiver is built on every resume and unregistered in onPause, so at most one is
        // registered while the screen is resumed.
        mSeserviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // Type 1 shows a banner with the sender's avatar. The URL is s3_user_url + uid
                    // + "/profile/" + image id + "_r120.png", so base "B/", uid "u1" and id "p9"
                    // give "B/u1/profile/p9_r120.png".
                    if (intent.hasExtra("Type") &&
                            intent.getIntExtra("Type", 0) == 1) {
                        mGeneralManager.playSound(8, 1);

                        showShutterMessage(intent.getStringExtra("ChatMessageTitle"),
                                intent.getStringExtra("ChatMessageText"),
                                -1,
                                3,
                                intent.getStringExtra("ChatMessageType"),
                                mPreferenceManager.getString("s3_user_url", "") +
                                intent.getStringExtra("ChatFromUid") + "/profile/" +
                                intent.getStringExtra("ChatFromPUid") +
                                "_r120.png", null);
                    } else if (intent.hasExtra("Type") &&
                            intent.getIntExtra("Type", 0) == 7) {
                        mGeneralManager.playSound(8, 1);

                        // For Type 7, SubType "msg" carries a group message and "closed" means the
                        // admin closed a group.
                        if (intent.hasExtra("SubType")) {
                            if (intent.getStringExtra("SubType").equals("msg")) {
                                // A message for the group on screen goes straight into the list. A
                                // message for any other group only shows a banner.
                                if (intent.getStringExtra("GroupId").equals(
                                        mConversation.getGroupItem().getGroupId())) {
                                    ConversationMessage message = new ConversationMessage(intent);

                                    mDataManager.convertToReadable(message);

                                    mConversationMessages.addGroupMessage(message, true, true);

                                    mChatAdapter.notifyDataSetChanged();

                                    mGeneralManager.playSound(8, 1);
                                } else {
                                    showShutterMessage(intent.getStringExtra("GroupMessageFromName") +
                                            " from " + intent.getStringExtra("GroupName"),
                                            intent.getStringExtra("GroupMessageText"),
                                            R.drawable.ic_push_notification_group,
                                            3,
                                            intent.getStringExtra("ChatMessageType"),
                                            mPreferenceManager.getString("s3_user_url", "") +
                                            intent.getStringExtra("GroupMessageFromId") + "/profile/" +
                                            intent.getStringExtra("GroupMessageFromImage") +
                                            "_r120.png", null);
                                }
                            } else if (intent.getStringExtra("SubType").equals("closed")) {
                                // Closing the group on screen leaves no choice: the dialog's only
                                // action finishes with result true.
                                if (intent.getStringExtra("GroupId").equals(
                                        mConversation.getGroupItem().getGroupId())) {
                                    showGeneralDialog(getString(R.string.close_group),
                                            getString(R.string.the_admin_closed_the_group),
                                            getString(R.string.ok), null, new Runnable() {
                                                @Override
                                                public void run() {
                                                    finishWithResult(true);
                                                }
                                            }, null, false);
                                }
                            }
                        }
                    }
                }
            }
        };

		// Registered through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mSeserviceReceiver, filter);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        // Must pair with the registration in onResume, which adds a new receiver each time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSeserviceReceiver);

        if (!mDontDisconnectOnPause) {
            if (mChatConnectionManager != null) {
                mChatConnectionManager.disconnectXMPP(false);
            }
        }

        if (mHandler != null) {
            // Passing null drops every pending callback and message on this handler.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mConversation != null && mConversation.getGroupItem() != null) {
            // Marks the group as read up to the current UTC time.
            mDataManager.requestConversationMarkLastRead(mConversation.getGroupItem().getGroupId(),
                    TimeFormats.FORMATTERUTC.format(new Date()));
        }

        // remove messages that still hold a bitmap
        if (mConversationMessages != null && mConversationMessages.getGroupMessages() != null &&
                mConversationMessages.getGroupMessages().size() > 0) {
            boolean needRefresh = false;

            for (int i = 0; i < mConversationMessages.getGroupMessages().size(); i++) {
                ConversationMessage message = mConversationMessages.getGroupMessages().get(i);

                if (message != null && message.getBitmap() != null) {
                    mConversationMessages.getGroupMessages().remove(i);

                    needRefresh = true;
                }

                if (needRefresh) {
                    mChatAdapter.notifyDataSetChanged();
                }
            }
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override
    public void onDestroy() {
        // Drops a queued suggestion request so it cannot run after the screen is gone.
        if (mQueryHandler != null) {
            mQueryHandler.removeCallbacks(mQueryRunnable);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both models are stored as Serializable under these keys for recreation.
        outState.putSerializable("conversation_messages", mConversationMessages);
        outState.putSerializable("conversation", mConversation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back order: close the emoji keyboard first. During a media pick, ask first. Otherwise
        // hide the soft keyboard and leave.
        if (mEmojiKB != null && mEmojiKB.isShown()) {
            closeEmojiKB();
        } else if (mGettingMediaLock) {
            // "Stay" has no action and keeps the screen. Only "leave" finishes.
            showGeneralDialog(getString(R.string.dialog_chat_back),
                    null,
                    getString(R.string.dialog_no_stay),
                    getString(R.string.dialog_yes_leave),
                    null,
                    new Runnable() {
                        @Override
                        public void run() {
                            finishWithResult(false);
                        }
                    },
                    false);
        } else {
            KeyboardUtils.hideKeyboard(this);
            finishWithResult(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_conversation, menu);

        mMenu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Needs mConversation set before the menu is prepared. The title names the action the
        // toggle will take: push enabled shows "mute".
        menu.findItem(R.id.menu_mute).setTitle(mConversation.getConversationItem().isPushEnabled() ? R.string.mute : R.string.unmute);
        menu.findItem(R.id.menu_leave_group).setTitle(mIsAdmin ? getString(R.string.close_group) : getString(R.string.leave_group));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_mute:
                googleAnalyticsSendEvent("GroupConversation", "mute", mConversation.getConversationItem().isPushEnabled() ? "Mute" : "Unmute");

                // The server gets the new value, then the local flag flips, and
                // invalidateOptionsMenu swaps the title.
                mDataManager.requestGroupMuteToggle(mConversation.getGroupItem().getGroupId(), !mConversation.getConversationItem().isPushEnabled());

                mConversation.getConversationItem().setPushEnabled(
                        !mConversation.getConversationItem().isPushEnabled());

                invalidateOptionsMenu();

                return true;
            case R.id.menu_leave_group:
                // The admin closes and deletes the group. Any other member only leaves it.
                showGeneralDialog(null,
                        getString(mIsAdmin ? R.string.the_group_will_be_deleted : R.string.are_you_sure_you_want_to_leave),
                        getString(R.string.yes),
                        getString(R.string.no),
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mIsAdmin) {
                                    googleAnalyticsSendEvent("GroupConversation", "Close group", "yes");

                                    mDataManager.requestGroupClose(mConversation.getGroupItem().getGroupId());
                                } else {
                                    googleAnalyticsSendEvent("GroupConversation", "Leave group", "yes");

                                    mDataManager.requestGroupLeave(mConversation.getGroupItem().getGroupId());
                                }

                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                        },
                        null, false);

                return true;
            case R.id.menu_info:
                googleAnalyticsSendEvent("GroupConversation", "info", null);

                // No branch in onActivityResult handles 9309, so its return goes through the
                // fallback that resets the media lock and progress bar.
                startActivityForResult(new Intent(this, GroupInfoActivity.class).
                        putExtra("GroupConversation", mConversation),
                        9309);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (mMenu != null) {
                    mMenu.performIdentifierAction(R.id.menu_settings, 0);
                }
                // falls through to the back key handling
            case KeyEvent.KEYCODE_BACK :
                // An open suggestion list is hidden instead of leaving, and false is returned for
                // that key.
                if (isDisplayingSuggestions()) {
                    mUserRecycler.setVisibility(View.GONE);

                    return false;
                } else {
                    onBackPressed();

                    return true;
                }
            default :
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onReceiveSuggestionsResult(final SuggestionsResult result, final String bucket) {
        List<? extends Suggestible> suggestions = result.getSuggestions();

        // A new adapter is built for each result, and the bucket is not used.
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());

        mUserRecycler.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        // Mentions and hashtags share the single bucket "user_link".
        List<String> buckets = Arrays.asList("user_link");

        // The trigger character is stripped, so "@ann" queries "ann" and "#goal" queries "goal".
        if (queryToken.getTokenString().startsWith("@")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));

            // The runnable reads mCurrentQueryToken when it fires, so it uses the newest token at
            // that moment.
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        } else if (queryToken.getTokenString().startsWith("#")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));

            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        }

        mQueryHandler.removeCallbacks(mQueryRunnable);
        // The request runs after autosuggestions_delay milliseconds, 300 by default.
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));

        displaySuggestions(true);

        return buckets;
    }

    @Override
    public void displaySuggestions(final boolean display) {
        if (display) {
            mUserRecycler.setVisibility(View.VISIBLE);
        } else {
            mUserRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // The list's visibility is the only record of whether suggestions are showing.
        return mUserRecycler.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.w(TAG, "onActivityResult : " + requestCode + "," + resultCode);

        // Posted for every return from 6444, whatever the result code, before the branches below.
        if (requestCode == 6444) {
            EventBus.getDefault().post(new SystemEvent((short) 331));
        }

        // Pickers are built on first use. The camera pickers get mPickerPath so they can find the
        // captured file.
        if (resultCode == RESULT_OK && requestCode == 3111) {
            if (mImagePicker == null) {
                mImagePicker = new ImagePicker(this);
                mImagePicker.setImagePickerCallback(imageChooserListener);
            }

            mImagePicker.submit(data);

            Log.w(TAG, "onActivityResult : got the Image");
        } else if (resultCode == RESULT_OK && requestCode == 4222) {
            if (mImageCameraPicker == null) {
                mImageCameraPicker = new CameraImagePicker(this);
                mImageCameraPicker.setImagePickerCallback(imageChooserListener);
                mImageCameraPicker.reinitialize(mPickerPath);
            }

            mImageCameraPicker.submit(data);

            Log.w(TAG, "onActivityResult : got the Image");
        } else if (resultCode == RESULT_OK && requestCode == 5333) {
            if (mVideoPicker == null) {
                mVideoPicker = new VideoPicker(this);
                mVideoPicker.setVideoPickerCallback(videoChooserListener);
            }

            mVideoPicker.submit(data);

            Log.w(TAG, "onActivityResult : got the Video");
        } else if (resultCode == RESULT_OK && requestCode == 6444) {
            if (mVideoCameraPicker == null) {
                mVideoCameraPicker = new CameraVideoPicker(this, mPickerPath);

                mVideoCameraPicker.setVideoPickerCallback(videoChooserListener);
            }

            mVideoCameraPicker.submit(data);

            Log.w(TAG, "onActivityResult : got the Video");
        } else if (resultCode == RESULT_OK && requestCode == 60) {
            mDontDisconnectOnPause = false;

            mProgressBar.setVisibility(View.GONE);

            data.getStringExtra("typeIcon");
            // The upload path comes from the "AttachmentFile" extra.
            mFile = new File(data.getStringExtra("AttachmentFile"));

            if ("image".equals(mSendingMessageType)) {
                // Any extension other than jpg, including an empty one, gets the file renamed. For
                // example "a.png" is renamed with extension "png".
                String extension = MimeTypeMap.getFileExtensionFromUrl(mFile.getPath());

                if (!extension.equalsIgnoreCase("jpg")) {
                    mFile = mGeneralManager.renameFileExtensionToJpg(mFile, extension);
                }
            }

            data.getBooleanExtra("isExposureLimited", false);

            // Action buttons stay locked while the upload runs.
            lockActionButtons();
            uploadAttachment();
        } else if (resultCode == RESULT_OK && requestCode == 59) {
            mDontDisconnectOnPause = false;

            googleAnalyticsSendEvent("GroupConversation", "Location", null);

            Place place = PingPlacePicker.getPlace(data);

            // The location message gets a random UUID id. It is sent over XMPP, added locally and
            // scrolled into view.
            ConversationMessage chatMessage = new ConversationMessage(UUID.randomUUID().toString(),
                    place.getName(), "location", TimeFormats.FORMATTERUTC.format(new Date()), true, false);

            chatMessage.setLatitude(place.getLatLng().latitude);
            chatMessage.setLongitude(place.getLatLng().longitude);

            String msgString = "";

            // skip names that are only coordinates
            if (place.getName() != null && !place.getName().toString().contains("\u00b0")) {
                msgString += place.getName() + "\n";
            }

            msgString += place.getAddress() != null ? place.getAddress().toString() : "";

            chatMessage.setAddress(msgString);

            mChatConnectionManager.sendGroupLocationMessage(chatMessage.getType(), chatMessage.getId(),
                    chatMessage.getAddress(), chatMessage.getLatitude(), chatMessage.getLongitude());

            mConversationMessages.addGroupMessage(chatMessage, true, false);

            mChatAdapter.notifyDataSetChangedAndSCroll();

            mProgressBar.setVisibility(View.GONE);

            mGeneralManager.playSound(7, 1);
        } else {
            // Every cancelled or unhandled result lands here: the buttons unlock and the media
            // lock clears.
            mDontDisconnectOnPause = false;

            mProgressBar.setVisibility(View.GONE);

            releaseActionButtons();

            mGettingMediaLock = false;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 11:
                // Permissions and grantResults are paired by index. Each denial of camera or
                // microphone shows its own toast.
                for (int i = 0; i < permissions.length; ++i) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(
                            Manifest.permission.CAMERA)) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, getString(R.string.you_denied_access_camera), Toast.LENGTH_LONG).show();
                        }
                    } else if (permission.equals(
                            Manifest.permission.RECORD_AUDIO)) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, getString(R.string.denied_access_microphone), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // Continue with the chosen attachment action
                switch(mAttachmentType) {
                    case 1:

                        // Camera actions run only if CAMERA is granted. Gallery picks run whatever
                        // the outcome.
                        if (isMultiPermissionGranted(new String[]{Manifest.permission.CAMERA})) {
                            takeImage();
                        }
                        break;
                    case 2:
                        if (isMultiPermissionGranted(new String[]{Manifest.permission.CAMERA})) {
                            takeVideo();
                        }
                        break;
                    case 3:
                        pickImage();

                        break;
                    case 4:
                        pickVideo();

                        break;
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatConversationItem conversation) {
        if (conversation != null) {
            // Replaces the conversation. The user is admin when the group's admin id equals the
            // stored "uid".
            mConversation = conversation;

            mProgressBar.setVisibility(View.GONE);

            mIsAdmin = mConversation.getGroupItem().getGroupAdminId().equals(
                       mPreferenceManager.getString("uid", ""));

            updateActionBar();

            // Rebuilds the menu so the leave/close title follows admin status.
            invalidateOptionsMenu();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {
        if (moments != null && moments.getMoments() != null) {
            // Suggestions are filtered by the current query token.
            List<HashtagItem> suggestions = moments.getSuggestions(mCurrentQueryToken);

            mUserRecycler.setAdapter(new HashtagAdapter(suggestions));

            // Visibility follows the size of the moments list, not the size of the filtered
            // suggestions.
            mUserRecycler.setVisibility((moments != null && moments.getMoments() != null &&
                    (moments.getMoments().size() > 0)) ?
                    View.VISIBLE : View.GONE);
        }
    }
}
