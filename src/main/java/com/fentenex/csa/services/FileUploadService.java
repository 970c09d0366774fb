/*
 * Runs queued background jobs that take a video, scale it down when its shorter side is well above
 * 1080 pixels, move its index to the front of the file, and upload it to S3 storage, sometimes
 * with a thumbnail first. onHandleWork copies the job's intent extras into instance fields that
 * every later step reads. Transcoder callbacks call fastStart, which reads the final dimensions
 * and, within the size limit, asks the server for upload metadata holding temporary credentials
 * and a storage path. uploadWithTransferUtility then sends the thumbnail and video, and on
 * completion a server request or event announces the result. The job's worker thread waits on
 * mDoneLatch for up to 180 seconds, which the completion and failure paths count down.
 */
package com.fentenex.csa.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.csa.R;
import com.fentenex.csa.activities.MainActivity;
import com.fentenex.csa.managers.GeneralManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.ypresto.qtfaststart.QtFastStart;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JobIntentService hands each enqueued intent to onHandleWork on a background thread, one at a
 * time, so the per-job fields below are overwritten by each new job.
 */
public class FileUploadService extends JobIntentService {

    private static final String TAG = "FileUploadService";
    /**
     * JobIntentService needs every enqueueWork call for this service class to use the same job id.
     */
    private static final int JOB_ID = 9305;
    /**
     * The type read from the "UploadType" extra picks the notification title, the server upload
     * code (post 3, comment 4, chat 2, group chat 7) and which objects go into the upload.
     */
    public static final int TYPE_FEEDITEM = 1;
    public static final int TYPE_COMMENT = 2;
    public static final int TYPE_CHAT = 3;
    public static final int TYPE_GROUPPCHAT = 4;
    /**
     * Upper bound on how long onHandleWork waits for the latch; after it the job returns even if a
     * transfer is still running.
     */
    private static final int TIMEOUT_SEC = 180;

    private PreferenceManager mPreferenceManager;
    private RestDataManager mRestDataManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Gson gson;
    /**
     * Read by the listeners of later asynchronous steps, so it must stay unchanged until the latch
     * is counted down.
     */
    private int mType;
    /**
     * Starts as the source video; fastStart replaces it with the fast-start copy when that rewrite
     * succeeds, and the upload sends whatever it points to then.
     */
    private File mFile;
    /**
     * Transcoder output; the fixed name means each job overwrites the previous job's output.
     */
    private File mFileCompressed;
    private File mFileCompressedFastStart;
    private File mThumbFile;
    private FeedItem mFeedItem;
    private Comment mComment;
    private String mGroupId;
    private String mNotificationTitle;
    /**
     * Display width and height after the rotation swap in fastStart; only the chat branch passes
     * them on directly.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Size cap in megabytes; defaults to 32 when the intent has no "MaxFileSize" extra.
     */
    private int mMaxFileSizeMB;
    /**
     * Created anew for each job; it is counted down when the size limit is exceeded, when any
     * server request fails, or when a file transfer completes or fails.
     */
    private CountDownLatch mDoneLatch = new CountDownLatch(1);
    /**
     * Id of the compression notification; createUploadNotification shows "Compressing" only for
     * this id, while upload progress uses transfer ids.
     */
    private static final int NOTIFICATION_COMPRESS_ID = 1515;
    /**
     * Target length in pixels of the video's shorter side after scaling.
     */
    public static final int VIDEO_RESOLUTION = 1080;



    /**
     * Entry point for callers; the intent must carry the "File", "ThumbFile" and "FeedItem"
     * extras, or the job does nothing.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FileUploadService.class, JOB_ID, work);
    }

    /**
     * The managers and Gson are fetched once per service instance and shared by every job it runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        mPreferenceManager = PreferenceManager.getInstance(this);
        mRestDataManager = RestDataManager.getInstance(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        gson = new Gson();
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.e(TAG, "onStopCurrentWork");
        return super.onStopCurrentWork();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        // A latch cannot be reset once counted down, so a latch reused from the previous job would
        // let this job return at once.
        mDoneLatch = new CountDownLatch(1);
        mType = intent.getIntExtra("UploadType", 0);
        mFile = (File) intent.getSerializableExtra("File");
        mThumbFile = (File) intent.getSerializableExtra("ThumbFile");
        mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
        mComment = (Comment) intent.getSerializableExtra("Comment");
        mGroupId = intent.getStringExtra("GroupId");
        mMaxFileSizeMB = intent.getIntExtra("MaxFileSize", 32);

        // These three extras are required for every upload type; a job missing one ends here with
        // no notification or event.
        if (mFile == null || mThumbFile == null || mFeedItem == null) {
            Log.e(TAG, "onHandleWork: Invalid file URI");
            return;
        }

        // An unknown type leaves the title from any earlier job in place, and the switch in
        // fastStart then makes no server request for it.
        switch (mType) {
            case TYPE_FEEDITEM:
                mNotificationTitle = "Post";
                break;
            case TYPE_COMMENT:
                mNotificationTitle = "Comment";
                break;
            case TYPE_CHAT:
            case TYPE_GROUPPCHAT:
                mNotificationTitle = "Chat Attachment";
                break;
        }
        createUploadNotification(NOTIFICATION_COMPRESS_ID, mNotificationTitle, 0);

        try {
            final long startTime = SystemClock.uptimeMillis();
            mFileCompressed = new File(getUploadDir(), "compressed.mp4");

            // Integer.valueOf throws when a key is missing, and that exception reaches the
            // catch-all below, which posts the error event.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int width;
            int height;
            try {
                retriever.setDataSource(mFile.getPath());

                width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } finally {
                retriever.release();
            }

            Log.e(TAG, "initial file size = " + (mFile.length()/1024) + "kb W=" + width + " H=" + height);

            // Scale factor maps the shorter side to 1080: a 3840x2160 source gives factor 2.0 and
            // a 1920x1080 target, and a portrait 2160x3840 source gives 1080x1920.
            float factor = (float) Math.min(width, height)/VIDEO_RESOLUTION;
            int newWidth = (int) ((float) width /factor);
            int newHeight = (int) ((float) height /factor);

            // The 1.1 margin passes through any video whose shorter side is below about 1188
            // pixels: a 1280x720 source gives factor 0.67 and 1920x1080 gives 1.0, and neither is
            // re-encoded, so the output can be shorter than 1080.
            if (factor < 1.1) {
                Log.d(TAG, "This video is less or equal to 1080p, pass-through. (" + width + "x" + height + ")");
                fastStart(mFile);
            } else {
                // The composer reports through this listener, and this thread continues to the
                // latch wait while the rest of the pipeline runs from these callbacks.
                new Mp4Composer(mFile.getPath(), mFileCompressed.getPath())
                    .size(newWidth, newHeight)
                    .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                    .listener(new Mp4Composer.Listener() {
                        @Override
                        public void onProgress(double progress) {
                            // Converts the 0 to 1 fraction to a percentage, so 0.456 shows as 46%.
                            int prog = (int) Math.round(progress * 100);
                            Log.e(TAG, "onTranscodeProgress " + prog);
                            createUploadNotification(NOTIFICATION_COMPRESS_ID, mNotificationTitle, prog);
                        }

                        @Override
                        public void onCompleted() {
                            Log.e(TAG, "onTranscodeCompleted took " + ((double) (SystemClock.uptimeMillis() - startTime)) / 1000d + " s");
                            Log.e(TAG, "onTranscodeCompleted file size= " + (mFileCompressed.length()/1024) + " kb");
                            createUploadNotification(NOTIFICATION_COMPRESS_ID, mNotificationTitle, 100);
                            //Send the compressed file...
                            fastStart(mFileCompressed);
                        }

                        @Override
                        public void onCanceled() {
                            // Cancellation and failure both fall back to uploading the untouched
                            // source through the same fastStart path.
                            Log.e(TAG, "onTranscodeCanceled took " + (SystemClock.uptimeMillis() - startTime) + "ms");
                            fastStart(mFile);
                        }

                        @Override
                        public void onFailed(Exception exception) {
                            Log.e(TAG, "onTranscodeFailed " + exception.getMessage() + " took " + (SystemClock.uptimeMillis() - startTime) + "ms");
                            fastStart(mFile);
                        }

                        @Override
                        public void onCurrentWrittenVideoTime(long timeUs) {
                        }

                    })
                    .start();
            }
            // The boolean result is ignored, so a timeout ends the job just like completion; the
            // catch below runs only if the thread is interrupted.
            mDoneLatch.await(TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException -  TIMEOUT_SEC passed without finishing" + e);
            e.printStackTrace();
            EventBus.getDefault().postSticky(new SystemEvent((short) 320));
            return;
        } catch (Exception e) {
            Log.e(TAG, "Compression error " + e);
            e.printStackTrace();
            EventBus.getDefault().postSticky(new SystemEvent((short) 320));
        }
    }

    /**
     * Reports the error text to local receivers through sendBroadcastMeaasge and logs the
     * throwable.
     */
    private void onErrors(Throwable e) {
        sendBroadcastMeaasge("Error in file upload " + e.getMessage());
        Log.e(TAG, "onErrors: ", e);
    }

    private void onProgress(Double progress) {
        // The fraction is multiplied by 100 and truncated, so 0.257 is reported as 25.
        sendBroadcastMeaasge("Uploading in progress... " + (int) (progress * 100));
        Log.i(TAG, "onProgress: " + progress);
    }

    private void onSuccess() {
        sendBroadcastMeaasge("File uploading successful ");
        Log.i(TAG, "onSuccess: File Uploaded");
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it in this process, under
     * this action with the text in "result".
     */
    private void sendBroadcastMeaasge(String meaasage) {
        Intent intent = new Intent("com.fentenex.csa.SERVICE_BROADCAST");
        intent.putExtra("result", meaasage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The category becomes the Firebase event name, and action and label become string parameters
     * of the event.
     */
    public void googleAnalyticsSendEvent(String category, String action, String label){
        Log.d(TAG, "googleAnalyticsSendEvent category = " + category + " action =" + action + " label =" + label);
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Runs on whichever thread delivered the transcoder outcome, or on the job thread for
     * pass-through; it picks the final file, records display dimensions, enforces the size limit
     * and starts the metadata request that leads to the upload.
     */
    private void fastStart(File fileSource) {
        // Move the atom to the beginning of the file for faster playback...
        try {
            // Fixed output name, so each job overwrites the last fast-start copy.
            mFileCompressedFastStart = new File(getUploadDir(), "compressed_fs.mp4");
            boolean fastOK = QtFastStart.fastStart(fileSource, mFileCompressedFastStart);
            if (fastOK) {
                Log.e(TAG, "Added MOOV at beging of this file...");
                // On false the source is uploaded as it is; if the rewrite throws, mFile keeps its
                // earlier value, the job's original file, rather than fileSource.
                mFile = mFileCompressedFastStart;
            } else {
                Log.e(TAG, "FAIL MOOV present in this FILE");
                mFile = fileSource;
            }

        } catch (QtFastStart.QtFastStartException e) {
            Log.e(TAG, e.toString());
        }catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        // Metadata is read again from the file that will actually be uploaded, which may be the
        // scaled copy.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int bitRate;
        int rotation;
        try {
        retriever.setDataSource(mFile.getPath());

        bitRate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        // A rotation of 90 or 270 swaps axes: a file stored as 1920x1080 with rotation 90 is
        // recorded as width 1080 and height 1920.
        boolean portrait = (rotation == 90 || rotation == 270);

        // Writes the display size into the post or comment object that is later passed to the
        // upload and server requests.
        switch (mType) {
            case TYPE_FEEDITEM:
                mFeedItem.setMediaWidth(Integer.valueOf(retriever.extractMetadata(portrait ?
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                mFeedItem.setMediaHeight(Integer.valueOf(retriever.extractMetadata(portrait ?
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                break;
            case TYPE_COMMENT:
                mComment.setWidth(Integer.valueOf(retriever.extractMetadata(portrait ?
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                mComment.setHeight(Integer.valueOf(retriever.extractMetadata(portrait ?
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                break;
        }
        mWidth = Integer.valueOf(retriever.extractMetadata(portrait ?
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        mHeight = Integer.valueOf(retriever.extractMetadata(portrait ?
               MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            Log.e(TAG, "Metadata error " + e);
            createUploadNotification(NOTIFICATION_COMPRESS_ID, mNotificationTitle, -1);
            EventBus.getDefault().postSticky(new SystemEvent((short) 320));
            mDoneLatch.countDown();
            return;
        } finally {
            // Release gets its own try so that an exception from it cannot replace the return or
            // result of the block above.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        Log.e(TAG, "end file size = " + (mFile.length()/1024) + "kb ------- W=" + mWidth + " H`=" + mHeight + " bitrate`=" + bitRate + " rotation`=" + rotation);

        // Removes the compression notification before uploading, since upload progress appears
        // under transfer ids.
        createUploadNotification(NOTIFICATION_COMPRESS_ID, mNotificationTitle, -1);

        // The limit is computed in int bytes, e.g. 32 MB gives 33,554,432; a limit of 2048 MB or
        // more would overflow.
        if (mFile.length() > mMaxFileSizeMB * 1024 * 1024) {
            EventBus.getDefault().postSticky(new SystemEvent((short) 320,
                    String.format(getString(R.string.file_limit_size), mMaxFileSizeMB)));
            mDoneLatch.countDown();
        } else {
            //Send the compressed file...
            switch (mType) {
                case TYPE_FEEDITEM:
                    requestUploadMetadata(3, null);
                    break;
                case TYPE_COMMENT:
                    requestUploadMetadata(4, null);
                    break;
                case TYPE_CHAT:
                    requestUploadMetadata(2, null);
                    break;
                case TYPE_GROUPPCHAT:
                    requestUploadMetadata(7, mGroupId);
                    break;
            }
        }
    }

    /**
     * POSTs the session token, user id and upload type; a valid response becomes an UploadMetadata
     * that starts the upload, and every other outcome posts an error event and counts down the
     * latch.
     */
    public void requestUploadMetadata(int type, String groupId) {
        try {
            List<String> route = new ArrayList<>();
            route.add("api/Upload/GetUploadMetadata");
            JSONObject jo = new JSONObject();
            jo.put("ts", System.currentTimeMillis());
            jo.put("token", mPreferenceManager.getString("session_token", ""));
            jo.put("userid", mPreferenceManager.getString("uid", ""));
            jo.put("type", type);
            // Only codes 7 and 8 carry a group id; every other code ignores the groupId argument.
            if (type == 8 || type == 7) {
                jo.put("group_id", groupId);
            }

            // If the version name cannot be read, the failure is only logged and the request is
            // still sent without it.
            try  {
                jo.put("mobile_version", getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestUploadMetadata message to server: " + jo.toString());

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(route), jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {

                        Log.i(TAG, "Received requestUploadMetadata message from server: " + response);

                        try {
                            // A response counts as valid only with a code of 0 and a non-null
                            // "data" object; the return below is the only way to skip the error
                            // event after this block.
                            if (validateServerMessage(response)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    UploadMetadata metaData = gson.fromJson(data.toString(), UploadMetadata.class);
                                    // The type is set from the requested code rather than from the
                                    // response, so the later branching on it follows what this job
                                    // asked for.
                                    metaData.setType(type);
                                    switch (mType) {
                                        case TYPE_FEEDITEM:
                                            uploadWithTransferUtility(mFile, mThumbFile, metaData,
                                                    new MediaMetadata(metaData, mFeedItem), mFeedItem, null, null);
                                            break;
                                        case TYPE_COMMENT:
                                            uploadWithTransferUtility(mFile, mThumbFile, metaData,
                                                    new MediaMetadata(metaData, mComment), mFeedItem, mComment, null);
                                            break;
                                        case TYPE_CHAT:
                                            // Chat builds its media data from the file id, the
                                            // type and the rotated dimensions saved by fastStart
                                            // instead of from a model object.
                                            uploadWithTransferUtility(mFile, mThumbFile, metaData, new MediaMetadata(
                                                    metaData.getFile_id(), metaData.getType(), mWidth, mHeight), null, null, null);
                                            break;
                                        case TYPE_GROUPPCHAT:
                                            uploadWithTransferUtility(mFile, mThumbFile, metaData,
                                                    new MediaMetadata(metaData, mComment), null, null, mGroupId);
                                            break;
                                    }
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Reached on a null response, a non-zero code, missing data or any exception
                    // while parsing or starting the upload.
                    EventBus.getDefault().postSticky(new SystemEvent((short) 320,
                            getString(R.string.oops_something_went_wrong)));
                    mDoneLatch.countDown();
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Announces an uploaded file to the server with its media id, size and extension; on success
     * it posts either the media data or the created feed item on the event bus.
     */
    public void requestSendNewPost(int mediaType, FeedItem feedItem, MediaMetadata mediaData) {
        try {
            List<String> route = new ArrayList<String>();
            route.add("API/Feed/CreateFeedItem");
            JSONObject jo = new JSONObject();
            jo.put("ts", System.currentTimeMillis());
            jo.put("token", mPreferenceManager.getString("session_token", ""));
            jo.put("userid", mPreferenceManager.getString("uid", ""));
            jo.put("media_type", mediaType);

            if (feedItem != null) {
                jo.put("description", feedItem.getDescription());
                jo.put("country", feedItem.getCountryCode());
                jo.put("is_premium", feedItem.isPremium());
                // Duration is sent only when positive, so a video without a known length omits the
                // key.
                if (feedItem.getVideoDuration() > 0) {
                    jo.put("video_duration", feedItem.getVideoDuration());
                }
                if (feedItem.getSharedFeedItem() != null) {
                    jo.put("feed_classification", feedItem.getSharedFeedItem().getClassification());
                }
                // Media type 1 sends no url; every other type sends the feed item's url.
                if (mediaType != 1) {
                    jo.put("url", feedItem.getUrl());
                }
            }
            if (mediaData != null) {
                JSONObject mediaJo = new JSONObject();
                mediaJo.put("id", mediaData.getId());
                mediaJo.put("width", mediaData.getWidth());
                mediaJo.put("height", mediaData.getHeight());
                mediaJo.put("extension", mediaData.getExtension());
                jo.put("media_data", mediaJo);
            }

            try  {
                jo.put("mobile_version", getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(route), jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestSendNewPost message from server: " + response);
                        try {
                            if (validateServerMessage(response)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    FeedItem feedItem = gson.fromJson(data.toString(), FeedItem.class);
                                    // For 9 and 10 the media data is posted non-sticky, and 9 also
                                    // stores the picture id and sets the shared image-changed
                                    // flag; other types post the returned feed item as a sticky
                                    // event.
                                    if ((mediaType == 9) || (mediaType == 10)) {
                                        if (mediaType == 9) {
                                            mPreferenceManager.setString("picture_id", mediaData.getId());
                                            GeneralManager.isImageChanged = true;
                                        }
                                        EventBus.getDefault().post(mediaData);
                                    } else {
                                        if (feedItem != null) {
                                            EventBus.getDefault().postSticky(feedItem);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both feedItem and comment are dereferenced while building the body, so either being null
     * ends in the outer catch with no request sent.
     */
    public void requestComment(FeedItem feedItem, Comment comment, MediaMetadata mediaData) {
        try {
            List<String> route = new ArrayList<String>();
            route.add("API/feed/CreateComment");
            JSONObject jo = new JSONObject();
            jo.put("ts", System.currentTimeMillis());
            jo.put("token", mPreferenceManager.getString("session_token", ""));
            jo.put("userid", mPreferenceManager.getString("uid", ""));
            jo.put("is_reply", comment.isCoComment());
            jo.put("feeditem_id", feedItem.getId());
            jo.put("description", comment.getDescription());
            jo.put("feed_classification", feedItem.getClassification());
            jo.put("parent_comment_id", comment.getParentId());
            jo.put("type", comment.getType());
            if (mediaData != null) {
                JSONObject mediaJo = new JSONObject();
                mediaJo.put("id", mediaData.getId());
                mediaJo.put("width", mediaData.getWidth());
                mediaJo.put("height", mediaData.getHeight());
                mediaJo.put("extension", mediaData.getExtension());
                jo.put("media_data", mediaJo);
            }

            try  {
                jo.put("mobile_version", getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "Sending requestComment message to server: " + jo.toString());

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    buildURL(route), jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestComment message from server: " + response);
                        try {
                            if (validateServerMessage(response)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    // The server's new id and the uploaded media id are stored on
                                    // the same Comment object before it is posted, so subscribers
                                    // receive the caller's instance.
                                    comment.setPublicId(data.getString("id"));
                                    comment.setMediaId(mediaData.getId());
                                    EventBus.getDefault().post(comment);
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shared by all three server requests: after logging by status code it posts a sticky error
     * event and counts down the latch, which does nothing if the latch is already at zero.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case 401:
                        Log.e(TAG, "Error 401 on message to server: " + error.getMessage());
                        break;
                    case 403:
                        Log.e(TAG, "Error 403 on message to server: " + error.getMessage());
                        break;
                    case 404:
                        Log.e(TAG, "Error 404 on message to server: " + error.getMessage());
                        break;
                    default:
                        Log.e(TAG, "General Error on message to server: " + error.getMessage());
                        break;
                }
            } else {
                Log.e(TAG, "Connect Error on message to server: " + error.getMessage());
            }
            EventBus.getDefault().postSticky(new SystemEvent((short) 320,
                    getString(R.string.oops_something_went_wrong)));
            mDoneLatch.countDown();
        }
    };

    /**
     * Builds an S3 client from the temporary key, secret and session token in the upload metadata,
     * with the region and bucket also taken from it, then uploads the thumbnail first when
     * required, otherwise the video directly.
     */
    public void uploadWithTransferUtility(final File file, final File thumbnail, final UploadMetadata metaData, final MediaMetadata mediaData,
                                          final FeedItem feedItem, final Comment comment, final String groupId) {
        Log.e(TAG, "Uploading file " + file.getName() + " size = " + file.length());

        // Start a session with the temporary token.
        BasicSessionCredentials credentials = new BasicSessionCredentials(metaData.getKey(),
                metaData.getSecret(), metaData.getToken());

        ClientConfiguration clientConfig = new ClientConfiguration();
        // Failed requests are retried up to six times by the client before a transfer reports an
        // error.
        clientConfig.setMaxErrorRetry(6);
        Log.e(TAG, "Uploading error retry= " + clientConfig.getMaxErrorRetry());

        AmazonS3Client s3Client = new AmazonS3Client(credentials,
                Region.getRegion(metaData.getRegion()), clientConfig);

        // NOTIFY LOSS OF CONNECTION
        TransferNetworkLossHandler.getInstance(getApplicationContext());
        //Create advanced options (optional)
        TransferUtilityOptions options = new TransferUtilityOptions();
        final TransferUtility transferUtility = TransferUtility.builder()
                .context(getApplicationContext())
                .s3Client(s3Client)
                .transferUtilityOptions(options)
                .defaultBucket(metaData.getBucket())
                .build();

        // A thumbnail is sent only if it is an existing file and one of these holds: the feed
        // item's media type is 5 or 27, the comment's type is 2, or the upload code is 2 or 7;
        // since && binds tighter than ||, each clause checks the thumbnail itself.
        if ((feedItem != null && (feedItem.getMediaType() == 5
                || feedItem.getMediaType() == 27))
                && thumbnail != null && thumbnail.isFile() ||
                (comment != null && comment.getType() == 2 &&
                        thumbnail != null && thumbnail.isFile()) ||
                (thumbnail != null && thumbnail.isFile() &&
                        (metaData.getType() == 2 || metaData.getType() == 7))) {
            // UPLOAD THUMBNAIL FIRST
            TransferObserver observerThumb = transferUtility.upload(
                    metaData.getBucket(),
                    metaData.getPath() + metaData.getFile_id() + ".jpg",
                    thumbnail,
                    CannedAccessControlList.PublicRead
            );
            observerThumb.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED starts the video upload; every other state reported here is
                    // ignored.
                    if (TransferState.COMPLETED == state) {
                        Log.e(TAG, "onStateChanged THUMB Transfer Completed");
                        // deleteOnExit registers the file for removal when the virtual machine
                        // exits, not now.
                        thumbnail.deleteOnExit();
                        uploadWithTransferUtilitySecondary(transferUtility, file, metaData, mediaData, feedItem, comment, groupId);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Integer percentage of bytes sent, e.g. 512 of 2048 gives 25.
                    int percentage = (int) (bytesCurrent / (float) bytesTotal * 100);
                    Log.e(TAG, "THUMB ID:" + id + " bytesCurrent: " + bytesCurrent
                            + " bytesTotal: " + bytesTotal + " " + percentage + "%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    googleAnalyticsSendEvent("Error", "video_upload", ex.getMessage());
                    Log.e(TAG, "Thumb onError " + ex);
                    createUploadErrorNotification(id, null, metaData);
                    // A thumbnail failure ends the job without uploading the video.
                    mDoneLatch.countDown();
                }
            });
        } else {
            uploadWithTransferUtilitySecondary(transferUtility, file, metaData, mediaData, feedItem, comment, groupId);
        }
    }

    /**
     * Uploads the video under the same storage path and file id as the thumbnail with the file's
     * own extension, so path "u/" and id "42" give "u/42.jpg" and "u/42.mp4".
     */
    public void uploadWithTransferUtilitySecondary(TransferUtility transferUtility, final File file, final UploadMetadata metaData,
                                                   final MediaMetadata mediaData, final FeedItem feedItem, final Comment comment, final String groupId) {
        // The extension comes from the file name, so the fast-start copy "compressed_fs.mp4" gives
        // "mp4".
        mediaData.setExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath()));
        Log.e(TAG, "UPLOADING FILE - " + metaData.getPath() + metaData.getFile_id() + "." + mediaData.getExtension());
        TransferObserver observer = transferUtility.upload(
                metaData.getBucket(),
                metaData.getPath() + metaData.getFile_id() + "." + mediaData.getExtension(),
                file,
                CannedAccessControlList.PublicRead
        );
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.e(TAG, "onStateChanged id= " + id + " state= " + state);
                if (TransferState.COMPLETED == state) {
                    // Chooses the follow-up by the media data's type: 2 and 7 post an event with
                    // the media id, 3 and 5 create a post with media type 5 or 10, 4 creates a
                    // comment, and 6 creates a post with media type 9 and no feed item.
                    switch (mediaData.getType()) {
                        case 2:
                        case 7:
                            EventBus.getDefault().post(new SystemEvent((short) 19, mediaData.getId()));
                            break;
                        case 3:
                            // Send the feeditem message with the public media  file
                            requestSendNewPost(5, feedItem, mediaData);
                            break;
                        case 4:
                            requestComment(feedItem, comment, mediaData);
                            break;
                        case 5:
                            // Send the feeditem message with the public media  file
                            requestSendNewPost(10, feedItem, mediaData);
                            break;
                        case 6:
                            GeneralManager.isImageChanged = true;
                            requestSendNewPost(9, null, mediaData);
                            break;
                        default:
                            break;
                    }
                    // Removes the progress notification shown under this transfer's id.
                    createUploadNotification(id, mNotificationTitle, -1);
                    if (file != null && file.exists()) {
                        file.deleteOnExit();
                    }

                    // Counts down right after queuing any follow-up request, so the job can end
                    // before the server answers and the error listener's later countdown has no
                    // effect.
                    mDoneLatch.countDown();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                int percentage = (int) (bytesCurrent / (float) bytesTotal * 100);
                // One point is taken off so the notification stays at 99% or below until
                // completion removes it: 100 shows as 99 and 1 as 0.
                createUploadNotification(id, mNotificationTitle, percentage > 0 ? percentage - 1 : 0);
                Log.e(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "onError " + ex);
                googleAnalyticsSendEvent("Error", "video_upload", ex.getMessage());
                // The progress notification goes before the error notification takes its id.
                createUploadNotification(id, mNotificationTitle, -1);
                createUploadErrorNotification(id, null, metaData);
                // The failed transfer is cancelled by id before the job is released.
                transferUtility.cancel(id);
                mDoneLatch.countDown();
              }
        });

        // Logged straight after the listener is set, so these show the transfer's progress at that
        // moment, not its final totals.
        Log.e(TAG, "Bytes Transferrred: " + observer.getBytesTransferred() );
        Log.e(TAG, "Bytes Total: " + observer.getBytesTotal());
    }

    /**
     * Replaces any notification under the given id with one that opens MainActivity carrying type
     * 11 and the upload metadata; no caller in this class passes a story.
     */
    public void createUploadErrorNotification(int id, Story story, UploadMetadata metaData) {
        NotificationManager mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(id);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("Type", 11);
        notificationIntent.putExtra("Metadata", metaData);
        if (story != null) {
            notificationIntent.putExtra("Story", story);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A random request code from 0 to 99998 keeps separate error notifications from usually
        // sharing one PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras when codes do
        // match.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, new Random().nextInt(99999), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Fentenex_upload");
        mBuilder.setSmallIcon(R.drawable.ic_push_notify)
                .setContentTitle("Error uploading Video")
                .setContentText("Click to try again")
                .setTicker("")
                .setContentIntent(mPendingIntent)
                .setAutoCancel(true);


        mNM.notify(id, mBuilder.build());
    }

    /**
     * Creates the Uploads folder under internal storage on first use; the result of mkdirs is not
     * checked.
     */
    private File getUploadDir() {
        File path = new File(getFilesDir() + "/Uploads");
        if (!path.isDirectory()) {
            path.mkdirs();
        }
        return path;
    }

    // Builds the url route string.
    private String buildURL(List<String> route) {
        // A route of "api/Upload/GetUploadMetadata" yields the base URL followed by
        // "/api/Upload/GetUploadMetadata"; an empty or null route returns the base URL alone.
        StringBuilder url =  new StringBuilder(RestDataManager.BASE_URL);
        if (route != null && route.size() > 0) {
            url.append("/").append(TextUtils.join("/", route));
        }
        return url.toString();
    }

    // The server communicates using JSON objects that contain a standard format.
    // The object will have a code. Any code other than 0 means an error.
    private boolean validateServerMessage(JSONObject jo) throws JSONException {
        // A missing code counts as an error, and a code that is not an integer throws to the
        // caller's catch.
        if (jo.has("code")) {
            return (jo.getInt("code") == 0);
        }
        return false;
    }

    /**
     * A progress of -1 removes the notification under the id; any other value replaces it, so 40
     * under the compression id reads "Compressing 40%" and under a transfer id uses the uploading
     * string.
     */
    public void createUploadNotification(int id, String text, int progress){
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (progress == -1) {
            mNM.cancel(id);
            return;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Fentenex_upload");
        mBuilder.setSmallIcon(R.drawable.ic_push_notify)
                .setContentTitle(text)
                .setContentText((id == NOTIFICATION_COMPRESS_ID ? "Compressing" : getString(R.string.uploading)) + " " + progress +"%")
                .setTicker("");

        mNM.notify(id, mBuilder.build());
    }
}
