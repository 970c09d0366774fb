package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static apiserver.ApiServer.AUTH;
import static apiserver.ApiServer.MEMBER;
import static apiserver.ApiServer.OPEN;
import static apiserver.ApiServer.PRE;
import static apiserver.Json.obj;

/**
 * Part of the API server stand-in: sign-up and login (guest, phone, e-mail, Facebook, Google),
 * the handshake, verification codes, sessions, settings, subscriptions, reports, uploads, updates.
 */
final class AccountApi {

    private AccountApi() {
    }

    static void register(ApiServer s) {
        s.on("API/Core/GuestLogin", OPEN, c -> {
            String device = c.req("device_id");
            Store.User u = null;
            for (Store.User o : c.st.users.values()) if (o.guest && device.equals(o.deviceId)) u = o;
            return login(c, u != null ? u : c.st.newUser(true));
        });
        s.on("API/Core/PhoneLogin", OPEN, c -> {
            String phone = c.req("phone_number");
            if (!c.st.verifiedIds.contains(key(phone))) throw new ApiServer.Fail(2, obj("status", 2));
            Store.User u = find(c.st, o -> phone.equals(o.phone));
            if (u == null) (u = signUp(c)).phone = phone;
            c.st.verifiedIds.remove(key(phone));
            return login(c, u);
        });
        s.on("API/Core/EmailLogin", OPEN, c -> {
            String email = c.req("email_text").toLowerCase(Locale.ROOT);
            if (!c.st.verifiedIds.contains(email)) throw new ApiServer.Fail(2, obj("status", 2));
            Store.User u = find(c.st, o -> email.equals(o.email));
            if (u == null) (u = signUp(c)).email = email;
            u.emailVerified = true;
            c.st.verifiedIds.remove(email);
            return login(c, u);
        });
        s.on("API/Core/FacebookLogin", OPEN, c -> {
            Store.User u = social(c, "fb_user_id", "access_token", o -> c.s("fb_user_id").equals(o.fbId));
            u.fbId = c.s("fb_user_id");
            u.fbToken = c.s("access_token");
            return login(c, u);
        });
        s.on("API/Core/GoogleLogin", OPEN, c -> {
            Store.User u = social(c, "google_user_id", "identity_token", o -> c.s("google_user_id").equals(o.googleId));
            u.googleId = c.s("google_user_id");
            return login(c, u);
        });
        s.on("API/Core/GetUpdatedLoginParameters", AUTH, c -> {
            device(c, c.me);
            Map<String, Object> d = loginData(c, c.me, c.s("token"));
            d.put("refresh_push_token", c.me.pushId == null);
            return d;
        });
        s.on("API/Auth/SendSMS", PRE, c -> sendCode(c, c.req("phone_number"), "SMS"));
        s.on("API/Auth/VerifySMSCode", PRE, c -> verify(c, c.req("phone_number"), c.req("code"), o -> c.s("phone_number").equals(o.phone)));
        s.on("API/Auth/SendRegistrationEmail", PRE, c -> sendCode(c, c.req("email"), "E-mail"));
        s.on("API/Auth/VerifyEmailCode", OPEN, c -> verify(c, c.req("email"), c.req("code"), o -> c.s("email").equalsIgnoreCase(o.email)));
        s.on("API/Core/GetFacebookLoginStatus", OPEN, c -> obj("is_registered", find(c.st, o -> c.req("fb_userid").equals(o.fbId)) != null));
        s.on("API/Core/GetGoogleLoginStatus", OPEN, c -> obj("is_registered", find(c.st, o -> c.req("google_user_id").equals(o.googleId)) != null));
        s.on("API/Core/AddEmailAccount", AUTH, c -> {
            String email = c.req("email_text").toLowerCase(Locale.ROOT);
            if (!c.req("code").equals(c.st.codes.get(email))) throw new ApiServer.Fail(4, "Wrong code");
            link(c, o -> email.equals(o.email)).email = email;
            c.me.emailVerified = true;
            return true;
        });
        s.on("API/Core/AddGoogleAccount", AUTH, c -> {
            String g = c.req("google_user_id");
            c.req("identity_token");
            return (link(c, o -> g.equals(o.googleId)).googleId = g) != null;
        });
        s.on("API/Core/AddFacebookAccount", AUTH, c -> {
            String fb = c.req("fb_user_id");
            c.req("access_token");
            return (link(c, o -> fb.equals(o.fbId)).fbId = fb) != null;
        });
        s.on("API/Profiles/ConnectFacebook", MEMBER, c -> {
            String fb = c.req("fb_user_id");
            // 1 linked, 2 the Facebook account belongs to another user (the screen's own answer codes).
            Store.User other = find(c.st, o -> fb.equals(o.fbId));
            if (other != null && other != c.me) return 2;
            c.me.fbId = fb;
            c.me.fbToken = c.req("fb_token");
            return 1;
        });
        s.on("API/Core/Logout", AUTH, c -> c.st.tokens.remove(c.s("token")));
        s.on("API/MobileAPI/UpdateDevicePushRegistrationId", AUTH, c -> {
            c.me.pushId = c.req("registration_id");
            c.me.deviceId = c.s("device_id");
            return null;
        });
        s.on("API/MobileAPI/UpdateDeviceLocation2", AUTH, c -> {
            double[] g = c.gps();
            if (g == null) throw new ApiServer.Fail(4);
            c.me.lat = g[0];
            c.me.lng = g[1];
            return null;
        });
        s.on("API/Core/PingBack", AUTH, c -> {
            c.st.pings.add(c.req("analytics_id"));
            return null;
        });
        s.on("API/Core/GetAssetsUrl", OPEN, c -> obj("itech_assets_url", c.srv.baseUrl() + "/assets/", "user_assets_url", c.srv.baseUrl() + "/files/"));
        s.on("API/Core/GetCapchaImageURL", OPEN, c -> captcha(c));
        s.on("API/Core/ValidateCaptcha", OPEN, c -> {
            if (checkCaptcha(c)) return null;
            throw new ApiServer.Fail(4, captcha(c));
        });
        s.on("API/Core/ForgotPassword", OPEN, c -> {
            if (!checkCaptcha(c)) throw new ApiServer.Fail(4, 5);
            String name = c.req("username");
            Store.User u = find(c.st, o -> name.equalsIgnoreCase(o.email) || name.equals(o.phone));
            if (u == null) throw new ApiServer.Fail(4, 4);
            sendCode(c, name, u.email != null ? "E-mail" : "SMS");
            return true;
        });
        s.on("API/Core/ChangePassword", MEMBER, c -> {
            if (c.me.password != null && !c.me.password.equals(c.s("old_password"))) throw new ApiServer.Fail(4);
            c.me.password = c.req("new_password");
            return null;
        });
        s.on("API/Profiles/SetProfileSettings", AUTH, c -> {
            String[] keys = {null, "enable_sound", "notify_messages", "notify_comments", "notify_followers", "notify_loves", "notify_system",
                    "notify_tag_user", "notify_share", "notify_messages_requests", "auto_play", "groups", "birthday", "trace_status", "events"};
            int type = c.i("type", -1);
            if (type < 1 || type >= keys.length || c.s("val") == null) throw new ApiServer.Fail(4);
            c.me.settings.put(keys[type], type == 1 ? (Object) c.b("val") : (Object) c.i("val", 1));
            return null;
        });
        s.on("API/Profiles/GetPrivacySettings", AUTH, c -> new LinkedHashMap<>(c.me.privacy));
        s.on("API/Profiles/SetPrivacySettings", MEMBER, c -> {
            for (String k : c.me.privacy.keySet()) c.me.privacy.put(k, c.i(k, (Integer) c.me.privacy.get(k)));
            return null;
        });
        s.on("API/Profiles/FreezeProfile", MEMBER, c -> {
            c.me.frozen = true;
            c.st.reports.add(obj("kind", "freeze", "user", c.me.id, "reason", c.i("reason", 0), "text", c.s("text")));
            c.st.tokens.values().removeIf(c.me.id::equals);
            return null;
        });
        s.on("API/Profiles/DeleteAccount", AUTH, c -> {
            c.st.reports.add(obj("kind", "delete", "user", c.me.id, "reason", c.i("reason", 0), "text", c.s("text")));
            c.st.remove(c.me);
            return null;
        });
        s.on("API/Core/ReportBug", AUTH, c -> report(c, "bug", "txt", "email", "reason", "frequency", "log_txt"));
        s.on("API/Core/ContactUs", AUTH, c -> report(c, "contact", "message", "email", "type"));
        s.on("API/Core/SendFeedback", AUTH, c -> report(c, "feedback", "message", "type"));
        s.on("API/core/ReportAbuse", AUTH, c -> report(c, "abuse", "reported_user_id", "content_id", "desc", "abuse_type", "content_type"));
        s.on("API/core/GetRegistrationCityList", OPEN, c -> {
            String country = c.req("country_code"), state = c.s("state");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> city : c.st.seedList("cities"))
                if (country.equalsIgnoreCase(Store.str(city, "country")) && (state == null || state.equalsIgnoreCase(Store.str(city, "state"))))
                    out.add(obj("id", city.get("id"), "name", city.get("name")));
            return out;
        });
        s.on("api/profiles/GetInviteImage", MEMBER, c -> {
            if (c.me.picture == null) throw new ApiServer.Fail(4);
            return c.srv.baseUrl() + "/files/" + c.me.id + "/profile/" + c.me.picture + ".jpg";
        });
        s.on("API/Profiles/Subscribe", MEMBER, c -> {
            throw new ApiServer.Fail(2);
        });
        s.on("api/subscription/getSubscriptions", AUTH, c -> Shapes.subscriptions(c.st));
        s.on("api/subscription/clientnotifyevent", AUTH, c -> {
            // Recorded only: a purchase is verified by nothing here, so it grants no entitlement.
            c.st.purchaseEvents.add(obj("user", c.me.id, "sku", c.req("sku"), "event_type_id", c.i("event_type_id", 0),
                    "is_success", c.b("is_success"), "data", c.s("data"), "entitled", false));
            return null;
        });
        s.on("API/AdServer/Imp", AUTH, c -> c.st.adImpressions.merge(c.req("ad_id"), 1, Integer::sum));
        s.on("API/AdServer/Clk", AUTH, c -> c.st.adClicks.merge(c.req("ad_id"), 1, Integer::sum));
        s.on("api/Upload/GetUploadMetadata", MEMBER, c -> {
            int type = c.i("type", -1);
            String gid = c.s("group_id");
            String path;
            if (type == 7 || type == 8) {
                Store.Group g = c.st.groups.get(gid);
                if (g == null || !g.members.contains(c.me.id)) throw new ApiServer.Fail(2);
                path = "groups/" + gid + "/";
            } else {
                String[] rel = {null, "stories", "chat", "feed", "feed", "feed", "profile"};
                if (type < 1 || type >= rel.length) throw new ApiServer.Fail(4);
                path = c.me.id + "/" + rel[type] + "/";
            }
            Map<?, ?> cfg = (Map<?, ?>) c.st.seed.get("config");
            return obj("key", "local-" + c.me.id, "secret", c.st.token(), "token", c.s("token"), "region", cfg.get("upload_region"),
                    "bucket", cfg.get("upload_bucket"), "path", path, "file_id", c.st.id());
        });
        s.on("API/Core/PullUpdates", AUTH, c -> {
            int inbox = 0, groupsUnread = 0, requests = 0;
            for (Map<String, Object> item : ChatApi.inbox(c)) {
                int n = ChatApi.unread(item);
                if (item.get("group") != null) groupsUnread += n;
                else inbox += n;
            }
            requests = ChatApi.requests(c).size();
            int notes = 0;
            for (Store.Note n : c.st.notes) if (n.to.equals(c.me.id) && n.time > c.me.notesReadUntil) notes++;
            return obj("next_interval_sec", 30, "unread_conversations", inbox, "unread_group_conversations", groupsUnread,
                    "unread_other_conversations", requests, "new_notifications", notes,
                    "match", SportsApi.currentMatch(c), "match_list", SportsApi.matchList(c), "profile_permissions", permissions(c.me));
        });
    }

    private interface Test {
        boolean is(Store.User u);
    }

    private static Store.User find(Store st, Test t) {
        for (Store.User u : st.users.values()) if ("user".equals(u.kind) && t.is(u)) return u;
        return null;
    }

    /** The account of a Facebook or Google id (its token taken as given), or a new one. */
    private static Store.User social(Call c, String idKey, String tokenKey, Test owner) {
        c.req(idKey);
        c.req(tokenKey);
        Store.User u = find(c.st, owner);
        return u != null ? u : signUp(c);
    }

    /** The caller, to be linked to a login id that no other account holds (else code 10). */
    private static Store.User link(Call c, Test t) {
        Store.User other = find(c.st, t);
        if (other != null && other != c.me) throw new ApiServer.Fail(10, "This account is linked to another user");
        return c.me;
    }

    private static String key(String phoneOrEmail) {
        return phoneOrEmail.trim().toLowerCase(Locale.ROOT);
    }

    /** Generates a 6-digit code, prints it where a run can read it, and keeps it. */
    private static Object sendCode(Call c, String to, String kind) {
        String code = c.st.code(6);
        c.st.codes.put(key(to), code);
        System.out.println(kind + " code for " + to + ": " + code);
        return true;
    }

    private static Object verify(Call c, String to, String code, Test owner) {
        boolean ok = code.equals(c.st.codes.get(key(to)));
        if (ok) {
            c.st.verifiedIds.add(key(to));
            c.st.codes.remove(key(to));
        }
        return obj("verify_succeeded", ok, "is_registered", find(c.st, owner) != null);
    }

    /** A new member account from the registration form fields (nick_name required). */
    private static Store.User signUp(Call c) {
        String nick = c.req("nick_name");
        Store.User u = c.st.newUser(false);
        u.nick = nick;
        u.first = c.s("first_name");
        u.last = c.s("last_name");
        u.team = c.st.user(c.s("team_id")) != null ? c.s("team_id") : null;
        if (u.team != null) u.following.add(u.team);
        u.birthdate = Shapes.date(c.s("birthdate"));
        u.country = c.s("country");
        u.state = c.s("state");
        u.city = c.s("city_id");
        u.about = c.s("about");
        u.gender = c.i("gender", 0);
        if (c.s("email_text") != null) u.email = c.s("email_text").toLowerCase(Locale.ROOT);
        System.out.println("[api] new account " + u.id + " (" + nick + ")");
        return u;
    }

    /** Starts a session: stores the device fields and the uploaded picture, issues a token. */
    private static Object login(Call c, Store.User u) {
        device(c, u);
        byte[] image = c.file("image");
        if (image != null && image.length > 0) {
            u.picture = c.st.id();
            c.st.files.put(u.id + "/profile/" + u.picture, image);
        }
        u.frozen = false;
        u.loginCount++;
        String token = c.st.token();
        c.st.tokens.put(token, u.id);
        return loginData(c, u, token);
    }

    private static void device(Call c, Store.User u) {
        if (c.s("device_id") != null) u.deviceId = c.s("device_id");
        double[] g = c.gps();
        if (g != null) {
            u.lat = g[0];
            u.lng = g[1];
        }
        u.lastSeen = System.currentTimeMillis();
    }

    /** ProfilePermission: who may stream, stream paid content and post premium content. */
    private static Map<String, Object> permissions(Store.User u) {
        return obj("is_stream", !u.guest, "is_paid_stream", u.verified, "is_premium_post", u.verified);
    }

    /** The LOGIN-FIELDS the app stores after any login and the handshake. */
    static Map<String, Object> loginData(Call c, Store.User u, String token) {
        ChatServer chat = c.chat();
        try {
            if (chat != null) chat.register(u.id, token);
        } catch (IllegalStateException e) {
            System.out.println("[api] no chat account for " + u.id + ": " + e.getMessage());
            chat = null;
        }
        Map<?, ?> cfg = (Map<?, ?>) c.st.seed.get("config");
        String base = c.srv.baseUrl();
        Map<String, Object> d = obj("is_guest", u.guest, "userid", u.id, "email", u.email, "token", token, "nickname", u.nick,
                "country", u.country, "city", u.city, "favorite_team_id", u.team, "favorite_team_color", Shapes.teamColor(c.st, u.team),
                "user_assets_url", base + "/files/", "itech_assets_url", base + "/assets/", "live_stats_room", cfg.get("live_stats_room"),
                "picture_id", u.picture, "age", Store.age(u.birthdate) < 0 ? 25 : Store.age(u.birthdate), "login_count", u.loginCount,
                "was_email_verified", u.emailVerified, "max_unverified_email_logins", cfg.get("max_unverified_email_logins"),
                "env", "local", "invite_enabled", !u.guest, "fb_token", u.fbToken, "gender", u.gender,
                "followings_count", u.following.size(), "is_verified", u.verified, "is_influencer", u.influencer,
                "register_date", Shapes.time(u.registered), "suggestiongs_delay_ms", 300, "usertag_suggestiongs_start_chars_count", 1,
                "hashtag_suggestiongs_start_chars_count", 3, "invite_friends_amount", 0,
                "max_upload_file_size_MB", cfg.get("max_upload_file_size_MB"), "local_cache_time_days", 7, "multigame_scroll_sec", 5,
                "profile_permissions", permissions(u), "stream_use_proxy", false,
                "profile_settings2", new LinkedHashMap<>(u.settings), "features", cfg.get("features"), "ads_parameters", cfg.get("ads_parameters"),
                "subscriptions", Shapes.subscriptions(c.st),
                "static_contents", obj("guide_url", "", "welcome_video_url", "", "shop_url", base + "/assets/static/shop.html", "radio_url", base + "/radio/live.m3u8",
                        "radio_channel_name", "Match Day FM", "fixtures_url_2", base + "/pages/fixtures", "mini_scorecard_url", base + "/pages/scorecard"),
                "chat_parameters", chat != null ? obj("chat_server", chat.host(), "service_name", chat.serviceName(), "resource", chat.resource(),
                        "chat_server_port", chat.port(), "connect_retries", 3, "connect_timeout_ms", 10000, "typing_delay_ms", 3000) : null,
                "stream_provider", cfg.get("stream_provider"),
                "must_upgrade", older(c.s("mobile_version"), cfg.get("min_app_version")),
                "has_new_version", older(c.s("mobile_version"), cfg.get("latest_app_version")),
                "link_account", u.guest, "must_link_account", false, "show_adsfree", false, "clear_cache", false);
        if (Boolean.TRUE.equals(d.get("has_new_version")))
            d.put("update_version_params", obj("update_title", "New version", "update_text",
                    "Version " + cfg.get("latest_app_version") + " is out.", "update_button", "Update"));
        return d;
    }

    /** Whether a dotted app version is older than another (an unknown version is not). */
    private static boolean older(String version, Object than) {
        if (version == null || than == null) return false;
        String[] a = version.split("\\."), b = than.toString().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt("0" + a[i].replaceAll("\\D", "")) : 0;
            int y = i < b.length ? Integer.parseInt("0" + b[i].replaceAll("\\D", "")) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static Map<String, Object> captcha(Call c) {
        String secret = c.st.token(), text = c.st.code(5);
        c.st.captchas.put(secret, text);
        return obj("url", c.srv.baseUrl() + "/pages/captcha?secret=" + secret, "secret", secret);
    }

    private static boolean checkCaptcha(Call c) {
        String want = c.st.captchas.remove(String.valueOf(c.s("captcha_secret")));
        return want != null && want.equals(c.s("captcha_text"));
    }

    private static Object report(Call c, String kind, String... keys) {
        Map<String, Object> r = obj("kind", kind, "user", c.me.id, "time", Shapes.time(System.currentTimeMillis()));
        for (String k : keys) r.put(k, c.s(k));
        c.st.reports.add(r);
        System.out.println("[api] report " + Json.write(r));
        return null;
    }
}
