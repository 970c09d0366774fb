package com.fentenex.csa.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.RelatedData;
import com.fentenex.core.utility.AppSignatureHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This manager purpose is to implement test functions
 */
public class TestManager {

    private static final String TAG = TestManager.class.getSimpleName();
    private static TestManager mInstance = null;
    private Context mContext = null;
    private Random random = null;

    /**
     * Get instance of singleton
     *
     * @return Instance of Test manager
     */
    public static TestManager getInstance(Context context) {
        // Only the first caller's context is kept until killManager clears the instance.
        if (mInstance == null) {
            mInstance = new TestManager(context);
        }
        return mInstance;
    }

    /**
     * Private CTOR, use getInstance
     *
     */
    private TestManager(Context context) {
        mContext = context;
        random = new Random();
    }
    /**
     * shut down manager
     */
    public void killManager() {
        Log.w(TAG, "killManager on TestManager called");
        // After this, the next getInstance builds a new manager with whatever context is passed
        // then.
        mInstance = null;
    }

    public void showKeyHash ()
    {
        try {
            // The package name is fixed, so a build with another package id throws
            // NameNotFoundException, which is only logged.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    "com.fentenex.csa",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" is SHA-1: a 20-byte digest, which Base64.DEFAULT encodes as 28 characters
                // plus a trailing newline.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.e(TAG, "MY KEY HASH:" + keyhash);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "MY KEY HASH: NameNotFoundException" + e.getStackTrace());

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MY KEY HASH: NoSuchAlgorithmException" + e.getStackTrace());
        }
    }

    /**
     * Logs the App Signature Hash for use with SMSRetriever API
     */
    public void showSignatureHash() {
        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(mContext);
        final ArrayList<String> appSignatures = appSignatureHelper.getAppSignatures();
        Log.e(TAG, "App Signatures = " + appSignatures.toString());
    }

    public List<FeedItem> generateFeedList(int num) {
        // A negative num throws IllegalArgumentException here, before the guard; 0 gives an empty
        // list.
        ArrayList<FeedItem> feedItemList = new ArrayList<>(num);
        if (num > 0)
        {
            for (int i=0 ; i<num ; i++)
            {
                FeedItem feedItem = new FeedItem();
                // nextInt needs num > 0, which the guard ensures; names fall in 0..num-1 and can
                // repeat, e.g. num 3 can give "2", "0", "2".
                feedItem.setUserName(String.valueOf(random.nextInt(num)));
                feedItem.setMediaTitle("Just some Random Text");
                feedItemList.add(feedItem);
            }
        }
        return feedItemList;
    }

    /**
     * Generate dummy related data
     *
     *
     */
    public void adRel(FeedItem feedItem) {
        // relatedMediasList is never filled, so the related data always has no media.
        List<Comment> commentsList = new ArrayList<Comment>();
        ArrayList<FeedItem> relatedMediasList = new ArrayList<FeedItem>();
        List<ProfileItem> profilesList = new ArrayList<ProfileItem>();

        // Every call builds new objects with the same fixed ids and values.
        ProfileItem taggedProfile1 = new ProfileItem();


        // Tagged profile details
        taggedProfile1.setUserId("d8b49a9d-fe0f-4503-87c2-e4a9b849f16a");
        taggedProfile1.setAge(26);
        taggedProfile1.setCountryCode("US");

        ArrayList<ProfileItem> taggedProfilesList = new ArrayList<ProfileItem>();
        taggedProfilesList.add(taggedProfile1);

        Comment comment = new Comment();
        comment.setDescription("Comment description");
        comment.setLikesNum(5);
        comment.setTaggedProfiles(taggedProfilesList);

        commentsList.add(comment);

        ProfileItem profile1 = new ProfileItem();

        // Random Profiles for demo
        profile1.setUserId("2d818b3f-f686-446e-a8de-93d73bb1cfba");
        profile1.setNickname("aaa");
        profile1.setCountryCode("US");

        profilesList.add(profile1);

        // A new object is assigned before the setters run, so each list entry stays distinct.
        profile1 = new ProfileItem();
        profile1.setUserId("2d818b3f-f686-446e-a8de-93d73bb1cfbb");
        profile1.setNickname("bbb");
        profile1.setCountryCode("US");

        profilesList.add(profile1);

        profile1 = new ProfileItem();
        profile1.setUserId("2d818b3f-f686-446e-a8de-93d73bb1cfbc");
        profile1.setNickname("ccc");
        profile1.setCountryCode("US");

        profilesList.add(profile1);

        // This replaces whatever related data feedItem already held.
        RelatedData relData = new RelatedData(commentsList, relatedMediasList, profilesList, true);

        feedItem.setRelatedData(relData);
    }
}
