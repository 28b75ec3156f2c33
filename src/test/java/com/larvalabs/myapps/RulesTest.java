/*
 * Checks, with no screen, of ChatAdapter's reporting of added messages, AppUtil's trimming of
 * package names and Util's smart date text.
 */
package com.larvalabs.myapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.larvalabs.myapps.adapter.ChatAdapter;
import com.larvalabs.myapps.model.JsonMessage;
import com.larvalabs.myapps.model.JsonUser;
import com.larvalabs.myapps.util.AppUtil;
import com.larvalabs.myapps.util.Util;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class RulesTest extends AppCase {

    @Test
    public void adapterReportsOnlyMessagesItDidNotHoldAndLocalEchoMatchesServerCopy() {
        ChatAdapter adapter = new ChatAdapter(app);
        List<String> reports = new ArrayList<>();
        adapter.setItemListener((position, message) -> reports.add(position + " " + message.message));
        JsonUser me = new JsonUser("me", true);
        JsonMessage echo = new JsonMessage(me, "hi", new Date());
        adapter.addEntity(0, echo);
        JsonMessage serverCopy = new JsonMessage(me, "hi", new Date());
        serverCopy.id = 5;
        // The echo, which has no id, counts as equal to the server copy with id 5, so a hash set
        // holding the copy contains it.
        assertTrue(new HashSet<>(List.of(serverCopy)).contains(echo));
        adapter.setData(List.of(serverCopy));
        JsonMessage reply = new JsonMessage(new JsonUser("you", true), "hi", new Date());
        reply.id = 6;
        adapter.setData(List.of(reply, serverCopy));
        adapter.setData(List.of(reply, serverCopy));

        // Only the first add is reported, at position 0; none of the three setData calls adds a
        // report.
        assertEquals(List.of("0 hi"), reports);
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void roomIdsStandForBarePackageNames() {
        // The colon and what follows it are dropped; a name without a colon comes back as is.
        assertEquals("com.example.notes", AppUtil.cleanAppPackageName("com.example.notes:sync"));
        assertEquals("com.example.notes", AppUtil.cleanAppPackageName("com.example.notes"));
    }

    @Test
    public void smartDateShowsTimeForTodayElseDate() {
        DateTime today = new DateTime().withTime(15, 4, 0, 0);
        // A time today shows as a clock time, with U+202F, a narrow no-break space, before PM;
        // another day shows the date.
        assertEquals("3:04\u202fPM", Util.formatSmartDate(app, today).toString());
        assertEquals("Mar 2, 2024", Util.formatSmartDate(app, new DateTime(2024, 3, 2, 15, 4)).toString());
    }
}
