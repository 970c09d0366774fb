/*
 * Base for streaming screens: it owns one RTC worker thread, gates the subclass's UI setup on
 * runtime permissions, and gives AGEventHandler callbacks mostly empty defaults. onCreate starts
 * the worker with the uid stored under agora_property_uid, and after the first layout pass it
 * calls initUIandEvent; onDestroy calls deInitUIandEvent. checkSelfPermissions asks for
 * microphone, camera and phone-state access one at a time. onRequestPermissionsResult resumes that
 * chain after each answer, and it either finishes the UI setup or stops the worker and closes the
 * screen. Subclasses reach the engine through rtcEngine(), worker(), config() and event().
 */
package com.fentenex.csa.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fentenex.core.utility.agora.common.Constant;
import com.fentenex.core.utility.agora.openlive.model.AGEventHandler;
import com.fentenex.core.utility.agora.openlive.model.EngineConfig;
import com.fentenex.core.utility.agora.openlive.model.MyEngineEventHandler;
import com.fentenex.core.utility.agora.openlive.model.WorkerThread;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Arrays;

public abstract class FentenexStreamBaseActivity extends FentenexBaseActivity implements AGEventHandler {

    private static final String TAG = FentenexStreamBaseActivity.class.getSimpleName();


    /**
     * Created and cleared only inside the two synchronized methods initWorkerThread and
     * deInitWorkerThread; null before the first and after the second.
     */
    private WorkerThread mWorkerThread;

    /**
     * Read as an index into VIDEO_DIMENSIONS, 4 selects VD_640x480, the fifth entry.
     */
    public static final int DEFAULT_PROFILE_IDX = 4;
    public static VideoEncoderConfiguration.VideoDimensions VIDEO_DIMENSIONS[] = new VideoEncoderConfiguration.VideoDimensions[]{
            VideoEncoderConfiguration.VD_160x120,
            VideoEncoderConfiguration.VD_320x180,
            VideoEncoderConfiguration.VD_320x240,
            VideoEncoderConfiguration.VD_640x360,
            VideoEncoderConfiguration.VD_640x480,
            VideoEncoderConfiguration.VD_1280x720
    };

    public static final int MAX_PEER_COUNT = 3;

    public static final String ACTION_KEY_CROLE = "role";

    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    public static final String APP_BUILD_DATE = "today";

    /**
     * Request codes count up from this base: record audio 2, camera 3, write storage 4, phone
     * state 5; onRequestPermissionsResult switches on these values.
     */
    public static final int BASE_VALUE_PERMISSION = 0X0001;
    public static final int PERMISSION_REQ_ID_RECORD_AUDIO = BASE_VALUE_PERMISSION + 1;
    public static final int PERMISSION_REQ_ID_CAMERA = BASE_VALUE_PERMISSION + 2;
    public static final int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE = BASE_VALUE_PERMISSION + 3;
    public static final int PERMISSION_REQ_ID_READ_PHONE_STATE = BASE_VALUE_PERMISSION + 4;

    /**
     * When true, which is the default, the first layout pass runs initUIandEvent; when false that
     * layout-time call is skipped.
     */
    boolean checkPermissionResult = true;
    /**
     * Gates both outcomes of a permission answer: it must be true for a full grant to run
     * initUIandEvent and for a denial to stop the worker and finish the screen.
     */
    boolean exitOnPermissionDenied = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The worker exists before the layout callback below fires, so initUIandEvent can reach it
        // through worker() and rtcEngine().
        initWorkerThread(mPreferenceManager.getInt("agora_property_uid", 0));

        final View layout = findViewById(android.R.id.content);
        // One-shot listener: it removes itself on the first global layout, so initUIandEvent runs
        // once from here, after the content view has been laid out.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                if (checkPermissionResult) {
                    initUIandEvent();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    protected abstract void initUIandEvent();

    protected abstract void deInitUIandEvent();



    boolean checkSelfPermissions() {
        // The && chain short-circuits, so the first missing permission is requested and the rest
        // are not checked yet. The prompts therefore come one at a time, and each answer re-enters
        // this method from onRequestPermissionsResult. Example: with audio held and camera
        // missing, a request with code 3 is started and false is returned.
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_REQ_ID_RECORD_AUDIO) &&
                checkSelfPermission(Manifest.permission.CAMERA, PERMISSION_REQ_ID_CAMERA) &&
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE, PERMISSION_REQ_ID_READ_PHONE_STATE);
    }

    @Override
    public void onDestroy() {
        // Subclass UI teardown runs before the framework's own destroy steps.
        deInitUIandEvent();
        super.onDestroy();
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls from onCreate,
     * checkSelfPermission and the camera result reuse one worker; the uid only matters when a new
     * worker is built.
     */
    public synchronized void initWorkerThread(int agoraUid) {


        if (mWorkerThread == null) {
            mWorkerThread = new WorkerThread(getApplicationContext(), agoraUid);
            mWorkerThread.start();

            // waitForReady is called on the creating thread before returning, so onCreate pauses
            // here until that call completes.
            mWorkerThread.waitForReady();
        }
    }

    /**
     * Asks the worker to exit, then joins it so the thread has ended before the field is cleared,
     * and a later initWorkerThread builds a fresh worker. An interrupt during join is logged and
     * the field is still cleared.
     */
    public synchronized void deInitWorkerThread() {
        mWorkerThread.exit();
        try {
            mWorkerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mWorkerThread = null;
    }

    /**
     * Returns whether the permission is already held. If it is not, a system prompt is started
     * with the given request code and false is returned; the answer arrives later in
     * onRequestPermissionsResult. A held CAMERA permission also ensures the worker and calls
     * workThreadInited, and this happens on every such check.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        Log.d(TAG, "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            return false;
        }
        if (Manifest.permission.CAMERA.equals(permission)) {
            initWorkerThread(mPreferenceManager.getInt("agora_property_uid", 0));
            workThreadInited();
        }
        return true;
    }

    /**
     * Hook run after the worker is ensured for a held or newly granted camera permission; empty by
     * default.
     */
    protected void workThreadInited() {

    }

    /**
     * True only when a worker exists, its thread is still running and it holds an engine.
     */
    protected boolean isRtcEngineAvailable() {
        return mWorkerThread != null && mWorkerThread.isAlive()
                && mWorkerThread.getRtcEngine() != null;
    }

    /**
     * Precondition: a worker exists; with mWorkerThread null this throws NullPointerException, and
     * isRtcEngineAvailable tests for that case.
     */
    protected RtcEngine rtcEngine() {
        return mWorkerThread.getRtcEngine();
    }

    protected final WorkerThread worker() {
        return mWorkerThread;
    }

    protected final EngineConfig config() {
        // Without a worker this returns a new default EngineConfig on each call, so changes made
        // to it are not kept.
        return mWorkerThread != null ? mWorkerThread.getEngineConfig() : new EngineConfig();
    }

    protected final MyEngineEventHandler event() {
        // Any exception, including the NullPointerException when no worker exists, is logged and
        // turned into a null result.
        try {
            return mWorkerThread.eventHandler();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    public final void showLongToast(final String msg) {
        // Posted to the UI thread, so this can be called from engine callbacks running on other
        // threads.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        // An empty grantResults, as when the request is cancelled, counts as a denial in every
        // case below.
        switch (requestCode){
            case PERMISSION_REQ_ID_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant re-runs checkSelfPermissions, which requests the next missing
                    // permission; only when all three are held does initUIandEvent run here.
                    if(checkSelfPermissions() && exitOnPermissionDenied) {
                        initUIandEvent();
                    }
                } else {
                    // With exitOnPermissionDenied false, a denial is ignored and the screen stays
                    // open with its worker.
                    if(exitOnPermissionDenied) {
                        deInitWorkerThread();
                        finish();
                    }
                }
                break;
            }

            case PERMISSION_REQ_ID_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(checkSelfPermissions() && exitOnPermissionDenied) {
                        initUIandEvent();
                    }
                    // This runs on every camera grant, whether or not the other permissions are
                    // held yet. initWorkerThread does nothing if onCreate already made the worker,
                    // but workThreadInited runs each time.
                    initWorkerThread(mPreferenceManager.getInt("agora_property_uid", 0));
                    workThreadInited();
                } else {
                    if(exitOnPermissionDenied) {
                        deInitWorkerThread();
                        finish();
                    }
                }
                break;
            }
            // No break: a storage answer falls through and is handled exactly like a phone-state
            // answer.
            case PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE:
                //TODO: check if we need this to be mandatory
            case PERMISSION_REQ_ID_READ_PHONE_STATE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(checkSelfPermissions() && exitOnPermissionDenied) {
                        initUIandEvent();
                    }
                } else {
                    if(exitOnPermissionDenied) {
                        deInitWorkerThread();
                        finish();
                    }
                }
                break;
            }
        }
    }

    protected void initVersionInfo() {
        String sdk = Constant.MEDIA_SDK_VERSION;
    }

    /**
     * Engine callbacks with default behaviour: this one only logs, and the ones below are empty
     * for subclasses to override.
     */
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.d(TAG, "onJoinChannelSuccess");
    }

    @Override
    public void onUserOffline(int uid, int reason) {

    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {

    }

    @Override
    public void onLastmileQuality(int quality) {

    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {

    }

    @Override
    public void onUserJoined(int uid, int elapsed) {

    }
}
