package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.utility.xmpp.ChatAttachmentExtension;
import com.fentenex.core.utility.xmpp.ChatOneTimeImageExtension;
import com.fentenex.core.utility.xmpp.ChatEmojiExtension;
import com.fentenex.core.utility.xmpp.ChatLocationExtension;
import com.fentenex.core.utility.xmpp.ChatReadExtension;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ChatSteps;
import com.fentenex.csa.ChatSteps.Session;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.ChatConnectionManager;

import com.rtchagas.pingplacepicker.PingPlacePicker;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** One-to-one chat between two members through the chat server: messages, extensions, history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChatActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = ChatSteps.start();
    }

    /** The chat screen with the member, as their profile's chat button opens it. */
    private ChatActivity openChat(Session with) {
        ConversationItem item = new ConversationItem("", "", "", with.uid, null, with.nickname, "US", 0, false, "", "");
        Intent intent = new Intent(app, ChatActivity.class).putExtra("ConversationItem", item).putExtra("FilterType", "inbox");
        return AppTest.launch(ChatActivity.class, intent);
    }

    private ConversationsActivity inbox() {
        return AppTest.launch(ConversationsActivity.class, new Intent(app, ConversationsActivity.class));
    }

    /** The chat with the member, opened from the row of the inbox. */
    private ChatActivity chatFrom(ConversationsActivity inbox, String nickname) {
        RecyclerView rows = inbox.findViewById(R.id.conversations_recycler);
        AppTest.waitFor(nickname + "'s conversation", () -> AppTest.visibleTexts(rows).contains(nickname));
        ChatSteps.row(rows, nickname).findViewById(R.id.conversationitem_front_lo).performClick();
        ChatActivity chat = AppTest.follow(inbox, ChatActivity.class);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        AppTest.waitFor("the history", () -> list.getAdapter().getItemCount() > 0);
        return chat;
    }

    private static List<Integer> rowTypes(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) types.add(list.getAdapter().getItemViewType(i));
        return types;
    }

    @Test
    public void membersExchangeMessagesWithExtensions() {
        Session alice = ChatSteps.signIn("alice");
        ChatConnectionManager aliceChat = ChatSteps.connect(alice);
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.Inbox aliceGot = new ChatSteps.Inbox();
        aliceChat.createChat(bob.uid, (from, message, chat) -> aliceGot.add(message));

        ChatActivity chat = openChat(alice);
        AppTest.waitFor("the chat login", () -> chat.findViewById(R.id.chat_send_button).isEnabled());
        ((EditText) chat.findViewById(R.id.chat_edittext)).setText("Hi Alice");
        chat.findViewById(R.id.chat_send_button).performClick();
        aliceGot.waitFor("Bob's message", m -> "Hi Alice".equals(m.getBody()));

        aliceChat.sendChatMessage(new ConversationMessage("m1", "Hi Bob", "chat", null, true, false));
        aliceChat.sendEmojiMessage("emoji_love", "m2");
        aliceChat.sendLocationMessage("location", "m3", "Stadium", 51.5, -0.12);
        aliceChat.sendAttachmentMessage("image", "photo7", "m4", 0);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        // text right (mine), text left, emoji left, map left, image left
        AppTest.waitFor("Alice's messages", () -> rowTypes(list).containsAll(List.of(2, 1, 13, 7, 3)));
        assertTrue(AppTest.visibleTexts(list).contains("Hi Bob"));
        // An emoji this app doesn't know shows as an unknown message
        aliceChat.sendEmojiMessage("emoji_unheard_of", "m5");
        AppTest.waitFor("the unknown message", () -> AppTest.visibleTexts(list).contains(android.text.Html.fromHtml(chat.getString(R.string.chat_unknown_text)).toString().trim()));
        // Bob's screen marks what it showed as read; Alice typing shows on Bob's screen
        aliceGot.waitFor("Bob's read marker", m -> m.hasExtension(ChatReadExtension.NAMESPACE));
        aliceChat.sendState(ChatState.composing);
        AppTest.waitFor("Alice typing", () -> rowTypes(list).contains(30));
        aliceChat.disconnectXMPP(true);

        // Bob leaves the chat; his inbox and the chat's history show what went through the server
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        ConversationsActivity inbox = AppTest.launch(ConversationsActivity.class, new Intent(app, ConversationsActivity.class));
        RecyclerView rows = inbox.findViewById(R.id.conversations_recycler);
        AppTest.waitFor("Alice's conversation", () -> AppTest.visibleTexts(rows).contains("alice"));
        rows.findViewById(R.id.conversationitem_front_lo).performClick();
        ChatActivity history = AppTest.follow(inbox, ChatActivity.class);
        RecyclerView historyList = history.findViewById(R.id.chat_recycler);
        AppTest.waitFor("the history", () -> AppTest.visibleTexts(historyList).containsAll(List.of("Hi Alice", "Hi Bob")));
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void scrollingBackTwiceBringsTwoOlderPages() throws InterruptedException {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.follow(bob, alice);
        ChatSteps.sendInThreeBursts(i -> ChatSteps.message(alice, bob, "Message " + i));
        RecyclerView list = chatFrom(inbox(), "alice").findViewById(R.id.chat_recycler);
        AppTest.waitFor("the latest page", () -> AppTest.visibleTexts(list).contains("Message 64"));
        ChatSteps.scrollBackUntil(list, "the first message", () -> AppTest.visibleTexts(list).contains("Message 0"));
    }

    @Test
    public void messageRequestsAreAcceptedOrDeclined() {
        Session alice = ChatSteps.signIn("alice");
        Session carol = ChatSteps.signIn("carol");
        Session dave = ChatSteps.signIn("dave");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.message(alice, bob, "Hi from Alice");
        ChatSteps.message(carol, bob, "Hi from Carol");
        ChatSteps.message(dave, bob, "Hi from Dave");

        ConversationsActivity inbox = inbox();
        RecyclerView rows = inbox.findViewById(R.id.conversations_recycler);
        AppTest.waitFor("the requests header", () -> AppTest.visibleTexts(rows).stream().anyMatch(t -> t.contains("3")));
        assertFalse(AppTest.visibleTexts(rows).contains("alice"));
        rows.findViewById(R.id.conversationitem_header_request_lo).performClick();
        ConversationRequestsActivity requests = AppTest.follow(inbox, ConversationRequestsActivity.class);
        RecyclerView list = requests.findViewById(R.id.conversationrequests_recycler);
        AppTest.waitFor("the requests", () -> AppTest.visibleTexts(list).containsAll(List.of("alice", "carol", "dave")));
        // The first row is accepted, then the one below it declined: the list keeps the last.
        List<String> order = new ArrayList<>(List.of("alice", "carol", "dave"));
        order.sort(java.util.Comparator.comparingInt(name -> list.getChildAdapterPosition(ChatSteps.row(list, name))));
        View declined = ChatSteps.row(list, order.get(1));
        ChatSteps.row(list, order.get(0)).findViewById(R.id.conversationrequestitem_accept).performClick();
        declined.findViewById(R.id.conversationrequestitem_decline).performClick();
        ChatSteps.settle();
        List<String> shown = AppTest.visibleTexts(list);
        assertTrue(shown.toString(), shown.contains(order.get(2)) && !shown.contains(order.get(0)) && !shown.contains(order.get(1)));

        RecyclerView after = inbox().findViewById(R.id.conversations_recycler);
        AppTest.waitFor("the accepted conversation", () -> AppTest.visibleTexts(after).contains(order.get(0)));
        assertFalse(AppTest.visibleTexts(after).contains(order.get(1)));
        assertEquals(View.VISIBLE, after.findViewById(R.id.conversationitem_header_request_lo).getVisibility());
    }

    @Test
    public void deletingAConversationRemovesItFromTheInbox() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.follow(bob, alice);
        ChatSteps.message(alice, bob, "Going Saturday?");
        ConversationsActivity inbox = inbox();
        ChatActivity chat = chatFrom(inbox, "alice");

        shadowOf(chat).clickMenuItem(R.id.menu_delete_conversation);
        assertTrue(chat.isFinishing());
        shadowOf(inbox).receiveResult(chat.getIntent(), shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        AppTest.waitFor("the row to go", () -> !AppTest.visibleTexts(inbox.findViewById(R.id.conversations_recycler)).contains("alice"));
        ChatSteps.settle();
        ConversationsActivity again = inbox();
        AppTest.waitFor("the empty inbox", () -> again.findViewById(R.id.conversations_empty_lo).getVisibility() == View.VISIBLE);
    }

    @Test
    public void blockingClosesTheChatAndReportingSendsTheReason() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.follow(bob, alice);
        ChatSteps.message(alice, bob, "Buy cheap tickets here");
        ChatActivity chat = chatFrom(inbox(), "alice");

        shadowOf(chat).clickMenuItem(R.id.menu_report_user);
        shadowOf(Looper.getMainLooper()).idle();
        ReportProfileFragment report = (ReportProfileFragment) chat.getSupportFragmentManager().findFragmentByTag("report_dialog_fragment");
        View sheet = report.getView();
        assertFalse(sheet.findViewById(R.id.reportabuse_report).isEnabled());
        ((RadioButton) sheet.findViewById(R.id.reportabuse_radiobutton2)).setChecked(true);
        sheet.findViewById(R.id.reportabuse_report).performClick();
        assertEquals(chat.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
        ChatSteps.settle();

        shadowOf(chat).clickMenuItem(R.id.menu_block_user);
        AppTest.waitFor("the chat to close", chat::isFinishing);
        ConversationsActivity again = inbox();
        AppTest.waitFor("the empty inbox", () -> again.findViewById(R.id.conversations_empty_lo).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aReceivedMessageIsTranslatedAndBack() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.follow(bob, alice);
        ChatSteps.message(alice, bob, "Vamos equipo");
        RecyclerView list = chatFrom(inbox(), "alice").findViewById(R.id.chat_recycler);

        ChatSteps.row(list, "Vamos equipo").findViewById(R.id.chat_item_translate).performClick();
        AppTest.waitFor("the translation", () -> AppTest.visibleTexts(list).contains(app.getString(R.string.see_original)));
        ChatSteps.row(list, "Vamos equipo").findViewById(R.id.chat_item_translate).performClick();
        AppTest.waitFor("the original", () -> AppTest.visibleTexts(list).contains(app.getString(R.string.see_translation)));
    }

    @Test
    public void aPickedPlaceAndAnEmojiReachThePeer() {
        Session alice = ChatSteps.signIn("alice");
        ChatConnectionManager aliceChat = ChatSteps.connect(alice);
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.Inbox aliceGot = new ChatSteps.Inbox();
        aliceChat.createChat(bob.uid, (from, message, c) -> aliceGot.add(message));
        ChatActivity chat = openChat(alice);
        AppTest.waitFor("the chat login", () -> chat.findViewById(R.id.chat_send_button).isEnabled());
        RecyclerView list = chat.findViewById(R.id.chat_recycler);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        chat.findViewById(R.id.chat_location_button).performClick();
        // The picker is Google's map screen, which is not part of this build: it hands back the place
        Intent place = new Intent().putExtra(PingPlacePicker.EXTRA_NAME, "North Stand").putExtra(PingPlacePicker.EXTRA_ADDRESS, "1 Stadium Road")
                .putExtra(PingPlacePicker.EXTRA_LATITUDE, 51.55).putExtra(PingPlacePicker.EXTRA_LONGITUDE, -0.108);
        chat.onActivityResult(59, Activity.RESULT_OK, place);
        ChatLocationExtension sent = (ChatLocationExtension) aliceGot.waitFor("the place", m -> m.hasExtension(ChatLocationExtension.NAMESPACE))
                .getExtension(ChatLocationExtension.NAMESPACE);
        assertEquals("North Stand\n1 Stadium Road", sent.getAddress());
        assertEquals(51.55, sent.getLatitude(), 1e-9);
        assertTrue(rowTypes(list).contains(8));

        chat.findViewById(R.id.chat_emoticon_button).performClick();
        RecyclerView emoji = chat.findViewById(R.id.chat_emoji_grid);
        AppTest.waitFor("the emoji grid", () -> emoji.getChildCount() > 0);
        emoji.getChildAt(2).findViewById(R.id.emoji_item).performClick();
        ChatEmojiExtension face = (ChatEmojiExtension) aliceGot.waitFor("the emoji", m -> m.hasExtension(ChatEmojiExtension.NAMESPACE))
                .getExtension(ChatEmojiExtension.NAMESPACE);
        assertEquals(app.getResources().getStringArray(R.array.emoji_array)[2], face.getCode());
        assertTrue(rowTypes(list).contains(14));
        aliceChat.disconnectXMPP(true);
    }

    @Test
    public void aGalleryPhotoIsPreviewedAndUploaded() throws Exception {
        com.fentenex.csa.ServicesSteps.hostObjectStore("us-east-1");
        Session alice = ChatSteps.signIn("alice");
        ChatConnectionManager aliceChat = ChatSteps.connect(alice);
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.Inbox aliceGot = new ChatSteps.Inbox();
        aliceChat.createChat(bob.uid, (from, message, c) -> aliceGot.add(message));
        ChatActivity chat = openChat(alice);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        File photo = new File(app.getCacheDir(), "stand.png");
        ImageIO.write(new BufferedImage(800, 640, BufferedImage.TYPE_INT_RGB), "png", photo);

        pick(chat, photo);
        AppTest.waitFor("the preview", () -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ChatAttachmentPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("image", preview.getStringExtra("typeIcon"));
        File picked = new File(preview.getStringExtra("filePath"));
        assertTrue(picked.isFile());

        // the preview's answer on "send" (Robolectric cannot draw a file's image, so the preview is tested on its own)
        Intent send = new Intent().putExtra("typeIcon", "image").putExtra("AttachmentFile", picked.getPath()).putExtra("isExposureLimited", false);
        shadowOf(chat).receiveResult(preview, Activity.RESULT_OK, send);
        AppTest.waitFor("the photo's bubble", () -> rowTypes(list).contains(4));
        // once stored, the photo goes to Alice as an attachment naming the stored file
        Message got = aliceGot.waitFor("the photo", m -> m.hasExtension("attachment", ChatAttachmentExtension.NAMESPACE));
        String id = ((ChatAttachmentExtension) got.getExtension("attachment", ChatAttachmentExtension.NAMESPACE)).getSource();
        assertTrue(id, apiserver.ServerView.file(AppTest.server(), bob.uid + "/chat/" + id) != null);

        // a photo marked in the preview for one viewing goes as a one-time photo
        pick(chat, photo);
        AppTest.waitFor("the second preview", () -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(preview, Activity.RESULT_OK, send.putExtra("isExposureLimited", true));
        aliceGot.waitFor("the one-time photo", m -> m.hasExtension("one_time_image", ChatOneTimeImageExtension.NAMESPACE));
    }

    @Test
    public void thePreviewHandsBackTheFileAndTheOneTimeChoice() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[64]);
        Intent intent = new Intent(app, ChatAttachmentPreviewActivity.class).putExtra("typeIcon", "video").putExtra("filePath", clip.getPath());
        ChatAttachmentPreviewActivity preview = AppTest.launch(ChatAttachmentPreviewActivity.class, intent);
        assertEquals(View.GONE, preview.findViewById(R.id.preview_image_edit).getVisibility());

        preview.findViewById(R.id.preview_exposure_text).performClick();
        assertEquals(app.getString(R.string.one_time_view), ((TextView) preview.findViewById(R.id.preview_exposure_text)).getText().toString());
        preview.findViewById(R.id.toolbar_action).performClick();
        assertTrue(preview.isFinishing());
        Intent result = shadowOf(preview).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals("video", result.getStringExtra("typeIcon"));
        assertEquals(clip.getPath(), result.getStringExtra("AttachmentFile"));
        assertTrue(result.getBooleanExtra("isExposureLimited", false));
    }

    @Test
    public void aMentionPickedWhileTypingGoesOutAsALink() {
        Session alice = ChatSteps.signIn("alice");
        ChatConnectionManager aliceChat = ChatSteps.connect(alice);
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.Inbox aliceGot = new ChatSteps.Inbox();
        aliceChat.createChat(bob.uid, (from, message, c) -> aliceGot.add(message));
        ChatActivity chat = openChat(alice);
        AppTest.waitFor("the chat login", () -> chat.findViewById(R.id.chat_send_button).isEnabled());

        EditText text = chat.findViewById(R.id.chat_edittext);
        text.requestFocus();
        text.setText("See you at the game @al");
        text.setSelection(text.length());
        text.getText().append("i");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView people = chat.findViewById(R.id.chat_userlist);
        AppTest.waitFor("the suggestions", () -> AppTest.visibleTexts(people).contains("alice"));
        ChatSteps.row(people, "alice").performClick();
        assertEquals("See you at the game @alice ", text.getText().toString());
        chat.findViewById(R.id.chat_send_button).performClick();

        String body = aliceGot.waitFor("the message", m -> m.getBody() != null && m.getBody().startsWith("See you")).getBody();
        // the mention goes out as the link pattern: marks around "1", the uid and the nickname
        assertEquals("See you at the game \u20371\u2063" + alice.uid + "\u2063@alice\u2034", body.trim());
        aliceChat.disconnectXMPP(true);
    }

    /** The inbox row's popup menu for the member. */
    private PopupMenu rowMenu(String nickname) {
        RecyclerView rows = inbox().findViewById(R.id.conversations_recycler);
        AppTest.waitFor(nickname + "'s conversation", () -> AppTest.visibleTexts(rows).contains(nickname));
        ChatSteps.row(rows, nickname).findViewById(R.id.conversationitem_more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void followingFromTheInbox() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.message(bob, alice, "Hi Alice");
        ChatSteps.use(bob);

        PopupMenu menu = rowMenu("alice");
        assertTrue(menu.getMenu().findItem(R.id.menu_follow_profile).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_follow_profile));
        ChatSteps.settle();
        assertFalse(rowMenu("alice").getMenu().findItem(R.id.menu_follow_profile).isVisible());
    }

    /** The row of the list with the view type. */
    private static View rowOfType(RecyclerView list, int type) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == type) return list.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no row of type " + type + " in " + rowTypes(list));
    }

    @Test
    public void receivedMediaOpenInTheirViewers() {
        Session alice = ChatSteps.signIn("alice");
        ChatConnectionManager aliceChat = ChatSteps.connect(alice);
        Session bob = ChatSteps.signIn("bob");
        aliceChat.createChat(bob.uid, (from, message, c) -> { });
        ChatActivity chat = openChat(alice);
        AppTest.waitFor("the chat login", () -> chat.findViewById(R.id.chat_send_button).isEnabled());
        aliceChat.sendAttachmentMessage("image", "photo7", "m1", 0);
        aliceChat.sendAttachmentMessage("video", "clip9", "m2", 0);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        AppTest.waitFor("the photo and the clip", () -> rowTypes(list).containsAll(List.of(3, 5)));
        aliceChat.disconnectXMPP(true);

        rowOfType(list, 3).performClick();
        Intent photo = shadowOf(chat).getNextStartedActivity();
        assertEquals(PicturesDisplayActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(alice.uid, photo.getStringExtra("UID"));
        assertEquals("chat", photo.getStringExtra("Rel"));
        assertFalse(AppTest.launch(PicturesDisplayActivity.class, photo).isFinishing());

        rowOfType(list, 5).performClick();
        Intent clip = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoAdsActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals(AppTest.server().baseUrl() + "/files/" + alice.uid + "/chat/clip9.mp4", clip.getStringExtra("VideoUrl"));
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aVoiceNoteIsRecordedWhileHeldAndCancelledBySlidingAway() {
        Session alice = ChatSteps.signIn("alice");
        ChatSteps.signIn("bob");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = openChat(alice);
        View mic = chat.findViewById(R.id.chat_fast_sound_button);
        float away = chat.getResources().getDimensionPixelSize(R.dimen.chat_cancel_threshold) - 1;

        touch(mic, MotionEvent.ACTION_DOWN, 600);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_bottom_action_trash_lo).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_bottom_text_lo).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("2 sec", ((TextView) chat.findViewById(R.id.chat_trash_time)).getText().toString());
        touch(mic, MotionEvent.ACTION_UP, away);
        assertEquals("CANCELLED", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_bottom_action_trash_lo).getVisibility());

        // Robolectric's microphone records nothing, so a held note is as empty as a tap
        touch(mic, MotionEvent.ACTION_DOWN, 600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        touch(mic, MotionEvent.ACTION_UP, 600);
        assertEquals(app.getString(R.string.hold_to_record), ShadowToast.getTextOfLatestToast());
        ChatSteps.settle();
        assertEquals(0, rowTypes(chat.findViewById(R.id.chat_recycler)).size());
    }

    @Test
    public void aMessageFromSomeoneElseShowsAsABannerThatOpensTheirChat() {
        Session carol = ChatSteps.signIn("carol");
        ChatConnectionManager carolChat = ChatSteps.connect(carol);
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatActivity chat = openChat(alice);
        AppTest.waitFor("the chat login", () -> chat.findViewById(R.id.chat_send_button).isEnabled());

        carolChat.createChat(bob.uid, (from, message, c) -> { });
        carolChat.sendChatMessage(new ConversationMessage("c1", "Tickets for Saturday?", "chat", null, true, false));
        View screen = chat.getWindow().getDecorView();
        AppTest.waitFor("the banner", () -> AppTest.visibleTexts(screen).contains("Tickets for Saturday?"));
        carolChat.disconnectXMPP(true);
        assertTrue(AppTest.visibleTexts(screen).contains(app.getString(R.string.youve_got_new_message)));
        assertEquals(0, rowTypes(chat.findViewById(R.id.chat_recycler)).size());

        screen.findViewById(R.id.crouton_lo).performClick();
        Intent carols = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), carols.getComponent().getClassName());
        assertEquals(carol.uid, ((ConversationItem) carols.getSerializableExtra("ConversationItem")).getFromUserId());

        // The chat on top takes Carol's conversation; its list keeps one divider between rows.
        AppTest.deliver(chat, carols);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        AppTest.waitFor("Carol's chat", () -> AppTest.visibleTexts(list).contains("Tickets for Saturday?"));
        assertEquals(1, list.getItemDecorationCount());
    }

    /** Picks the file from the gallery through the attachment button's popup. */
    private static void pick(ChatActivity chat, File photo) {
        chat.findViewById(R.id.chat_file_attachment_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popup_gallery_image));
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void aPhotoTooSmallOrNotAnImageIsRefused() throws Exception {
        Session alice = ChatSteps.signIn("alice");
        ChatSteps.signIn("bob");
        ChatActivity chat = openChat(alice);
        View screen = chat.getWindow().getDecorView();
        File small = new File(app.getCacheDir(), "small.png");
        ImageIO.write(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB), "png", small);
        File gif = new File(app.getCacheDir(), "anim.gif");
        ImageIO.write(new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB), "gif", gif);

        pick(chat, small);
        AppTest.waitFor("the size refusal", () -> AppTest.visibleTexts(screen).contains(app.getString(R.string.image_too_small)));
        pick(chat, gif);
        AppTest.waitFor("the format refusal", () -> AppTest.visibleTexts(screen).contains(app.getString(R.string.image_format_error_msg)));
        // nothing but the gallery was opened: no preview
        for (Intent next; (next = shadowOf(chat).getNextStartedActivity()) != null; ) assertEquals(Intent.ACTION_GET_CONTENT, next.getAction());
    }

    @Test
    public void aRequestOpenedInTheChatIsAcceptedThere() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.message(alice, bob, "Hi from Alice");
        ConversationRequestsActivity requests = AppTest.launch(ConversationRequestsActivity.class,
                new Intent(app, ConversationRequestsActivity.class).putExtra("requestNum", 1));
        RecyclerView list = requests.findViewById(R.id.conversationrequests_recycler);
        AppTest.waitFor("the request", () -> AppTest.visibleTexts(list).contains("alice"));
        ChatSteps.row(list, "alice").findViewById(R.id.conversationrequestitem_front_lo).performClick();
        ChatActivity chat = AppTest.follow(requests, ChatActivity.class);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_bottom_overlay_lo).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_bottom_text_lo).getVisibility());

        chat.findViewById(R.id.chat_bottom_overlay_accept).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.chat_bottom_overlay_lo).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_bottom_text_lo).getVisibility());
        ChatSteps.settle();
        RecyclerView rows = inbox().findViewById(R.id.conversations_recycler);
        AppTest.waitFor("Alice's conversation", () -> AppTest.visibleTexts(rows).contains("Hi from Alice"));
    }

    @Test
    public void theInboxRefreshesItselfWhileOpen() {
        Session alice = ChatSteps.signIn("alice");
        Session bob = ChatSteps.signIn("bob");
        ChatSteps.follow(bob, alice);
        ConversationsActivity inbox = inbox();
        View empty = inbox.findViewById(R.id.conversations_empty_lo);
        AppTest.waitFor("the empty inbox", () -> empty.getVisibility() == View.VISIBLE);

        ChatSteps.message(alice, bob, "Kick-off moved to 8");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        RecyclerView rows = inbox.findViewById(R.id.conversations_recycler);
        AppTest.waitFor("the new conversation", () -> AppTest.visibleTexts(rows).contains("Kick-off moved to 8"));
        assertEquals(View.GONE, empty.getVisibility());
    }
}
