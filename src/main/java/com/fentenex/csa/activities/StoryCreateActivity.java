/*
 * Runs a full-screen story camera where the user takes a picture or records a clip, previews it,
 * and sends it for upload. A tap on the shutter takes a snapshot picture and a press-and-hold
 * records video. The camera callbacks save the file and fill in mStory, then switchToPreview shows
 * the image or a looping video and turns the shutter into a send button. Sending asks mDataManager
 * for upload metadata; the UploadMetadata event that answers writes a video thumbnail if needed,
 * starts the upload, and finishes with mStory as the result. captureDownTime, pendingVideoCapture
 * and capturingVideo are shared by the touch listener, its delayed runnables, the countdown timer
 * and onVideoTaken, and together they decide whether a press becomes a picture, a recording or
 * nothing.
 */
package com.fentenex.csa.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.utility.FlipImageView;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StoryCreateActivity extends FentenexBaseActivity {

    private static final String TAG = StoryCreateActivity.class.getSimpleName();

    /**
     * Pixel distance at which an upward drag on the shutter reaches full zoom. It is static but
     * assigned from a dimension resource in each onCreate, so it must be set before any touch
     * event arrives.
     */
    private static int ZOOM_MAX_RADIUS;

    private CameraView mCameraView;
    /**
     * Only written by onOrientationChanged and only read for logging.
     */
    private int mOrientation;
    /**
     * The story being built. onCreate creates it as a placeholder, the capture callbacks fill in
     * file, type, size and duration, the upload event adds media id and time, and finishWithResult
     * returns it.
     */
    private Story mStory;
    private Size mCaptureNativeSize;
    private PlayerView mVideoView;
    private ImageView mImageView;
    private ImageView mCapture;
    private FlipImageView mSwitchCamera;
    private ImageView mFlashCamera;
    private ImageView mClose;
    private ProgressBar mProgressBar;
    private ProgressBar mHorizontalProgressBar;
    private TextView mCaptureText;
    /**
     * Created in switchToPreview only for videos. It is stopped in onPause and released in
     * switchToCamera and onDestroy.
     */
    private SimpleExoPlayer mPlayer;

    /**
     * Time in ms of the last accepted ACTION_DOWN. It debounces presses within 600 ms, separates a
     * tap (500 ms or less) from a hold, and holds back zoom for the first 500 ms.
     */
    private long captureDownTime;
    /**
     * True from the call to takeVideo until onVideoTaken. ACTION_UP and the timer's onFinish only
     * stop video while it is set.
     */
    private boolean capturingVideo;
    private  int screenHeight;
    private int screenWidth;
    private LinearLayout mCreateLo;
    /**
     * Read from the intent, so handleIntent must run before initUI, which uses it to pick the
     * call-to-action visibility and the text colour.
     */
    private boolean mShowCallToAction;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or timer finish. The delayed start runnable
     * checks it, so releasing within 500 ms cancels the recording before it starts.
     */
    private boolean pendingVideoCapture;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and initUI so that mShowCallToAction is known when initUI
        // sets up the views.
        handleIntent();
        setContentView(R.layout.activity_storycreate);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ZOOM_MAX_RADIUS = getResources().getDimensionPixelSize(R.dimen.zoom_radius);
        // Builds the author profile from stored preferences, with an empty string wherever a key
        // is missing.
        ProfileItem profile = new ProfileItem(mPreferenceManager.getString("uid", ""), mPreferenceManager.getString("picture_id", ""), mPreferenceManager.getString("user_nickname", ""), mPreferenceManager.getString("team", ""));
        // Placeholder story with the profile attached. Capture callbacks overwrite its media
        // fields before preview.
        mStory = new Story("TEMP", null, null, null, 1, 0, false, false, profile, null, 0, false);
        initUI();
        initButtons();

        // Screen size in pixels, used by the shutter and progress bar translations in
        // switchToPreview and in the upload event.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight=displayMetrics.heightPixels;
        screenWidth=displayMetrics.widthPixels;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while paused. onResume reopens it only if the permission check
        // passes.
        mCameraView.close();
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/StoryCamera");
        // The camera opens only when checkQuickVideoPermission returns true. After a permission
        // answer, the camera is opened by the next onResume, not by onRequestPermissionsResult.
        if (checkQuickVideoPermission(true)) {
            mCameraView.open();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCameraView.destroy();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 11 is handled. Permissions and results are paired by index. A denial
        // shows a toast, and a grant needs no action here.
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
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finishWithResult();
        }
        // The extra is read only when present; otherwise the field keeps its default false.
        if (intent.hasExtra("CallToAction")) {
            mShowCallToAction = intent.getBooleanExtra("CallToAction", false);
        }

    }

    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent message) {
        // Event code 191 reattaches the send listener, which detaches itself on each tap. This
        // lets the user send again.
        if (message.getEvent() == 191) {
            mCapture.setOnClickListener(onClickListener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMetadata metadata) {
        if (metadata != null) {
            // The server-side file id becomes the story's media id, and the story time is stamped
            // with the current time.
            mStory.setMediaId(metadata.getFile_id());
            mStory.setTime(TimeFormats.FORMATTER.format(new Date()));

            // Media type 1 is set in onPictureTaken; anything else is the video case set with type
            // 2 in onVideoTaken.
            if (mStory.getMediaType() == 1) {//do nothing for image

            } else {
                // getFrameAtTime takes microseconds, so 1900 asks for the sync frame nearest 1.9
                // ms into the clip. It is written as a JPEG at quality 100 to the thumbnail path
                // chosen in onVideoTaken.
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(mStory.getFile().getPath());
                Bitmap image = mediaMetadataRetriever.getFrameAtTime(1900, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    FileOutputStream thumbOut = new FileOutputStream(mStory.getThumbnailFile().getPath());
                    image.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
                    thumbOut.close();
                    Log.w(TAG, "Thumb size=" + image.getByteCount());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Hands the story and its metadata to the upload, then shows an uploading message.
            mGeneralManager.uploadWithTransferUtility(mStory, metadata);
            showShutterMessage(getString(R.string.story_uploading), null, R.drawable.ic_uploading_s, 13, null, null, null);

            Random random = new Random();
            mGeneralManager.playSound(6, 1);
            // Flies the shutter up by the full screen height and left by a random amount below the
            // screen width (for example 0 to 1079 px on a 1080 px screen) over 1800 ms. The
            // activity finishes only when this animation ends.
            mCapture.animate().setDuration(1800).setInterpolator(new AccelerateInterpolator(5)).translationX(-random.nextInt(screenWidth)).translationY(-screenHeight).rotation(180).withEndAction(new Runnable() {
                @Override
                public void run() {
                    finishWithResult();
                }
            }).start();
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // In preview (close button visible), Back returns to the camera instead of leaving the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mClose.getVisibility() == View.VISIBLE) {
            switchToCamera();
            return true;
        }
        //don't consume other keys
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns mStory as a serializable extra and sets the result on the parent activity when there
     * is one. finish() is in finally, so the screen closes even if building the result throws.
     */
    private void finishWithResult() {
        try {
            KeyboardUtils.hideKeyboard(this);
            Bundle conData = new Bundle();
            conData.putSerializable("Story", mStory);
            Intent intent = new Intent();
            intent.putExtras(conData);
            if (getParent() == null) {
                setResult(RESULT_OK, intent);
            } else {
                getParent().setResult(RESULT_OK, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "couldn't return answer on finishWithResult " + e.getMessage());
        } finally {
            finish();
        }
    }

    /**
     * Binds the views, so it must run after setContentView. It also sets up the camera gestures
     * and the capture callbacks.
     */
    public void initUI() {
        mCameraView = (CameraView) findViewById(R.id.storycreate_camera);
        mVideoView = (PlayerView) findViewById(R.id.storycreate_video);
        mImageView = (ImageView) findViewById(R.id.storycreate_Image);
        mCapture = (ImageView) findViewById(R.id.storycreate_capture);
        mSwitchCamera = (FlipImageView) findViewById(R.id.storycreate_switch);
        mFlashCamera = (ImageView) findViewById(R.id.storycreate_flash);
        mClose = (ImageView) findViewById(R.id.storycreate_close);
        mProgressBar = (ProgressBar) findViewById(R.id.storycreate_center_progressbar);
        mHorizontalProgressBar = (ProgressBar) findViewById(R.id.storycreate_progressbar);
        mCaptureText = (TextView) findViewById(R.id.storycreate_capture_text);
        mCreateLo = findViewById(R.id.storycreate_be_popular_lo);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The call-to-action layout shows and the capture text turns primary colour only when the
        // intent asked for it. The first press or flash tap hides the layout again.
        mCreateLo.setVisibility(mShowCallToAction ? View.VISIBLE : View.GONE);
        mCaptureText.setTextColor(ContextCompat.getColor(this, mShowCallToAction ? R.color.primary : R.color.white));
        mCaptureText.setText(getString(R.string.tap_for_picture) + " " + getString(R.string.or_tap_and_hold_to_record));
        // Pinch zooms, tap focuses and long tap corrects exposure on the preview. Zoom is also set
        // by dragging up on the shutter.
        mCameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        mCameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        mCameraView.mapGesture(Gesture.LONG_TAP, GestureAction.EXPOSURE_CORRECTION);
        mCameraView.addCameraListener(new CameraListener() {
                                          @Override
                                          public void onCameraOpened(@NonNull CameraOptions options) {
                                          }

                                          @Override
                                          public void onCameraClosed() {
                                              Log.e(TAG, "onCameraClosed = ");
                                          }

                                          @Override
                                          public void onCameraError(@NonNull CameraException exception) {
                                              Log.e(TAG, "onCameraError = " + exception.toString());
                                          }

                                          @Override
                                          public void onPictureTaken(@NonNull PictureResult result) {
                                              // Decodes the snapshot JPEG, saves it as the story
                                              // file, marks the story as a picture and switches to
                                              // preview.
                                              Bitmap mBmp = null;
                                              try {
                                                  if (result != null && result.getData() != null) {
                                                      byte[] bytes = result.getData();
                                                      mBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                                      // Front camera frames are mirrored horizontally with
                                                      // an x scale of -1, so the saved picture matches the
                                                      // mirrored preview.
                                                      if (mCameraView.getFacing() == Facing.FRONT) {//mirror selfi
                                                          Matrix matrix = new Matrix();
                                                          matrix.preScale(-1.0f, 1.0f);
                                                          mBmp = Bitmap.createBitmap(mBmp, 0, 0, mBmp.getWidth(), mBmp.getHeight(), matrix, true);
                                                      }
                                                  }
                                                  // Width and height come from the camera's picture
                                                  // size. If that is null, the story keeps its earlier
                                                  // values.
                                                  mCaptureNativeSize = mCameraView.getPictureSize();
                                                  if (mCaptureNativeSize != null) {
                                                      Log.e(TAG, "onPictureTaken Orientation=" + mOrientation + " size=" + mCaptureNativeSize.getWidth() + " x " + mCaptureNativeSize.getHeight());
                                                      mStory.setHeight(mCaptureNativeSize.getHeight());
                                                      mStory.setWidth(mCaptureNativeSize.getWidth());
                                                  }

                                                  // Pictures are given a fixed duration of 3, while
                                                  // videos get their real length in seconds.
                                                  mStory.setDuration(3);
                                                  // Saved under the upload directory with a random
                                                  // number from 0 to 9998 in the name.
                                                  mStory.setFile(new File(getUploadDir(), "StoryImage" + new Random().nextInt(9999) + ".jpg"));
                                                  FileOutputStream fos = new FileOutputStream(mStory.getFile());
                                                  mBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                  fos.close();
                                                  mStory.setMediaType(1);

                                                  // The view changes are posted through runOnUiThread:
                                                  // the spinner shown on tap is hidden and preview
                                                  // starts.
                                                  runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          mProgressBar.setVisibility(View.INVISIBLE);
                                                          switchToPreview();
                                                      }
                                                  });

                                              } catch (FileNotFoundException e) {
                                                  e.printStackTrace();
                                              } catch (IOException e) {
                                                  e.printStackTrace();
                                              }
                                          }

                                          @Override
                                          public void onOrientationChanged(int orientation) {
                                              mOrientation = orientation;
                                              Log.e(TAG, "orientation changed = " + orientation + " " + (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "ORIENTATION_PORTRAIT" : "ORIENTATION_LANDSCAPE"));
                                          }

                                          @Override
                                          public void onVideoTaken(@NonNull final VideoResult result) {
                                              super.onVideoTaken(result);
                                              // Cleared first so that a later ACTION_UP or timer
                                              // finish does not call stopVideo again.
                                              capturingVideo = false;
                                              File video = result.getFile();
                                              if (video != null) {
                                                  MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                                  try {
                                                      retriever.setDataSource(StoryCreateActivity.this, Uri.fromFile(result.getFile()));
                                                      // Duration metadata is in milliseconds. Clips under
                                                      // 2000 ms are rejected with a hint and the controls
                                                      // come back; for example, releasing at 2100 ms gives
                                                      // about 1600 ms of video, since recording starts 500
                                                      // ms after the press. A 7400 ms clip is kept with a
                                                      // duration of 7.4.
                                                      double time = Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                                      Log.d(TAG, "duration =  " + time + "ms");
                                                      if (time < 2000) {
                                                          Snackbar.make(mCapture, getString(R.string.tap_and_hold_two_seconds), Snackbar.LENGTH_LONG).show();
                                                          restoreCaptureControls();
                                                          return;
                                                      } else {
                                                          mStory.setMediaType(2);
                                                          mStory.setFile(video);
                                                          mStory.setDuration(time / 1000.0);
                                                          mStory.setHeight(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                                                          mStory.setWidth(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                                                      }
                                                  } catch (Exception e) {
                                                      e.printStackTrace();
                                                      restoreCaptureControls();
                                                      return;
                                                  } finally {
                                                      try {
                                                          retriever.release();
                                                      } catch (Exception e) {
                                                          e.printStackTrace();
                                                      }
                                                  }
                                                  // Only the thumbnail path is chosen here; the image
                                                  // itself is written in the UploadMetadata handler
                                                  // once sending starts.
                                                  mStory.setThumbnailFile(new File(getUploadDir(), "StoryVideoThumb" + new Random().nextInt(9999) + ".jpg"));
                                                  runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          switchToPreview();
                                                      }
                                                  });
                                              } else {
                                                  // With no file, nothing is reset; the failure is
                                                  // only logged.
                                                  Log.e(TAG, "videoCaptured null file");
                                              }
                                          }

                                      }
        );

        // Starts hidden; ACTION_UP shows it for a picture, and onPictureTaken hides it again.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Send action for the preview shutter. It is attached by switchToPreview and by event 191.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The story file must exist and be larger than 1024 bytes before sending. Otherwise
            // only a toast is shown.
            if (mStory.getFile().exists() && mStory.getFile().length() > 1024) {
                googleAnalyticsSendEvent("StoryPreview", "Publish", null);
                // Requests upload metadata; the answer comes back through the UploadMetadata event
                // handler.
                mDataManager.requestUploadMetadata((short) 1);
                mCapture.animate().setInterpolator(new CycleInterpolator(10)).rotation(360).start();
                // The listener removes itself so repeated taps cannot request metadata twice while
                // waiting.
                mCapture.setBackground(null);
                mCapture.setOnClickListener(null);
            } else {
                Toast.makeText(StoryCreateActivity.this, "File Error", Toast.LENGTH_SHORT).show();
            }
        }
    };
    // Tap takes a picture, press and hold records a video, sliding up while recording zooms
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        // x and y hold the down position; dx, dy and distance are reused on each move to compute
        // zoom.
        float distance, x, y, dx, dy;
        // Holds the delayed start-recording runnables. It is cleared on every down and up so that
        // stale runnables never fire.
        Handler handler = new Handler();
        // Caps a recording: 15000 ms, ticking every 300 ms, started 1500 ms after recording
        // begins.
        CountDownTimer timer = new CountDownTimer(15000L, 300) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is 15600 minus the time left. For example, 14700 ms left gives 900, and
                // 300 ms left gives 15300.
                mHorizontalProgressBar.setProgress((int) (15600L - millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // When the limit is reached, recording stops as if the finger were lifted. A torch
                // turned on for recording goes back to flash ON.
                timer.cancel();
                mCapture.clearAnimation();
                pendingVideoCapture = false;
                if (capturingVideo) {
                    if (mCameraView.getFlash().equals(Flash.TORCH)) {
                        mCameraView.setFlash(Flash.ON);
                    }
                    mCameraView.stopVideo();
                }
            }
        };

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press within 600 ms of the last accepted press is consumed and ignored, so
                    // it neither restarts timing nor captures.
                    if (System.currentTimeMillis() - captureDownTime < 600) {
                        return true;
                    }
                    x = event.getX();
                    y = event.getY();
                    mCreateLo.setVisibility(View.GONE);
                    mCaptureText.setTextColor(ContextCompat.getColor(StoryCreateActivity.this, R.color.white));
                    mGeneralManager.playSound(12, 1);
                    // The shutter grows to 1.2x while held and ACTION_UP shrinks it back.
                    mCapture.animate().setDuration(800).scaleX(1.2f).scaleY(1.2f).setInterpolator(new BounceInterpolator());
                    captureDownTime = System.currentTimeMillis();
                    pendingVideoCapture = true;
                    // Drops any runnable left from an earlier press before scheduling a new one.
                    handler.removeCallbacksAndMessages(null);
                    // If still held after 500 ms, recording starts, with flash ON switched to
                    // TORCH for continuous light. 1500 ms later the recording controls swap in and
                    // the 15 s timer starts, so a clip runs about 16.5 s at most.
                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!pendingVideoCapture) {
                                                    return;
                                                }
                                                if (mCameraView.getFlash().equals(Flash.ON)) {
                                                    mCameraView.setFlash(Flash.TORCH);
                                                }
                                                capturingVideo = true;
                                                mCameraView.takeVideo(new File(getUploadDir() + "StoryVideo" + new Random().nextInt(9999) + ".mp4"));
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mHorizontalProgressBar.setVisibility(View.VISIBLE);
                                                        mFlashCamera.setVisibility(View.GONE);
                                                        mSwitchCamera.setVisibility(View.GONE);
                                                        mCaptureText.setVisibility(View.INVISIBLE);
                                                        timer.start();
                                                    }
                                                }, 1500);
                                            }
                                        }, 500
                    );
                    break;
                // After the first 500 ms, dragging up zooms. Only an upward drag (dy < 0) counts;
                // any downward position resets zoom to 0.
                case MotionEvent.ACTION_MOVE:
                    dx = event.getX() - x;
                    dy = event.getY() - y;
                    if ((System.currentTimeMillis() - captureDownTime) > 500) {
                        distance = 0;
                        if (dy < 0) {
                            distance = (float) Math.sqrt((dx * dx) + (dy * dy));
                        }
                        // The straight-line distance is clamped to the radius and scaled to 0..1.
                        // For example, with a 300 px radius, a drag of dx 0, dy -150 gives zoom
                        // 0.5, and any drag of 300 px or more gives 1.
                        float ratio = (float) Math.min(distance, ZOOM_MAX_RADIUS) / ZOOM_MAX_RADIUS;
                        mCameraView.setZoom(ratio);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Release cancels any pending start and the timer before deciding what the
                    // press was.
                    handler.removeCallbacksAndMessages(null);
                    timer.cancel();
                    mCapture.clearAnimation();
                    mCapture.animate().setDuration(400).scaleX(1.0f).scaleY(1.0f).setInterpolator(new BounceInterpolator());
                    pendingVideoCapture = false;
                    long duration = System.currentTimeMillis() - captureDownTime;
                    // A press of 500 ms or less is a picture and shows the spinner until
                    // onPictureTaken finishes. A longer press stops video only if recording had
                    // actually started.
                    if (duration <= 500) {
                        googleAnalyticsSendEvent("StoryCamera", "Photo", null);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mCameraView.takePictureSnapshot();
                    } else if (capturingVideo) {
                        if (mCameraView.getFlash().equals(Flash.TORCH)) {
                            mCameraView.setFlash(Flash.ON);
                        }
                        mCameraView.stopVideo();
                        // The analytics label is the hold time in whole seconds, using integer
                        // division (for example, 4300 ms gives "4").
                        googleAnalyticsSendEvent("StoryCamera", "Video", String.valueOf(duration / 1000));
                    }
                    break;
            }
            return true;
        }
    };


    public void initButtons() {

        mCapture.setOnTouchListener(onTouchListener);

        mSwitchCamera.setOnFlipListener(new FlipImageView.OnFlipListener() {
            @Override
            public void onFlipStart(FlipImageView view) {

            }

            @Override
            public void onFlipEnd(FlipImageView view) {

            }

            @Override
            public void onClick(FlipImageView view) {
                // toggleFacing returns the new facing. The back camera resets flash to AUTO and
                // the front camera to OFF, with the icon matched to each.
                switch (mCameraView.toggleFacing()) {
                    case BACK:
                        googleAnalyticsSendEvent("StoryCamera", "Selfi", "toggle on");
                        mCameraView.setFlash(Flash.AUTO);
                        mFlashCamera.setImageResource(R.drawable.ic_flash_auto);
                        break;
                    case FRONT:
                        googleAnalyticsSendEvent("StoryCamera", "Selfi", "toggle off");
                        mCameraView.setFlash(Flash.OFF);
                        mFlashCamera.setImageResource(R.drawable.ic_flash_off);
                        break;
                }
            }
        });

        mFlashCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCreateLo.setVisibility(View.GONE);
                mCaptureText.setTextColor(ContextCompat.getColor(StoryCreateActivity.this, R.color.white));
                mFlashCamera.animate().rotationYBy(360).setDuration(600).start();
                // Flash cycles OFF, ON, AUTO, OFF only on the back camera. Any other mode, such as
                // TORCH, is left unchanged.
                if (mCameraView.getFacing() == Facing.BACK) {
                    switch (mCameraView.getFlash()) {
                        case OFF:
                            mCameraView.setFlash(Flash.ON);
                            mFlashCamera.setImageResource(R.drawable.ic_flash_on);
                            googleAnalyticsSendEvent("StoryCamera", "Flash", "toggle on");
                            break;
                        case ON:
                            mCameraView.setFlash(Flash.AUTO);
                            mFlashCamera.setImageResource(R.drawable.ic_flash_auto);
                            googleAnalyticsSendEvent("StoryCamera", "Flash", "toggle auto");
                            break;
                        case AUTO:
                            mCameraView.setFlash(Flash.OFF);
                            mFlashCamera.setImageResource(R.drawable.ic_flash_off);
                            googleAnalyticsSendEvent("StoryCamera", "Flash", "toggle off");
                            break;
                    }
                }
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAnalyticsSendEvent("StoryPreview", "Cancel", null);
                switchToCamera();
            }
        });
    }

    /**
     * Turns the screen from camera into preview of the captured file and makes the shutter the
     * send button.
     */
    private void switchToPreview() {
        googleAnalyticsSendScreen("/m/MyStoryPreview");
        mClose.setVisibility(View.VISIBLE);
        mSwitchCamera.setVisibility(View.GONE);
        mSwitchCamera.setFlippedDrawable(null);
        mFlashCamera.setVisibility(View.GONE);
        mCaptureText.setVisibility(View.INVISIBLE);
        // Slides the shutter right by half the screen minus half its width minus a margin. For
        // example, 1080/2 - 200/2 - 40 = 400 px with integer division. It becomes the send icon
        // when the slide ends.
        mCapture.animate().setDuration(1000).setInterpolator(new AnticipateOvershootInterpolator(1)).translationX((screenWidth / 2) - (mCapture.getWidth() / 2) - getResources().getDimensionPixelSize(R.dimen.story_capture_margin)).withEndAction(new Runnable() {
            @Override
            public void run() {
                mCapture.setImageResource(R.drawable.ic_send_m);
            }
        }).start();
        // Moves the progress bar two screen widths to the right, off screen; switchToCamera slides
        // it back.
        mHorizontalProgressBar.animate().setDuration(1800).setInterpolator(new AccelerateInterpolator(5)).translationX(screenWidth*2).start();
        // Swapping listeners turns the shutter from capture into send. switchToCamera swaps them
        // back.
        mCapture.setOnTouchListener(null);
        mCapture.setOnClickListener(onClickListener);

        // The camera is closed and shrunk to 10x10 px so the preview views underneath are visible.
        // switchToCamera restores the full size.
        mCameraView.close();
        ViewGroup.LayoutParams layoutParams = mCameraView.getLayoutParams();
        layoutParams.height = 10;
        layoutParams.width = 10;
        mCameraView.setLayoutParams(layoutParams);

        // Type 2 plays the file on a looping player with no controls. Any other type loads the
        // file as a centre-cropped image.
        if (mStory.getMediaType() == 2) {
            mVideoView.setVisibility(View.VISIBLE);
            mPlayer = getExoPlayerForUri(this, Uri.fromFile((mStory.getFile())));
            mPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            mVideoView.setUseController(false);
            mVideoView.requestFocus();
            mVideoView.setPlayer(mPlayer);
            mPlayer.setPlayWhenReady(true);
        } else {
            mImageView.setVisibility(View.VISIBLE);
            GlideApp.with(this).asDrawable().load(mStory.getFile()).centerCrop().into(mImageView);
        }
    }

    /** Puts the capture controls back after a clip that is not kept. */
    private void restoreCaptureControls() {
        // These are the controls hidden by the delayed runnable during recording. The shutter's
        // touch listener is not touched because recording never replaces it.
        mHorizontalProgressBar.setProgress(0);
        mHorizontalProgressBar.setVisibility(View.INVISIBLE);
        mFlashCamera.setVisibility(View.VISIBLE);
        mSwitchCamera.setVisibility(View.VISIBLE);
        mCaptureText.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes switchToPreview: restores the camera controls, the shutter icon and listener, the
     * full-size camera view, and the flash mode.
     */
    private void switchToCamera() {
        googleAnalyticsSendScreen("/m/StoryCamera");
        mClose.setVisibility(View.GONE);
        mSwitchCamera.setVisibility(View.VISIBLE);
        mSwitchCamera.setFlippedDrawable(getResources().getDrawable(R.drawable.ic_rotate_camera));
        mFlashCamera.setVisibility(View.VISIBLE);
        mCaptureText.setVisibility(View.VISIBLE);
        // The progress bar slides back and is reset and hidden only once the slide ends.
        mHorizontalProgressBar.animate().translationX(0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                mHorizontalProgressBar.setProgress(0);
                mHorizontalProgressBar.setVisibility(View.INVISIBLE);
            }
        }).start();
        mCapture.animate().setDuration(1000).setInterpolator(new AnticipateOvershootInterpolator(1)).translationX(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                mCapture.setImageResource(R.drawable.ic_shutter_l);
            }
        }).start();
        // Capture handling returns to the touch listener and the send listener is removed.
        mCapture.setOnTouchListener(onTouchListener);
        mCapture.setOnClickListener(null);
        // The camera view gets its full size back before open, undoing the 10x10 px shrink.
        ViewGroup.LayoutParams layoutParams = mCameraView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mCameraView.setLayoutParams(layoutParams);
        mCameraView.open();

        if (mPlayer != null) {
            mPlayer.release();
        }

        mVideoView.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        // A torch left from recording returns to flash ON, so the flash choice survives the
        // preview.
        if (mCameraView.getFlash().equals(Flash.TORCH)) {
            mCameraView.setFlash(Flash.ON);
        }


    }

}
