/*
 * Lets the user set up a stream before it starts: a title, a co-host switch, an "allow all" switch
 * and a paid-content switch, plus a horizontal list of chosen co-hosts. The StreamItem arrives as
 * a serializable intent extra, fills the form in onCreate, and the co-host list can be replaced
 * from a picker screen through onActivityResult. Pressing Next, or the toolbar action, writes the
 * form back into the same StreamItem, hands it to StreamActivity and closes this screen. The
 * adapter reads the shared mCohostList field on every call, so swapping or editing that list only
 * needs a data-set refresh.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.dx.dxloadingbutton.lib.LoadingButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;

import java.util.ArrayList;

public class StreamSetupActivity extends FentenexBaseActivity {

    private static final String TAG = StreamSetupActivity.class.getSimpleName();
    /**
     * Request code that links the co-host picker launch in initButtons to its handling in
     * onActivityResult; both sites must use this value.
     */
    private static final int COHOST_RESULT = 1756;

    /**
     * Co-hosts shown in the list and written to the stream on Next; replaced whole by
     * onActivityResult, so other code must re-read the field rather than keep a reference.
     */
    private Profiles mCohostList;
    /**
     * The stream being configured; it is edited in place and then passed on, so a null here means
     * the screen cannot work.
     */
    private StreamItem mStream;
    private CohostAdapter mCohostAdapter;

    //Views
    private Toolbar mToolbar;
    private TextInputEditText mTitle;
    private SwitchCompat mCoHosts;
    private SwitchCompat mAllowAll;
    private SwitchCompat mPaidContent;
    private ImageButton mPaidInfo;
    private Button mAddCohosts;
    private RecyclerView mCohostRecycler;
    private TextView mCohostRecyclerExtraText;
    private LoadingButton mNext;
    private TextInputLayout mTitleLo;
    private TextView mToolbarText;
    private TextView mOr;
    private TextView mToolbarAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
        // handleIntent has already called finish() in this case; returning before setContentView
        // keeps the null-view and null-stream code below from running.
        if(mStream == null){
            return;
        }
        setContentView(R.layout.activity_streamsetup);
        initUI();
        initButtons();

        mCohostList = new Profiles();
        // A null broadcaster list becomes an empty one, so the adapter can always call size() on
        // the profiles.
        mCohostList.setProfiles(mStream.getBroadcasters() == null ? new ArrayList<>() : mStream.getBroadcasters());

        if(mStream.getDescription() != null){
            mTitle.setText(mStream.getDescription());
        }
        mCoHosts.setChecked(mStream.isCohostEnabled());
        // Both a null and an empty id list count as "allow all"; any id in the list unchecks it.
        mAllowAll.setChecked(mStream.getBroadcastersIdList() == null || mStream.getBroadcastersIdList().size() == 0);
        mPaidContent.setChecked(mStream.isPaidContent());
        mCohostAdapter = new CohostAdapter();
        // Horizontal, non-reversed layout, so the chosen co-hosts scroll sideways in the order of
        // the list.
        mCohostRecycler.setLayoutManager(new LinearLayoutManagerFixed(this, LinearLayoutManager.HORIZONTAL, false));
        mCohostRecycler.setAdapter(mCohostAdapter);

    }

    private void handleIntent() {
        Intent intent = getIntent();
        // The extra is read only when present; without it mStream stays null and the next check
        // closes the screen.
        if(intent.hasExtra("StreamItem")){
            mStream = (StreamItem) intent.getSerializableExtra("StreamItem");
        }

        if(mStream == null){
            finish();
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The toolbar's up arrow acts exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.w(TAG, "onActivityResult : " + requestCode + "," + resultCode);
        // Only an OK result from the co-host picker replaces the list; a cancel keeps the current
        // co-hosts.
        if(resultCode == Activity.RESULT_OK && requestCode == COHOST_RESULT){
            mCohostList = (Profiles) data.getSerializableExtra("Cohosts");
            // The adapter reads mCohostList on each call, so after replacing the field a full
            // refresh is enough to show the new list.
            mCohostAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mToolbarAction = findViewById(R.id.toolbar_action);
        mTitle = findViewById(R.id.streamsetup_title);
        mCoHosts = findViewById(R.id.streamsetup_cohosts_switch);
        mAllowAll = findViewById(R.id.streamsetup_cohosts_all_switch);
        mPaidContent = findViewById(R.id.streamsetup_paidcontent_switch);
        mPaidInfo = findViewById(R.id.streamsetup_paidcontent_info);
        mOr = findViewById(R.id.streamsetup_cohosts_or);
        mAddCohosts = findViewById(R.id.streamsetup_cohosts_invite);
        mCohostRecycler = findViewById(R.id.streamsetup_cohosts_list);
        mCohostRecyclerExtraText = findViewById(R.id.streamsetup_cohosts_list_num);
        mNext = findViewById(R.id.streamsetup_next);

        mNext.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_medium));
        // Both ends of the gradient use the same secondary colour, so the shader paints one flat
        // colour on the button.
        Shader textShader = new LinearGradient(0, 0, 0, 0,
                ContextCompat.getColor(this, R.color.secondary),
                ContextCompat.getColor(this, R.color.secondary),
                Shader.TileMode.CLAMP);
        mNext.setBackgroundShader(textShader);

        // Paid content can only be toggled when the general manager reports the paid-stream
        // permission; otherwise the switch keeps the value loaded from the stream but cannot be
        // changed.
        mPaidContent.setEnabled(mGeneralManager.hasPermissionPaidStream());

        mToolbarText.setText(getString(R.string.stream_setup_toolbar));
        mToolbarAction.setText(getString(R.string.next));

        // The toolbar must be set as the action bar before getSupportActionBar() returns it for
        // the two calls below.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons() {
        mCoHosts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        mPaidInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGeneralDialog(
                        getString(R.string.paid_content),
                        getString(R.string.paid_content_explanation),
                        getString(R.string.ok),
                        null,
                        null,
                        null,
                        false);


            }
        });

        mAddCohosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StreamSetupActivity.this, StreamSetupCohostsActivity.class);
                // The picker scales up from the tapped button's own bounds, from its top-left
                // corner to its full width and height.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                        v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivityForResult(StreamSetupActivity.this, intent, COHOST_RESULT, options.toBundle());
            }
        });

        mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action closes the keyboard and consumes the event; any other
                // action returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeIME(v);
                    return true;
                }
                return false;
            }
        });

        mToolbarAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the toolbar action through the Next button, so both paths share one click
                // handler.
                mNext.performClick();
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form values are copied into mStream only here, so changes are lost if the
                // user leaves by going back.
                mStream.setDescription(mTitle.getText().toString());
                mStream.setPaidContent(mPaidContent.isChecked());
                mStream.setCohostEnabled(mCoHosts.isChecked());
                // "Allow all" is read back from an empty id list, so it is written as one.
                mStream.setBroadcastersIdList(mAllowAll.isChecked() ? null : mCohostList);

                Intent intent = new Intent(StreamSetupActivity.this, StreamActivity.class);
                intent.putExtra("StreamItem", mStream);
                // Role 1 is passed to StreamActivity together with the updated stream.
                intent.putExtra("role", 1);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                        v, 0, 0, v.getWidth(), v.getHeight());
                mNext.loadingSuccessful();
                ActivityCompat.startActivity(StreamSetupActivity.this, intent, options.toBundle());
                // Finishing here drops this setup screen from the back stack, so going back from
                // the stream does not return to it.
                finishWithResult(true);
            }
        });

    }

    /**
     * Ends the screen with an empty extras bundle. Without a parent the result is always
     * RESULT_OK; with a parent, ok picks OK or CANCELED. Example: finishWithResult(true) gives
     * RESULT_OK on both paths.
     */
    private void finishWithResult(boolean ok) {
        // Prepare data intent
        Intent data = new Intent();
        data.putExtras(new Bundle());
        // Return the result to the caller
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult((ok) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
        finish();
    }

    /**
     * Shows one avatar with a remove button per profile in mCohostList, reading the field on each
     * call.
     */
    private class CohostAdapter extends RecyclerView.Adapter<CoHostViewHolder>{

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of failing.
            return mCohostList != null && mCohostList != null ? mCohostList.getProfiles().size() : 0;
        }

        @NonNull
        @Override
        public CoHostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groupcreate_user_chosen, parent, false);
            return new CoHostViewHolder(view);

        }

        @Override
        public void onBindViewHolder(@NonNull CoHostViewHolder holder, int position) {
            // The profile is looked up from the current list at bind time, so positions follow any
            // removals made since the last bind.
            ProfileItem profile = mCohostList.getProfiles().get(position);

            // The image is loaded only when both the user id and the picture id are present;
            // otherwise the default avatar is set, which also replaces any image left from a
            // recycled row.
            if(!TextUtils.isEmpty(profile.getUserId()) && !TextUtils.isEmpty(profile.getPictureId())) {
                GlideApp
                        .with(StreamSetupActivity.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(mPreferenceManager.getString("s3_user_url", "")
                                + profile.getUserId()
                                + getURLRelParam(1)
                                + profile.getPictureId()
                                + "_r120.png")
                        .into(holder.image);
            } else {

                holder.image.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the bound profile object, the first entry equal to it, rather than a
                    // position, so a stale position cannot remove the wrong co-host; the full
                    // refresh then rebinds every row.
                    mCohostList.getProfiles().remove(profile);
                    notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Looks up the avatar and remove-button views once per row, so each bind reuses them.
     */
    private static class CoHostViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageButton cancel;
        public CoHostViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.groupcreate_user_chosen_image);
            cancel = itemView.findViewById(R.id.groupcreate_user_chosen_cancel);
        }
    }

}
