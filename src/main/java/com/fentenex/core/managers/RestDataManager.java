/*
 * Holds the app's single networking setup. The first getInstance call creates it with the given
 * Context. That call builds one CookieManager, makes it the process-wide default and attaches it
 * to an OkHttp client with 20-second connect, read and write timeouts. It also builds a Volley
 * request queue that sends through that client and picks the static BASE_URL from the application
 * package name. Callers queue requests through addRequestToQueue, which sets the retry policy and
 * a shared tag so that killManager can cancel them before it stops the queue. changeBaseUrl
 * replaces BASE_URL only with a string that parses as a URL.
 */
package com.fentenex.core.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fentenex.core.utility.Volley.OkHttpStack;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class RestDataManager {

    /**
     * Used as the log tag and also as the tag placed on every request sent through
     * addRequestToQueue; killManager cancels requests by this tag.
     */
    private static final String TAG = RestDataManager.class.getSimpleName();

    // Chosen from the application package name in initManager()
    static public String BASE_URL;

        // variables
    private static final int TIMEOUT_DEFAULT_MS = 20000; // miliSeconds
    /**
     * The starting per-attempt timeout for requests queued with longTimeout true; all other
     * timeouts here use the 20000 ms default.
     */
    private static final int TIMEOUT_LONG_MS = 30000; // miliSeconds


    // Extra values
    public static RestDataManager mInstance;
    private Context mContext;
    // Volley
    private RequestQueue mOutgoingQueue;
    private CookieManager mCookieManager;
    private OkHttpClient mOKClient;

    // ---------------------------------------------------------------------------------------------
    // GENERAL METHODS
    // ---------------------------------------------------------------------------------------------

    static public RestDataManager getInstance(Context context) {
        // The instance is created only on the first call, and the Context passed on later calls is
        // ignored; killManager leaves mInstance set, so calls made after it return the same
        // stopped manager.
        if (mInstance == null)
            mInstance = new RestDataManager(context);
        return mInstance;
    }

    private RestDataManager(Context context) {
        mContext = context;
        initManager();
    }

    private void initManager() {

        // *** default inits
        Log.i(TAG, "RestManager Init");
        // *** cookie handlers

        mCookieManager = new CookieManager();
        // The same CookieManager becomes the process-wide default and is also given to the OkHttp
        // client below, so both keep cookies in one store.
        CookieHandler.setDefault(mCookieManager);


        mOKClient = new OkHttpClient();
        mOKClient.setCookieHandler(mCookieManager);
        mOKClient.setConnectTimeout(TIMEOUT_DEFAULT_MS, TimeUnit.MILLISECONDS);
        mOKClient.setReadTimeout(TIMEOUT_DEFAULT_MS, TimeUnit.MILLISECONDS);
        mOKClient.setWriteTimeout(TIMEOUT_DEFAULT_MS, TimeUnit.MILLISECONDS);



        Log.e(TAG, "BUILD_TYPE = release");
        String pkgName = mContext.getApplicationContext().getPackageName();
        // The checks run in this order, so a package name containing both substrings takes the
        // first branch, and one containing neither gets the last URL.
        if(pkgName.contains("csa")){
            BASE_URL = "https://app.first-client.example:443";
        }
        else{

            if(pkgName.contains("vdg")){
                BASE_URL = "api.second-client.example";
            }
            else{
                BASE_URL = "https://app.third-client.example:443";
            }
        }

        // *** init the requestQueue with an OkHttp-backed stack
        mOutgoingQueue = Volley.newRequestQueue(mContext, new OkHttpStack(mOKClient));

    }

    public void killManager() {
        Log.e(TAG, "Kill RestManager");
        // Only requests carrying TAG are cancelled; requests added straight to getRequestQueue()
        // under another tag are not touched by this call.
        mOutgoingQueue.cancelAll(TAG);
        mOutgoingQueue.stop();
        mContext = null;
    }

    // ---------------------------------------------------------------------------------------------
    // NETWORK METHODS
    // ---------------------------------------------------------------------------------------------

    /**
     * Adds the specified request to the global queue, tagged with the default tag.
     */
    public void addRequestToQueue(Request<?> request, boolean longTimeout) {


        Log.i(TAG, "sending Request - " + request.getUrl());
        if (longTimeout) {
            // Two retries with a backoff multiplier of 1.5: Volley adds the timeout times 1.5 on
            // each retry, so 30000 ms becomes 75000 and then 187500 ms, and the default 20000 ms
            // becomes 50000 and then 125000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_LONG_MS,
                    2, 1.5f));
        }
        else {
            request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_DEFAULT_MS,
                    2, 1.5f));
        }

        // *** set tag
        request.setTag(TAG);

        // *** add to mOutgoingQueue
        mOutgoingQueue.add(request);
    }

    public RequestQueue getRequestQueue() {
        return mOutgoingQueue;
    }

    public CookieManager getCookieManager() {
        return mCookieManager;
    }

    public OkHttpClient getOKHttpClient() {
        return mOKClient;
    }

    public void changeBaseUrl(String baseUrl) {
        // Null or empty input is ignored. java.net.URL rejects strings without a known protocol,
        // such as a bare host name, so those also leave BASE_URL unchanged after a warning.
        if (!TextUtils.isEmpty(baseUrl)) {
            try {
                new URL(baseUrl);
            } catch (MalformedURLException e) {
                Log.w(TAG, "Trying to apply invalid URL " + baseUrl);
                return;
            }
            // BASE_URL is static, so every reader sees the new value at once; it holds until
            // another change or until a new instance runs initManager.
            BASE_URL = baseUrl;
        }
    }

}
