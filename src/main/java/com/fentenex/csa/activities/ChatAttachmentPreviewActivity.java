/*
 * Previews a chat attachment, either an image or a video, and lets the user confirm it for
 * sending. onCreate reads the attachment type and path from the launching intent, builds the views
 * for that type and then wires the buttons. For images, the edit button opens an image editor, and
 * onActivityResult swaps in the edited file's path. The exposure toggle flips a flag, and the
 * toolbar's send action returns the type, path and flag to the caller before finishing.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.fentenex.csa.R;
import com.fentenex.imageedit.EditImageActivity;

import java.io.File;
import java.io.IOException;

public class ChatAttachmentPreviewActivity extends FentenexBaseActivity {
    private static final String TAG = ChatAttachmentPreviewActivity.class.getSimpleName();
    /**
     * Marks the editor launch so that onActivityResult can tell the editor's result apart from any
     * other result.
     */
    private static final int IMAGE_EDIT_ACTIVITY_REQUEST_CODE = 9310;

    private Toolbar mToolbar;
    private TextView mToolbarText;
    private TextView mToolbarAction;
    private TextView mImageEdit;
    private ImageView mBGImage;
    private VideoView mBGVideo;
    private RelativeLayout mBottomBar;
    private ImageButton mFilter;
    private ImageButton mExposure;
    private TextView mExposureText;

    /**
     * Holds the "typeIcon" extra; only "image" and "video" pick a branch in initUI, and any other
     * value leaves the layout's default visibilities.
     */
    private String mAttachmentType;
    /**
     * Starts as the intent's path, is replaced by the editor's "AttachmentFile" result, and is
     * what finishWithResult sends back.
     */
    private String mFilePath;
    /**
     * False means the attachment is kept forever; each exposure click inverts it, and the final
     * value is returned with the result.
     */
    private boolean mIsExposureLimited = false;

    /**
     * Activity being created for the first time: apply layout and initialise.
     *
     * @param savedInstanceState Activity's previous state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initUI, which switches on mAttachmentType and reads mFilePath; if the
        // "typeIcon" extra is absent the string is null and the switch throws a
        // NullPointerException.
        handleIntent();

        setContentView(R.layout.activity_chatattachmentpreview);

        initUI();
        // Comes after initUI because the listeners are attached to view fields that initUI
        // assigns.
        initButtons();
    }

    /**
     * Activity being started.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Activity recreated: restore previous instance.
     *
     * @param savedInstanceState Activity's previous state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Activity resuming: send tracking info to Google analytics.
     */
    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Conversations/ChatAttachmentPreviewActivity");
    }

    /**
     * Activity is being paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Activity is being stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Activity being destroyed (either for config change or shutting down)
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Return to previous activity when returning or going back.
     *
     * @param item Menu item selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle return from other activities.
     *
     * @param requestCode Request/Identifier of activity being returned.
     * @param resultCode  Result of activity processing.
     * @param data        Intent with activity result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful editor return that carries "AttachmentFile" replaces the path, so a
        // cancelled edit keeps the original file and preview.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IMAGE_EDIT_ACTIVITY_REQUEST_CODE) {
                if (data != null) {
                    if (data.hasExtra("AttachmentFile")) {
                        mFilePath = data.getStringExtra("AttachmentFile");
                        mBGImage.setImageURI(Uri.parse(mFilePath));
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /***** END - Activity lifecycle and results methods *****/

    private void handleIntent() {
        final Intent intent = getIntent();
        mAttachmentType = intent.getStringExtra("typeIcon");
        mFilePath = intent.getStringExtra("filePath");
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mToolbarAction = findViewById(R.id.toolbar_action);
        mImageEdit = findViewById(R.id.preview_image_edit);
        mBGImage = findViewById(R.id.preview_image);
        mBGVideo = findViewById(R.id.preview_video);
        mBottomBar = findViewById(R.id.preview_bottom_bar);
        mFilter = findViewById(R.id.preview_filter);
        mExposure = findViewById(R.id.preview_exposure);
        mExposureText = findViewById(R.id.preview_exposure_text);

        mToolbarText.setText(getString(R.string.attachment));
        mToolbarAction.setText(getString(R.string.send));

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar is non-null here because the toolbar was just installed as the support
        // action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


        // Show the appropriate element for the view as indicated by attachment type.
        switch (mAttachmentType) {
            // For images, the edit control and image view are shown and the video view is removed;
            // the image is loaded only if the file exists on disk.
            case "image":
                mImageEdit.setVisibility(View.VISIBLE);
                mBGImage.setVisibility(View.VISIBLE);
                mBGVideo.setVisibility(View.GONE);

                File file = new File(mFilePath);
                if (file.exists()) {
                    mBGImage.setImageURI(Uri.fromFile(file));

                    // Only below API 28 is the EXIF orientation applied, by rotating the view
                    // itself; on newer versions no rotation is set here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        // get orientation of the image from its EXIF data
                        try {
                            ExifInterface exifInterface = new ExifInterface(file.getPath());
                            // An image without an orientation tag reads as ORIENTATION_NORMAL,
                            // which falls to the default case and leaves the view untransformed.
                            int orientation = exifInterface.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);

                            // Set correct orientation
                            switch (orientation) {
                                // Each EXIF code is mapped to view transforms: a 90 or 270
                                // rotation becomes setRotation(90) or setRotation(-90), and
                                // setRotationY(180) mirrors the view left-to-right.
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    mBGImage.setRotation(90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    mBGImage.setRotation(180);
                                    break;
                                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                    mBGImage.setRotationY(180);
                                    break;
                                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                    // A 180 rotation plus a left-right mirror gives a top-bottom
                                    // mirror, which is the vertical flip.
                                    mBGImage.setRotation(180);
                                    mBGImage.setRotationY(180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    mBGImage.setRotation(-90);
                                    break;
                                case ExifInterface.ORIENTATION_TRANSPOSE:
                                    // Transpose and transverse are each a quarter turn combined
                                    // with a mirror, so each pairs a rotation with
                                    // setRotationY(180).
                                    mBGImage.setRotation(90);
                                    mBGImage.setRotationY(180);
                                    break;
                                case ExifInterface.ORIENTATION_TRANSVERSE:
                                    mBGImage.setRotation(-90);
                                    mBGImage.setRotationY(180);
                                    break;
                                default:
                                    break;
                            }
                        } catch (IOException e) {
                            // An unreadable EXIF block is only logged, so the image still shows,
                            // just unrotated.
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // For videos, the edit control, the image view and the filter button are hidden, while
            // the exposure toggle stays usable.
            case "video":
                mBGVideo.setVisibility(View.VISIBLE);
                mImageEdit.setVisibility(View.GONE);
                mBGImage.setVisibility(View.GONE);
                mFilter.setVisibility(View.GONE);

                // The URI is set only when the file exists; otherwise the view has no source and
                // start has nothing to play.
                if (new File(mFilePath).exists())
                    mBGVideo.setVideoURI(Uri.parse(mFilePath));

                mBGVideo.setMediaController(new MediaController(this));
                mBGVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.w(TAG, "onPrepared");
                        // Playback is muted and loops, so the preview repeats silently until the
                        // user sends or leaves.
                        mp.setVolume(0, 0);
                        mp.setLooping(true);
                    }
                });

                mBGVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.w(TAG, "onError");
                        // hide the video if an error occurs
                        mBGVideo.setVisibility(View.GONE);
                        // Returning true tells the player the error was handled, after the video
                        // view has already been hidden.
                        return true;
                    }
                });
                mBGVideo.requestFocus();

                // VideoView defers the start until preparation completes, so calling it right
                // after setting the URI is fine.
                mBGVideo.start();
                break;
        }
    }

    private void initButtons() {
        mImageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatAttachmentPreviewActivity.this, EditImageActivity.class);
                intent.putExtra("filePath", mFilePath);
                startActivityForResult(intent, IMAGE_EDIT_ACTIVITY_REQUEST_CODE);
            }
        });

        mExposure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click inverts the flag and updates the icon and label to match; for
                // example, the first click sets it to true and shows the once icon with the
                // one-time-view text.
                mIsExposureLimited = !mIsExposureLimited;
                if (mIsExposureLimited) {
                    mExposure.setImageResource(R.drawable.btn_camera_period_once);
                    mExposureText.setText(getString(R.string.one_time_view));
                } else {
                    mExposure.setImageResource(R.drawable.btn_camera_period_infinity);
                    mExposureText.setText(getString(R.string.forever));
                }
            }
        });
        mExposureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label acts as a tap on the icon button, so both toggle the same
                // flag.
                mExposure.performClick();
            }
        });
        mToolbarAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
    }

    /**
     * The bundle keys "typeIcon", "AttachmentFile" and "isExposureLimited" form the result the
     * caller reads back.
     */
    private void finishWithResult() {
        try {
            Bundle conData = new Bundle();

            conData.putString("typeIcon", mAttachmentType);
            conData.putString("AttachmentFile", mFilePath);

            conData.putBoolean("isExposureLimited", mIsExposureLimited);

            Intent intent = new Intent();
            intent.putExtras(conData);
            // When this activity is embedded in a parent, the result is set on the parent;
            // otherwise it is set on this activity.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "couldn't return answer on finishWithResult " + e.getMessage());
        } finally {
            // Sits in finally so that the activity closes even if building the result throws, in
            // which case no result is set.
            finish();
        }
    }
}
