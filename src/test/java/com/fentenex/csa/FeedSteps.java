package com.fentenex.csa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Steps the feed, post, story and profile tests share: the app signed in as a member the way the
 * sign-up screen does it, and other people who act through the API as their own apps would.
 */
public final class FeedSteps {

    private FeedSteps() {
    }

    /** Someone else with their own session on the API stand-in. */
    public static final class Person {
        public final String uid, token, nick;

        Person(String uid, String token, String nick) {
            this.uid = uid;
            this.token = token;
            this.nick = nick;
        }

        /** Calls a REST path as this person; returns the reply's "data" (fails on a code other than 0). */
        public Object call(String path, Object... keysAndValues) {
            try {
                JSONObject body = new JSONObject().put("token", token).put("userid", uid).put("ts", System.currentTimeMillis());
                for (int i = 0; i < keysAndValues.length; i += 2) body.put((String) keysAndValues[i], keysAndValues[i + 1]);
                return FeedSteps.call(path, body);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }

        /** A text post of this person's; returns its id. */
        public String post(String text) {
            return ((JSONObject) call("API/Feed/CreateFeedItem", "media_type", 1, "description", text)).optString("id");
        }
    }

    /** Signs the app in as a new member through DataManager's Facebook sign-up; returns the uid. */
    public static String signInMember(Application app, String nick) {
        try {
            JSONObject fb = new JSONObject().put("id", "fb-" + UUID.randomUUID()).put("name", nick)
                    .put("first_name", nick).put("last_name", "Tester");
            DataManager.getInstance(app).requestFacebookRegister(fb, "fb-token", "ZA", "WC", "1", "About " + nick,
                    new java.util.GregorianCalendar(1995, 4, 17).getTime(), 1, null, "device-" + nick, null);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        PreferenceManager prefs = PreferenceManager.getInstance(app);
        AppTest.waitFor("the member session", () -> !prefs.getString("session_token", "").isEmpty());
        return prefs.getString("uid", "");
    }

    /** The app's own session, to act through the API as the signed-in user. */
    public static Person me(Application app) {
        PreferenceManager prefs = PreferenceManager.getInstance(app);
        return new Person(prefs.getString("uid", ""), prefs.getString("session_token", ""), prefs.getString("user_nickname", ""));
    }

    /** A new member signed up through the API, as their own app would. */
    public static Person person(String nick) {
        try {
            JSONObject body = new JSONObject().put("fb_user_id", "fb-" + UUID.randomUUID()).put("access_token", "t")
                    .put("nick_name", nick).put("first_name", nick).put("device_id", "device-" + nick);
            JSONObject data = (JSONObject) call("API/Core/FacebookLogin", body);
            return new Person(data.getString("userid"), data.getString("token"), nick);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The list of the main screen's tab that the fragment class shows (tabs share their layouts). */
    public static RecyclerView tabList(androidx.fragment.app.FragmentActivity main, Class<?> tab, int listId) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getClass() == tab && f.getView() != null) return f.getView().findViewById(listId);
        throw new AssertionError("no " + tab.getSimpleName() + " shown");
    }

    /**
     * The row at a position of a list: the one on screen, scrolled into view, or where the list has
     * no room on Robolectric's small screen, a row the list's adapter makes and binds for it.
     */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int position) {
        if (list.getHeight() > 0) {
            list.scrollToPosition(position);
            // The layout pass runs on the next frame.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            View row = list.getLayoutManager().findViewByPosition(position);
            if (row != null) return row;
        }
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A refresh that came in while the list laid out may have left fewer rows.
        if (position >= adapter.getItemCount()) return new View(list.getContext());
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The texts of every row of a list. */
    public static List<String> rowTexts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) out.addAll(AppTest.visibleTexts(row(list, i)));
        return out;
    }

    /** The position of the first row showing the text. */
    public static int rowWith(RecyclerView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
            if (AppTest.visibleTexts(row(list, i)).contains(text)) return i;
        throw new AssertionError("no row shows " + text + ": " + rowTexts(list));
    }

    /** What the API stand-in holds under a field of its store (e.g. "reports"). */
    public static Object stored(String field) {
        try {
            java.lang.reflect.Field store = apiserver.ApiServer.class.getDeclaredField("mStore");
            store.setAccessible(true);
            Object st = store.get(AppTest.server());
            java.lang.reflect.Field f = st.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(st);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the person a verified account on the stand-in, as only its operators can. */
    @SuppressWarnings("unchecked")
    public static void verify(Person person) {
        Object user = ((java.util.Map<String, Object>) stored("users")).get(person.uid);
        try {
            java.lang.reflect.Field verified = user.getClass().getDeclaredField("verified");
            verified.setAccessible(true);
            verified.setBoolean(user, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first row of a list that is itself a list with an adapter of the given class. */
    public static RecyclerView carousel(RecyclerView list, Class<?> adapter) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (row instanceof RecyclerView && adapter.isInstance(((RecyclerView) row).getAdapter())) return (RecyclerView) row;
        }
        throw new AssertionError("no " + adapter.getSimpleName() + " row");
    }

    /** Picks an item of the popup menu shown last, as a tap on it would. */
    public static void pickPopupItem(int itemId) {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        if (popup == null) throw new AssertionError("no popup menu shown");
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog fragment of the class shown by the activity. */
    @SuppressWarnings("unchecked")
    public static <T extends androidx.fragment.app.DialogFragment> T dialog(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    static Object call(String path, JSONObject body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(AppTest.server().baseUrl() + "/" + path).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            String text;
            try (InputStream in = http.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject reply = new JSONObject(text);
            if (reply.getInt("code") != 0) throw new AssertionError(path + " answered " + text);
            return reply.opt("data");
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
