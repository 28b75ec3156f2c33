/*
 * Robolectric tests of ChatActivity's upload: the activity is created with a room id and a file
 * path. While uploading it shows its progress container instead of the footer. It then either
 * stores the bytes in StandIns.images and posts an image message, or shows an error toast; the
 * footer comes back in both cases.
 */
package com.larvalabs.myapps;

import static launch.Launcher.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.larvalabs.myapps.activity.ChatActivity;
import com.larvalabs.myapps.server.ServerUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.StandIns;

public class UploadTest extends AppCase {

    /**
     * Static, so each test gets a fresh room, room.upload1, room.upload2 and so on, even though
     * JUnit makes a new instance per test.
     */
    private static int uploads;

    private String room;
    private File file;

    /**
     * Opens a room's chat with a file of its own to upload.
     */
    private ActivityController<ChatActivity> upload(byte[] bytes) throws Exception {
        room = "room.upload" + ++uploads;
        // Another user's hello comes first, so the image message is the room's second on the
        // server.
        post(otherUser(), room, "hello");
        signIn();
        file = File.createTempFile("upload", ".png");
        Files.write(file.toPath(), bytes);
        Intent intent = new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_ROOM_ID, room).putExtra(ChatActivity.EXTRA_UPLOAD_FILENAME, file.getPath());
        // Only create, so the upload state can be checked before the activity is started; the
        // first test starts it later.
        return Robolectric.buildActivity(ChatActivity.class, intent).create();
    }

    @Test
    public void uploadsFileThenPostsImageMessageWithItsKey() throws Exception {
        byte[] bytes = Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath());
        ActivityController<ChatActivity> controller = upload(bytes);
        ChatActivity chat = controller.get();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.upload_progress_container).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.footer).getVisibility());

        // The same key the app computes; the store keeps the bytes under image-store/ plus that
        // key.
        String key = ServerUtil.getS3KeyForFile(app, file);
        waitUntil(() -> StandIns.images.objects.containsKey("image-store/" + key));
        assertArrayEquals(bytes, StandIns.images.objects.get("image-store/" + key));
        waitUntil(() -> chat.findViewById(R.id.footer).getVisibility() == View.VISIBLE);
        assertEquals("Upload complete", ((TextView) chat.findViewById(R.id.upload_label)).getText().toString());

        controller.start().resume().visible();
        RecyclerView list = chat.findViewById(R.id.list);
        // The server lists messages newest first, so position 0 is the image message.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).isShown());
        // The posted imageUrl joins the store's URL with the path the bytes went to.
        assertEquals(StandIns.images.url() + "/image-store/" + key, StandIns.chat.rooms.get(room).messages.get(1).imageUrl);
    }

    @Test
    public void refusedUploadShowsErrorAndBringsFooterBack() throws Exception {
        long maxObjectBytes = StandIns.images.maxObjectBytes;
        // A 10-byte limit makes the 100-byte upload be refused; the old limit is restored because
        // the store is shared by later tests.
        StandIns.images.maxObjectBytes = 10;
        try {
            ChatActivity chat = upload(new byte[100]).get();
            waitUntil(() -> chat.findViewById(R.id.footer).getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, chat.findViewById(R.id.upload_progress_container).getVisibility());
            // Runs pending main-looper tasks so the toast is recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error uploading: "));
        } finally {
            StandIns.images.maxObjectBytes = maxObjectBytes;
        }
    }
}
