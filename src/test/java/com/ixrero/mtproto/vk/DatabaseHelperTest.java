/*
 * Round-trips rows through the DAOs of DatabaseHelper and checks them. The first test stores a
 * user, a chat and a message whose peer and content, including geo media, are kept in serialized
 * form. It then clears the DAO object caches and compares what the queries read back. The second
 * test checks that clearDatabase leaves no auth key for a later query.
 */
package com.ixrero.mtproto.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrero.mtproto.vk.persistence.AuthKey;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;
import com.ixrero.mtproto.vk.persistence.serializable.MessageContent;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.math.BigInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void storesAndReadsBackUserChatAndMessage() {
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        try {
            User user = new User();
            user.setId(7);
            user.setType(User.Type.CONTACT);
            user.setFirstName("Ann");
            user.setPhone("79990001122");
            // A negative access hash checks that the sign of the long survives storage.
            user.setAccessHash(-5L);
            db.getUserDAO().create(user);

            Chat chat = new Chat();
            chat.setId(3);
            chat.setTitle("Friends");
            db.getChatDAO().create(chat);

            MessageContent content = new MessageContent();
            content.setMessage("here");
            content.setMedia(new MessageMedia(new GeoPoint(37.6, 55.7)));
            Message message = new Message();
            message.setMessageId(100);
            message.setFromId(7);
            // The peer is stored in serialized form and is compared with equals after it is read
            // back.
            message.setToId(new Peer(Peer.Type.CHAT, 3));
            message.setType(Message.Type.MESSAGE);
            message.setState(Message.State.INPUT_UNREAD);
            message.setContent(content);
            db.getMessageDAO().create(message);
            // Drops any cached instances, so the queries below build their objects from the stored
            // rows instead of returning the ones just created.
            db.getUserDAO().clearObjectCache();
            db.getMessageDAO().clearObjectCache();

            User readUser = db.getUserDAO().queryForId(7);
            assertEquals(User.Type.CONTACT, readUser.getType());
            assertEquals("Ann", readUser.getFirstName());
            assertEquals("79990001122", readUser.getPhone());
            assertEquals(-5L, readUser.getAccessHash());
            assertEquals("Friends", db.getChatDAO().queryForId(3).getTitle());

            // The message is looked up by its generated DB id, not by its message id 100.
            Message read = db.getMessageDAO().queryForId(message.getDBId());
            assertEquals(new Peer(Peer.Type.CHAT, 3), read.getToId());
            assertEquals(Integer.valueOf(100), read.getMessageId());
            assertEquals(Message.State.INPUT_UNREAD, read.getState());
            assertEquals("here", read.getContent().getMessage());
            assertEquals(content.getMedia(), read.getContent().getMedia());
            // The point was built as (37.6, 55.7) and its latitude reads 55.7, so the constructor
            // takes the latitude second; the delta of 0 demands an exact match.
            assertEquals(55.7, read.getContent().getMedia().getGeo().getLat(), 0);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void clearedDatabaseLeavesNoCachedRows() {
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        try {
            AuthKey key = new AuthKey(BigInteger.valueOf(12345), 1);
            db.getAuthKeyDAO().create(key);
            db.clearDatabase();
            // The query must miss even though the key was created through this same DAO, so
            // clearing the database must also drop cached objects.
            assertNull(db.getAuthKeyDAO().queryForId(key.getId()));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
