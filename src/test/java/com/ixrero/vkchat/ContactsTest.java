/*
 * Signs in a new user and runs client.users.importContactsSync with two phone contacts, checking
 * that only the number owned by a server user comes back and is stored locally as a contact. It
 * then blocks and unblocks that user, checking both TestApp.server's record and the list returned
 * by getBlocked. Recorder collects the events delivered through Subscriber.ui, and await returns
 * the one of the given type.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.enums.InputPhoneContact;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.vk.objects.ContactBlocked;
import com.ixrero.mtproto.vk.objects.ImportedContact;
import com.ixrero.mtproto.vk.persistence.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Importing contacts by phone, the blocked list, blocking and unblocking, through client.users.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void importsContactsAndBlocksAndUnblocks() throws Exception {
        TelegramClient client = TestApp.client();
        int me = TestApp.signIn(TestApp.newPhone());
        OtherUser alice = new OtherUser(TestApp.newPhone());
        alice.close();

        // Client ids 7 and 8 tag the two requests; only 7, Alice's number, has a server user, so
        // one import comes back carrying that id.
        List<ImportedContact> imported = client.users.importContactsSync(Arrays.asList(
                new InputPhoneContact(7L, alice.phone, "Alice", "A"),
                new InputPhoneContact(8L, TestApp.newPhone(), "Nobody", "")));
        assertEquals(1, imported.size());
        assertEquals(alice.id, imported.get(0).getUserId());
        assertEquals(7L, imported.get(0).getClientId());
        // The import stores Alice locally as CONTACT with the number it was imported by.
        User stored = client.users.getUser(alice.id);
        assertEquals(User.Type.CONTACT, stored.getType());
        assertEquals(alice.phone, stored.getPhone());

        Recorder recorder = new Recorder();
        client.users.blockUser(alice.id, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.<Event.OnBlockUserResponse>await(Event.Type.BLOCK_USER_RESPONSE).getResult());
        // The server record is checked alongside the client's event, so a reply not backed by the
        // server would fail here.
        assertEquals(Collections.singleton(alice.id), TestApp.server.getBlocked(me));
        List<ContactBlocked> blocked = new ArrayList<>();
        client.users.getBlocked(Subscriber.ui(recorder), 0, 100, blocked);
        // The assertion reads the list carried by the event, not the list passed into getBlocked.
        List<ContactBlocked> listed = recorder.<Event.OnGetBlockedResponse>await(Event.Type.GET_BLOCKED_RESPONSE).getBlocked();
        assertEquals(1, listed.size());
        assertEquals(alice.id, listed.get(0).getUserId());

        client.users.unblockUser(alice.id, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.<Event.OnUnblockUserResponse>await(Event.Type.UNBLOCK_RESPONSE).getResult());
        assertTrue(TestApp.server.getBlocked(me).isEmpty());
        // A new list is passed the second time, so the empty result cannot depend on what the
        // first call collected.
        client.users.getBlocked(Subscriber.ui(recorder), 0, 100, new ArrayList<ContactBlocked>());
        assertTrue(recorder.<Event.OnGetBlockedResponse>await(Event.Type.GET_BLOCKED_RESPONSE).getBlocked().isEmpty());
    }
}
