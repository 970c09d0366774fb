package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static apiserver.ApiServer.AUTH;
import static apiserver.ApiServer.MEMBER;
import static apiserver.Json.obj;

/**
 * Part of the API server stand-in: the inbox, message requests and message history (read from
 * the chat server's real traffic), and groups with their members, invitations and join requests.
 */
final class ChatApi {

    private static final int PAGE = 20, HISTORY = 30;

    private ChatApi() {
    }

    static void register(ApiServer s) {
        s.on("api/Conversations/GetChatConversations", AUTH, c -> {
            List<Map<String, Object>> all = inbox(c);
            int unread = 0, groupUnread = 0;
            for (Map<String, Object> m : all) {
                int n = unread(m);
                if (m.get("group") != null) groupUnread += n;
                else unread += n;
            }
            int joins = 0, invites = 0;
            for (Store.Group g : c.st.groups.values()) {
                if (c.me.id.equals(g.admin) && !g.closed) joins += g.requests.size();
                if (g.invited.contains(c.me.id) && !g.closed) invites++;
            }
            return obj("conversations", Store.page(all, c.i("page_number", 0), PAGE), "unread_conversations", unread,
                    "unread_group_conversations", groupUnread, "message_requests_counter", requests(c).size(),
                    "group_join_requests_counter", joins, "group_invitations_counter", invites);
        });
        s.on("API/Conversations/GetMessageRequests", AUTH, c -> requests(c));
        s.on("API/conversations/ChatRequestOperation", MEMBER, c -> {
            String peer = c.st.need(c.req("other_public_user_id")).id;
            if (c.i("action", -1) == 1) c.me.acceptedChats.add(peer);
            else c.me.deletedChats.put(peer, System.currentTimeMillis());
            return null;
        });
        s.on("API/conversations/DeleteConversation", AUTH, c -> c.me.deletedChats.put(c.st.need(c.req("other_public_user_id")).id, System.currentTimeMillis()));
        s.on("API/Conversations/HeartConversation", MEMBER, c -> {
            String peer = c.st.need(c.req("other_public_user_id")).id;
            Store.User other = c.st.user(peer);
            boolean wasMatch = Shapes.heartType(c.me, other) == 2;
            c.me.hearts.put(peer, c.b("is_heart"));
            boolean match = Shapes.heartType(c.me, other) == 2;
            return obj("is_match", match, "is_first_match", match && !wasMatch);
        });
        s.on("API/Conversations/GetConversationMessagesWithPaging", AUTH, c -> {
            Store.User peer = c.st.need(c.req("other_public_user_id"));
            if (c.st.blocked(c.me, peer.id) && !c.me.blocked.contains(peer.id)) throw new ApiServer.Fail(2);
            boolean fromStart = c.b("is_from_start") || c.s("timestamp") == null;
            List<Store.Msg> msgs = history(c, peer.id, fromStart ? Long.MAX_VALUE : c.time("timestamp", Long.MAX_VALUE));
            if (fromStart) c.me.readChats.put(peer.id, System.currentTimeMillis());
            Long peerRead = peer.readChats.get(c.me.id);
            return obj("messages", messages(c, msgs), "other_user_nickname", peer.nick, "other_user_picture_id", peer.picture,
                    "is_other_favorite", c.me.following.contains(peer.id), "other_profile", Shapes.profileExtended(c.st, peer, c.me),
                    "other_user_last_read_time", peerRead == null ? null : Shapes.time(peerRead), "heart_type", Shapes.heartType(c.me, peer),
                    "conversation_state", isRequest(c, peer.id) ? 7 : 1, "online_status", Shapes.online(peer) ? 1 : 0,
                    "mobile_status", Shapes.online(peer) ? 1 : 0);
        });
        s.on("API/conversations/SendMessage", MEMBER, c -> obj("message_id", send(c)));
        s.on("API/Conversations/FastReply", MEMBER, c -> send(c));
        s.on("api/GroupConversations/GetGroupMessages", AUTH, c -> {
            Store.Group g = group(c, true);
            return obj("group_messages", messages(c, room(c, g.id, c.time("timestamp", Long.MAX_VALUE))));
        });
        s.on("api/GroupConversations/GetPremiumGroupMessages", AUTH, c ->
                obj("group_messages", messages(c, room(c, c.req("group_id"), c.time("timestamp", Long.MAX_VALUE)))));
        s.on("api/GroupConversations/UpdateConversationLastReadTime", AUTH, c -> {
            Store.Group g = group(c, true);
            c.me.readChats.put(g.id, c.time("last_read_time", System.currentTimeMillis()));
            return null;
        });
        s.on("api/GroupConversations/GetChannelId", AUTH, c -> {
            String id = c.req("channel_id");
            boolean known = c.i("type", 0) == 2 ? SportsApi.match(c, id) != null : c.st.posts.containsKey(id) || c.st.streams.containsKey(id);
            if (!known) throw new ApiServer.Fail(4);
            return obj("channel_id", id);
        });
        s.on("api/GroupConversations/CreateGroup", MEMBER, c -> {
            Store.Group g = new Store.Group();
            // Group ids are UUIDs, as the app reads them (and unique across runs, as its chat room names must be)
            g.id = java.util.UUID.randomUUID().toString();
            g.name = c.req("name");
            g.desc = c.s("description", "");
            g.admin = c.me.id;
            g.priv = c.i("creation_type", 0) == 1;
            g.members.add(c.me.id);
            c.st.groups.put(g.id, g);
            invite(c, g, c.list("users"));
            if (c.s("post_description") != null) invitationPost(c, g, c.s("post_description"));
            return obj("group", Shapes.groupItem(c.st, g, c.me));
        });
        s.on("api/GroupConversations/EditGroup", MEMBER, c -> {
            Store.Group g = admin(c);
            if (c.s("name") != null) g.name = c.s("name");
            if (c.s("description") != null) g.desc = c.s("description");
            if (c.s("media_id") != null) image(g, c.s("media_id"));
            return true;
        });
        s.on("api/GroupConversations/SetGroupImage", MEMBER, c -> image(admin(c), c.req("media_id")));
        s.on("api/GroupConversations/DeleteGroupMedia", MEMBER, c -> {
            Store.Group g = admin(c);
            g.medias.remove(c.req("media_id"));
            if (c.s("media_id").equals(g.mediaId)) g.mediaId = null;
            return null;
        });
        s.on("api/GroupConversations/AddUsersToGroup", MEMBER, c -> {
            Store.Group g = group(c, true);
            int n = invite(c, g, c.list("users"));
            return new ApiServer.Reply(obj("result", n > 0 ? 1 : 0), "count", n);
        });
        s.on("api/GroupConversations/CreateGroupInvitationPost", MEMBER, c -> invitationPost(c, group(c, true), c.s("description")).id);
        s.on("api/GroupConversations/GetGroupInfo", AUTH, c -> {
            Store.Group g = group(c, false);
            return conversation(c, g, last(room(c, g.id, Long.MAX_VALUE)));
        });
        s.on("api/GroupConversations/GetGroupMembers", AUTH, c -> ProfileApi.items(c, users(c, group(c, false).members)));
        s.on("api/GroupConversations/GetGroupParticipants", AUTH, c -> {
            Store.Group g = group(c, false);
            return obj("members", ProfileApi.items(c, users(c, g.members)), "pendings", ProfileApi.items(c, users(c, g.invited)));
        });
        s.on("api/GroupConversations/GetGroupMedias", AUTH, c -> {
            Store.Group g = group(c, true);
            List<Object> out = new ArrayList<>();
            // Media types as stories number them: 1 image, 2 video.
            for (Store.Msg m : room(c, g.id, c.time("timestamp", Long.MAX_VALUE))) {
                String type = Shapes.messageType(m);
                Object file = Shapes.message(c.st, m, c.me).get("text");
                if ((type.equals("image") || type.equals("video")) && !"".equals(file))
                    out.add(obj("group_id", g.id, "media_id", file, "type", type.equals("image") ? 1 : 2, "created", Shapes.time(m.time)));
            }
            for (String media : g.medias) out.add(obj("group_id", g.id, "media_id", media, "type", 1));
            return obj("group_medias", out);
        });
        s.on("api/GroupConversations/JoinGroup", MEMBER, c -> join(c, group(c, false)));
        s.on("API/Events/JoinEventGroupchat", MEMBER, c -> join(c, group(c, false)));
        s.on("api/GroupConversations/ToggleMuteGroupNotifications", MEMBER, c -> {
            Store.Group g = group(c, true);
            if (c.b("send_push_notification")) c.me.mutedGroups.remove(g.id);
            else c.me.mutedGroups.add(g.id);
            return null;
        });
        s.on("api/GroupConversations/CloseGroup", MEMBER, c -> {
            Store.Group g = admin(c);
            g.closed = true;
            for (String uid : g.members) groupNote(c, uid, 21, g);
            return null;
        });
        s.on("api/GroupConversations/LeaveGroup", MEMBER, c -> {
            Store.Group g = group(c, true);
            g.members.remove(c.me.id);
            if (c.me.id.equals(g.admin)) {
                g.admin = g.members.isEmpty() ? null : g.members.iterator().next();
                if (g.admin == null) g.closed = true;
            }
            return null;
        });
        s.on("api/GroupConversations/RemoveUserFromGroup", MEMBER, c -> {
            Store.Group g = admin(c);
            String uid = c.req("user_to_delete");
            if (uid.equals(c.me.id) || !g.members.remove(uid) && !g.invited.remove(uid)) throw new ApiServer.Fail(4);
            groupNote(c, uid, 19, g);
            return null;
        });
        s.on("API/GroupConversations/GetGroupSuggestions", AUTH, c -> {
            List<Object> out = new ArrayList<>();
            for (Store.Group g : suggestions(c, null)) out.add(Shapes.groupSuggestion(c.st, g, c.me));
            return Store.page(out, c.i("page_number", 0), PAGE);
        });
        s.on("api/Search/SearchGroups", AUTH, c -> {
            String q = c.req("search_text").toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            for (Store.Group g : suggestions(c, q)) out.add(Shapes.groupSuggestion(c.st, g, c.me));
            return Store.page(out, c.i("page_number", 0), PAGE);
        });
        s.on("API/GroupConversations/GetGroupUserState", AUTH, c -> Shapes.userState(c.st, group(c, false), c.st.need(c.s("user_id", c.me.id))));
        s.on("API/GroupConversations/GetGroupJoinRequests", AUTH, c -> {
            List<Object> out = new ArrayList<>();
            for (Store.Group g : c.st.groups.values())
                if (c.me.id.equals(g.admin) && !g.closed)
                    for (Store.User u : users(c, g.requests)) out.add(groupRequest(c, g, u));
            return obj("group_join_requests", Store.page(out, c.i("page_number", 0), PAGE), "group_join_requests_counter", out.size());
        });
        s.on("API/GroupConversations/GetGroupInvitations", AUTH, c -> {
            List<Object> out = new ArrayList<>();
            for (Store.Group g : c.st.groups.values())
                if (g.invited.contains(c.me.id) && !g.closed && c.st.user(g.admin) != null) out.add(groupRequest(c, g, c.st.user(g.admin)));
            return obj("group_invitations", Store.page(out, c.i("page_number", 0), PAGE), "group_invitations_counter", out.size());
        });
        s.on("api/GroupConversations/GroupInvitationOperation", MEMBER, c -> {
            Store.Group g = group(c, false);
            if (!g.invited.remove(c.me.id)) return 0;
            if (c.i("action", 0) == 1) {
                if (g.members.size() >= Shapes.maxMembers(c.st)) return 0;
                g.members.add(c.me.id);
                groupNote(c, g.admin, 39, g);
            }
            return 1;
        });
        s.on("api/GroupConversations/GroupRequestOperation", MEMBER, c -> {
            Store.Group g = admin(c);
            String uid = c.req("user_to_add");
            if (!g.requests.remove(uid)) return 0;
            if (c.i("action", 0) == 1) {
                if (g.members.size() >= Shapes.maxMembers(c.st)) return 0;
                g.members.add(uid);
                groupNote(c, uid, 20, g);
            }
            return 1;
        });
        s.on("api/GroupConversations/SearchInInvitationsFollowersList", MEMBER, c -> {
            Store.Group g = c.st.groups.get(c.s("group_id"));
            String prefix = c.s("prefix", "").toLowerCase(Locale.ROOT);
            List<Store.User> l = new ArrayList<>();
            for (Store.User u : c.st.followers(c.me.id))
                if ("user".equals(u.kind) && !u.guest && u.nick != null && u.nick.toLowerCase(Locale.ROOT).startsWith(prefix)
                        && (g == null || !g.members.contains(u.id) && !g.invited.contains(u.id)) && !c.st.blocked(c.me, u.id)) l.add(u);
            Map<String, Object> d = ProfileApi.profilesPage(c, l, c.i("page_number", 0));
            d.put("available_counter", Shapes.maxMembers(c.st) - (g == null ? 1 : g.members.size() + g.invited.size()));
            return d;
        });
    }

    /** The caller's conversations (1:1 with messages, and groups), newest first, as ChatConversationItems. */
    static List<Map<String, Object>> inbox(Call c) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<Map<String, Object>, Long> times = new java.util.IdentityHashMap<>();
        for (String peer : peers(c)) {
            Store.User u = c.st.user(peer);
            if (u == null || c.st.blocked(c.me, peer) || isRequest(c, peer)) continue;
            List<Store.Msg> h = history(c, peer, Long.MAX_VALUE);
            if (h.isEmpty()) continue;
            Map<String, Object> item = obj("type", 1, "conversation", Shapes.conversationItem(c.st, c.me, u, h.get(0), unread(c, h, peer)),
                    "last_message", Shapes.message(c.st, h.get(0), c.me));
            times.put(item, h.get(0).time);
            out.add(item);
        }
        for (Store.Group g : c.st.groups.values())
            if (g.members.contains(c.me.id) && !g.closed) {
                Store.Msg last = last(room(c, g.id, Long.MAX_VALUE));
                Map<String, Object> item = conversation(c, g, last);
                times.put(item, last == null ? g.created : last.time);
                out.add(item);
            }
        out.sort(Comparator.comparingLong((Map<String, Object> m) -> -times.get(m)));
        return out;
    }

    /** Pending message requests: conversations opened by people the caller does not follow and has not answered. */
    static List<Object> requests(Call c) {
        List<Object> out = new ArrayList<>();
        for (String peer : peers(c)) {
            Store.User u = c.st.user(peer);
            if (u == null || c.st.blocked(c.me, peer) || !isRequest(c, peer)) continue;
            List<Store.Msg> h = history(c, peer, Long.MAX_VALUE);
            if (!h.isEmpty()) out.add(Shapes.conversationItem(c.st, c.me, u, h.get(0), unread(c, h, peer)));
        }
        return out;
    }

    /** Everyone the caller has exchanged 1:1 messages with. */
    private static List<String> peers(Call c) {
        List<String> peers = new ArrayList<>();
        List<Store.Msg> lasts = new ArrayList<>();
        lasts.addAll(fetch(c, chat -> chat.lastMessages(c.me.id)));
        lasts.addAll(c.st.restMessages);
        for (Store.Msg m : lasts) {
            String peer = c.me.id.equals(m.from) ? m.to : c.me.id.equals(m.to) ? m.from : null;
            if (peer != null && c.st.users.containsKey(peer) && !peers.contains(peer)) peers.add(peer);
        }
        return peers;
    }

    /** A message request: the peer wrote, and the caller neither follows them, nor answered, nor accepted. */
    private static boolean isRequest(Call c, String peer) {
        if (c.me.following.contains(peer) || c.me.acceptedChats.contains(peer)) return false;
        boolean theyWrote = false;
        for (Store.Msg m : history(c, peer, Long.MAX_VALUE)) {
            if (c.me.id.equals(m.from)) return false;
            theyWrote = true;
        }
        return theyWrote;
    }

    private static int unread(Call c, List<Store.Msg> h, String peer) {
        long read = c.me.readChats.getOrDefault(peer, 0L);
        int n = 0;
        for (Store.Msg m : h) if (!c.me.id.equals(m.from) && m.time > read) n++;
        return n;
    }

    /** 1:1 messages before `before`, newest first, after the caller's deletion of the conversation. */
    private static List<Store.Msg> history(Call c, String peer, long before) {
        List<Store.Msg> out = new ArrayList<>();
        out.addAll(fetch(c, chat -> chat.conversation(c.me.id, peer, before == Long.MAX_VALUE ? 0 : before, HISTORY)));
        for (Store.Msg m : c.st.restMessages)
            if (m.time < before && (m.from.equals(c.me.id) && m.to.equals(peer) || m.from.equals(peer) && m.to.equals(c.me.id))) out.add(m);
        long deleted = c.me.deletedChats.getOrDefault(peer, 0L);
        out.removeIf(m -> m.time <= deleted);
        out.sort(Comparator.comparingLong((Store.Msg m) -> -m.time));
        return out.size() > HISTORY ? new ArrayList<>(out.subList(0, HISTORY)) : out;
    }

    /** Room messages before `before`, newest first. */
    private static List<Store.Msg> room(Call c, String id, long before) {
        List<Store.Msg> out = fetch(c, chat -> chat.room(id, before == Long.MAX_VALUE ? 0 : before, HISTORY));
        out.sort(Comparator.comparingLong((Store.Msg m) -> -m.time));
        return out;
    }

    /** Messages from the chat server's archive; none when it is down or its archive unreadable. */
    private static List<Store.Msg> fetch(Call c, java.util.function.Function<ChatServer, List<ChatServer.Message>> query) {
        List<Store.Msg> out = new ArrayList<>();
        if (c.chat() == null) return out;
        try {
            for (ChatServer.Message m : query.apply(c.chat())) out.add(Store.Msg.of(m));
        } catch (IllegalStateException e) {
            System.out.println("[api] chat history not read: " + e.getMessage());
        }
        return out;
    }

    private static Store.Msg last(List<Store.Msg> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Object> messages(Call c, List<Store.Msg> msgs) {
        List<Object> out = new ArrayList<>();
        for (Store.Msg m : msgs) out.add(Shapes.message(c.st, m, c.me));
        return out;
    }

    /** The unread count of an inbox row (ChatConversationItem). */
    static int unread(Map<String, Object> item) {
        return (Integer) ((Map<?, ?>) item.get("conversation")).get("unread_messages");
    }

    /** A message sent through REST (no chat session): kept with the chat traffic. */
    private static String send(Call c) {
        Store.User to = c.st.need(c.req("to_public_user_id"));
        if (c.st.blocked(c.me, to.id)) throw new ApiServer.Fail(2, 2);
        Store.Msg m = new Store.Msg();
        m.id = c.st.id();
        m.from = c.me.id;
        m.to = to.id;
        m.body = c.req("text");
        m.time = System.currentTimeMillis();
        c.st.restMessages.add(m);
        return m.id;
    }

    /** The group named by group_id (open ones; `member` requires the caller in it, else code 2). */
    private static Store.Group group(Call c, boolean member) {
        Store.Group g = c.st.groups.get(c.req("group_id"));
        if (g == null || g.closed) throw new ApiServer.Fail(4);
        if (member && !g.members.contains(c.me.id)) throw new ApiServer.Fail(2);
        return g;
    }

    private static Store.Group admin(Call c) {
        Store.Group g = group(c, true);
        if (!c.me.id.equals(g.admin)) throw new ApiServer.Fail(2);
        return g;
    }

    private static String image(Store.Group g, String media) {
        if (!g.medias.contains(media)) g.medias.add(media);
        return g.mediaId = media;
    }

    /** Invites users to a group (each notified); returns how many were newly invited. */
    private static int invite(Call c, Store.Group g, List<String> ids) {
        int n = 0;
        for (String id : ids) {
            Store.User u = c.st.user(id);
            if (u == null || u.guest || !"user".equals(u.kind) || g.members.contains(id) || c.st.blocked(c.me, id)) continue;
            if (g.members.size() + g.invited.size() >= Shapes.maxMembers(c.st)) break;
            if (g.invited.add(id)) {
                n++;
                groupNote(c, id, 17, g);
            }
        }
        return n;
    }

    private static Object join(Call c, Store.Group g) {
        int state = Shapes.userState(c.st, g, c.me);
        if (state != 0) return state;
        if (g.priv) {
            g.requests.add(c.me.id);
            groupNote(c, g.admin, 18, g);
        } else {
            g.members.add(c.me.id);
            g.invited.remove(c.me.id);
            groupNote(c, g.admin, 39, g);
        }
        return Shapes.userState(c.st, g, c.me);
    }

    private static Store.Post invitationPost(Call c, Store.Group g, String text) {
        Store.Post p = c.st.newPost(c.me, 17);
        p.groupId = g.id;
        p.desc = text == null ? "" : text;
        FeedApi.tag(c, p, p.desc);
        return p;
    }

    private static void groupNote(Call c, String to, int type, Store.Group g) {
        Store.Note n = c.st.note(to, type, c.me);
        if (n != null) n.groupId = g.id;
    }

    /** ChatConversationItem for a group (type 2): the group, its conversation (id, unread count, push setting, last text and time) and last message. */
    private static Map<String, Object> conversation(Call c, Store.Group g, Store.Msg last) {
        long read = c.me.readChats.getOrDefault(g.id, 0L);
        int unread = 0;
        for (Store.Msg m : room(c, g.id, Long.MAX_VALUE)) if (!c.me.id.equals(m.from) && m.time > read) unread++;
        return obj("type", 2, "group", Shapes.groupItem(c.st, g, c.me), "conversation", obj("id", g.id, "unread_messages", unread,
                "send_push_notification", !c.me.mutedGroups.contains(g.id), "last_message", last == null ? "" : Shapes.text(last),
                "last_updated", last == null ? null : Shapes.time(last.time)), "last_message", last == null ? null : Shapes.message(c.st, last, c.me));
    }

    /** GroupRequest: the group, the requesting (or inviting) profile and its profile pictures, newest first. */
    private static Map<String, Object> groupRequest(Call c, Store.Group g, Store.User u) {
        List<String> pictures = new ArrayList<>();
        for (Store.Post p : c.st.posts.values()) if (p.uid.equals(u.id) && p.type == 9 && !p.removed && p.mediaId != null) pictures.add(0, p.mediaId);
        return obj("group", Shapes.groupItem(c.st, g, c.me), "profile", Shapes.profileItem(c.st, u, c.me), "team_id", u.team,
                "extra_images", pictures);
    }

    private static List<Store.User> users(Call c, java.util.Collection<String> ids) {
        List<Store.User> out = new ArrayList<>();
        for (String id : ids) if (c.st.user(id) != null) out.add(c.st.user(id));
        return out;
    }

    /** Open public groups the caller is not in (matching q when given), biggest and friends' first. */
    static List<Store.Group> suggestions(Call c, String q) {
        List<Store.Group> out = new ArrayList<>();
        for (Store.Group g : c.st.groups.values())
            if (!g.closed && g.eventId == null && !g.members.contains(c.me.id) && (q == null ? !g.priv : g.name.toLowerCase(Locale.ROOT).contains(q)))
                out.add(g);
        out.sort(Comparator.comparingInt((Store.Group g) -> {
            int friends = 0;
            for (String m : g.members) if (c.me.following.contains(m)) friends++;
            return -(friends * 1000 + g.members.size());
        }));
        return out;
    }
}
