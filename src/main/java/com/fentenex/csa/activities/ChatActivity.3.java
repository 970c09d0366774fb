package com.fentenex.csa.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.model.Place;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.ProfileItem;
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
import org.jivesoftware.smackx.chatstates.ChatState;

public class ChatActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private final static String TAG;
    private BroadcastReceiver mServiceReceiver;
    private ConversationMessages mConversationMessages;
    private ConversationItem mConversation;
    private ChatAdapter mChatAdapter;
    private ChatConnectionManager mChatConnectionManager;
    private ProgressBar mProgressBar;

    private RecyclerView mUserRecycler;
    private QueryToken mCurrentQueryToken;
    private PersonMentionAdapter mUserAdapter;
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;
    private String mFilterType;
    private Menu mMenu;
    private boolean mDontDisconnectOnPause;
    private File mFile;

    private VideoPicker mVideoPicker;
    private ImagePicker mImagePicker;
    private CameraImagePicker mImageCameraPicker;
    private CameraVideoPicker mVideoCameraPicker;
    private Handler mHandler;

    private String mSendingMessageType = "image";
    private boolean mGettingMediaLock;
    private String mPickerPath;
    private RecyclerView mEmojiKB;
    private int mAttachmentType = 0;


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // picker_path survives recreation so that the camera pickers below can be rebuilt against
        // the same output path.
        if (savedInstanceState.containsKey("picker_path")) {
            mPickerPath = savedInstanceState.getString("picker_path");
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        googleAnalyticsSendScreen("/m/Conversations/Chat");

        // On the first resume the manager is fetched. On later resumes it reconnects only if
        // authentication has been lost.
        if (mChatConnectionManager == null) {
            mChatConnectionManager = mGeneralManager.getChatConnectionManager();
        } else if (!mChatConnectionManager.isAuthenticated()) {
            mChatConnectionManager.connectXMPPConnection();
        }

        if ((mGeneralManager != null) && mGeneralManager.isAppInForeground() && mGeneralManager.isOnline() && (mConversation != null)
            && (mConversation.getFromUserId() != null)) {

            // While mGettingMediaLock is held, resuming from a picker does not reload the
            // conversation. A reload would happen before the picked media is handled.
            if (!mGettingMediaLock) {

                final String filterType;

                if (TextUtils.isEmpty(mFilterType)) {
                    // A null or empty filter defaults to "inbox".
                    filterType = "inbox";
                } else {
                    filterType = mFilterType;
                }
                mDataManager.requestConversationMessages(mConversation.getFromUserId(), filterType, null, false, false, mGeneralManager.getLocationManager().getLocation());
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        final IntentFilter filter = new IntentFilter("com.fentenex.csa.SERVICE_BROADCAST");
        filter.addCategory("com.fentenex.csa.CHAT");

        mServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                // Broadcasts are ignored until the conversation messages have loaded.
                if ((intent != null) && (mConversationMessages != null)) {

                    // Type 1: chat message
                    if (intent.hasExtra("Type") && (intent.getIntExtra("Type", 0) == 1)) {

                        // A message from the open conversation's partner is added inline. Anything
                        // else with a title becomes a shutter notification instead.
                        if ((intent.hasExtra("ChatFromUid") && intent.getStringExtra("ChatFromUid").equals(mConversation.getFromUserId())) && intent.hasExtra("ChatMessageText") && intent.hasExtra("ChatMessageId")) {

                            ConversationMessage message = new ConversationMessage(intent.getStringExtra("ChatMessageId"), intent.getStringExtra("ChatMessageBody"), intent.getStringExtra("ChatMessageType"), TimeFormats.FORMATTERUTC.format(new Date()), false, false);

                            mDataManager.convertToReadable(message);

                            mConversationMessages.addMessage(message, true, true);

                            mChatAdapter.notifyDataSetChanged();

                            mGeneralManager.playSound(8, 1);

                            // A heart received while the like state is 1 moves it to 2 and
                            // refreshes the action bar.
                            if (message.getType().equals("heart") && (mConversation.getLikeState() == 1)) {
                                mConversation.setLikeState(2);
                                updateActionBar();
                            }

                        } else if (intent.hasExtra("ChatMessageText") && intent.hasExtra("ChatMessageTitle")) {

                            mGeneralManager.playSound(8, -1);

                            // Avatar URL is the s3_user_url prefix + sender uid + "/profile/" +
                            // picture id + "_r120.png". For example, uid 42 and picture id p7 give
                            // <prefix>42/profile/p7_r120.png.
                            showShutterMessage(intent.getStringExtra("ChatMessageTitle"), intent.getStringExtra("ChatMessageText"), -1, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("ChatFromUid") + "/profile/" + intent.getStringExtra("ChatFromPUid") + "_r120.png", null);

                        }
                    // Type 7: group message
                    } else if (intent.hasExtra("Type") && (intent.getIntExtra("Type", 0) == 7)) {

                        // The sound plays for every group event. A shutter is shown only for
                        // SubType "msg".
                        mGeneralManager.playSound(8, 1);

                        if (intent.hasExtra("SubType") && (intent.getStringExtra("SubType").equals("msg"))) {
                            showShutterMessage(intent.getStringExtra("GroupMessageFromName") + " from " + intent.getStringExtra("GroupName"), intent.getStringExtra("GroupMessageText"), R.drawable.ic_shutter_message_group, 3, intent.getStringExtra("ChatMessageType"), mPreferenceManager.getString("s3_user_url", "") + intent.getStringExtra("GroupMessageFromId") + "/profile/" + intent.getStringExtra("GroupMessageFromImage") + "_r120.png", null);
                        }


                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);

    }

    @Override
    protected void onPause() {
        // The receiver is created and registered anew in every onResume, so it must be
        // unregistered on every pause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);

        // When mDontDisconnectOnPause is set, the XMPP connection stays open across this pause.
        // Every result branch in onActivityResult clears the flag again, so the next ordinary
        // pause sends "gone" and disconnects.
        if (!mDontDisconnectOnPause) {
            if (mChatConnectionManager != null) {
                mChatConnectionManager.sendState(ChatState.gone);
                mChatConnectionManager.disconnectXMPP(false);
            }
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        // Messages that carry an in-memory bitmap are dropped from the list on every pause. The
        // i-- keeps the index on the element that shifted into the removed slot.
        if ((mConversationMessages != null) && (mConversationMessages.getMessages() != null) && (mConversationMessages.getMessages().size() > 0)) {

            boolean removed = false;

            for (int i = 0; i < mConversationMessages.getMessages().size(); i++) {

                ConversationMessage conversationMessage = mConversationMessages.getMessages().get(i);

                if ((conversationMessage != null) && (conversationMessage.getBitmap() != null)) {
                    mConversationMessages.getMessages().remove(i);
                    i--;
                    removed = true;
                }

                if (removed) {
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

        if (mQueryHandler != null) {
            // Cancel any debounced search still queued, so it cannot run after destroy.
            mQueryHandler.removeCallbacks(mQueryRunnable);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Only picker_path is read back in onRestoreInstanceState. The other two keys are stored
        // for whatever reads the saved bundle elsewhere.
        outState.putSerializable("conversation_messages", mConversationMessages);
        outState.putSerializable("conversation", mConversation);
        outState.putString("picker_path", mPickerPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        // Back is handled in order: close the emoji keyboard, then ask for confirmation while
        // media is pending, otherwise hide the keyboard and finish.
        if ((mEmojiKB != null) && mEmojiKB.isShown()) {
            closeEmojiKB();
        } else if (mGettingMediaLock) {
            showGeneralDialog(getString(R.string.dialog_chat_back), null, getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
                @Override
                public void run() {
                    finishWithResult(false);
                }
            }, false);
        } else {
            KeyboardUtils.hideKeyboard(this);
            finishWithResult(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);

        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_block_user:
                if ((mConversationMessages != null) && (mConversationMessages.getOtherProfile() != null)) {
                    if (mConversationMessages.getOtherProfile().isBlocked()) {
                        mDataManager.requestProfileUnBlock(mConversation.getFromUserId());
                    } else {
                        mDataManager.requestProfileBlock(mConversation.getFromUserId());
                    }
                    googleAnalyticsSendEvent("Conversation", "Block", null);
                }
                break;

            case R.id.menu_delete_conversation:
                googleAnalyticsSendEvent("Conversation", "delete", null);
                // Deletion always targets the "inbox" filter, whatever mFilterType is, and
                // finishes with result true.
                mDataManager.requestConversationDelete("inbox", mConversation.getFromUserId());
                finishWithResult(true);
                break;

            case R.id.menu_view_profile:

                googleAnalyticsSendEvent("Conversation", "MiniProfile", null);

                Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                intent.putExtra("Profile", new ProfileItem(mConversation));
                startActivity(intent);
                break;

            case R.id.menu_report_user:
                showReportUserDialog(mConversation.getFromUserId(), 8);
                // Report and home consume the event here. The other items break and fall through
                // to super.
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        switch (keyCode) {
            // The menu key opens settings and then deliberately continues into the back handling.
            case KeyEvent.KEYCODE_MENU:

                if (mMenu != null) {
                    mMenu.performIdentifierAction(R.id.menu_settings, 0);
                }

                // fall through (send to next key function)
            case KeyEvent.KEYCODE_BACK:
                // When suggestions are showing, back only hides them and returns false.
                if (isDisplayingSuggestions()) {
                    mUserRecycler.setVisibility(View.GONE);
                    return false;
                }
                onBackPressed();
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onReceiveSuggestionsResult(@NonNull SuggestionsResult result, @NonNull String bucket) {

        List<? extends SuggestionsResult.Suggestion> suggestions = result.getSuggestions();

        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());

        mUserRecycler.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(@NonNull QueryToken queryToken) {

        final String searchType = "user_link";
        List<String> buckets = Arrays.asList(searchType);

        // Determine if this is the token type you're interested in
        // The "@" symbol is a common choice, but you could also
        // choose to detect the beginning of the token with a regex.
        if (queryToken.getTokenString().startsWith("@")) {

            // The leading trigger character is stripped, so "@ann" is searched as "ann".
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));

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

        // This is a debounce. Each keystroke cancels the pending search and reschedules it after
        // autosuggestions_delay ms (300 by default).
        mQueryHandler.removeCallbacks(mQueryRunnable);
        mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));

        // Update the visibility of the display
        displaySuggestions(true);

        // These are the buckets for which you would like to receive suggestions.
        // Some examples of buckets you could use are:
        // "people", "emoji", "hashtags", "topics", etc.
        return buckets;
    }

    @Override
    public void displaySuggestions(boolean display) {

        if (display) {
            mUserRecycler.setVisibility(View.VISIBLE);
        } else {
            mUserRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        return mUserRecycler.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.w(TAG, "onActivityResult : " + requestCode + "," + resultCode);

        // This event is posted for every 6444 result, including a cancel, and before the result
        // code is checked.
        if (requestCode == 6444) {
            EventBus.getDefault().post(new SystemEvent((short) 331));
        }


        // Request codes and what they trigger: 3111 gallery image, 4222 camera image, 5333 gallery
        // video, 6444 camera video, 60 attachment file, 59 place picker. Any other code, or any
        // result that is not OK, falls to the final else.
        boolean checkImage = (resultCode == RESULT_OK && requestCode == 3111);
        boolean checkCamera = (resultCode == RESULT_OK && requestCode == 4222);


        if (checkImage) {

            if (mImagePicker == null) {
                mImagePicker = new ImagePicker(this);
                mImagePicker.setImagePickerCallback(imageChooserListener);
            }
            mImagePicker.submit(intent);

            Log.w(TAG, "onActivityResult : got the Image");

        } else if (checkCamera) {

            if (mImageCameraPicker == null) {
                mImageCameraPicker = new CameraImagePicker(this);
                mImageCameraPicker.setImagePickerCallback(imageChooserListener);
                // A freshly created camera picker has lost its state. It is pointed back at the
                // saved path before the result is submitted.
                mImageCameraPicker.reinitialize(mPickerPath);
            }
            mImageCameraPicker.submit(intent);

            Log.w(TAG, "onActivityResult : got the Image");

        } else if (resultCode == RESULT_OK && requestCode == 5333) {

            if (mVideoPicker == null) {
                mVideoPicker = new VideoPicker(this);
                mVideoPicker.setVideoPickerCallback(videoChooserListener);
            }
            mVideoPicker.submit(intent);
            Log.w(TAG, "onActivityResult : got the Video");

        } else if (resultCode == RESULT_OK && requestCode == 6444) {

            if (mVideoCameraPicker == null) {
                // The video camera picker gets the saved path through its constructor rather than
                // through reinitialize().
                mVideoCameraPicker = new CameraVideoPicker(this, mPickerPath);
                mVideoCameraPicker.setVideoPickerCallback(videoChooserListener);
            }
            mVideoCameraPicker.submit(intent);
            Log.w(TAG, "onActivityResult : got the Video");

        } else if (resultCode == RESULT_OK && requestCode == 60) {

            mDontDisconnectOnPause = false;

            mProgressBar.setVisibility(View.GONE);

            String typeMime = intent.getStringExtra("typeIcon");

            mFile = new File(intent.getStringExtra("AttachmentFile"));

            // Image attachments are forced to a .jpg extension. The comparison ignores case, so
            // "JPG" is kept, while "png" or an empty extension leads to a rename.
            if ("image".equals(mSendingMessageType)) {

                String Extension = MimeTypeMap.getFileExtensionFromUrl(mFile.getPath());

                if (!Extension.equalsIgnoreCase("jpg")) {
                    mFile = mGeneralManager.renameFileExtensionToJpg(mFile, Extension);
                }
            }

            boolean isExposureLimited = intent.getBooleanExtra("isExposureLimited", false);

            // The buttons stay locked while the upload runs. The final else is the only place here
            // that releases them.
            lockActionButtons();

            uploadAttachment();

        } else if (resultCode == RESULT_OK && requestCode == 59) {

            mDontDisconnectOnPause = false;

            googleAnalyticsSendEvent("Conversation", "Location", null);

            Place place = PingPlacePicker.getPlace(intent);

            ConversationMessage message = new ConversationMessage(UUID.randomUUID().toString(), place.getName(), "location", TimeFormats.FORMATTERUTC.format(new Date()), true, false);

            message.setLatitude(place.getLatLng().latitude);
            message.setLongitude(place.getLatLng().longitude);

            String address = "";

            // Coordinate-only names (containing a degree sign) are left out of the address
            if ((place.getName() != null) && !place.getName().toString().contains("°")) {
                address += place.getName() + "\n";
            }

            // The result is the place name on one line, followed by the address, or just the
            // address when the name is skipped. A null address adds nothing.
            address += place.getAddress() != null ? place.getAddress().toString() : "";

            message.setAddress(address);

            // The location goes out over the connection first. It is then added locally with a
            // random UUID as its id.
            mChatConnectionManager.sendLocationMessage(message.getType(), message.getId(), message.getAddress(), message.getLatitude(), message.getLongitude());

            mConversationMessages.addMessage(message, true, false);

            mChatAdapter.notifyDataSetChangedAndSCroll();

            mProgressBar.setVisibility(View.GONE);

            mGeneralManager.playSound(7, 1);


        } else {
            // A cancelled or unknown result undoes the pending-media state: the flag is cleared,
            // the spinner is hidden and the action buttons are unlocked.
            mDontDisconnectOnPause = false;
            mProgressBar.setVisibility(View.GONE);
            releaseActionButtons();

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.you_denied_access_camera), Toast.LENGTH_LONG).show();
                    }
                } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.denied_access_microphone), Toast.LENGTH_LONG).show();
                    }

                }
            }
            // After request 11 the pending attachment action is resumed. Camera actions (1, 2) run
            // only if CAMERA was granted. Gallery picks (3, 4) run regardless of the outcome.
            switch (mAttachmentType) {
                case 1:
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
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {

        if ((moments != null) && (moments.getMoments() != null)) {

            // Hashtag suggestions are filtered against the token currently being typed.
            List<HashtagItem> suggestions = moments.getSuggestions(mCurrentQueryToken);

            mUserRecycler.setAdapter(new HashtagAdapter(suggestions));

            // An empty moments list hides the suggestion list.
            mUserRecycler.setVisibility((moments != null) && (moments.getMoments() != null) && (moments.getMoments().size() > 0) ? View.VISIBLE : View.GONE);
        }
    }
}
