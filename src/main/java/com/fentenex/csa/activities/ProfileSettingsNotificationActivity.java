/*
 * Shows and edits push notification settings for ten categories, each with an on/off switch plus a
 * sound toggle and a vibration toggle. On every create and resume, initUI looks up the views and
 * copies stored boolean preferences into them, and then initButtons attaches listeners. A switch
 * change writes its master preference, sends the category id with 1 or 5 to the data manager, logs
 * an analytics event, and enables or disables that category's two toggles. A toggle click flips
 * its own preference, sets the view's selected state to the new value, logs an event and sends
 * only the category id.
 */
package com.fentenex.csa.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.fentenex.csa.R;

/**
 * mPreferenceManager, mDataManager and the googleAnalytics helpers are not declared in this class,
 * so they come from FentenexBaseActivity or its ancestors. Every control on this screen reads and
 * writes its state through mPreferenceManager.
 */
public class ProfileSettingsNotificationActivity extends FentenexBaseActivity  {

    private static final String TAG = ProfileSettingsNotificationActivity.class.getSimpleName();

    private Toolbar mToolbar;
    /**
     * The toolbar's built-in title is hidden in initUI, so this TextView is where the screen title
     * appears.
     */
    private TextView mToolbarText;

    /**
     * Sound and vibration toggles, one pair per category. Their selected state shows whether that
     * option is on, and their enabled state follows the category's master switch.
     */
    private TextView mMessagesSound, mMessagesVib, mGroupsSound, mGroupsVib, mCommentsSound, mCommentsVib, mFollowersSound, mFollowersVib, mTagsSound, mTagsVib, mSystemSound, mSystemVib, mMessagerequestsSound, mMessagerequestsVib;
    /**
     * Toggle pairs for events, birthdays and shares, handled the same way as the pairs above.
     */
    private TextView mEventSound, mEventVib, mBirthdaySound, mBirthdayVib, mShareSound, mShareVib;
    /**
     * Master switches, one per category. Each one's checked state mirrors that category's master
     * preference, which defaults to true when it has never been stored.
     */
    private SwitchCompat mMessageSwitch, mGroupsSwitch, mMessagerequestSwitch, mCommentSwitch, mFollowerSwitch, mTagSwitch, mSystemSwitch, mEventSwitch, mBirthdaySwitch, mShareSwitch;

    //ACTIVITY HANDLING

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingsnotification);
        // initUI must run before initButtons here. No listeners are attached yet, so setting each
        // switch from preferences sends no server update and logs no analytics event.
        initUI();
        // onResume repeats both initUI and initButtons, so on a first launch each of them runs
        // twice in a row.
        initButtons();
    }

    /**
     * Only defers to the base class. No state for this screen is set up here.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The screen path is reported on every resume, including returns from other screens, not
        // only on the first display.
        googleAnalyticsSendScreen("/m/Settings/PushNotifications");
        // Re-reading preferences on resume picks up values changed while the screen was in the
        // background. The listeners from the earlier initButtons are still attached at this point.
        // Any setChecked that changes a switch's state therefore runs that listener, which writes
        // the same value back, calls requestUpdateProfileSettings and logs an event.
        initUI();
        // Each view keeps only one checked-change listener and one click listener, so the new
        // listeners replace the old ones rather than adding to them.
        initButtons();
    }

    @Override
    protected void onPause()
    {
        // Nothing needs saving on pause, because every switch and toggle handler writes its
        // preference at the moment it changes.
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates a blank menu resource. Returning true lets the options menu be displayed.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the toolbar's up arrow, which is shown because initUI enables
        // home-as-up.
        if (id == android.R.id.home) {
            onBackPressed();
            // Back handling runs first, then finish() ends the activity. Returning true marks the
            // item as consumed.
            finish();
            return true;
        }

        // Any other item goes to the base class implementation.
        return super.onOptionsItemSelected(item);
    }

    //UI

    private void initUI() {

        // Every view is looked up again on each call. If the layout lacks one of these ids,
        // findViewById returns null, and the later setChecked or setEnabled calls throw a
        // NullPointerException.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);
        mMessagesSound = (TextView) findViewById(R.id.profilesettingsnotification_messages_sound);
        mMessagesVib = (TextView) findViewById(R.id.profilesettingsnotification_messages_vibration);
        mMessageSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_messages_switch);
        mGroupsSound = (TextView) findViewById(R.id.profilesettingsnotification_groups_sound);
        mGroupsVib = (TextView) findViewById(R.id.profilesettingsnotification_groups_vibration);
        mGroupsSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_groups_switch);
        mMessagerequestsSound = (TextView) findViewById(R.id.profilesettingsnotification_messagerequests_sound);
        mMessagerequestsVib = (TextView) findViewById(R.id.profilesettingsnotification_messagerequests_vibration);
        mMessagerequestSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_messagerequests_switch);
        mCommentsSound = (TextView) findViewById(R.id.profilesettingsnotification_comments_sound);
        mCommentsVib = (TextView) findViewById(R.id.profilesettingsnotification_comments_vibration);
        mCommentSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_comments_switch);
        mFollowersSound = (TextView) findViewById(R.id.profilesettingsnotification_followers_sound);
        mFollowersVib = (TextView) findViewById(R.id.profilesettingsnotification_followers_vibration);
        mFollowerSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_followers_switch);
        mTagsSound = (TextView) findViewById(R.id.profilesettingsnotification_tag_sound);
        mTagsVib = (TextView) findViewById(R.id.profilesettingsnotification_tag_vibration);
        mTagSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_tag_switch);
        mSystemSound = (TextView) findViewById(R.id.profilesettingsnotification_system_sound);
        mSystemVib = (TextView) findViewById(R.id.profilesettingsnotification_system_vibration);
        mSystemSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_system_switch);
        mEventSound = (TextView) findViewById(R.id.profilesettingsnotification_upcommingevent_sound);
        mEventVib = (TextView) findViewById(R.id.profilesettingsnotification_upcommingevent_vibration);
        mEventSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_upcommingevent_switch);
        mBirthdaySound = (TextView) findViewById(R.id.profilesettingsnotification_birthday_sound);
        mBirthdayVib = (TextView) findViewById(R.id.profilesettingsnotification_birthday_vibration);
        mBirthdaySwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_birthday_switch);
        mShareSound = (TextView) findViewById(R.id.profilesettingsnotification_share_sound);
        mShareVib = (TextView) findViewById(R.id.profilesettingsnotification_share_vibration);
        mShareSwitch = (SwitchCompat) findViewById(R.id.profilesettingsnotification_share_switch);

        // The toolbar becomes the action bar. getSupportActionBar returns it only after this call,
        // which the next two lines rely on.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hiding the built-in title leaves mToolbarText as the only visible title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarText.setText(getString(R.string.sounds_notifications_title));


        // Every category block follows the same rule, and a missing preference counts as on. When
        // the master is on, both toggles are enabled and their selected state copies their own
        // preferences. When it is off, both are disabled and their selected state is left as it
        // was. For example, if notifications_messages is absent and notifications_messages_sound
        // is false, the switch shows checked, sound is enabled but not selected, and vibration is
        // selected.
        if (mPreferenceManager.getBoolean("notifications_messages", true)) {
            mMessageSwitch.setChecked(true);
            mMessagesSound.setEnabled(true);
            mMessagesVib.setEnabled(true);
            // Sound and vibration preferences are read only when the master is on. When it is off,
            // they stay unchanged in storage, and the toggles keep their last selected look while
            // greyed out.
            mMessagesSound.setSelected(mPreferenceManager.getBoolean("notifications_messages_sound", true));
            mMessagesVib.setSelected(mPreferenceManager.getBoolean("notifications_messages_vibrate", true));
        }
        else {
            mMessageSwitch.setChecked(false);
            mMessagesSound.setEnabled(false);
            mMessagesVib.setEnabled(false);
        }
        if (mPreferenceManager.getBoolean("notifications_groups", true)) {
            mGroupsSwitch.setChecked(true);
            mGroupsSound.setEnabled(true);
            mGroupsVib.setEnabled(true);
            // The groups sound setting is stored under notifications_mgroups_sound. The groups
            // switch listener and the groups sound click handler use this exact key too, so any
            // new code that reads this setting must spell it the same way.
            mGroupsSound.setSelected(mPreferenceManager.getBoolean("notifications_mgroups_sound", true));
            mGroupsVib.setSelected(mPreferenceManager.getBoolean("notifications_groups_vibrate", true));
        }
        else {
            mGroupsSwitch.setChecked(false);
            mGroupsSound.setEnabled(false);
            mGroupsVib.setEnabled(false);
        }
        // Message requests keep their settings under keys that begin with
        // notifications_message_requests, which does not follow the field names.
        if (mPreferenceManager.getBoolean("notifications_message_requests", true)) {
            mMessagerequestSwitch.setChecked(true);
            mMessagerequestsSound.setEnabled(true);
            mMessagerequestsVib.setEnabled(true);
            mMessagerequestsSound.setSelected(mPreferenceManager.getBoolean("notifications_message_requests_sound", true));
            mMessagerequestsVib.setSelected(mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true));
        }
        else {
            mMessagerequestSwitch.setChecked(false);
            mMessagerequestsSound.setEnabled(false);
            mMessagerequestsVib.setEnabled(false);
        }
        if (mPreferenceManager.getBoolean("notifications_comments", true)) {
            mCommentSwitch.setChecked(true);
            mCommentsSound.setEnabled(true);
            mCommentsVib.setEnabled(true);
            mCommentsSound.setSelected(mPreferenceManager.getBoolean("notifications_comments_sound", true));
            mCommentsVib.setSelected(mPreferenceManager.getBoolean("notifications_comments_vibrate", true));
        }
        else {
            mCommentSwitch.setChecked(false);
            mCommentsSound.setEnabled(false);
            mCommentsVib.setEnabled(false);
        }
        if (mPreferenceManager.getBoolean("notifications_followers", true)) {
            mFollowerSwitch.setChecked(true);
            mFollowersSound.setEnabled(true);
            mFollowersVib.setEnabled(true);
            mFollowersSound.setSelected(mPreferenceManager.getBoolean("notifications_followers_sound", true));
            mFollowersVib.setSelected(mPreferenceManager.getBoolean("notifications_followers_vibrate", true));
        }
        else {
            mFollowerSwitch.setChecked(false);
            mFollowersSound.setEnabled(false);
            mFollowersVib.setEnabled(false);
        }
        // The tag master key is singular (notifications_tag), while its sound and vibration keys
        // use the plural tags.
        if (mPreferenceManager.getBoolean("notifications_tag", true)) {
            mTagSwitch.setChecked(true);
            mTagsSound.setEnabled(true);
            mTagsVib.setEnabled(true);
            mTagsSound.setSelected(mPreferenceManager.getBoolean("notifications_tags_sound", true));
            mTagsVib.setSelected(mPreferenceManager.getBoolean("notifications_tags_vibrate", true));
        }
        else {
            mTagSwitch.setChecked(false);
            mTagsSound.setEnabled(false);
            mTagsVib.setEnabled(false);
        }
        if (mPreferenceManager.getBoolean("notifications_system", true)) {
            mSystemSwitch.setChecked(true);
            mSystemSound.setEnabled(true);
            mSystemVib.setEnabled(true);
            mSystemSound.setSelected(mPreferenceManager.getBoolean("notifications_system_sound", true));
            mSystemVib.setSelected(mPreferenceManager.getBoolean("notifications_system_vibrate", true));
        }
        else {
            mSystemSwitch.setChecked(false);
            mSystemSound.setEnabled(false);
            mSystemVib.setEnabled(false);
        }
        // Events use keys that begin with notifications_events, while their view ids use
        // upcommingevent.
        if (mPreferenceManager.getBoolean("notifications_events", true)) {
            mEventSwitch.setChecked(true);
            mEventSound.setEnabled(true);
            mEventVib.setEnabled(true);
            mEventSound.setSelected(mPreferenceManager.getBoolean("notifications_events_sound", true));
            mEventVib.setSelected(mPreferenceManager.getBoolean("notifications_events_vibrate", true));
        }
        else {
            mEventSwitch.setChecked(false);
            mEventSound.setEnabled(false);
            mEventVib.setEnabled(false);
        }
        if (mPreferenceManager.getBoolean("notifications_birthday", true)) {
            mBirthdaySwitch.setChecked(true);
            mBirthdaySound.setEnabled(true);
            mBirthdayVib.setEnabled(true);
            mBirthdaySound.setSelected(mPreferenceManager.getBoolean("notifications_birthday_sound", true));
            mBirthdayVib.setSelected(mPreferenceManager.getBoolean("notifications_birthday_vibrate", true));
        }
        else {
            mBirthdaySwitch.setChecked(false);
            mBirthdaySound.setEnabled(false);
            mBirthdayVib.setEnabled(false);
        }
        // This is the last block. Adding a category needs a matching block here, a switch listener
        // and two click listeners in initButtons, plus the fields and layout ids.
        if (mPreferenceManager.getBoolean("notifications_share", true)) {
            mShareSwitch.setChecked(true);
            mShareSound.setEnabled(true);
            mShareVib.setEnabled(true);
            mShareSound.setSelected(mPreferenceManager.getBoolean("notifications_share_sound", true));
            mShareVib.setSelected(mPreferenceManager.getBoolean("notifications_share_vibrate", true));
        }
        else {
            mShareSwitch.setChecked(false);
            mShareSound.setEnabled(false);
            mShareVib.setEnabled(false);
        }


    }

    //BUTTONS

    // requestUpdateProfileSettings takes the notification category id and, for the switches, 1 (on) or 5 (off)
    private void initButtons() {

        // Runs on user taps and also on any programmatic setChecked that changes the state,
        // including the calls in initUI on resume.
        mMessageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The master preference is written first, so a later initUI reads the new value.
                // The toggle state set below comes from the separate sound and vibration keys.
                mPreferenceManager.setBoolean("notifications_messages", isChecked);

                // Messages use category id 2. Both messages toggle handlers send the same id.
                mDataManager.requestUpdateProfileSettings(2, isChecked ? 1 : 5);

                // The label records the direction, for example MessagesOff when the switch is
                // turned off.
                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "MessagesOn" : "MessagesOff");

                // Turning on restores each toggle's selected state from its stored preference.
                // Turning off only disables the toggles, because a disabled view receives no click
                // events and so cannot flip them.
                if (isChecked) {
                    mMessagesSound.setEnabled(true);
                    mMessagesVib.setEnabled(true);
                    mMessagesSound.setSelected(mPreferenceManager.getBoolean("notifications_messages_sound", true));
                    mMessagesVib.setSelected(mPreferenceManager.getBoolean("notifications_messages_vibrate", true));
                }
                else {
                    mMessagesSound.setEnabled(false);
                    mMessagesVib.setEnabled(false);
                }
            }
        });

        // Groups use category id 11 and follow the same flow as messages.
        mGroupsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferenceManager.setBoolean("notifications_groups", isChecked);

                mDataManager.requestUpdateProfileSettings(11, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "GroupsOn" : "GroupsOff");

                if (isChecked) {
                    mGroupsSound.setEnabled(true);
                    mGroupsVib.setEnabled(true);
                    // The key is the same notifications_mgroups_sound that initUI and the groups
                    // sound click handler use.
                    mGroupsSound.setSelected(mPreferenceManager.getBoolean("notifications_mgroups_sound", true));
                    mGroupsVib.setSelected(mPreferenceManager.getBoolean("notifications_groups_vibrate", true));
                }
                else {
                    mGroupsSound.setEnabled(false);
                    mGroupsVib.setEnabled(false);
                }
            }
        });

        // Message requests use category id 9.
        mMessagerequestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferenceManager.setBoolean("notifications_message_requests", isChecked);

                mDataManager.requestUpdateProfileSettings(9, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "MessagesRequestsOn" : "MessagesRequestsOff");

                if (isChecked) {
                    mMessagerequestsSound.setEnabled(true);
                    mMessagerequestsVib.setEnabled(true);
                    mMessagerequestsSound.setSelected(mPreferenceManager.getBoolean("notifications_message_requests_sound", true));
                    mMessagerequestsVib.setSelected(mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true));
                }
                else {
                    mMessagerequestsSound.setEnabled(false);
                    mMessagerequestsVib.setEnabled(false);
                }
            }
        });

        // Comments use category id 3.
        mCommentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferenceManager.setBoolean("notifications_comments", isChecked);

                mDataManager.requestUpdateProfileSettings(3, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "CommentsOn" : "CommentsOff");

                if (isChecked) {
                    mCommentsSound.setEnabled(true);
                    mCommentsVib.setEnabled(true);
                    mCommentsSound.setSelected(mPreferenceManager.getBoolean("notifications_comments_sound", true));
                    mCommentsVib.setSelected(mPreferenceManager.getBoolean("notifications_comments_vibrate", true));
                }
                else {
                    mCommentsSound.setEnabled(false);
                    mCommentsVib.setEnabled(false);
                }
            }
        });

        // Followers use category id 4. Switching off stores false under notifications_followers,
        // sends (4, 5), logs FollowersOff and disables both follower toggles.
        mFollowerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferenceManager.setBoolean("notifications_followers", isChecked);

                mDataManager.requestUpdateProfileSettings(4, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "FollowersOn" : "FollowersOff");

                if (isChecked) {
                    mFollowersSound.setEnabled(true);
                    mFollowersVib.setEnabled(true);
                    mFollowersSound.setSelected(mPreferenceManager.getBoolean("notifications_followers_sound", true));
                    mFollowersVib.setSelected(mPreferenceManager.getBoolean("notifications_followers_vibrate", true));
                }
                else {
                    mFollowersSound.setEnabled(false);
                    mFollowersVib.setEnabled(false);
                }
            }
        });

        // Tags use category id 7. The master key is singular, but the toggles read the plural tags
        // keys.
        mTagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferenceManager.setBoolean("notifications_tag", isChecked);

                mDataManager.requestUpdateProfileSettings(7, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "TagsOn" : "TagsOff");

                if (isChecked) {
                    mTagsSound.setEnabled(true);
                    mTagsVib.setEnabled(true);
                    mTagsSound.setSelected(mPreferenceManager.getBoolean("notifications_tags_sound", true));
                    mTagsVib.setSelected(mPreferenceManager.getBoolean("notifications_tags_vibrate", true));
                }
                else {
                    mTagsSound.setEnabled(false);
                    mTagsVib.setEnabled(false);
                }
            }
        });

        // System notifications use category id 6.
        mSystemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferenceManager.setBoolean("notifications_system", isChecked);

                mDataManager.requestUpdateProfileSettings(6, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "SystemOn" : "SystemOff");

                if (isChecked) {
                    mSystemSound.setEnabled(true);
                    mSystemVib.setEnabled(true);
                    mSystemSound.setSelected(mPreferenceManager.getBoolean("notifications_system_sound", true));
                    mSystemVib.setSelected(mPreferenceManager.getBoolean("notifications_system_vibrate", true));
                }
                else {
                    mSystemSound.setEnabled(false);
                    mSystemVib.setEnabled(false);
                }
            }
        });


        // Events use category id 14.
        mEventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferenceManager.setBoolean("notifications_events", isChecked);

                mDataManager.requestUpdateProfileSettings(14, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "EventOn" : "EventOff");

                if (isChecked) {
                    mEventSound.setEnabled(true);
                    mEventVib.setEnabled(true);
                    mEventSound.setSelected(mPreferenceManager.getBoolean("notifications_events_sound", true));
                    mEventVib.setSelected(mPreferenceManager.getBoolean("notifications_events_vibrate", true));
                }
                else {
                    mEventSound.setEnabled(false);
                    mEventVib.setEnabled(false);
                }
            }
        });

        // Birthdays use category id 12.
        mBirthdaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferenceManager.setBoolean("notifications_birthday", isChecked);

                mDataManager.requestUpdateProfileSettings(12, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "BirthdayOn" : "BirthdayOff");

                if (isChecked) {
                    mBirthdaySound.setEnabled(true);
                    mBirthdayVib.setEnabled(true);
                    mBirthdaySound.setSelected(mPreferenceManager.getBoolean("notifications_birthday_sound", true));
                    mBirthdayVib.setSelected(mPreferenceManager.getBoolean("notifications_birthday_vibrate", true));
                }
                else {
                    mBirthdaySound.setEnabled(false);
                    mBirthdayVib.setEnabled(false);
                }
            }
        });

        // Shares use category id 8, and this is the last master switch.
        mShareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferenceManager.setBoolean("notifications_share", isChecked);

                mDataManager.requestUpdateProfileSettings(8, isChecked ? 1 : 5);

                googleAnalyticsSendEvent("Settings", "Push", isChecked ? "ShareOn" : "ShareOff");

                if (isChecked) {
                    mShareSound.setEnabled(true);
                    mShareVib.setEnabled(true);
                    mShareSound.setSelected(mPreferenceManager.getBoolean("notifications_share_sound", true));
                    mShareVib.setSelected(mPreferenceManager.getBoolean("notifications_share_vibrate", true));
                }
                else {
                    mShareSound.setEnabled(false);
                    mShareVib.setEnabled(false);
                }
            }
        });


        // Each click handler flips one stored flag. Because a disabled toggle gets no clicks,
        // these handlers run only while the category's master switch is on.
        mMessagesSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current value with the same true default that initUI uses, so an
                // option that was never set flips from true to false on its first click.
                boolean sound = mPreferenceManager.getBoolean("notifications_messages_sound", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", !sound);
                // The selected state is set from the new stored value rather than toggled on the
                // view itself, so the view and the storage stay matched.
                mMessagesSound.setSelected(!sound);
                // The label is the same whichever way the option flips.
                googleAnalyticsSendEvent("Settings", "Push", "MessagesOnNoSound");
                // Only the category id is passed here, unlike the two-argument call that the
                // master switches make.
                mDataManager.requestUpdateProfileSettings(2);
            }
        });

        mMessagesVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the sound toggle, but for the vibrate key.
                boolean vib = mPreferenceManager.getBoolean("notifications_messages_vibrate", true);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", !vib);
                mMessagesVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "MessagesOnNoVib");
                mDataManager.requestUpdateProfileSettings(2);
            }
        });

        // Reads and writes notifications_mgroups_sound, matching initUI and the groups switch
        // listener.
        mGroupsSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sound = mPreferenceManager.getBoolean("notifications_mgroups_sound", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", !sound);
                mGroupsSound.setSelected(!sound);
                googleAnalyticsSendEvent("Settings", "Push", "GroupsOnNoSound");
                // Sends category id 11, the same as the groups switch.
                mDataManager.requestUpdateProfileSettings(11);
            }
        });

        mGroupsVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vib = mPreferenceManager.getBoolean("notifications_groups_vibrate", true);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", !vib);
                mGroupsVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "GroupsOnNoVib");
                mDataManager.requestUpdateProfileSettings(11);
            }
        });

        // Message request toggles use the notifications_message_requests keys and category id 9.
        mMessagerequestsSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sound = mPreferenceManager.getBoolean("notifications_message_requests_sound", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", !sound);
                mMessagerequestsSound.setSelected(!sound);
                googleAnalyticsSendEvent("Settings", "Push", "MessageRequestsOnNoSound");
                mDataManager.requestUpdateProfileSettings(9);
            }
        });

        mMessagerequestsVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vib = mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", !vib);
                mMessagerequestsVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "MessageMessageRequestsOnNoVib");
                mDataManager.requestUpdateProfileSettings(9);
            }
        });

        // Comment toggles use category id 3.
        mCommentsSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sound = mPreferenceManager.getBoolean("notifications_comments_sound", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", !sound);
                mCommentsSound.setSelected(!sound);
                googleAnalyticsSendEvent("Settings", "Push", "CommentsOnNoSound");
                mDataManager.requestUpdateProfileSettings(3);
            }
        });

        mCommentsVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vib = mPreferenceManager.getBoolean("notifications_comments_vibrate", true);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", !vib);
                mCommentsVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "CommentsOnNoVib");
                mDataManager.requestUpdateProfileSettings(3);
            }
        });

        // Follower toggles use category id 4. For example, when the stored sound value is true, a
        // click stores false, deselects the view and sends 4.
        mFollowersSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sound = mPreferenceManager.getBoolean("notifications_followers_sound", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", !sound);
                mFollowersSound.setSelected(!sound);
                googleAnalyticsSendEvent("Settings", "Push", "FollowersOnNoSound");
                mDataManager.requestUpdateProfileSettings(4);
            }
        });

        mFollowersVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vib = mPreferenceManager.getBoolean("notifications_followers_vibrate", true);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", !vib);
                mFollowersVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "FollowersOnNoVib");
                mDataManager.requestUpdateProfileSettings(4);
            }
        });

        // Tag toggles use the plural notifications_tags keys, matching initUI, and category id 7.
        mTagsSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sound = mPreferenceManager.getBoolean("notifications_tags_sound", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", !sound);
                mTagsSound.setSelected(!sound);
                googleAnalyticsSendEvent("Settings", "Push", "TagsOnNoSound");
                mDataManager.requestUpdateProfileSettings(7);
            }
        });

        mTagsVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vib = mPreferenceManager.getBoolean("notifications_tags_vibrate", true);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", !vib);
                mTagsVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "TagsOnNoVib");
                mDataManager.requestUpdateProfileSettings(7);
            }
        });

        // System toggles use category id 6.
        mSystemSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sound = mPreferenceManager.getBoolean("notifications_system_sound", true);
                mPreferenceManager.setBoolean("notifications_system_sound", !sound);
                mSystemSound.setSelected(!sound);
                googleAnalyticsSendEvent("Settings", "Push", "SystemOnNoSound");
                mDataManager.requestUpdateProfileSettings(6);
            }
        });

        mSystemVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vib = mPreferenceManager.getBoolean("notifications_system_vibrate", true);
                mPreferenceManager.setBoolean("notifications_system_vibrate", !vib);
                mSystemVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "SystemOnNoVib");
                mDataManager.requestUpdateProfileSettings(6);
            }
        });

        // Event toggles use category id 14.
        mEventSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sound = mPreferenceManager.getBoolean("notifications_events_sound", true);
                mPreferenceManager.setBoolean("notifications_events_sound", !sound);
                mEventSound.setSelected(!sound);
                googleAnalyticsSendEvent("Settings", "Push", "EventOnNoSound");
                mDataManager.requestUpdateProfileSettings(14);
            }
        });

        mEventVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vib = mPreferenceManager.getBoolean("notifications_events_vibrate", true);
                mPreferenceManager.setBoolean("notifications_events_vibrate", !vib);
                mEventVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "EventOnNoVib");
                mDataManager.requestUpdateProfileSettings(14);
            }
        });

        // Birthday toggles use category id 12.
        mBirthdaySound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sound = mPreferenceManager.getBoolean("notifications_birthday_sound", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", !sound);
                mBirthdaySound.setSelected(!sound);
                googleAnalyticsSendEvent("Settings", "Push", "BirthdayOnNoSound");
                mDataManager.requestUpdateProfileSettings(12);
            }
        });

        mBirthdayVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vib = mPreferenceManager.getBoolean("notifications_birthday_vibrate", true);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", !vib);
                mBirthdayVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "BirthdayOnNoVib");
                mDataManager.requestUpdateProfileSettings(12);
            }
        });

        // Share toggles use category id 8.
        mShareSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sound = mPreferenceManager.getBoolean("notifications_share_sound", true);
                mPreferenceManager.setBoolean("notifications_share_sound", !sound);
                mShareSound.setSelected(!sound);
                googleAnalyticsSendEvent("Settings", "Push", "ShareOnNoSound");
                mDataManager.requestUpdateProfileSettings(8);
            }
        });

        // This is the last listener attached. Every view found in initUI now has its handler, so
        // each later change writes storage before the request is sent.
        mShareVib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vib = mPreferenceManager.getBoolean("notifications_share_vibrate", true);
                mPreferenceManager.setBoolean("notifications_share_vibrate", !vib);
                mShareVib.setSelected(!vib);
                googleAnalyticsSendEvent("Settings", "Push", "ShareOnNoVib");
                mDataManager.requestUpdateProfileSettings(8);
            }
        });

    }

}
