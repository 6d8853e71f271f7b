/*
 * Holds the connection state of one client session and turns it to and from a JSON string. The
 * state is a random session id, a counter behind the message sequence numbers, the known data
 * centers with their addresses and optional auth keys, the id of the current data center, and
 * optional account, token and dialog data. A new session gets a random id, counter 0 and data
 * center 1. The JSON constructor starts from those defaults and then lets fromJson overwrite
 * whatever keys are present. toJson and fromJson use the same keys, so a string from one restores
 * through the other. updateDataCenters swaps in a new data-center list but keeps the auth keys
 * already held for matching ids.
 */
package com.ixrero.mtproto.service.newnetwork;

import com.ixrero.mtproto.service.newnetwork.other.Stuff;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramSession {
    private static final Logger logger = LoggerFactory.getLogger(TelegramSession.class);

    private long sessionId;
    /**
     * Counts the advancing calls to getSequence; it is not itself a sequence number. The number
     * handed out is derived from it as 2n or 2n+1, and toJson stores the raw counter.
     */
    private int sequence;
    private List<DataCenter> dataCenters;
    /**
     * A data-center id that getCurrentDC matches against DataCenter.id, not an index into
     * dataCenters.
     */
    private int currentDc;

    /**
     * One data center as stored in the session. authKey stays null until it is set; toJson then
     * writes it as a hex string, and fromJson reads it back.
     */
    public static class DataCenter {
        public int id;
        public List<DataCenterAddr> addrs;
        public byte[] authKey;
    }

    public static class DataCenterAddr {
        String hostname;
        String ip;
        int port;
    }

    private Account account;
    private String token;
    private JSONArray dialogs;

    public TelegramSession() {
        sessionId = Stuff.random.nextLong();
        sequence = 0;
        dataCenters = new ArrayList<>();
        currentDc = 1;
    }

    public TelegramSession(String json) {
        this();
        fromJson(json);
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Advancing calls return an odd number and bump the counter, while the others return the even
     * number for the current count. With sequence = 3, getSequence(false) gives 6, and
     * getSequence(true) gives 7 and leaves sequence at 4.
     */
    public int getSequence(boolean advance) {
        return advance ? sequence++ * 2 + 1 : sequence * 2;
    }

    /**
     * res starts as "{}", so a JSONException yields an empty object instead of propagating.
     * Account, token and dialogs are left out when null, and each DataCenter's addrs list must be
     * non-null for the loop.
     */
    public String toJson() {
        String res = "{}";
        try {
            JSONObject json = new JSONObject();
            json.put("session_id", sessionId);
            json.put("sequence", sequence);
            json.put("dc", currentDc);

            JSONArray jsonDcs = new JSONArray();
            for (DataCenter dc : dataCenters) {
                JSONObject jsonDc = new JSONObject();
                jsonDc.put("id", dc.id);
                JSONArray jsonDcAddrs = new JSONArray();
                for (DataCenterAddr addr : dc.addrs) {
                    JSONObject jsonAddr = new JSONObject();
                    jsonAddr.put("hostname", addr.hostname);
                    jsonAddr.put("ip", addr.ip);
                    jsonAddr.put("port", addr.port);
                    jsonDcAddrs.put(jsonAddr);
                }
                jsonDc.put("addrs", jsonDcAddrs);
                if (dc.authKey != null) {
                    jsonDc.put("auth_key", Stuff.encodeHexString(dc.authKey));
                }
                jsonDcs.put(jsonDc);
            }
            json.put("dcs", jsonDcs);

            if (this.account != null) {
                json.put("account", this.account.toJson());
            }

            if (this.token != null) {
                json.put("token", this.token);
            }

            if (this.dialogs != null) {
                json.put("dialogs", this.dialogs);
            }

            res = json.toString();
        } catch (JSONException e) {
        }
        return res;
    }

    /**
     * Each scalar key falls back to the constructor's default when absent. Account, token and
     * dialogs are only overwritten when present, so older values survive a string that lacks them.
     * On a JSONException the method only logs and resets sessionId and sequence, so any field read
     * before the failure keeps its new value.
     */
    public void fromJson(String json) {
        try {
            JSONObject jsonRoot = new JSONObject(json);

            // Session id
            if (jsonRoot.has("session_id")) {
                sessionId = jsonRoot.getLong("session_id");
            } else {
                sessionId = Stuff.random.nextInt();
            }

            // Sequence
            if (jsonRoot.has("sequence")) {
                sequence = jsonRoot.getInt("sequence");
            } else {
                sequence = 0;
            }

            // Current dc
            if (jsonRoot.has("dc")) {
                currentDc = jsonRoot.getInt("dc");
            } else {
                currentDc = 1;
            }

            // Data centers
            if (jsonRoot.has("dcs")) {
                JSONArray jsonDcs = jsonRoot.getJSONArray("dcs");
                // The list is replaced before its entries are parsed. If an entry lacks id, addrs
                // or an address field, the exception leaves only the data centers read before it.
                this.dataCenters = new ArrayList<>(jsonDcs.length());
                for (int i = 0; i< jsonDcs.length(); ++i) {
                    JSONObject jsonDc = jsonDcs.getJSONObject(i);
                    DataCenter dc = new DataCenter();
                    dc.id = jsonDc.getInt("id");
                    JSONArray jsonAddrs = jsonDc.getJSONArray("addrs");
                    dc.addrs = new ArrayList<>(jsonAddrs.length());
                    for (int j = 0; j < jsonAddrs.length(); ++j) {
                        JSONObject jsonAddr = jsonAddrs.getJSONObject(j);
                        DataCenterAddr addr = new DataCenterAddr();
                        addr.hostname = jsonAddr.getString("hostname");
                        addr.ip = jsonAddr.getString("ip");
                        addr.port = jsonAddr.getInt("port");
                        dc.addrs.add(addr);
                    }
                    // An absent auth_key gives null, matching toJson, which omits the key when
                    // authKey is null.
                    dc.authKey = jsonDc.has("auth_key") ? Stuff.decodeHexString(jsonDc.getString("auth_key")) : null;
                    this.dataCenters.add(dc);
                }
            } else {
                this.dataCenters = new ArrayList<>();
            }

            if (jsonRoot.has("account")) {
                this.account = new Account(jsonRoot.getJSONObject("account"));
            }
            if (jsonRoot.has("token")) {
                this.token = jsonRoot.getString("token");
            }
            if (jsonRoot.has("dialogs")) {
                this.dialogs = jsonRoot.getJSONArray("dialogs");
            }
        } catch (JSONException e) {
            logger.error("json exception while parse session", e);
            sessionId = Stuff.random.nextInt();
            sequence = 0;
        }
    }

    public int getCurrentDcId() {
        return this.currentDc;
    }

    /**
     * This is a linear search by id. It returns null when no entry carries currentDc, for example
     * before any data centers are loaded.
     */
    public DataCenter getCurrentDC() {
        for (DataCenter dc : dataCenters) {
            if (dc.id == this.currentDc) {
                return dc;
            }
        }
        return null;
    }

    public DataCenter getDC(int id) {
        for (DataCenter dc : dataCenters) {
            if (dc.id == id) {
                return dc;
            }
        }
        return null;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setCurrentDc(int dc) {
        this.currentDc = dc;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * For each incoming data center the auth key of the old entry with the same id is copied onto
     * the new object. For example, old {1 with key K, 2} and new {1, 3} give {1 with K, 3}, and
     * data center 2 is dropped along with anything it held.
     */
    public void updateDataCenters(List<DataCenter> newDcs) {
        for (DataCenter newDc : newDcs) {
            for (DataCenter oldDc : this.dataCenters) {
                if (newDc.id == oldDc.id) {
                    newDc.authKey = oldDc.authKey;
                    break;
                }
            }
        }
        this.dataCenters = newDcs;
    }

    /**
     * Returns the session's own list, so changes made through it change what toJson writes.
     */
    public List<DataCenter> getDataCenters() {
        return this.dataCenters;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public JSONArray getDialogs() {
        return dialogs;
    }

    public void setDialogs(JSONArray dialogs) {
        this.dialogs = dialogs;
    }
}
