package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.fentenex.core.model.GroupItem;
import com.fentenex.csa.R;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.List;

/**
 * First step of creating a group: its name, description and an optional picture from the gallery.
 * "Next" hands the new group (extra "Group", a GroupItem whose image is the local file path) to
 * GroupCreateInviteActivity, which picks the members, creates the group and goes on to
 * GroupCreateShareActivity. When the invite screen ends with RESULT_OK this one closes with
 * RESULT_OK too.
 */
public class GroupCreateMainActivity extends FentenexBaseActivity {

    private static final String TAG = GroupCreateMainActivity.class.getSimpleName();
    private static final int GROUP_INVITE_REQUEST = 787;

    private Toolbar mToolbar;
    private TextView mToolbarText, mToolbarAction;
    private ImageView mImage;
    private EditText mName, mDescription;

    private ImagePicker mImagePicker;
    private String mImagePath;

    /**
     * Keeps a picked png, jpg or jpeg (renamed to jpg, the ending the group image is loaded with)
     * and shows it; any other file is refused.
     */
    private ImagePickerCallback imageChooserListener = new ImagePickerCallback() {
        @Override
        public void onImagesChosen(List<ChosenImage> images) {
            if (images == null || images.size() == 0 || images.get(0) == null) return;

            File file = new File(images.get(0).getOriginalPath());
            String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            if (!extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("jpg")
                    && !extension.equalsIgnoreCase("jpeg")) {
                showShutterMessage(null, getString(R.string.image_format_error_msg), 0, 0, null, null, null);
                return;
            }
            if (!extension.equalsIgnoreCase("jpg")) {
                file = mGeneralManager.renameFileExtensionToJpg(file, extension);
            }
            mImagePath = file.getPath();
            mImage.setImageURI(Uri.fromFile(file));
        }

        @Override
        public void onError(String message) {
            Log.e(TAG, "Image picker error " + message);
            showShutterMessage(null, getString(R.string.unable_to_select_image), 0, 0, null, null, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupcreate_main);
        initUI();
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/CreateNewGroup");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult : " + requestCode + "," + resultCode);
        if (requestCode == Picker.PICK_IMAGE_DEVICE && resultCode == RESULT_OK) {
            // The picker is built again when this screen was recreated while the gallery was open.
            if (mImagePicker == null) {
                mImagePicker = new ImagePicker(this);
                mImagePicker.ensureMaxSize(1080, 1080);
                mImagePicker.shouldGenerateThumbnails(false);
                mImagePicker.setImagePickerCallback(imageChooserListener);
            }
            mImagePicker.submit(data);
        } else if (requestCode == GROUP_INVITE_REQUEST && resultCode == RESULT_OK) {
            finishWithResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    private void initUI() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarText = findViewById(R.id.toolbar_title);
        mToolbarAction = findViewById(R.id.toolbar_action);
        mImage = findViewById(R.id.groupcreate_image);
        mName = findViewById(R.id.groupcreate_name);
        mDescription = findViewById(R.id.groupcreate_description);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarText.setText(getString(R.string.new_group));
        mToolbarAction.setText(getString(R.string.next));
        mImage.setImageResource(R.drawable.bg_info_group);
    }

    private void initButtons() {
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImagePicker = new ImagePicker(GroupCreateMainActivity.this);
                mImagePicker.ensureMaxSize(1080, 1080);
                mImagePicker.shouldGenerateThumbnails(false);
                mImagePicker.setImagePickerCallback(imageChooserListener);
                mImagePicker.pickImage();
            }
        });

        mToolbarAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mName.getText().toString().trim();
                if (name.isEmpty()) {
                    mName.setError(getString(R.string.group_name));
                    return;
                }
                closeIME(mName);
                googleAnalyticsSendEvent("Newgroup", "next", mImagePath != null ? "image" : null);

                String uid = mPreferenceManager.getString("uid", "");
                GroupItem group = new GroupItem(null, uid, uid, 0, 0, mImagePath, name,
                        mDescription.getText().toString().trim(), null, null, false, null, null, null, null);

                Intent intent = new Intent(GroupCreateMainActivity.this, GroupCreateInviteActivity.class);
                intent.putExtra("Group", group);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivityForResult(GroupCreateMainActivity.this, intent, GROUP_INVITE_REQUEST, options.toBundle());
            }
        });
    }
}
