package com.fentenex.csa.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;
import com.fentenex.csa.ServicesSteps;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apiserver.ServerView;

/** A video attached to a comment: moved to fast start, checked for size, uploaded with its thumbnail, then commented. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadServiceTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = AppTest.start();
        ServicesSteps.hostObjectStore("us-east-1");
    }

    /** An MP4 whose index (moov, with one chunk offset into mdat) comes after its media data. */
    private File video(String name, int mediaBytes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(20);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeBytes("isom");
        out.writeInt(8 + mediaBytes);
        out.writeBytes("mdat");
        out.write(new byte[mediaBytes]);
        String[] boxes = {"moov", "trak", "mdia", "minf", "stbl"};
        for (int i = 0; i < boxes.length; i++) {
            out.writeInt(20 + 8 * (boxes.length - i));
            out.writeBytes(boxes[i]);
        }
        out.writeInt(20);
        out.writeBytes("stco");
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(28);
        File file = new File(mApp.getCacheDir(), name);
        Files.write(file.toPath(), bytes.toByteArray());
        // what Android's media framework reads from such a file: a portrait phone video
        for (String path : new String[]{file.getPath(), new File(mApp.getFilesDir(), "Uploads/compressed_fs.mp4").getPath()}) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "8000000");
        }
        return file;
    }

    /** The work ExtendedFeedItemActivity queues for a video comment, run as JobIntentService runs it: on a worker thread. */
    private static void upload(FeedItem post, Comment comment, File video, File thumb, int maxMb) throws Exception {
        Intent work = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FileUploadService.class)
                .putExtra("UploadType", 2).putExtra("FeedItem", post).putExtra("Comment", comment)
                .putExtra("File", video).putExtra("ThumbFile", thumb).putExtra("MaxFileSize", maxMb);
        FileUploadService service = Robolectric.setupService(FileUploadService.class);
        Thread worker = new Thread(() -> service.onHandleWork(work), "upload-worker");
        worker.start();
        AppTest.waitFor("the job", () -> !worker.isAlive());
    }

    private FeedItem post(ServicesSteps.Events events) {
        FeedItem draft = new FeedItem();
        draft.setMediaType((short) 1);
        draft.setDescription("Who was player of the match?");
        DataManager.getInstance(mApp).requestSendNewPost(draft);
        AppTest.waitFor("the post", () -> EventBus.getDefault().getStickyEvent(FeedItem.class) != null);
        return EventBus.getDefault().getStickyEvent(FeedItem.class);
    }

    private Comment myComment() {
        PreferenceManager prefs = PreferenceManager.getInstance(mApp);
        Comment comment = new Comment("Watch this", prefs.getString("user_nickname", ""), prefs.getString("uid", ""), "", "ZA",
                "2024-05-01T10:00:00", null, 0, false, new ArrayList<>());
        comment.setType(2);
        return comment;
    }

    @Test
    public void aCommentVideoGoesUpWithItsThumbnailAndBecomesTheComment() throws Exception {
        ServicesSteps.signInMember("+27820000020", "Ravi", null);
        String uid = PreferenceManager.getInstance(mApp).getString("uid", "");
        ServicesSteps.Events events = new ServicesSteps.Events();
        FeedItem post = post(events);
        File thumb = new File(mApp.getCacheDir(), "thumb.jpg");
        Files.write(thumb.toPath(), "thumbnail-bytes".getBytes(StandardCharsets.UTF_8));

        upload(post, myComment(), video("clip.mp4", 4000), thumb, 32);

        AppTest.waitFor("the comment", () -> events.seen.stream().anyMatch(o -> o instanceof Comment && ((Comment) o).getPublicId() != null));
        Comment posted = (Comment) events.seen.stream().filter(o -> o instanceof Comment).findFirst().get();
        assertEquals(1080, posted.getWidth());
        assertEquals(1920, posted.getHeight());
        String base = uid + "/feed/" + posted.getMediaId();
        assertArrayEquals("thumbnail-bytes".getBytes(StandardCharsets.UTF_8), ServerView.file(AppTest.server(), base + ".jpg"));
        byte[] stored = ServerView.file(AppTest.server(), base + ".mp4");
        assertEquals("the index now comes first", "moov", new String(Arrays.copyOfRange(stored, 24, 28), StandardCharsets.US_ASCII));
    }

    @Test
    public void aVideoOverTheLimitIsRefusedBeforeAnyUpload() throws Exception {
        ServicesSteps.signInMember("+27820000021", "Dean", null);
        ServicesSteps.Events events = new ServicesSteps.Events();
        FeedItem post = post(events);
        List<String> requests = ServicesSteps.watchRequests();
        File thumb = new File(mApp.getCacheDir(), "thumb.jpg");
        Files.write(thumb.toPath(), new byte[10]);

        upload(post, myComment(), video("long.mp4", 1100 * 1024), thumb, 1);

        SystemEvent refused = EventBus.getDefault().getStickyEvent(SystemEvent.class);
        assertEquals(320, refused.getEvent());
        assertEquals(String.format(mApp.getString(R.string.file_limit_size), 1), refused.getExtraData());
        assertFalse(requests.contains("api/Upload/GetUploadMetadata"));
    }

    @Test
    public void aRefusedUploadIsReportedAndEndsTheJob() throws Exception {
        ServicesSteps.signInMember("+27820000022", "Lerato", null);
        FeedItem post = post(new ServicesSteps.Events());
        File thumb = new File(mApp.getCacheDir(), "thumb.jpg");
        Files.write(thumb.toPath(), new byte[10]);
        PreferenceManager.getInstance(mApp).setString("session_token", "no-longer-valid");

        upload(post, myComment(), video("refused.mp4", 4000), thumb, 32);

        SystemEvent refused = EventBus.getDefault().getStickyEvent(SystemEvent.class);
        assertEquals(320, refused.getEvent());
        assertEquals(mApp.getString(R.string.oops_something_went_wrong), refused.getExtraData());
    }
}
