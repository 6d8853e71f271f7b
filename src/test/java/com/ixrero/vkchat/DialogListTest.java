package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrero.vkchat.activity.DialogListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The conversation list of a signed-in user, as others write to them.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogListTest {
    private ListView chats;

    /** The texts of each row on screen, top first. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < chats.getChildCount(); i++) {
            rows.append(Screens.texts(chats.getChildAt(i))).append(' ');
        }
        return rows.toString();
    }

    /** Whether exactly these rows show, top first, each with this text. */
    private boolean showRows(String... rows) {
        if (chats.getChildCount() != rows.length) {
            return false;
        }
        for (int i = 0; i < rows.length; i++) {
            if (!Screens.texts(chats.getChildAt(i)).contains(rows[i])) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void listShowsNewestFirstRefreshesFiltersAndDeletes() throws Exception {
        Screens.preload();
        int me = TestApp.signIn(TestApp.newPhone());
        String annPhone = TestApp.newPhone();
        String bobPhone = TestApp.newPhone();
        OtherUser ann = new OtherUser(annPhone);
        OtherUser bob = new OtherUser(bobPhone);
        int annFirst = ann.sendText(me, "Hi from Ann").getInt("id");
        Thread.sleep(1100);
        bob.sendText(me, "Hi from Bob");

        DialogListActivity list = Robolectric.buildActivity(DialogListActivity.class).setup().get();
        chats = (ListView) list.findViewById(R.id.chats_list);
        assertTrue(rows(), Recorder.until(() -> showRows("Hi from Bob", "Hi from Ann"), 10000));
        assertTrue(rows(), rows().contains("Other " + bobPhone));

        Thread.sleep(1100);
        ann.sendText(me, "Ann again");
        assertTrue(rows(), Recorder.until(() -> showRows("Ann again", "Hi from Bob"), 10000));

        EditText search = (EditText) list.findViewById(R.id.chats_search);
        search.setText(bobPhone);
        assertTrue(rows(), Recorder.until(() -> showRows("Other " + bobPhone), 5000));
        search.setText("");
        assertTrue(rows(), Recorder.until(() -> showRows("Ann again", "Hi from Bob"), 5000));

        chats.getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Delete", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        assertTrue(rows(), Recorder.until(() -> showRows("Hi from Bob"), 10000));
        assertFalse(TestApp.server.getMessages(me).contains(annFirst));
        ann.close();
        bob.close();
    }
}
