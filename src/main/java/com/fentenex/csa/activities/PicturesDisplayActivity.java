/*
 * Shows a swipeable full-screen gallery that comes either from an Album of pictures or from a list
 * of group medias, and lets the user delete or report the current item. handleIntent fills the
 * source fields, then initUI builds a ViewPager2 whose adapter reads them live, so every page
 * count and fragment comes from whichever source is set. The page callback keeps mPosition on the
 * visible page, and every menu action indexes the source list with it. Deletions edit the list in
 * place and refresh the adapter, and finishWithResult hands the possibly trimmed Album and Rel
 * back to the caller.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.Picture;
import com.fentenex.core.utility.ZoomOutPageTransformer;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import java.util.List;

/**
 * isGroupMedias picks the data source: when true, mMedias is used and mAlbum stays null; otherwise
 * mAlbum's picture list is used.
 */
public class PicturesDisplayActivity extends FentenexBaseActivity {

    private static final String TAG = PicturesDisplayActivity.class.getSimpleName();

    private ViewPager2 mViewPager;
    private PagerAdapter mPagerAdapter;
    private Toolbar mToolbar;
    private Menu mMenu;

    private List<GroupMedia> mMedias;
    private String mProfileUID, mRel;
    private Album mAlbum;
    public Comment mCommentItem;
    private int mPosition;
    private boolean isProfileImage, isMyImage, isGroupMedias, isAdmin, isSingleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the global image loader for the image library; onDestroy later cancels pending
        // loads through BigImageViewer.imageLoader().
        BigImageViewer.initialize(GlideImageLoader.with(getApplicationContext()));


        // Must come before initUI, which reads mPosition and isSingleView and builds an adapter
        // over mAlbum or mMedias.
        handleIntent();
        setContentView(R.layout.activity_pictures);
        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        googleAnalyticsSendScreen("/m/ImageViewer/");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy");
        mPagerAdapter = null;
        mViewPager = null;

        // Stops image requests still in flight so they do not complete after the pages are gone.
        BigImageViewer.imageLoader().cancelAll();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Rules are tested in order. A chat view, a profile image or a non-admin group member gets
        // the blank menu. The user's own image or an admin in a group gets menu_image_mine. Anyone
        // else gets menu_image. For example, group media with isAdmin true falls to the second
        // branch.
        if ("chat".equals(mRel) || isProfileImage || (isGroupMedias && !isAdmin)) {
            getMenuInflater().inflate(R.menu.menu_blank, menu);
        } else if (isMyImage || (isGroupMedias && isAdmin)) {
            getMenuInflater().inflate(R.menu.menu_image_mine, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_image, menu);
        }

        mMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Guests can only navigate up; every other item shows the guest dialog instead.
        if (GeneralManager.isGuest && item.getItemId() != android.R.id.home) {
            showGuestDialog();
            return true;
        }

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_delete_post:
                // Group media takes priority. An album picture is deleted only when it has a feed
                // item id, and otherwise the tap does nothing.
                if (isGroupMedias && mMedias != null && mMedias.get(mPosition) != null) {
                    startVerifyMediaDeleteDialog();
                } else if (mAlbum != null && mAlbum.getPictures() != null && mAlbum.getPictures().get(mPosition) != null && !TextUtils.isEmpty(mAlbum.getPictures().get(mPosition).getFeedItemId())) {
                    startVerifyFeedDeleteDialog();
                }
                return true;

            case R.id.menu_report_abuse:
                showAbuseDialog(mProfileUID, mAlbum.getPictures().get(mPosition).getFeedItemId(), 1, null);
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Stores the result before the default back handling finishes the activity, so the caller
        // receives the current Album.
        finishWithResult();
        super.onBackPressed();
    }

    private void startVerifyFeedDeleteDialog() {

        showGeneralDialog(getString(R.string.delete_image),
                getString(R.string.delete_this_picture),
                getString(R.string.delete),
                getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        // The server delete is requested first, then the picture is dropped
                        // locally so the pager no longer shows it.
                        FentenexBaseActivity.mDataManager.requestFeedItemDelete(mAlbum.getPictures().get(mPosition).getFeedItemId());

                        mAlbum.getPictures().remove(mPosition);
                        // The adapter's id methods hash the objects themselves, so after removal
                        // the deleted picture's fragment no longer matches any id and is
                        // discarded.
                        mPagerAdapter.notifyDataSetChanged();

                        if (mAlbum.getPictures().size() > 0) {
                            // Positions above 1 step back and positions 0 and 1 stay, which now hold
                            // the following picture. For example, deleting index 3 selects 2, and
                            // deleting index 0 selects the picture that was at 1.
                            mViewPager.setCurrentItem(mPosition > 1 ? mPosition - 1 : mPosition, true);
                        } else {
                            // Closing once the last picture is deleted returns the now empty Album
                            // to the caller.
                            finishWithResult();
                        }
                    }
                }, null, false);
    }

    private void startVerifyMediaDeleteDialog() {

        showGeneralDialog(getString(R.string.delete_image),
                getString(R.string.delete_this_picture),
                getString(R.string.delete),
                getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        googleAnalyticsSendEvent("GroupChat", "Delete media", null);

                        // Uses the group id and media id of the item on screen. Afterwards the
                        // same stepping rule as the album deletion picks the next page.
                        FentenexBaseActivity.mDataManager.requestGroupDeleteMedia(mMedias.get(mPosition).getGroupId(), mMedias.get(mPosition).getMediaId());

                        mMedias.remove(mPosition);
                        mPagerAdapter.notifyDataSetChanged();

                        if (mMedias.size() > 0) {
                            mViewPager.setCurrentItem(mPosition > 1 ? mPosition - 1 : mPosition, true);
                        } else {
                            // The result bundle carries only mAlbum and Rel, so for group medias
                            // the caller learns nothing about which item was removed.
                            finishWithResult();
                        }
                    }
                }, null, false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key triggers the menu_settings action when a menu has been created.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (mMenu != null))
            mMenu.performIdentifierAction(R.id.menu_settings, 0);

        return super.onKeyUp(keyCode, event);
    }

    private void handleIntent() {
        Intent intent = getIntent();

        mRel = intent.getStringExtra("Rel");
        // Defaults to the first page when no position is passed.
        mPosition = intent.getIntExtra("Position", 0);
        mCommentItem = (Comment) intent.getSerializableExtra("Comment");
        Log.e(TAG, "mRel=" + mRel);

        if (intent.hasExtra("Album")) {
            mAlbum = (Album) intent.getSerializableExtra("Album");
            mProfileUID = intent.getStringExtra("UID");
            isProfileImage = intent.getBooleanExtra("isProfileImage", false);
            isSingleView = intent.getBooleanExtra("isSingleView", false);

            String myUserId = FentenexBaseActivity.mPreferenceManager.getString("uid", "");

            // The item counts as the user's own when the profile UID matches the uid stored in
            // preferences, which unlocks menu_image_mine.
            isMyImage = mProfileUID.equals(myUserId);

        } else if (intent.hasExtra("Medias")) {
            mMedias = (List<GroupMedia>) intent.getSerializableExtra("Medias");
            isAdmin = intent.getBooleanExtra("isAdmin", false);
            isGroupMedias = true;
        } else {
            // With neither an Album nor Medias extra there is nothing to show, so the activity
            // closes.
            finish();
        }


    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mPagerAdapter = new PagerAdapter(this);

        mViewPager = findViewById(R.id.pictures_view_pager);
        // Keeps one page on each side alive, so a neighbouring image is already built before the
        // user swipes to it.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mPagerAdapter);
        // Jumps to the starting page without animation, so the pager does not visibly scroll from
        // page 0.
        mViewPager.setCurrentItem(mPosition, false);
        mViewPager.setPageTransformer(new ZoomOutPageTransformer());

        if (isSingleView) {
            // In single view the gallery closes itself after 5 * 1000 = 5000 ms and returns the
            // usual result.
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishWithResult();
                }
            }, 5 * 1000);
        }

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons() {

        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Brings the toolbar back on each page change in case it was hidden.
                getSupportActionBar().show();
                // Keeps mPosition in sync with the visible page, because deletion, reporting and
                // the post-delete repositioning all read it.
                mPosition = i;
                Log.w(TAG, "onPageSelected");

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


    }

    private void finishWithResult() {
        Bundle bundle = new Bundle();

        bundle.putSerializable("Album", mAlbum);
        bundle.putString("Rel", mRel);

        Intent intent = new Intent();
        intent.putExtras(bundle);

        // An activity embedded in a parent reports its result through that parent.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }


    /**
     * Returns the Comment from the intent, which is null when no "Comment" extra was sent.
     */
    public Comment getmCommentItem() {
        return mCommentItem;
    }


    private class PagerAdapter extends FragmentStateAdapter {

        public PagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int i) {
            if (isGroupMedias) {
                // Group medias are shown with only the media and Rel. Album pictures also pass the
                // owner UID and the profile-image flag.
                return PictureFragment.newInstance(mMedias.get(i), mRel);
            }
            return PictureFragment.newInstance(mAlbum.getPictures().get(i), mRel, mProfileUID, isProfileImage);
        }

        @Override
        public int getItemCount() {
            if (isGroupMedias) {
                return mMedias != null ? mMedias.size() : 0;
            }
            return mAlbum != null && mAlbum.getPictures() != null ? mAlbum.getPictures().size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Uses object identity as the stable id and masks it to its low 32 bits so the id is
            // never negative. For example, an identity hash of -1 becomes 4294967295.
            return System.identityHashCode(getItem(position)) & 0xffffffffL;
        }

        @Override
        public boolean containsItem(long itemId) {
            // Scans the current items one by one, so an id survives only while its object is still
            // in the list.
            int count = getItemCount();
            for (int i = 0; i < count; i++) {
                if (getItemId(i) == itemId) {
                    return true;
                }
            }
            return false;
        }

        private Object getItem(int i) {
            return isGroupMedias ? mMedias.get(i) : mAlbum.getPictures().get(i);
        }
    }

}
