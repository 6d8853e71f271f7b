package com.ixrero.vkchat;

import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramMTProtoClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.other.RPCResult;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.other.TelegramNetworkSession;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other user of a test: a bare MTProto connection with its own auth key that signs up or in
 * with raw TL calls and collects what the stand-in pushes to it.
 */
class OtherUser extends TelegramMTProtoClient {
    final BlockingQueue<TLObject> pushed = new LinkedBlockingQueue<>();
    final int id;
    final String phone;

    OtherUser(String phone) throws Exception {
        this.phone = phone;
        // A random 256-byte auth key of its own; the server registers it before start, and start
        // is given what addAuthKey returns.
        byte[] key = new byte[256];
        Stuff.random.nextBytes(key);
        start("127.0.0.1", TestApp.server.getPort(), key, TestApp.server.addAuthKey(key), 0,
                new TelegramNetworkSession(new TelegramSession(), true));
        TLObject sent = call(TL.makeApicall("auth.sendCode").put("phone_number", phone).put("sms_type", 0)
                .put("api_id", 0).put("api_hash", "test"));
        // sendCode tells whether the phone already has an account; that picks signIn or signUp,
        // and only signUp takes names.
        boolean registered = sent.getObject("phone_registered").getBoolean();
        TLApicall sign = TL.makeApicall(registered ? "auth.signIn" : "auth.signUp").put("phone_number", phone)
                .put("phone_code_hash", sent.getString("phone_code_hash")).put("phone_code", TestApp.server.getCode(phone));
        if (!registered) {
            // The last name is the phone, so screens show this user as "Other " followed by the
            // phone.
            sign.put("first_name", "Other").put("last_name", phone);
        }
        // call throws on any error, so a failed sign-in fails the constructor and id is never set.
        id = call(sign).getObject("user").getInt("id");
    }

    /** Calls a method and gives its result; an error fails. */
    TLObject call(TLApicall apicall) throws Exception {
        // Waits at most 10 s; get throws on timeout.
        RPCResult result = submit(apicall).get(10, TimeUnit.SECONDS);
        if (result.getResult() != Result.SUCCESS) {
            throw new AssertionError(apicall.getMethod() + ": " + result.getErrorCode() + " " + result.getErrorMessage());
        }
        return result.getObject();
    }

    /** Sends a text to a user (addressed as a contact, which the stand-in accepts for any id). */
    TLObject sendText(int userId, String text) throws Exception {
        return call(TL.makeApicall("messages.sendMessage").put("peer", TL.makeObject("inputPeerContact").put("user_id", userId))
                .put("message", text).put("random_id", Stuff.random.nextLong()));
    }

    /** The next pushed update of this predicate, looked for also inside updates and updateShort; or null. */
    TLObject await(String predicate) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Polls in 100 ms steps so the 10 s deadline is still checked when nothing is pushed.
            TLObject push = pushed.poll(100, TimeUnit.MILLISECONDS);
            if (push == null) {
                continue;
            }
            // A push can be the update itself or a container; updates and updateShort are unpacked
            // one level so either form matches.
            List<TLObject> candidates = new ArrayList<>();
            candidates.add(push);
            if (push.getPredicate().equals("updates")) {
                candidates.addAll(push.getObject("updates").getListObjects());
            } else if (push.getPredicate().equals("updateShort")) {
                candidates.add(push.getObject("update"));
            }
            for (TLObject candidate : candidates) {
                if (candidate.getPredicate().equals(predicate)) {
                    return candidate;
                }
            }
        }
        // null after 10 s. Pushes that were read and did not match are dropped, not kept for a
        // later await.
        return null;
    }

    void close() {
        stop();
    }

    @Override
    protected void onOtherMessage(TLObject result) {
        // Queued for await.
        pushed.add(result);
    }

    @Override
    protected void newSessionCreated() {
    }
}
