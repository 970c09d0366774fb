package com.fentenex.core.utility;

import android.content.res.Resources;
import android.util.Log;

import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.tokenization.QueryToken;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Holds the mentionable items that the composers suggest from. The items come from a JSON array,
 * either given or read from a raw resource, and subclasses turn the array into items and pick the
 * suggestions for a query.
 */
public abstract class MentionsLoader<T extends Mentionable> {

    private static final String TAG = MentionsLoader.class.getSimpleName();

    protected T[] mData;

    /**
     * Starts with no items.
     */
    public MentionsLoader() {
    }

    /**
     * Loads the items from a raw resource holding a JSON array. An unreadable resource leaves
     * mData null.
     */
    public MentionsLoader(Resources res, int resId) {
        try (InputStream in = res.openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            mData = loadData(new JSONArray(out.toString("UTF-8")));
        } catch (Exception e) {
            Log.e(TAG, "Could not load mentions from resource " + resId, e);
        }
    }

    /**
     * Loads the items from the given JSON array.
     */
    public MentionsLoader(JSONArray data) {
        mData = loadData(data);
    }

    /**
     * Turns the JSON array into items.
     */
    public abstract T[] loadData(JSONArray data);

    /**
     * Returns the items that match the query.
     */
    public abstract List<T> getSuggestions(QueryToken query);
}
