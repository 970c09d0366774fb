/*
 * Collects and submits a user's profile details, either to finish a sign-up started through a
 * social, phone or email login or to edit an existing profile. handleIntent turns the launch
 * extras into mOperationState and the account objects, and initUI and setDefaults build the form
 * and prefill it from that source. The Next button validates the fields, applies an age check that
 * can route through PopiActivity, and calls the data manager request that matches mOperationState.
 * Replies come back as EventBus events on the main thread: city lists, team lists, upload metadata
 * and numbered SystemEvent codes. These events finish the activity, open the next screen or reset
 * the loading button. A picked profile image is kept in imageURL and uploaded only after
 * SystemEvent 38 arrives, by way of an upload-metadata request.
 */
package com.fentenex.csa.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.dx.dxloadingbutton.lib.LoadingButton;
import com.github.drjacky.imagepicker.ImagePicker;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fentenex.core.model.City;
import com.fentenex.core.model.Country;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.utility.ItemDecorationGridSpacing;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsActivity extends FentenexBaseActivity {

    private static final String TAG = "UserDetailsActivity";
    /**
     * Minimum age in whole years that passes the Next check without the POPI flow. A computed age
     * below it opens the POPI dialog unless isPopiValidated is already true, and that includes the
     * age of 0 used when no birthday is set.
     */
    private static final int POPI_AGE_RESTRICTION = 18;

    //views
    private Toolbar mToolbar;
    private WebView mWebview;
    private NestedScrollView mScrollView;
    private ImageView mProfileImage;
    private ImageButton mProfileImageEdit;
    private TextInputEditText mUserName, mFirstName, mLastName, mEmail, mBirthday, mAbout;
    private TextInputLayout mUserNameLo, mFirstNameLo, mLastNameLo, mEmailLo, mBirthdayLo, mAboutLo;
    private SmartMaterialSpinner mCountry, mState, mCity;
    private TextView mAboutLength;
    private RadioGroup mGenderRB;
    private RadioButton mMale, mFemale;
    private TextView mGenderTitle;
    private LoadingButton mNext;
    private Button mComplete;
    private TextView mLater;

    private GridLayoutManager mLayoutManager;
    private RecyclerView mTeamRecycler;
    private TeamAdapter mTeamAdapter;

    //globalvars
    private int mOperationState;
    /**
     * When true the form starts reduced: setRegistrationVisibility hides the optional fields and
     * Next, and shows Complete and Later instead. It is read from the isShortRegistration extra
     * and cleared by Complete.
     */
    private boolean isShortRegistration = false;

    private GoogleSignInAccount mGoogleAccount;
    private JSONObject mFBUser;
    private String mFBAccessToken;
    private Credential mCredentials;
    private String mCurrentEmailString;
    private String mCurrentPhoneString;
    /**
     * Profile being edited or built. It is replaced by the intent's copy only in state 3;
     * otherwise it is the empty instance made in handleIntent. updateProfile writes the form into
     * it and finishWithResult returns it.
     */
    private ProfileExtended mProfile;
    /**
     * Location codes last restored or submitted. setDefaults seeds them from the saved profile,
     * and countryChanged and the city event use them to reselect items once their lists are
     * loaded.
     */
    private String countryCode, stateCode, cityCode;
    /**
     * Current picture source: a remote URL from the login provider or saved profile, or the Uri
     * returned by the image picker. The upload runs only when isImageChanged is true, and only the
     * picker result sets that flag, so at upload time this holds the picked file.
     */
    private Uri imageURL;
    /**
     * Team id and colour chosen in the grid, or null when no team is chosen. Next saves them to
     * preferences and updateProfile copies them into the profile.
     */
    private String mSelectedTeam, mSelectedTeamColor;
    /**
     * Taken when the activity is created; only its year is used, to open the date picker 25 years
     * back when no birthday is known.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Parsed or picked birthday, null until one is set. It drives the age check, the birthday
     * field text and the date picker's starting day.
     */
    private Date birthday = null;
    /**
     * Image flags that exclude each other: picking an image sets isImageChanged and clears
     * isImageDeleted, and deleting does the reverse. Event 38 reads them to choose between
     * uploading, deleting the server image or just finishing.
     */
    private Boolean isImageChanged = false;
    private Boolean isImageDeleted = false;
    /**
     * Becomes true once PopiActivity reports consent, and setDefaults presets it for state 3
     * profiles. Either way the age gate on Next is skipped.
     */
    private Boolean isPopiValidated = false;

    private DatePickerDialog mDatePickerDialog;
    /**
     * Display format for the birthday field: day number, a literal space-comma-space, full month
     * name and four-digit year, in the device locale. It must exist before initUI because
     * setDefaults formats a restored birthday.
     */
    private SimpleDateFormat formatter;
    /**
     * Each spinner list carries a none entry at index 0, so a spinner position above 0 means a
     * real selection.
     */
    private List<Country> mCountryList;
    private List<Country> mStateList;
    private List<City> mCityList;
    private ProfileExtendedList mTeams;

    private CheckBox mAcceptCB;
    private TextView mAcceptCBError;
    private ProgressBar mProgressBar;

    private final static int PIXRequestCode = 5555;
    /**
     * Youngest age the date picker allows. setDefaults sets the picker's latest date to this many
     * years before now, and its earliest date to 13 + 87 = 100 years before now.
     */
    private static final int MINIMAL_AGE_RESTRICTION = 13;
    /**
     * Ties the PopiActivity result to onActivityResult.
     */
    private static final int REQUEST_CODE_POPI = 9311;

    /**
     * Builds a Calendar from the picked day. Calendar.set with year, month and day keeps the
     * current time of day. Only a result earlier than now is accepted; otherwise the birthday and
     * the field stay unchanged and a snackbar shows.
     */
    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            Calendar cal = Calendar.getInstance();
            cal.set(selectedYear, selectedMonth, selectedDay);
            if(cal.before(Calendar.getInstance())) {
                birthday = cal.getTime();
                mBirthday.setText(formatter.format(birthday));
            }
            else {
                Snackbar.make(mBirthday, getString(R.string.oops_something_went_wrong), 0).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdetails);
        // handleIntent must run before initUI, which reads mOperationState and isShortRegistration
        // and prefills the form through setDefaults. formatter must exist before initUI for the
        // same reason.
        handleIntent();
        formatter = new SimpleDateFormat("d , MMMM yyyy", Locale.getDefault());
        initUI();
        // initButtons runs after initUI so that the views and mDatePickerDialog it uses already
        // exist.
        initButtons();
        // Teams are requested once; the reply arrives as a ProfileExtendedList event and fills the
        // team grid.
        mDataManager.requestTeams();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/edit profile");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the terms or privacy WebView if it is showing, and otherwise asks for
        // confirmation through onBackPressed. Either way the key is consumed by returning true.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebview.isShown()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    // Slides the WebView 800px down while fading it out over 600 ms, reversing
                    // showAnimateWebview.
                    mWebview.animate()
                            .translationYBy(800)
                            .alpha(0.0f)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(600);
                }

                // Runs after the same 600 ms so the animation can finish before the view is
                // hidden. clearView drops the loaded page.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        mWebview.clearView();
                        mWebview.setVisibility(View.GONE);
                    }
                }, 600);
            }
            else {
                onBackPressed();
            }
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving; the only Runnable given to the dialog calls
        // finish.
        showGeneralDialog("Exit User Details?", "If you leave now you will lose your progress. are you sure?", getString(R.string.dialog_no_stay), getString(R.string.dialog_yes_leave), null, new Runnable() {
            @Override
            public void run() {
                finish();
            }}, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<City> mCityList) {
        if (mCityList != null && mCityList.size() > 0) {
            this.mCityList = mCityList;
            City none = new City(getString(R.string.none), "-1");
            mCityList.add(0, none);
            mCity.setItem(this.mCityList);
            if (cityCode != null) {
                for (City c : this.mCityList) {
                    if (c.getId().equalsIgnoreCase(cityCode)) {
                        // A cityCode of -1 matches the inserted none entry and selects position 0.
                        mCity.setSelection(this.mCityList.indexOf(c) > 0 ? this.mCityList.indexOf(c) : 0, true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        Log.i(TAG, "received SystemEvent " + event);
        switch (event.getEvent()) {
            case 38:
                // Event 38: if a new image was picked, finishing waits for the upload path, which
                // runs uploadReturnProfileImage and then the UploadMetadata event, which finishes.
                // Otherwise an image deleted in state 3 sends the server-side delete request
                // before returning the profile, and any other case returns it at once.
                if (isImageChanged) {
                    uploadReturnProfileImage();
                }
                else if (isImageDeleted && mOperationState == 3) {
                    mDataManager.requestDeleteProfileImage();
                    finishWithResult();
                }
                else {
                    finishWithResult();
                }
                break;
            case 601:
                // Event 601 refreshes guest status from preferences and restarts into MainActivity
                // as a new task. This activity's own intent is reused, so its extras are passed
                // on.
                if (mNext != null) {
                    mNext.loadingSuccessful();
                }
                mProgressBar.setVisibility(View.GONE);
                GeneralManager.isGuest = mPreferenceManager.getBoolean("is_guest", true);
                Intent intent = getIntent();
                intent.setClass(UserDetailsActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case 1:
                // Event 1 does the same task-clearing restart as 601, but into
                // FirstTimeSuggestedActivity.
                intent = getIntent();
                intent.setClass(UserDetailsActivity.this, FirstTimeSuggestedActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case 39:
                // Events 39, 191 and 90 each stop the button spinner and re-enable Next so the
                // user can retry; 39 and 90 also show an error message.
                mNext.loadingFailed();
                mNext.setEnabled(true);
                showGeneralErrorDialog("Profile Update", "We could not save your profile.",0);
                break;
            case 191:
                mNext.loadingFailed();
                mNext.setEnabled(true);
                break;
            case 90:
                showShutterMessage("", getString(R.string.oops_something_went_wrong), 0, 0, null, null, null);
                mNext.loadingFailed();
                mNext.setEnabled(true);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMetadata fileMetaData) {
        // handle been used just to return the codes - upload is made on activity
        if (fileMetaData != null && imageURL != null && imageURL.getPath() != null) {
            // The Uri path is read as a local file path, which fits the Uri returned by the
            // picker. The metadata's file id and type tag the upload, and the activity finishes
            // right after starting the transfer instead of waiting for it to complete.
            File chosenFile = new File(imageURL.getPath());
            mGeneralManager.uploadWithTransferUtility(chosenFile, fileMetaData, new MediaMetadata(chosenFile, fileMetaData.getFile_id(), fileMetaData.getType()));
            mGeneralManager.playSound(7, 1);
            finishWithResult();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileExtendedList profileList) {
        // Reply to requestTeams. A null profile list is replaced with an empty one so getItemCount
        // and onBindViewHolder can index it directly.
        if (profileList == null) return;
        Log.i(TAG, "received Event Players FILTER_VIEWERS");

        this.mTeams = profileList;
        if (this.mTeams.getProfiles() == null) {
            this.mTeams.setProfiles(new ArrayList<>());
        }
        // The adapter reads mTeams directly, so a refresh is enough to show the new list.
        if (mTeamAdapter != null)
            mTeamAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult : " + requestCode + "," + resultCode);
        // Only a successful POPI result with popi_validated true continues. Any other result
        // leaves the form as it was, and Next must be pressed again.
        if(resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_POPI) {

                if (data != null && data.hasExtra("popi_validated") && data.getBooleanExtra("popi_validated", false)) {
                    isPopiValidated = true;
                    // Re-runs the Next handler now that isPopiValidated is set, so the age gate is
                    // passed and the profile is submitted without a second tap.
                    mNext.performClick();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. The camera picker and the gallery picker both use it.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == RESULT_OK){
                    // Setting isImageChanged makes event 38 upload this image after the profile is
                    // saved. Clearing isImageDeleted undoes an earlier delete made from the menu.
                    imageURL = result.getData().getData();
                    isImageChanged = true;
                    isImageDeleted = false;
                    googleAnalyticsSendEvent("EditProfile", "changed image", null);
                    setProfileImage(imageURL);
                }
                else if (result.getResultCode() == 64){
                    Toast.makeText(UserDetailsActivity.this, getString(R.string.error_failed_to_create_camera_image_file), Toast.LENGTH_LONG).show();
                }
            });

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles request code 11. permissions and grantResults are parallel arrays, so j tracks
        // their shared index.
        if (requestCode == 11) {
            int j  = 0;
            for (String perm : permissions) {
                if(perm.equals(Manifest.permission.CAMERA)) {
                    if(grantResults[j] !=PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(UserDetailsActivity.this, getString(R.string.you_denied_access_camera), Toast.LENGTH_LONG).show();
                    }
                }
                j++;
            }
            // Checks the permission again rather than reading grantResults. When it is granted,
            // this opens the same camera picker as the popup menu, so the user does not have to
            // choose again.
            if(isPermissionGranted(Manifest.permission.CAMERA)) {

                launcher.launch(ImagePicker.Companion.with(UserDetailsActivity.this)
                        .crop(1f, 1f)
                        .cropOval()
                        .maxResultSize(512, 512, true)
                        .cameraOnly()
                        .createIntent());
            }
        }
    }

    /**
     * Sets mOperationState from the launch extras. The Facebook flag is checked first. If it is
     * false, the extras are tried in the order Email, Credentials, ProfileExtended, googleUser,
     * and the first one present wins. mProfile starts empty and only the ProfileExtended extra
     * replaces it.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        mProfile = new ProfileExtended();
        if (intent != null) {

            if (intent.getBooleanExtra("IsFacebookRegistration", false)) {
                // A flagged launch with no Facebookuser extra, or with JSON that cannot be parsed,
                // sets no state. mOperationState then stays 0, and neither setDefaults nor Next
                // has a branch for it.
                try {
                    if (intent.hasExtra("Facebookuser")) {
                        googleAnalyticsSendEvent("EditProfile", "fb register success", null);
                        mFBUser = new JSONObject(intent.getStringExtra("Facebookuser"));
                        mFBAccessToken = intent.getStringExtra("accessToken");
                        mOperationState = 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (intent.hasExtra("Email")) {
                    mCurrentEmailString = intent.getStringExtra("Email");
                    mOperationState = 4;
                }
                else if (intent.hasExtra("Credentials")) {
                    mCredentials = intent.getParcelableExtra("Credentials");
                    mCurrentPhoneString = intent.getStringExtra("Phone");
                    mOperationState = 2;
                }
                else if (intent.hasExtra("ProfileExtended")) {
                    mProfile = (ProfileExtended) intent.getSerializableExtra("ProfileExtended");
                    mOperationState = 3;
                }
                else if (intent.hasExtra("googleUser")) {
                    mGoogleAccount = intent.getParcelableExtra("googleUser");
                    mOperationState = 5;
                }
            }

            // Short registration is read separately and can combine with any of the sources above.
            if (intent.hasExtra("isShortRegistration")) {
                isShortRegistration = intent.getBooleanExtra("isShortRegistration", false);
            }
        }
    }

    private void initUI() {
        //initialize views
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mScrollView = (NestedScrollView) findViewById(R.id.registerprofile_scroll_lo);
        mProfileImage = (ImageView) findViewById(R.id.registerprofile_image);
        mProfileImageEdit = (ImageButton) findViewById(R.id.registerprofile_image_edit);
        mUserName = (TextInputEditText) findViewById(R.id.registerprofile_username);
        mFirstName = (TextInputEditText) findViewById(R.id.registerprofile_firstname);
        mLastName = (TextInputEditText) findViewById(R.id.registerprofile_lastname);
        mEmail = (TextInputEditText) findViewById(R.id.registerprofile_email);
        mAbout = (TextInputEditText) findViewById(R.id.registerprofile_about);
        mBirthday = (TextInputEditText) findViewById(R.id.registerprofile_birthday);
        mUserNameLo = (TextInputLayout) findViewById(R.id.registerprofile_username_lo);
        mFirstNameLo = (TextInputLayout) findViewById(R.id.registerprofile_firstname_lo);
        mLastNameLo = (TextInputLayout) findViewById(R.id.registerprofile_lastname_lo);
        mEmailLo = (TextInputLayout) findViewById(R.id.registerprofile_email_lo);
        mBirthdayLo = (TextInputLayout) findViewById(R.id.registerprofile_birthday_lo);
        mAboutLo = (TextInputLayout) findViewById(R.id.registerprofile_about_lo);
        mCountry = (SmartMaterialSpinner) findViewById(R.id.registerprofile_country);
        mState = (SmartMaterialSpinner) findViewById(R.id.registerprofile_state);
        mCity = (SmartMaterialSpinner) findViewById(R.id.registerprofile_city);
        mAboutLength = (TextView) findViewById(R.id.registerprofile_about_counter);
        mGenderTitle = (TextView) findViewById(R.id.registerprofile_gender);
        mGenderRB = (RadioGroup) findViewById(R.id.registerprofile_gender_rg);
        mMale = (RadioButton) findViewById(R.id.registerprofile_gender_male);
        mFemale = (RadioButton) findViewById(R.id.registerprofile_gender_female);
        mTeamRecycler = (RecyclerView) findViewById(R.id.registerprofile_team_recycler);
        mNext = (LoadingButton) findViewById(R.id.registerprofile_next);
        mComplete = (Button) findViewById(R.id.registerprofile_complete);
        mLater = (TextView) findViewById(R.id.registerprofile_doitlater);
        mProgressBar = (ProgressBar) findViewById(R.id.registerprofile_pb);
        mAcceptCB = (CheckBox) findViewById(R.id.registerprofile_accept);
        mAcceptCBError = (TextView) findViewById(R.id.registerprofile_accept_error);
        mWebview = (WebView) findViewById(R.id.registerprofile_webview);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Countries and cities get a none entry with code -1, and states one with an empty code.
        // The listeners and the Next handler treat position 0 as no selection.
        mCountryList = parseStringArrayToList(R.array.countries, false);

        mCountryList.add(0, new Country(getString(R.string.none), "-1"));
        mCountry.setItem(mCountryList);

        mStateList = parseStringArrayToList(R.array.states);
        mStateList.add(0, new Country(getString(R.string.none), ""));
        mState.setItem(mStateList);
        mCityList = new ArrayList<>();
        mCityList.add(0, new City(getString(R.string.none), "-1"));
        mCity.setItem(mCityList);

        // JavaScript is enabled for the terms and privacy pages loaded from the asset URL.
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mWebview.setWebViewClient(new WebViewClient() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links go to an email app; if none is installed the error is only logged.
                // The link is consumed either way.
                if (url != null && url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Half a second after a page finishes, the spinner is hidden and both the form and
                // the WebView scroll to the top.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        mScrollView.fullScroll(ScrollView.FOCUS_UP);
                        mWebview.scrollTo(0, 0);
                    }
                }, 500);
            }
        });

        SpannableStringBuilder userNameHint= new SpannableStringBuilder(getString(R.string.register_username_hint));
        // Colours only the last character of each of the four hints with red2; these are the same
        // four fields that Next validates. Each hint string must be non-empty, or the span would
        // start at -1.
        userNameHint.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red2)), userNameHint.length() - 1, userNameHint.length(), 0);
        mUserNameLo.setHint(userNameHint);

        SpannableStringBuilder firstNameHint= new SpannableStringBuilder(getString(R.string.register_firstname_hint));
        firstNameHint.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red2)), firstNameHint.length() - 1, firstNameHint.length(), 0);
        mFirstNameLo.setHint(firstNameHint);

        SpannableStringBuilder lastNameHint= new SpannableStringBuilder(getString(R.string.register_lastname_hint));
        lastNameHint.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red2)), lastNameHint.length() - 1, lastNameHint.length(), 0);
        mLastNameLo.setHint(lastNameHint);

        SpannableStringBuilder birthdayHint= new SpannableStringBuilder(getString(R.string.register_birthday_hint));
        birthdayHint.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red2)), birthdayHint.length() - 1, birthdayHint.length(), 0);
        mBirthdayLo.setHint(birthdayHint);

        // Set up again now that mOperationState is known: the up arrow shows only in state 3.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(mOperationState == 3);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // A zero-length gradient between two equal colours gives the loading button a flat
        // secondary-colour fill.
        mNext.setBackgroundShader(new LinearGradient(0, 0, 0, 0,
                ContextCompat.getColor(this, R.color.secondary),
                ContextCompat.getColor(this, R.color.secondary),
                Shader.TileMode.CLAMP)
        );
        mNext.setTypeface(ResourcesCompat.getFont(this, R.font.bebasneue_bold));

        // Any touch on the form hides the keyboard. Returning false lets the scroll view still
        // handle the touch.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(UserDetailsActivity.this);
                return false;
            }
        });

        // State 3 edits an existing profile, so the terms checkbox is hidden, and the Next handler
        // skips its check for that state.
        if(mOperationState == 3) {
            mAcceptCB.setVisibility(View.GONE);
        }
        else {
            String fullString = getString(R.string.reg_accept);
            SpannableStringBuilder span = new SpannableStringBuilder(fullString);

            ClickableSpan termsSpan = new ClickableSpan() {
                public void onClick(View textView) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The page URL is the s3_asset_url preference plus a fixed path;
                    // showAnimateWebview slides the overlay in while the page loads.
                    mWebview.loadUrl(mPreferenceManager.getString("s3_asset_url", null)  + "static/terms.html");
                    showAnimateWebview();
                    googleAnalyticsSendEvent("EditProfile", "t&c", "Info");
                }
            };

            ClickableSpan privacySpan = new ClickableSpan() {
                public void onClick(View textView) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mWebview.loadUrl(mPreferenceManager.getString("s3_asset_url", null) + "static/privacy.html");
                    showAnimateWebview();
                    googleAnalyticsSendEvent("EditProfile", "privacy", "Info");
                }
            };

            // The span ranges come from indexOf, so reg_accept must contain the exact texts T&C
            // and Privacy Policy. The movement method makes the spans respond to taps.
            span.setSpan(termsSpan, fullString.indexOf("T&C"), fullString.indexOf("T&C") + "T&C".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(privacySpan, fullString.indexOf("Privacy Policy"), fullString.indexOf("Privacy Policy") + "Privacy Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAcceptCB.setText(span);
            mAcceptCB.setMovementMethod(LinkMovementMethod.getInstance());
        }

        mTeamAdapter = new TeamAdapter();
        // Three-column team grid spaced by grid_team_spacing; TeamAdapter fills it when the team
        // event arrives.
        mLayoutManager = new GridLayoutManager(this, 3);
        mTeamRecycler.addItemDecoration(new ItemDecorationGridSpacing(3, getResources().getDimensionPixelSize(R.dimen.grid_team_spacing), false));
        mTeamRecycler.setLayoutManager(mLayoutManager);
        mTeamRecycler.setAdapter(mTeamAdapter);

        // setDefaults runs last because it fills the views created above and builds
        // mDatePickerDialog, which the birthday click in initButtons uses.
        setRegistrationVisibility();
        setDefaults();

    }

    private void setRegistrationVisibility() {
        // The short form hides email, about, gender, teams, location and Next, and shows Complete
        // and Later. Username, names, birthday, photo and the terms views are left as they are.
        mEmailLo.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mAboutLo.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mAboutLength.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mGenderTitle.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mGenderRB.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mMale.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mFemale.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mTeamRecycler.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mCountry.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mState.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mCity.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mNext.setVisibility(isShortRegistration ? View.GONE : View.VISIBLE);
        mComplete.setVisibility(isShortRegistration ? View.VISIBLE : View.GONE);
        mLater.setVisibility(isShortRegistration ? View.VISIBLE : View.GONE);
    }

    private void initButtons() {
        // Next performs the whole submit: terms check, age calculation, field validation, POPI
        // gate, then the request for mOperationState. Later and the POPI result also reach it
        // through performClick.
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(UserDetailsActivity.this);

                // Outside state 3 the terms box must be ticked. The scroll to the bottom is posted
                // so that it runs after this click is handled, once the error label is shown.
                if (mOperationState != 3 && !mAcceptCB.isChecked()) {
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                    mAcceptCBError.setVisibility(View.VISIBLE);
                    Snackbar.make(mNext, "You need to agree to our T&C and Privacy Policy", 0).show();
                }
                else {

                    // Age in whole years is the year difference, minus one if today's day of year
                    // comes before the birthday's. Example: a year difference of 18, birthday on
                    // day 200 and today on day 150 give 17, so the POPI dialog opens.
                    int age = 0;
                    if (birthday != null) {
                        Calendar birthdayCal = Calendar.getInstance();
                        birthdayCal.setTime(birthday);

                        Calendar today = Calendar.getInstance();
                        age = today.get(Calendar.YEAR) - birthdayCal.get(Calendar.YEAR);

                        if (today.get(Calendar.DAY_OF_YEAR) < birthdayCal.get(Calendar.DAY_OF_YEAR)) {
                            age--;
                        }
                    }

                    // The checks short-circuit, so only the first failing field shows its error;
                    // the form then scrolls back to the top.
                    if(!validateUserName() || !validateFirstName() || !validateLastName() || !validateBirthday()) {
                        mScrollView.scrollTo(0, 0);
                        mNext.setEnabled(true);
                    }
                    else {
                        // Users under 18 who have not passed POPI can continue through
                        // PopiActivity with the current form, or decline and confirm a guest login
                        // instead.
                        if (!isPopiValidated && age < POPI_AGE_RESTRICTION) {
                            showGeneralDialog(getString(R.string.popi_popup1_title), getString(R.string.popi_popup1_text), getString(R.string.dialog_ok), getString(R.string.do_it_later), null, new Runnable() {
                                public void run() {

                                            Intent intent = new Intent(UserDetailsActivity.this, PopiActivity.class);
                                            // updateProfile runs before the extras are added so
                                            // that PopiActivity receives the form's current
                                            // values.
                                            updateProfile();
                                            intent.putExtra("ProfileExtended", mProfile);
                                            intent.putExtra("CheckboxAccepted", mAcceptCB.isChecked());
                                            startActivityForResult(intent, REQUEST_CODE_POPI);

                               }}, new Runnable() {
                                        @Override
                                        public void run() {
                                            showGeneralDialog(getString(R.string.popi_popup2_title), getString(R.string.popi_popup2_text), getString(R.string.yes), getString(R.string.back), null, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Guest login replaces registration here. The
                                                            // progress bar stays up until event 601 hides it.
                                                            mDataManager.requestGuestLogin(mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
                                                            mProgressBar.setVisibility(View.VISIBLE);
                                                        }}, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissDialog();
                                                        }
                                                    }, null, null,
                                                    false, 1);
                                        }
                                    }, null, null,
                                    false, 1);
                        }
                        else {
                            // Next stays disabled and spinning until a failure event re-enables it
                            // or the activity finishes.
                            mNext.setEnabled(false);
                            mNext.startLoading();
                            // A chosen country and city are also saved as preferred values. With
                            // the country on its none row, all three codes and the four
                            // preferences are cleared.
                            if (mCountry.getSelectedItemPosition() > 0) {
                                countryCode = ((Country) mCountry.getSelectedItem()).getCode();
                                mPreferenceManager.setString("preffered_country", ((Country) mCountry.getSelectedItem()).getName());
                                mPreferenceManager.setString("preffered_country_code", countryCode);
                                if (mState.getSelectedItemPosition() > 0) {
                                    stateCode = ((Country) mState.getSelectedItem()).getCode();
                                }
                                if (mCity.getSelectedItemPosition() > 0) {
                                    cityCode = ((City) mCity.getSelectedItem()).getId();
                                    mPreferenceManager.setString("preffered_city", ((City) mCity.getSelectedItem()).getName());
                                    mPreferenceManager.setString("preffered_city_code", cityCode);
                                } else {
                                    cityCode = null;
                                }
                            } else if (mCountry.getSelectedItemPosition() == 0) {
                                countryCode = null;
                                stateCode = null;
                                cityCode = null;
                                mPreferenceManager.setString("preffered_country", null);
                                mPreferenceManager.setString("preffered_country_code", null);
                                mPreferenceManager.setString("preffered_city", null);
                                mPreferenceManager.setString("preffered_city_code", null);
                            }

                            // 1 = male, 2 = female, 0 = not set
                            int gender = 0;
                            if (mMale.isChecked()) {
                                gender = 1;
                            } else if (mFemale.isChecked()) {
                                gender = 2;
                            }

                            // These analytics events record which optional fields were filled,
                            // without sending their values.
                            googleAnalyticsSendEvent("EditProfile", "profile setup", mMale.isChecked() ? "male" : mFemale.isChecked() ? "female" : "none");
                            if (!TextUtils.isEmpty(mFirstName.getText())) {
                                googleAnalyticsSendEvent("EditProfile", "profile setup", "firstname setup");
                            }
                            if (!TextUtils.isEmpty(mLastName.getText())) {
                                googleAnalyticsSendEvent("EditProfile", "profile setup", "lastname setup");
                            }
                            if (!TextUtils.isEmpty(mEmail.getText())) {
                                googleAnalyticsSendEvent("EditProfile", "profile setup", "email setup");
                            }
                            if (birthday != null) {
                                googleAnalyticsSendEvent("EditProfile", "profile setup", "birthday setup");
                            }
                            if (!TextUtils.isEmpty(countryCode)) {
                                googleAnalyticsSendEvent("EditProfile", "profile setup", "country setup");
                            }
                            if (!TextUtils.isEmpty(stateCode)) {
                                googleAnalyticsSendEvent("EditProfile", "profile setup", "state setup");
                            }

                            if (!TextUtils.isEmpty(cityCode)) {
                                googleAnalyticsSendEvent("EditProfile", "profile setup", "city setup");
                            }

                            if (!TextUtils.isEmpty(mAbout.getText())) {
                                googleAnalyticsSendEvent("EditProfile", "profile setup", "about me setup");
                            }

                            // The team choice is saved locally before the request, whatever the
                            // request's outcome.
                            mPreferenceManager.setString("team", mSelectedTeam);
                            mPreferenceManager.setString("team_color", mSelectedTeamColor);

                            // Each source has its own request: Facebook and Google send their
                            // account data, phone and email send their identifier, and state 3
                            // sends the updated profile. Replies arrive as SystemEvents handled in
                            // onMessageEvent.
                            switch (mOperationState) {
                                case 1:
                                    // The edited names and email are written into the Facebook
                                    // JSON first, because that request takes them from mFBUser,
                                    // not from the text fields.
                                    updateFacebookJson();
                                    mDataManager.requestFacebookRegister(mFBUser, mFBAccessToken, countryCode, stateCode, cityCode, mAbout.getText().toString(), birthday, gender, imageURL, mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
                                    break;
                                case 2:
                                    mDataManager.requestPhoneLogin(mCurrentPhoneString, mUserName.getText().toString(), mFirstName.getText().toString(), mLastName.getText().toString(), birthday, countryCode, stateCode, cityCode, mAbout.getText().toString(), mEmail.getText().toString(), gender, imageURL, mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
                                    break;
                                case 3:
                                    updateProfile();
                                    // my_gender is read from mProfile after updateProfile, so it
                                    // matches the gender being sent.
                                    mPreferenceManager.setInt("my_gender", mProfile.getGender());
                                    mDataManager.requestUpdateProfileExtended(mProfile);
                                    break;
                                case 4:
                                    mDataManager.requestEmailLogin(mEmail.getText().toString(), mUserName.getText().toString(), mFirstName.getText().toString(), mLastName.getText().toString(), birthday, countryCode, stateCode, cityCode, mAbout.getText().toString(), gender, imageURL, mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
                                    break;
                                case 5:
                                    mDataManager.requestGoogleRegister(mGoogleAccount.getId(), mGoogleAccount.getIdToken(), mUserName.getText().toString(), mFirstName.getText().toString(), mLastName.getText().toString(), mEmail.getText().toString(), countryCode, stateCode, cityCode, mAbout.getText().toString(), birthday, gender, imageURL, mGeneralManager.getDeviceId(), mGeneralManager.getLocationManager().getLocation());
                                    break;
                            }
                        }
                    }

                }
            }
        });

        mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the none row clears the spinner. In both cases countryChanged then
                // updates the state spinner, reloads cities and resets the city choice.
                if (i == 0) {
                    mCountry.clearSelection();
                }
                countryChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    mState.clearSelection();
                }
                else {
                    // A real state choice reloads cities for that country and state. The null
                    // check on mStateList covers countries for which countryChanged has dropped
                    // the list.
                    mDataManager.requestCities(((Country) mCountry.getSelectedItem()).getCode(), mStateList != null ? ((Country) mState.getSelectedItem()).getCode() : null, 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    // The none row clears the city choice, the same way as for the other spinners.
                    mCity.clearSelection();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        mBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built in setDefaults, before this listener is set, with its date
                // limits already applied.
                mDatePickerDialog.show();
            }
        });

        mAbout.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Counts down from 500; for example, 120 typed characters show 380 characters
                // left.
                mAboutLength.setText(500 - s.length() + " characters left");
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        mProfileImageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit icon reuses the image's own click handler, so both open the same menu.
                mProfileImage.performClick();
            }
        });

        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(UserDetailsActivity.this, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_image_camera:
                                // Opens only when checkCameraPermission returns true; after a
                                // request code 11 grant, onRequestPermissionsResult opens the same
                                // picker. Camera and gallery both crop to a 1:1 oval and cap the
                                // result at 512 by 512.
                                if(checkCameraPermission()) {
                                    launcher.launch(ImagePicker.Companion.with(UserDetailsActivity.this)
                                            .crop(1f, 1f)
                                            .cropOval()
                                            .maxResultSize(512, 512, true)
                                            .cameraOnly()
                                            .createIntent());
                                }
                                return true;
                            case R.id.popup_image_gallery:
                                // Gallery picks are limited to PNG and JPEG types.
                                String[] users_photo = {"image/png", "image/jpg", "image/jpeg"};
                                launcher.launch(ImagePicker.Companion.with(UserDetailsActivity.this)
                                        .crop(1f, 1f)
                                        .cropOval()
                                        .maxResultSize(512, 512, true)
                                        .galleryOnly()
                                        .galleryMimeTypes(users_photo)
                                        .createIntent());
                                return true;
                            case R.id.popup_delete_image:
                                googleAnalyticsSendEvent("EditProfile", "removed image", null);
                                // Delete is local until submit: the placeholder is shown and both
                                // image URLs are cleared. The server copy is deleted on event 38,
                                // and only in state 3.
                                mProfileImage.setImageResource(R.drawable.ic_profileimage_profile);
                                imageURL = null;
                                if (mProfile != null) {
                                    mProfile.setImageUrl(null);
                                }
                                isImageChanged = false;
                                isImageDeleted = true;
                                return true;
                        }
                        return false;
                    }
                });

                popup.inflate(R.menu.popupmenu_userdetails);
                // Delete is offered only when there is something to remove: a picked or prefilled
                // Uri, or a saved profile image URL.
                popup.getMenu().findItem(R.id.popup_delete_image).setVisible(imageURL != null || (mProfile != null && mProfile.getImageUrl() != null));
                popup.show();
            }
        });

        mAcceptCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                 // Ticking the box hides the terms error. Unticking it does not show the error
                 // again until Next is pressed.
                 if(b) {
                     mAcceptCBError.setVisibility(View.GONE);
                 }
            }
        });

        mComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Complete expands the short form to the full one. countryChanged then corrects
                // the state and city visibility that setRegistrationVisibility has just set to
                // visible.
                isShortRegistration = false;
                setRegistrationVisibility();
                countryChanged();
            }
        });

        mLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Later submits what has been filled so far through the same Next handler, even
                // though Next itself is hidden in the short form.
                mNext.performClick();
            }
        });
    }

    private void finishWithResult() {
        // The caller receives mProfile as updateProfile last left it, under the ProfileExtended
        // key with RESULT_OK.
        mNext.loadingSuccessful();
        Bundle conData = new Bundle();
        conData.putSerializable("ProfileExtended", mProfile);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setDefaults() {

        // Prefills the form from the launch source, then restores the location spinners and builds
        // the birthday picker; initUI is the only caller.
        switch (mOperationState) {
            case 1:
                if (mFBUser != null) {
                    try {
                        // The picture URL is built from the user's id and the passed access token.
                        // If id is missing, getString throws before any field is filled, and the
                        // catch leaves the form empty.
                        imageURL = Uri.parse("https://graph.facebook.com/" + mFBUser.getString("id") + "/picture?width=750&height=750&access_token=" + mFBAccessToken);
                        if(mFBUser.has("name")) {
                            mUserName.setText(mFBUser.getString("name"));
                        }
                        if(mFBUser.has("first_name")) {
                            mFirstName.setText(mFBUser.getString("first_name"));
                        }
                        if(mFBUser.has("last_name")) {
                            mLastName.setText(mFBUser.getString("last_name"));
                        }
                        if(mFBUser.has("email")) {
                            mEmail.setText(mFBUser.getString("email"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
                case 2:
                    // Credential names map onto the form as follows: the name goes to first name,
                    // the family name to last name and the given name to username.
                    if (mCredentials != null) {
                        imageURL = mCredentials.getProfilePictureUri();
                        if (mCredentials.getName() != null) {
                            mFirstName.setText(mCredentials.getName());
                        }
                        if (mCredentials.getFamilyName() != null) {
                            mLastName.setText(mCredentials.getFamilyName());
                        }

                        if (mCredentials.getGivenName() != null) {
                            mUserName.setText(mCredentials.getGivenName());
                        }
                    }
                break;
            case 3:
                if (mProfile != null) {
                    // The team id comes from the locally saved team preference, not from the
                    // passed profile, while the colour is taken from the profile.
                    mProfile.setTeamId(mPreferenceManager.getString("team", null));
                    if (mProfile.getTeamId() != null) {
                        mSelectedTeam = mProfile.getTeamId();
                        mSelectedTeamColor = mProfile.getTeamColor();
                        setTeamStyle(mSelectedTeam, mSelectedTeamColor, mToolbar);
                    }
                    // Profiles in state 3 skip the POPI gate on Next.
                    isPopiValidated = true;
                    // The image URL is the s3_user_url preference followed by
                    // userId/profile/pictureId.jpg. Without the preference it starts from an empty
                    // string.
                    imageURL = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + mProfile.getUserId() + "/profile/" + mProfile.getPictureId() + ".jpg");
                    mUserName.setText(mProfile.getNickname());
                    mFirstName.setText(mProfile.getFirstName());
                    mLastName.setText(mProfile.getLastName());
                    mEmail.setText(mProfile.getEmail());

                    if (mProfile.getAbout() != null) {
                        mAbout.setText(mProfile.getAbout());
                        mAboutLength.setText(500 - mProfile.getAbout().length() + " characters left");
                    }

                    countryCode = mProfile.getCountryCode();
                    stateCode = mProfile.getState();
                    cityCode = mProfile.getCityId();

                    if(mProfile.getGender() == 1) {
                        mMale.setChecked(true);
                    }
                    else if(mProfile.getGender() == 2) {
                        mFemale.setChecked(true);
                    }

                    // Parsed with TimeFormats.FORMATTER, the same format updateProfile writes. A
                    // parse failure is logged and leaves birthday null.
                    if(mProfile.getBirthdayDate() != null) {
                        try {
                            birthday = TimeFormats.FORMATTER.parse(mProfile.getBirthdayDate());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // In edit mode a known birthday cannot be changed after registration.
                    mBirthday.setEnabled(birthday == null);

                }

                // A profile that already has an email gets an email field with TYPE_NULL input, so
                // the soft keyboard does not open for it.
                if(!TextUtils.isEmpty(mProfile.getEmail())){
                    mEmail.setInputType(InputType.TYPE_NULL);
                }

                break;
            case 4:
                mEmail.setText(mCurrentEmailString);
                // Email login fixes the address it was started with.
                mEmail.setInputType(InputType.TYPE_NULL);
                break;
            case 5:
                if (mGoogleAccount != null) {
                    if (mGoogleAccount.getPhotoUrl() != null) {
                        // Changes the s96-c part of the photo URL to s750-c; if that part is
                        // absent, the URL is used unchanged.
                        imageURL = Uri.parse(mGoogleAccount.getPhotoUrl().toString().replace("s96-c", "s750-c"));
                    }
                    mUserName.setText(mGoogleAccount.getDisplayName());
                    mFirstName.setText(mGoogleAccount.getGivenName());
                    mLastName.setText(mGoogleAccount.getFamilyName());
                    mEmail.setText(mGoogleAccount.getEmail());
                    mEmail.setInputType(InputType.TYPE_NULL);
                }
                break;
        }

        // Loads whatever image source the branch above chose; a failed load shows the placeholder.
        if(imageURL != null) {
            setProfileImage(imageURL);
        }

        // Selects the saved country by case-insensitive code before countryChanged runs, so the
        // state and city spinners follow it.
        if(countryCode != null) {
            for(Country c : mCountryList) {
                if(c.getCode().equalsIgnoreCase(countryCode)) {
                    mCountry.setSelection(mCountryList.indexOf(c), true);
                    break;
                }
            }
        }
        countryChanged();

        if (birthday != null) {
            mBirthday.setText(formatter.format(birthday));

            Calendar b = Calendar.getInstance();
            b.setTime(birthday);

            // The picker opens on the known birthday, or otherwise on the first day of the first
            // month, 25 years before the current year.
            mDatePickerDialog = new DatePickerDialog(UserDetailsActivity.this, R.style.DatePickerTheme, datePickerListener, b.get(Calendar.YEAR), b.get(Calendar.MONTH), b.get(Calendar.DAY_OF_MONTH));
        }
        else {
            mDatePickerDialog = new DatePickerDialog(UserDetailsActivity.this, R.style.DatePickerTheme, datePickerListener, calendar.get(Calendar.YEAR) - 25, 0, 1);
        }

        // The latest pickable day is exactly 13 years before now and the earliest is 100 years
        // before now, both measured from the current moment.
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -MINIMAL_AGE_RESTRICTION);
        mDatePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -(MINIMAL_AGE_RESTRICTION + 87));
        mDatePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

    }

    private void countryChanged() {
        // Only the code us shows the state spinner. A stored stateCode is reselected there and its
        // cities are requested.
        if(mCountry.getSelectedItem() != null && ((Country) mCountry.getSelectedItem()).getCode().equalsIgnoreCase("us")) {
            mState.setVisibility(View.VISIBLE);
            if(stateCode != null) {
                for (Country c : mStateList) {
                    if (c.getCode().equalsIgnoreCase(stateCode)) {
                        mState.setSelection(mStateList.indexOf(c), true);
                        mDataManager.requestCities(((Country) mCountry.getSelectedItem()).getCode(), mStateList != null ? ((Country) mState.getSelectedItem()).getCode() : null, 1);
                        break;
                    }
                }
            }

        }
        else {
            // Other countries drop the state list and code, and request cities by country alone,
            // skipping the none row.
            mState.setVisibility(View.GONE);
            mStateList = null;
            stateCode = null;
            if (mCountry.getSelectedItemPosition() > 0) {
                mDataManager.requestCities(((Country) mCountry.getSelectedItem()).getCode(), null, 1);
            }
        }

        // The city spinner shows only for a real country and is reset to its none row. A later
        // city event can reselect cityCode.
        mCity.setVisibility(mCountry.getSelectedItemPosition() > 0 ? View.VISIBLE : View.GONE);
        mCity.setSelection(0);
    }

    private void setProfileImage(Uri imagePath) {

        // Glide loads the Uri as a circle, caches both the source and the transformed image on
        // disk, cross-fades it in and shows the placeholder on error.
        GlideApp.with(this)
                .asDrawable()
                .error(R.drawable.ic_profileimage_profile)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(imagePath)
                .into(mProfileImage);
    }

    private void updateProfile() {
        // countryCode is refreshed only on the direct Next path; the POPI path copies whatever
        // code was last stored.
        mProfile.setCountryCode(countryCode);

        if(mState != null && mState.getSelectedItem() != null) {
            mProfile.setState(((Country) mState.getSelectedItem()).getCode());
        }

        // City name and id are copied from the selected item, which can be the none row with id
        // -1. With no selected item, both are cleared.
        if(mCity != null && mCity.getSelectedItem() != null) {
            mProfile.setCityName(mCity.getSelectedItem() != null ? ((City) mCity.getSelectedItem()).getName() : "");
            mProfile.setCityId(mCity.getSelectedItem() != null ? ((City) mCity.getSelectedItem()).getId() : "");
        }
        else {
            mProfile.setCityName(null);
            mProfile.setCityId(null);
        }
        mProfile.setNickname(mUserName.getText().toString());
        mProfile.setFirstName(mFirstName.getText().toString());
        mProfile.setLastName(mLastName.getText().toString());
        mProfile.setTeamId(mSelectedTeam);
        mProfile.setTeamColor(mSelectedTeamColor);
        mProfile.setEmail(mEmail.getText().toString());
        // The about text is trimmed, and gender uses the same 1, 2 or 0 coding as the Next
        // handler.
        mProfile.setAbout(mAbout.getText().toString().trim());
        mProfile.setGender(mMale.isChecked() ? 1 : mFemale.isChecked() ? 2 : 0);
        // Without a birthday, the profile keeps whatever birthday value it already had.
        if (birthday != null) {
            mProfile.setBirthdayDate(TimeFormats.FORMATTER.format(birthday.getTime()));
        }

    }

    private void updateFacebookJson() {
        // Copies the edited names and email over the values first read from the Facebook JSON; a
        // JSON error is only logged.
        if (mFBUser != null) {
            try {
                mFBUser.put("name",  mUserName.getText().toString());
                mFBUser.put("first_name",  mFirstName.getText().toString());
                mFBUser.put("last_name",  mLastName.getText().toString());
                mFBUser.put("email", mEmail.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void uploadReturnProfileImage() {
        // max_file_size is in megabytes and defaults to 32, which gives 32 × 1024 × 1024 =
        // 33,554,432 bytes. A larger file shows the error and re-enables Next without finishing.
        // Otherwise upload metadata is requested, and the UploadMetadata event performs the
        // upload.
        int maxFileSize = mPreferenceManager.getInt("max_file_size", 32);
        final File file = new File(imageURL.getPath());
        long fileSize = file.length();
        if (fileSize > maxFileSize * 1024 * 1024) {
            handleUploadError(String.format(getString(R.string.file_limit_size), maxFileSize), true);
        }
        else {
            mDataManager.requestUploadMetadata((short) 6);
        }
    }

    private void handleUploadError(String message, boolean isIncludeTitle) {
        // The title is included only when asked for, and the button is reset so the user can try
        // again.
        showShutterMessage(isIncludeTitle ? getString(R.string.an_error_occurred) : null, message, 0, 0, null, null, null);
        mNext.loadingFailed();
        mNext.setEnabled(true);
    }

    void showAnimateWebview() {
        // Acts only when the WebView is hidden, so repeated taps do not restart the animation. The
        // view starts 800px down at half opacity and slides up to full opacity over 600 ms, the
        // reverse of the back-key close.
        if (!mWebview.isShown()) {
            mWebview.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                mWebview.setY(800);
                mWebview.setAlpha(0.5f);
                mWebview.animate().alpha(1.0f).translationYBy(-800).
                        setDuration(600).setInterpolator(new AccelerateDecelerateInterpolator());
            }
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the teams from mTeams with at most one selected. The selection lives in mSelectedTeam,
     * not in the adapter.
     */
    private class TeamAdapter extends RecyclerView.Adapter<TeamViewHolder> {

        @Override
        public int getItemCount() {
            // Returns zero items until the team event arrives.
            return (mTeams != null && mTeams.getProfiles() != null) ? mTeams.getProfiles().size() : 0;
        }

        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.item_team, parent, false);
            return new TeamViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TeamViewHolder holder, int position) {
            Log.e(TAG, "onBindViewHolder pos=" + position);
            ProfileExtended teamItem = mTeams.getProfiles().get(position);
            if (teamItem != null && teamItem.getTeamId() != null) {

                // The selected team shows a static PNG with a check mark and the others an
                // animated GIF without one. Both come from the s3_asset_url preference followed by
                // teams/teamId/.
                if (teamItem.getTeamId().equalsIgnoreCase(mSelectedTeam)) {
                    GlideApp.with(UserDetailsActivity.this)
                            .asDrawable()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerInside()
                            .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + teamItem.getTeamId() + "/image_t_m.png")
                            .into(holder.teamImage);
                    holder.teamImageChecked.setVisibility(View.VISIBLE);
                } else {
                    GlideApp.with(UserDetailsActivity.this)
                            .asGif()
                            .centerInside()
                            .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + teamItem.getTeamId() + "/image_g_m.gif")
                            .into(holder.teamImage);
                    holder.teamImageChecked.setVisibility(View.GONE);
                }

                // Tapping the selected team clears the choice and tapping another selects it. The
                // toolbar is restyled and the whole grid rebinds, so the check mark moves.
                holder.lo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mSelectedTeam != null && mSelectedTeam.equalsIgnoreCase(teamItem.getTeamId())) {
                            mSelectedTeam = null;
                            mSelectedTeamColor = null;
                        }
                        else {
                            mSelectedTeam = teamItem.getTeamId();
                            mSelectedTeamColor = teamItem.getTeamColor();
                        }

                        setTeamStyle(mSelectedTeam, mSelectedTeamColor, mToolbar);

                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }
    }


    /**
     * Holds the team image, its check overlay and the whole item view, which is the tap target.
     */
    private class TeamViewHolder extends RecyclerView.ViewHolder {
        ImageView teamImage, teamImageChecked;
        View lo;

        public TeamViewHolder(View v) {
            super(v);
            teamImage = v.findViewById(R.id.item_team_image);
            teamImageChecked = v.findViewById(R.id.item_team_image_check);
            lo = v;
        }
    }

    /**
     * VALIDATIONS METHODS
     */
    private boolean validateUserName() {
        // The trimmed username must be 3 to 32 characters and contain none of ~ % & # @. Example:
        // two spaces around ab trim to 2 characters, so it fails the length check before the
        // character check runs.
        String userName = mUserName.getText().toString().trim();
        if (userName.length() < 3 || userName.length() > 32) {
            mUserNameLo.setError(getString(R.string.username_chars_length));
            return false;
        }

        if (userName.contains("~") || userName.contains("%") || userName.contains("&")
                || userName.contains("#") || userName.contains("@")) {
            mUserNameLo.setError(getString(R.string.username_chars_validity));
            return false;
        }

        // Clears an earlier error once the value passes.
        mUserNameLo.setErrorEnabled(false);

        return true;
    }

    private boolean validateFirstName() {
        // First and last names each need 1 to 32 characters after trimming and share one error
        // string.
        String first = mFirstName.getText().toString().trim();
        if (first.length() < 1 || first.length() > 32) {
            mFirstNameLo.setError(getString(R.string.username_chars_length_short));
            return false;
        }

        mFirstNameLo.setErrorEnabled(false);

        return true;
    }

    private boolean validateLastName() {
        String last = mLastName.getText().toString().trim();
        if (last.length() < 1 || last.length() > 32) {
            mLastNameLo.setError(getString(R.string.username_chars_length_short));
            return false;
        }

        mLastNameLo.setErrorEnabled(false);

        return true;
    }

    private boolean validateBirthday() {
        // Checks only that the field has text. The date itself is limited by the picker and by
        // onDateSet.
        if (TextUtils.isEmpty(mBirthday.getText().toString().trim())) {
            mBirthdayLo.setError(getString(R.string.register_birthday_hint));
            return false;
        }

        mBirthdayLo.setErrorEnabled(false);

        return true;
    }

    private boolean validateEmail() {
        String email = mEmail.getText().toString().trim();

        // The trimmed text must match the platform's EMAIL_ADDRESS pattern; otherwise
        // email_validation is shown.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailLo.setError(getString(R.string.email_validation));
            return false;
        }

        mEmailLo.setErrorEnabled(false);

        return true;
    }
}
