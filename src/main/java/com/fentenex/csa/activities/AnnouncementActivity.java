package com.fentenex.csa.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.fentenex.csa.R;

/**
 * Shows a system announcement, from a push notification, the notifications list or the first-run
 * welcome video: its sender, title and text, and its attachment "data" (a video for attachment
 * type 1, which is also the default since the welcome video comes without a type; a web page or
 * HTML otherwise). An announcement with a link type gets a button that hands the link to
 * MainActivity, which routes every announcement link type.
 */
public class AnnouncementActivity extends FentenexBaseActivity {

    /**
     * The "attachment_type" of a video announcement.
     */
    private static final int ATTACHMENT_VIDEO = 1;

    private Toolbar mToolbar;
    private TextView mToolbarText, mTitle, mText;
    private PlayerView mPlayerView;
    private WebView mWebview;
    private Button mAction;

    private SimpleExoPlayer mPlayer;

    private String mData, mLinkData;
    private int mAttachmentType, mLinkType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);

        handleIntent();
        initUI();
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/Announcement");
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onPause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mData = intent.getStringExtra("data");
        mAttachmentType = intent.getIntExtra("attachment_type", ATTACHMENT_VIDEO);
        mLinkType = intent.getIntExtra("link_type", 0);
        mLinkData = intent.getStringExtra("link_data");
    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);
        mTitle = (TextView) findViewById(R.id.announcement_title);
        mText = (TextView) findViewById(R.id.announcement_text);
        mPlayerView = (PlayerView) findViewById(R.id.announcement_playerview);
        mWebview = (WebView) findViewById(R.id.announcement_webview);
        mAction = (Button) findViewById(R.id.announcement_action);

        String sender = getIntent().getStringExtra("sender_nickname");
        mToolbarText.setText(TextUtils.isEmpty(sender) ? getString(R.string.app_name) : sender);
        setText(mTitle, getIntent().getStringExtra("title"));
        setText(mText, getIntent().getStringExtra("text"));

        mPlayerView.setVisibility(View.GONE);
        mWebview.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(mData)) {
            if (mAttachmentType == ATTACHMENT_VIDEO) {
                mPlayerView.setVisibility(View.VISIBLE);
                mPlayer = getExoPlayerForMediaSource(this, new ProgressiveMediaSource.Factory(
                        new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name))))
                        .createMediaSource(Uri.parse(mData)));
                mPlayerView.setPlayer(mPlayer);
            } else {
                mWebview.setVisibility(View.VISIBLE);
                mWebview.getSettings().setJavaScriptEnabled(true);
                mWebview.setWebViewClient(new WebViewClient());
                if (mData.startsWith("http")) {
                    mWebview.loadUrl(mData);
                } else {
                    mWebview.loadData(mData, "text/html", "UTF-8");
                }
            }
        }

        mAction.setVisibility(mLinkType > 0 ? View.VISIBLE : View.GONE);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons() {
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleAnalyticsSendEvent("Announcement", "link", String.valueOf(mLinkType));
                // The same extras a link announcement carries in a push: MainActivity routes them.
                Intent intent = new Intent(AnnouncementActivity.this, MainActivity.class);
                intent.putExtra("Type", 5);
                intent.putExtra("attachment_type", "3");
                intent.putExtra("link_type", String.valueOf(mLinkType));
                intent.putExtra("link_data", mLinkData);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
