package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the user's own profile: editing it, and the people who follow the user. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActionsTest {

    private Application mApp;
    private String mUid;
    private ProfileMyActivity mMine;

    @Before
    public void setUp() {
        mApp = AppTest.start();
        mUid = FeedSteps.signInMember(mApp, "Thandi");
    }

    private void openMine() {
        mMine = AppTest.launch(ProfileMyActivity.class, new Intent(mApp, ProfileMyActivity.class));
        AppTest.waitFor("my profile", () -> FeedSteps.rowTexts(mMine.findViewById(R.id.feed_recycler)).contains("About Thandi"));
    }

    @Test
    public void aboutTextIsEditedAndShown() {
        openMine();
        shadowOf(mMine).clickMenuItem(R.id.menu_edit_profile);
        UserDetailsActivity edit = AppTest.follow(mMine, UserDetailsActivity.class);
        EditText about = edit.findViewById(R.id.registerprofile_about);
        assertEquals("About Thandi", about.getText().toString());

        about.setText("Lions fan since 2001");
        edit.findViewById(R.id.registerprofile_next).performClick();
        AppTest.waitFor("the profile saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject saved = (JSONObject) FeedSteps.me(mApp).call("API/profiles/GetFullDetails", "public_user_id", mUid);
        assertEquals("Lions fan since 2001", saved.optString("about"));
    }

    @Test
    public void aMissingBirthdayCanBeGivenWhenEditing() {
        FeedSteps.me(mApp).call("API/profiles/UpdateProfile", "birthdate", "unknown");
        openMine();
        shadowOf(mMine).clickMenuItem(R.id.menu_edit_profile);
        UserDetailsActivity edit = AppTest.follow(mMine, UserDetailsActivity.class);
        AppTest.waitFor("the form filled", () -> "About Thandi".equals(((EditText) edit.findViewById(R.id.registerprofile_about)).getText().toString()));
        assertTrue(edit.findViewById(R.id.registerprofile_birthday).isEnabled());
    }

    @Test
    public void followersListOpensFromTheHeader() {
        FeedSteps.person("Sipho").call("API/Profiles/AddToFavorites", "user_id_favorite", mUid);
        openMine();
        AppTest.waitFor("one follower", () -> FeedSteps.rowTexts(mMine.findViewById(R.id.feed_recycler)).contains("1 " + mMine.getString(R.string.followers)));

        FeedSteps.row(mMine.findViewById(R.id.feed_recycler), 0).findViewById(R.id.profile_followers_num).performClick();
        UserListGeneralActivity followers = AppTest.follow(mMine, UserListGeneralActivity.class);
        RecyclerView list = followers.findViewById(R.id.users_recycler);
        AppTest.waitFor("Sipho listed", () -> FeedSteps.rowTexts(list).contains("Sipho"));
        assertTrue(FeedSteps.rowTexts(list).size() > 0);
    }
}
