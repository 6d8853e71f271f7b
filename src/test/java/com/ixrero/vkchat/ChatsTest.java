/*
 * Drives one group chat through its whole life with client.chats, checking each step in four
 * places: the response event on a shared Recorder, the local chat and dialog caches, the test
 * server's member lists, and the service messages pushed to the OtherUser members. The steps must
 * run in this order because each needs the chat id read from the creation message and the
 * membership left by the step before. The action helper skips pushed messages until the wanted
 * action kind arrives, so a member's earlier, unchecked updates don't break later checks.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.enums.InputPhoneContact;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.objects.FullChat;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A group chat made, read, renamed, given a photo, a member added and removed, and left, through
 * client.chats as the chat screens call it; the members get each step pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /** The next service message action of this kind pushed to the member. */
    private static TLObject action(OtherUser member, String predicate) throws InterruptedException {
        // Each await takes one updateNewMessage off the member's queue, and other kinds are
        // dropped: carol first gets messageActionChatCreate, then messageActionChatEditTitle, so
        // action(carol, "messageActionChatEditTitle") takes both and returns the second.
        TLObject action;
        do {
            action = member.await("updateNewMessage").getObject("message").getObject("action");
        } while (!action.getPredicate().equals(predicate));
        return action;
    }

    @Test
    public void groupChatFromCreateToLeave() throws Exception {
        TelegramClient client = TestApp.client();
        int me = TestApp.signIn(TestApp.newPhone());
        OtherUser bob = new OtherUser(TestApp.newPhone());
        OtherUser carol = new OtherUser(TestApp.newPhone());
        OtherUser dave = new OtherUser(TestApp.newPhone());
        List<InputPhoneContact> contacts = new ArrayList<>();
        for (OtherUser user : Arrays.asList(bob, carol, dave)) {
            contacts.add(new InputPhoneContact(user.id, user.phone, "", ""));
        }
        // All three imports must succeed so that getUser can find bob and carol by id when the
        // chat is made.
        assertEquals(3, client.users.importContactsSync(contacts).size());
        // One Recorder serves every step; each result or await call reads the response of the
        // named event type.
        Recorder recorder = new Recorder();

        client.chats.createChat(Arrays.asList(client.users.getUser(bob.id), client.users.getUser(carol.id)), "Team", Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.CREATE_GROUP_CHAT_RESPONSE));
        // The chat id is known only from the creation message pushed to bob, in its to_id.
        TLObject created = bob.await("updateNewMessage").getObject("message");
        assertEquals("messageActionChatCreate", created.getObject("action").getPredicate());
        int chatId = created.getObject("to_id").getInt("chat_id");
        assertEquals("Team", client.chats.getChat(chatId).getTitle());
        // The new chat must be first in the local dialog list.
        assertEquals(new Peer(Peer.Type.CHAT, chatId), client.dialogs.getDialogs().get(0).getPeer());

        client.chats.getFullChat(chatId, Subscriber.ui(recorder));
        FullChat full = recorder.<Event.OnGetFullChatResponse>await(Event.Type.ON_GET_FULL_CHAT_RESPONSE).getFullChat();
        // Three participants are me, bob and carol; dave joins later.
        assertEquals(3, full.getParticipants().getParticipants().size());
        assertEquals(me, full.getParticipants().getAdminId());
        assertTrue(full.getNotifySettings().isShowPreviews());

        client.chats.editChatTitle(chatId, "Team 2", Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.ON_EDIT_CHAT_TITLE_RESPONSE));
        assertEquals("Team 2", client.chats.getChat(chatId).getTitle());
        assertEquals("Team 2", action(carol, "messageActionChatEditTitle").getString("title"));

        // A real 20x20 JPEG is written to the cache directory so that editChatPhoto has a file to
        // upload.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "team.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        client.chats.editChatPhoto(chatId, jpeg, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.ON_EDIT_CHAT_PHOTO_RESPONSE));
        assertNotNull(client.chats.getChat(chatId).getChatPhoto());
        assertNotNull(action(bob, "messageActionChatEditPhoto").getObject("photo"));
        // A photo whose upload fails is answered too.
        TestApp.server.erring = "upload.saveFilePart";
        try {
            client.chats.editChatPhoto(chatId, jpeg, Subscriber.ui(recorder));
            assertEquals(Result.ERROR, recorder.result(Event.Type.ON_EDIT_CHAT_PHOTO_RESPONSE));
        } finally {
            // Clearing erring in finally keeps a failed assertion from leaving uploads failing for
            // the steps and tests after it.
            TestApp.server.erring = null;
        }

        client.chats.addChatUser(chatId, dave.id, 50, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.ON_ADD_CHAT_USER_RESPONSE));
        // Dave's own add action names him as the added user.
        assertEquals(dave.id, action(dave, "messageActionChatAddUser").getInt("user_id"));
        assertTrue(TestApp.server.getChatMembers(chatId).contains(dave.id));

        client.chats.delChatUser(chatId, dave.id, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.ON_DEL_CHAT_USER_RESPONSE));
        assertFalse(TestApp.server.getChatMembers(chatId).contains(dave.id));

        client.chats.leaveChat(chatId, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.ON_LEAVE_CHAT_RESPONSE));
        assertFalse(TestApp.server.getChatMembers(chatId).contains(me));
        // Bob gets two delete actions, dave's removal and then mine on leaving; each call takes
        // one, so these two checks must stay in this order.
        assertEquals(dave.id, action(bob, "messageActionChatDeleteUser").getInt("user_id"));
        assertEquals(me, action(bob, "messageActionChatDeleteUser").getInt("user_id"));
        for (OtherUser user : Arrays.asList(bob, carol, dave)) {
            user.close();
        }
    }
}
