/*
 * Runs the client's auth key exchange against a stub server on a free local port. The server's RSA
 * key is accepted only once it is placed in Stuff's private static serverKeys map under its
 * fingerprint. The success case does this by reflection, and stopServer removes it again so no
 * later test sees it.
 */
package com.ixrero.mtproto.service.newnetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrero.mtproto.service.newnetwork.other.RSAServerKey;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.stub.MTProtoStubServer;

import java.lang.reflect.Field;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelegramKeyGeneratorTest {

    private MTProtoStubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        server = new MTProtoStubServer(0).start();
    }

    @After
    public void stopServer() throws Exception {
        serverKeys().remove(server.getFingerprint());
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, RSAServerKey> serverKeys() throws Exception {
        Field field = Stuff.class.getDeclaredField("serverKeys");
        field.setAccessible(true);
        return (Map<String, RSAServerKey>) field.get(null);
    }

    @Test
    public void exchangeGivesTheKeyTheServerDerived() throws Exception {
        String fingerprint = server.getFingerprint();
        serverKeys().put(fingerprint, new RSAServerKey(fingerprint, server.getPublicModulus(), server.getPublicExponent()));

        byte[] key = new TelegramKeyGenerator().generate("127.0.0.1", server.getPort());

        assertEquals(256, key.length);
        // The server stores the key it derived under its key id. Looking that up with the id
        // computed from the client's key shows both sides agree on all 256 bytes.
        assertArrayEquals(key, server.getAuthKey(Stuff.calculateAuthKeyId(key)));
    }

    @Test
    public void unknownServerKeyGivesNull() {
        // The client sends nothing more; the plaintext client's read timeout ends the exchange.
        assertNull(new TelegramKeyGenerator().generate("127.0.0.1", server.getPort()));
    }
}
