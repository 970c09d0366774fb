package com.fentenex.imageedit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fentenex.csa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Edits a picture before it is sent: the picture at the "filePath" extra can be turned in quarter
 * turns, and Done saves the result as a new JPEG file and returns its path as "AttachmentFile"
 * with RESULT_OK (the original path when nothing was changed). Back leaves with RESULT_CANCELED
 * and the original file untouched.
 */
public class EditImageActivity extends AppCompatActivity {

    private static final String TAG = EditImageActivity.class.getSimpleName();

    /**
     * Longest side the picture is decoded at, which keeps large camera pictures within memory.
     */
    private static final int MAX_SIDE = 2048;

    private ImageView mImage;
    private Button mRotate, mDone;

    private String mFilePath;
    private Bitmap mBitmap;
    private int mRotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);

        mFilePath = getIntent().getStringExtra("filePath");
        mBitmap = mFilePath == null ? null : decode(mFilePath);
        if (mBitmap == null) {
            Log.e(TAG, "Cannot read the picture " + mFilePath);
            finish();
            return;
        }
        initUI();
        initButtons();
    }

    private void initUI() {
        mImage = findViewById(R.id.editimage_image);
        mRotate = findViewById(R.id.editimage_rotate);
        mDone = findViewById(R.id.editimage_done);
        mImage.setImageBitmap(mBitmap);
    }

    private void initButtons() {
        mRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
                mRotation = (mRotation + 90) % 360;
                mImage.setImageBitmap(mBitmap);
            }
        });

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = mFilePath;
                if (mRotation != 0) {
                    try {
                        path = save(mBitmap);
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot save the edited picture", e);
                        Toast.makeText(EditImageActivity.this, R.string.editimage_save_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent result = new Intent();
                result.putExtra("AttachmentFile", path);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Decodes the file, halving the size until its longest side is at most MAX_SIDE.
     */
    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the picture as a new JPEG in the app's upload folder and returns its path.
     */
    private String save(Bitmap bitmap) throws IOException {
        File dir = new File(getFilesDir(), "Uploads");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, "EditedImage" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }
}
