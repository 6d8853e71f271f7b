/*
 * Holds a user id, an expiry value and four update counters, and round-trips all six through a
 * JSON object under fixed keys. The JSON constructor reads every key with getInt, so a document
 * lacking any one of them throws JSONException instead of defaulting to zero. The two-int
 * constructor leaves pts, date, seq and unreadCount at zero until setState or the single setters
 * fill them.
 */
package com.ixrero.mtproto.service.newnetwork;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user and the update state (pts, date, seq, unread count) that the server last
 * gave; kept inside session.json.
 */
public class Account {
    private int id;
    private int expires;
    private int pts;
    private int date;
    private int seq;
    private int unreadCount;

    public Account(int id, int expires) {
        this.id = id;
        this.expires = expires;
    }

    /**
     * The key names here must match those written by toJson, so any object that toJson produced
     * reads back with all six values intact.
     */
    public Account(JSONObject json) throws JSONException {
        id = json.getInt("id");
        expires = json.getInt("expires");
        pts = json.getInt("pts");
        date = json.getInt("date");
        seq = json.getInt("seq");
        unreadCount = json.getInt("unread_count");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("expires", expires);
        json.put("pts", pts);
        json.put("date", date);
        json.put("seq", seq);
        json.put("unread_count", unreadCount);
        return json;
    }

    public int getId() {
        return id;
    }

    public int getPts() {
        return pts;
    }

    public void setPts(int pts) {
        this.pts = pts;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * This sets all four counters in one call. unreadCount has no single setter or getter, so this
     * method and the JSON constructor are the only places that write it.
     */
    public void setState(int pts, int date, int seq, int unreadCount) {
        this.pts = pts;
        this.date = date;
        this.seq = seq;
        this.unreadCount = unreadCount;
    }
}
