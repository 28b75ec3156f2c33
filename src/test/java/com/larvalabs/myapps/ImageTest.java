/*
 * Tests how images in chat messages are shown and how FullScreenImageActivity behaves. png writes
 * a blank square PNG of the given side to a temp file, and shownWidth reads the width of the
 * bitmap that an ImageView shows, or 0 when it shows none. Because every image differs in size,
 * the tests tell which one is on screen by its width: 20 for the posted image, 10 for the
 * thumbnail and 200 for the full image.
 */
package com.larvalabs.myapps;

import static launch.Launcher.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;

import com.larvalabs.myapps.activity.ChatActivity;
import com.larvalabs.myapps.activity.FullScreenImageActivity;
import com.larvalabs.myapps.model.JsonUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.StandIns;

public class ImageTest extends AppCase {

    private static File png(int size) throws Exception {
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int shownWidth(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void tappedImageShowsThumbnailThenFullImageAndClosesOnTap() throws Exception {
        JsonUser other = otherUser();
        post(other, "room.image", "hello");
        StandIns.images.objects.put("image-store/" + other.username + "-shot.png", Files.readAllBytes(png(20).toPath()));
        // Sent without joinRooms, because the post above has already joined this user to the room.
        call("/application/postMessage?username=" + other.username + "&accessToken=" + other.accessToken + "&packageName=room.image&imageKey=" + other.username + "-shot.png", "");
        signIn();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_ROOM_ID, "room.image")).setup().get();
        RecyclerView list = chat.findViewById(R.id.list);
        // The image message is newest, so the wait is for row 0 to show the 20-pixel bitmap.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null
                && shownWidth((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image)) == 20);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).getVisibility());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        Intent tapped = shadowOf(chat).getNextStartedActivity();
        String url = StandIns.images.url() + "/image-store/" + other.username + "-shot.png";
        assertEquals(url, tapped.getStringExtra(FullScreenImageActivity.EXTRA_IMAGE_URL));
        // For a posted image both extras are expected to hold the same store URL: the store's base
        // URL, "/image-store/" and the key.
        assertEquals(url, tapped.getStringExtra(FullScreenImageActivity.EXTRA_THUMBNAIL_URL));

        // Swapping in local files of 10 and 200 pixels lets the waits below tell the thumbnail
        // from the full image.
        tapped.putExtra(FullScreenImageActivity.EXTRA_THUMBNAIL_URL, "file://" + png(10));
        tapped.putExtra(FullScreenImageActivity.EXTRA_IMAGE_URL, "file://" + png(200));
        FullScreenImageActivity screen = Robolectric.buildActivity(FullScreenImageActivity.class, tapped).setup().get();
        ImageView image = screen.findViewById(R.id.image);
        waitUntil(() -> shownWidth(image) == 10);
        // The phone's window ends the shared element's enter transition.
        Transition enter = screen.getWindow().getSharedElementEnterTransition();
        ReflectionHelpers.callInstanceMethod(enter, "start");
        ReflectionHelpers.callInstanceMethod(enter, "end");
        // The full image replaces the thumbnail only once the transition has ended.
        waitUntil(() -> shownWidth(image) == 200);
        image.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void missingUrlClosesAtOnce() throws Exception {
        // Only the image URL is given, with no thumbnail URL, and the activity is expected to be
        // finishing straight after setup.
        Intent intent = new Intent(app, FullScreenImageActivity.class).putExtra(FullScreenImageActivity.EXTRA_IMAGE_URL, "file://" + png(10));
        assertTrue(Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get().isFinishing());
    }
}
