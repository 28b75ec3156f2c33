package com.larvalabs.myapps;

import static launch.Launcher.texts;
import static launch.Launcher.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.myapps.activity.ChatActivity;
import com.larvalabs.myapps.model.JsonUser;
import com.larvalabs.myapps.util.Util;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import standin.ChatServer;
import standin.StandIns;

public class ChatTest extends AppCase {

    /**
     * Static, so the numbering keeps going from test to test within a run and no two tests share a
     * room.
     */
    private static int rooms;

    private String room;
    private JsonUser other;
    private JsonUser me;
    private ActivityController<ChatActivity> controller;

    /**
     * Opens a room of its own for each test, with the given messages from another phone in it.
     */
    private ChatActivity openChat(String... messages) throws Exception {
        // The pre-increment makes the first room "room.test1".
        room = "room.test" + ++rooms;
        other = otherUser();
        for (String message : messages) {
            post(other, room, message);
        }
        me = signIn();
        controller = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_ROOM_ID, room)).setup();
        ChatActivity chat = controller.get();
        // Waits both for every seeded message and for at least one laid-out child, so row() can
        // find view holders afterwards.
        waitUntil(() -> list(chat).getAdapter().getItemCount() == messages.length && list(chat).getChildCount() > 0);
        return chat;
    }

    private static RecyclerView list(ChatActivity chat) {
        return chat.findViewById(R.id.list);
    }

    private static View row(ChatActivity chat, int position) {
        RecyclerView.ViewHolder holder = list(chat).findViewHolderForAdapterPosition(position);
        // Null when nothing is laid out at that position, for example when it is scrolled off
        // screen.
        return holder == null ? null : holder.itemView;
    }

    private List<ChatServer.Message> serverMessages() {
        return StandIns.chat.rooms.get(room).messages;
    }

    private ShadowAlertDialog menuOf(ChatActivity chat, int position) {
        // Tapping a row is expected to open a menu dialog; the most recent alert dialog is taken
        // as that menu.
        row(chat, position).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showsRoomMarksSeenAndPollsWhileStarted() throws Exception {
        ChatActivity chat = openChat("first", "second");
        assertEquals(room, ((TextView) chat.findViewById(R.id.app_name)).getText().toString());
        ChatServer.Message second = serverMessages().get(1);
        // Texts in layout order: the sender's name, the message's date formatted as the app
        // formats it, "0", then the message text.
        assertEquals(List.of(other.username, Util.formatSmartDate(app, new DateTime(second.createDate)).toString(), "0", "second"), texts(row(chat, 0)));
        assertEquals("first", texts(row(chat, 1)).get(3));
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.image).getVisibility());
        // The server is expected to record the newest shown message as the last one this user has
        // seen in the room.
        assertEquals(second.id, (long) StandIns.chat.users.get(me.username).lastSeenMessageId.get(room));

        post(other, room, "third");
        waitUntil(() -> texts(row(chat, 0)).contains("third"));
        // After stop, "fourth" must not reach the list: 2.5 seconds later the count is still 3
        // (first, second, third), which shows that polling stops along with the activity.
        controller.stop();
        post(other, room, "fourth");
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list(chat).getAdapter().getItemCount());
    }

    @Test
    public void headerShowsInstalledAppAndLaunchesIt() throws Exception {
        signIn();
        // The ":sync" suffix is expected to be dropped, giving the "com.example.notes" package and
        // therefore the header "Notes Chat".
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_ROOM_ID, "com.example.notes:sync")).setup().get();
        assertEquals("Notes Chat", ((TextView) chat.findViewById(R.id.app_name)).getText().toString());
        assertNotNull(((ImageView) chat.findViewById(R.id.app_icon)).getDrawable());

        // The header tap should start the package's launch intent, which resolves through the
        // filter that Phone installs.
        chat.findViewById(R.id.header).performClick();
        Intent launched = shadowOf(chat).getNextStartedActivity();
        assertEquals("com.example.notes", launched.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
    }

    @Test
    public void sendButtonEnterAndDonePostShowAndClear() throws Exception {
        ChatActivity chat = openChat("hello");
        EditText editor = chat.findViewById(R.id.editor);
        // DONE on an empty editor must post nothing; the final count of 4 is the seed plus the
        // three sent texts.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editor.setText("by button");
        chat.findViewById(R.id.send).performClick();
        // The editor clears as soon as the message is sent, before the server has answered.
        assertEquals("", editor.getText().toString());
        editor.setText("by enter");
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editor.setText("by done");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("", editor.getText().toString());
        // Messages sent later sit nearer the top: "by done" is row 0 and "by button" is row 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("by done", texts(row(chat, 0)).get(3));
        assertEquals("by enter", texts(row(chat, 1)).get(3));
        assertEquals("by button", texts(row(chat, 2)).get(3));
        assertEquals(4, list(chat).getAdapter().getItemCount());
        waitUntil(() -> serverMessages().size() == 4);
        // Index 0 is the seed from the other user; indexes 1 to 3 must all carry this user's name.
        for (ChatServer.Message message : serverMessages().subList(1, 4)) {
            assertEquals(me.username, message.user.username);
        }
    }

    @Test
    public void nameTapAndFirstItemMention() throws Exception {
        ChatActivity chat = openChat("hello");
        EditText editor = chat.findViewById(R.id.editor);
        row(chat, 0).findViewById(R.id.username).performClick();
        // Tapping a name adds "@name " to the editor, and menu item 0 adds another mention after
        // the first instead of replacing it.
        assertEquals("@" + other.username + " ", editor.getText().toString());
        menuOf(chat, 0).clickOnItem(0);
        assertEquals("@" + other.username + " @" + other.username + " ", editor.getText().toString());
    }

    @Test
    public void flagIsSentWhenSnackbarGoesWithoutUndo() throws Exception {
        ChatActivity chat = openChat("hello");
        ShadowAlertDialog menu = menuOf(chat, 0);
        // A message from another user offers two menu items; item 1 flags it.
        assertEquals(2, menu.getItems().length);
        menu.clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
        assertEquals("Message flagged", snackbar.getText().toString());
        assertEquals("Undo", snackbar.getActionLabel().toString());
        // While the snackbar shows, the flag has not been sent yet, which leaves room for Undo;
        // idling for ten seconds lets the snackbar end, and only then does the flag reach the
        // server.
        assertTrue(serverMessages().get(0).flags.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> !serverMessages().get(0).flags.isEmpty());
    }

    @Test
    public void ownMessagesAloneCanBeDeleted() throws Exception {
        ChatActivity chat = openChat("hello");
        ((EditText) chat.findViewById(R.id.editor)).setText("mine");
        chat.findViewById(R.id.send).performClick();
        waitUntil(() -> serverMessages().size() == 2);
        post(other, room, "later");
        waitUntil(() -> list(chat).getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is "later" from the other user and has two items; row 1 is this user's "mine" and
        // also has a third item, Delete.
        assertEquals(2, menuOf(chat, 0).getItems().length);
        ShadowAlertDialog menu = menuOf(chat, 1);
        assertEquals("Delete", menu.getItems()[2].toString());
        menu.clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Message deleted", SnackbarManager.getCurrentSnackbar().getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The delete reaches the server once the snackbar has timed out, leaving "hello" as row 1
        // beneath "mine".
        waitUntil(() -> serverMessages().size() == 2 && list(chat).getAdapter().getItemCount() == 2);
        assertEquals("hello", texts(row(chat, 1)).get(3));
    }

    @Test
    public void starLikesAMessageOnce() throws Exception {
        ChatActivity chat = openChat("hello");
        ImageView star = row(chat, 0).findViewById(R.id.starIcon);
        assertEquals(R.drawable.ic_star_normal, shadowOf(star.getDrawable()).getCreatedFromResId());
        row(chat, 0).findViewById(R.id.star_container).performClick();
        // A second tap must not undo the like: the count stays at 1 with the filled star.
        row(chat, 0).findViewById(R.id.star_container).performClick();
        assertEquals(R.drawable.ic_star_fill, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("1", ((TextView) row(chat, 0).findViewById(R.id.star_count)).getText().toString());

        waitUntil(() -> serverMessages().get(0).likes.size() == 1);
        post(other, room, "again");
        waitUntil(() -> list(chat).getAdapter().getItemCount() == 2 && row(chat, 1) != null);
        // After a newer post pushes it to row 1, the liked message is drawn again with its like
        // intact, and tapping it still leaves the count at 1.
        assertEquals("1", ((TextView) row(chat, 1).findViewById(R.id.star_count)).getText().toString());
        assertEquals(R.drawable.ic_star_fill, shadowOf(((ImageView) row(chat, 1).findViewById(R.id.starIcon)).getDrawable()).getCreatedFromResId());
        row(chat, 1).findViewById(R.id.star_container).performClick();
        assertEquals("1", ((TextView) row(chat, 1).findViewById(R.id.star_count)).getText().toString());
    }

    @Test
    public void newMessageFollowedAtBottomAndNoticedWhenScrolledUp() throws Exception {
        String[] messages = new String[30];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = "message " + i;
        }
        ChatActivity chat = openChat(messages);
        LinearLayoutManager layout = (LinearLayoutManager) list(chat).getLayoutManager();
        post(other, room, "at bottom");
        waitUntil(() -> list(chat).getAdapter().getItemCount() == 31);
        shadowOf(Looper.getMainLooper()).idle();
        // While the newest message is at the top, a new post keeps the list there and no "New
        // messages" snackbar appears.
        assertEquals(0, layout.findFirstVisibleItemPosition());
        assertFalse(newMessagesNoticed());

        // Scrolling to position 30 moves away from the newest message, so the next post is
        // expected to be announced and not followed.
        list(chat).scrollToPosition(30);
        shadowOf(Looper.getMainLooper()).idle();
        post(other, room, "scrolled up");
        waitUntil(this::newMessagesNoticed);
        Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
        assertEquals("Show", snackbar.getActionLabel().toString());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // Pressing the snackbar's "Show" action is expected to scroll back to position 0.
        snackbar.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, layout.findFirstVisibleItemPosition());
        assertFalse(texts(row(chat, 0)).isEmpty());
    }

    /**
     * True only while a snackbar reading "New messages" is showing.
     */
    private boolean newMessagesNoticed() {
        Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
        return snackbar != null && snackbar.isShowing() && snackbar.getText().toString().equals("New messages");
    }
}
