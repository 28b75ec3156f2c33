/*
 * Robolectric tests of ChatRoomsActivity checked against the chat server in StandIns.chat: rooms
 * are filled through post, the activity is opened and its rows are read back as text. openRooms
 * waits for the installed-apps list and then for an exact row count, titles reads each row's first
 * text, and row finds a row's view by that title.
 */
package com.larvalabs.myapps;

import static launch.Launcher.texts;
import static launch.Launcher.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.larvalabs.myapps.activity.ChatActivity;
import com.larvalabs.myapps.activity.ChatRoomsActivity;
import com.larvalabs.myapps.activity.LoginActivity;
import com.larvalabs.myapps.model.JsonUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.ChatServer;
import standin.StandIns;

public class RoomsTest extends AppCase {

    private ChatRoomsActivity openRooms(int count) throws Exception {
        waitUntil(() -> AppChatApplication.getInstance().getInstalledApps() != null);
        ChatRoomsActivity rooms = Robolectric.buildActivity(ChatRoomsActivity.class).setup().get();
        waitUntil(() -> titles(rooms).size() == count);
        return rooms;
    }

    /**
     * The isShown check in the loop condition gives an empty list while the list view is hidden.
     */
    private static List<String> titles(ChatRoomsActivity rooms) {
        RecyclerView list = (RecyclerView) rooms.findViewById(R.id.chat_room_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            titles.add(texts(list.getChildAt(i)).get(0));
        }
        return titles;
    }

    /**
     * A title not on screen gives index -1, for which getChildAt returns null.
     */
    private static View row(ChatRoomsActivity rooms, String title) {
        return ((RecyclerView) rooms.findViewById(R.id.chat_room_list)).getChildAt(titles(rooms).indexOf(title));
    }

    @Test
    public void joinsInstalledAppsAndListsMostNewFirstThenByName() throws Exception {
        JsonUser user = signIn();
        JsonUser other = otherUser();
        List<String> packages = List.of("com.example.weather", app.getPackageName(), "com.example.camera", "com.example.notes");
        // Largest message count among the four rooms before anything is posted.
        int most = packages.stream().mapToInt(this::size).max().getAsInt();
        for (String room : packages) {
            // With most at 3, weather gets 5 messages and the rest 4, so weather alone leads.
            while (size(room) < most + (room.equals("com.example.weather") ? 2 : 1)) {
                post(other, room, "hello");
            }
        }
        ChatRoomsActivity rooms = openRooms(4);

        // Weather leads by its extra message; the tied rooms follow in name order.
        assertEquals(List.of("Weather", "AppChat", "Camera", "Notes"), titles(rooms));
        for (String room : packages) {
            assertTrue(StandIns.chat.rooms.get(room).members.contains(StandIns.chat.users.get(user.username)));
        }
        ChatServer.Room notes = StandIns.chat.rooms.get("com.example.notes");
        // With no seen mark the server counts every message as new, so with most at 3 the row
        // reads 4 messages and 4 NEW.
        assertEquals(List.of("Notes", notes.members.size() + " people, " + (most + 1) + " messages.", (most + 1) + " NEW"), texts(row(rooms, "Notes")));
        assertNotNull(((ImageView) row(rooms, "Notes").findViewById(R.id.icon)).getDrawable());
    }

    private int size(String room) {
        // 0 while the server has no room under that package name.
        return StandIns.chat.rooms.containsKey(room) ? StandIns.chat.rooms.get(room).messages.size() : 0;
    }

    @Test
    public void searchKeepsRoomsStartingWithTextInAnyCase() throws Exception {
        // A package no installed app has becomes a fifth room, hence the count of 5.
        post(signIn(), "org.uninstalled", "hello");
        ChatRoomsActivity rooms = openRooms(5);
        SearchView search = (SearchView) ((Toolbar) rooms.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();

        // Case is ignored; ORG then matches org.uninstalled, titled by its package name and shown
        // with no icon.
        search.setQuery("wE", false);
        waitUntil(() -> titles(rooms).equals(List.of("Weather")));
        search.setQuery("ORG", false);
        waitUntil(() -> titles(rooms).equals(List.of("org.uninstalled")));
        assertNull(((ImageView) row(rooms, "org.uninstalled").findViewById(R.id.icon)).getDrawable());
        search.setQuery("", false);
        waitUntil(() -> titles(rooms).size() == 5);
    }

    @Test
    public void usernameItemOpensLogin() throws Exception {
        signIn();
        ChatRoomsActivity rooms = openRooms(4);
        ((Toolbar) rooms.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.username, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(rooms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowOpensChatAndComingBackRefetches() throws Exception {
        JsonUser user = signIn();
        post(otherUser(), "com.example.camera", "hello");
        ChatRoomsActivity rooms = openRooms(4);
        assertTrue(row(rooms, "Camera").findViewById(R.id.new_messages).isShown());

        row(rooms, "Camera").performClick();
        // The room's package name goes to the chat as EXTRA_ROOM_ID, and the chat is started for a
        // result.
        ShadowActivity.IntentForResult chat = shadowOf(rooms).getNextStartedActivityForResult();
        assertEquals("com.example.camera", chat.intent.getStringExtra(ChatActivity.EXTRA_ROOM_ID));
        // Running the chat screen leads to a seen mark for the room on the server, which is
        // awaited next.
        Robolectric.buildActivity(ChatActivity.class, chat.intent).setup();
        waitUntil(() -> StandIns.chat.users.get(user.username).lastSeenMessageId.containsKey("com.example.camera"));
        // A result with code 0 and an empty intent is enough for the list to refetch and drop the
        // badge.
        shadowOf(rooms).receiveResult(chat.intent, 0, new Intent());
        waitUntil(() -> !row(rooms, "Camera").findViewById(R.id.new_messages).isShown());
    }
}
