/*
 * Shows a personal-information consent screen and reports the user's choice to the caller as the
 * boolean "popi_validated". The subtitle text has a tappable "Terms & Conditions" span that loads
 * a terms page into a WebView, which slides up over the screen. While that WebView is visible, the
 * back key slides it away instead of leaving. The Next button returns true, and the don't-consent
 * text returns false, each through finishWithResult.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dx.dxloadingbutton.lib.LoadingButton;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.csa.R;

public class PopiActivity extends FentenexBaseActivity {
    private static final String TAG = PopiActivity.class.getSimpleName();

    private LoadingButton mNext;
    private TextView mPopiText, mPopiDontConsent, mToolbarText;
    private ProfileExtended mProfile;
    private WebView mWebview;
    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private boolean mIsPOPIValidated = false;

    private static final int PIXRequestCode = 5555;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popi);
        handleIntent();
        initUI();
        initButtons();
    }

    private void finishWithResult(boolean isPopiValidated) {
        // The finally block means the screen always closes, even if building or setting the result
        // throws.
        try {
            Bundle bundle = new Bundle();

            bundle.putBoolean("popi_validated", isPopiValidated);

            Intent intent = new Intent();
            intent.putExtras(bundle);

            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "couldn't return answer on finishWithResult "+e.getMessage());
        }finally {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed in both branches. With the terms page open it only hides the page,
            // and otherwise it goes through the normal back handling.
            if (mWebview.isShown()) {
                // ViewPropertyAnimator is only available from this API level, so older devices
                // skip the slide-out animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    // Slides the page down 800 px while fading it out over 600 ms.
                    mWebview.animate().translationYBy(800f).alpha(0f).setInterpolator(new DecelerateInterpolator()).setDuration(600);
                }
                // Waits the same 600 ms as the animation before hiding the page, so it does not
                // vanish mid-slide.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        mWebview.clearView();
                        mWebview.setVisibility(View.GONE);
                    }
                }, 600);


            } else {
                onBackPressed();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void handleIntent() {
        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("ProfileExtended")) {
            mProfile = (ProfileExtended) intent.getSerializableExtra("ProfileExtended");
        } else {
            // Without a profile extra the screen closes at once.
            finish();
        }
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mPopiText = findViewById(R.id.popi_subtitle);
        mPopiDontConsent = findViewById(R.id.popi_dont_consent);
        mNext = findViewById(R.id.popi_next);
        mProgressBar = findViewById(R.id.popi_pb);
        mWebview = findViewById(R.id.popi_webview);


        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarText.setText(getString(R.string.popi_screen_toolbar));

        // Both gradient stops use the same secondary colour, which gives the button a flat fill.
        mNext.setBackgroundShader(new LinearGradient(0f, 0f, 0f, 0f,
                ContextCompat.getColor(this, R.color.secondary),
                ContextCompat.getColor(this, R.color.secondary), Shader.TileMode.CLAMP));

        mNext.setTypeface(ResourcesCompat.getFont(this, R.font.bebasneue_bold));

        mWebview.getSettings().setJavaScriptEnabled(true);

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links open a mail app, and a device without one only logs the error. http
                // and https links open outside the app. Any other scheme returns false, so the
                // WebView loads it itself.
                if (url != null && url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    Context context = view.getContext();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner and returns to the top 500 ms after loading ends.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        mWebview.scrollTo(0, 0);
                    }
                }, 500);
            }
        });




        String termsAndConditions = getString(R.string.popi_screen_text);
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        spanTxt.append(termsAndConditions);
        // The span covers the first occurrence of the 18-character phrase, so popi_screen_text
        // must contain it. For example, if the phrase starts at index 40, the span covers 40 up to
        // 58.
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                mProgressBar.setVisibility(View.VISIBLE);
                // The stored base URL is joined directly to the path, so it needs its own trailing
                // slash.
                mWebview.loadUrl(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", null) + "static/terms.html");
                showAnimateWebview();
                googleAnalyticsSendEvent("EditProfile", "t&c", "Info");
            }
        }, termsAndConditions.indexOf("Terms & Conditions"), termsAndConditions.indexOf("Terms & Conditions") + ("Terms & Conditions").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPopiText.setText(spanTxt);
        // Without a LinkMovementMethod the ClickableSpan would not receive taps.
        mPopiText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    private void initButtons() {

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(PopiActivity.this);
                // Shows the loading state just before the screen closes with consent granted.
                mNext.startLoading();
                finishWithResult(true);
            }
        });

        mPopiDontConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes the screen with "popi_validated" set to false.
                finishWithResult(false);
            }
        });

    }

    void showAnimateWebview() {

        // Does nothing when the page is already showing, so repeated taps do not restart the
        // animation.
        if (!mWebview.isShown()) {

            mWebview.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

                // Starts the page 800 px down at half opacity, then raises it by the same 800 px
                // to full opacity over 600 ms. This mirrors the slide-out in onKeyDown.
                mWebview.setY(800f);

                mWebview.setAlpha(0.5f);
                mWebview.animate().alpha(1.0f).translationYBy(-800f).setDuration(600).
                        setInterpolator(new AccelerateDecelerateInterpolator());


            }

            mProgressBar.setVisibility(View.VISIBLE);

        }

    }
}
