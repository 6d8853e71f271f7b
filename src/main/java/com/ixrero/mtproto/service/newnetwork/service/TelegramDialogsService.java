package com.ixrero.mtproto.service.newnetwork.service;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.OnSuccessListener;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.service.newnetwork.other.MessageCombined;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.adapter.ORMCursor;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one live Dialog per peer and the dialog list built from their top messages. The list is
 * kept across restarts in the session's "dialogs" array, which is read back on first use rather
 * than in the constructor, since the chats and messages services do not exist yet at that point.
 * Every change to the list is posted on the bus as DIALOGS_DATA_CHANGED.
 */
public class TelegramDialogsService {
    private static final Logger logger = LoggerFactory.getLogger(TelegramDialogsService.class);

    private final TelegramClient client;
    private final TelegramSession session;
    private final DatabaseHelper database;

    /**
     * Guarded by itself. It is read from the UI and filter threads and written from the network
     * thread.
     */
    private final Map<Peer, Dialog> dialogs = new HashMap<>();

    /**
     * A dialog whose messages were all removed keeps its Dialog object, since an open screen may
     * still hold it, but is left out of the list until its top message changes. Messages compare
     * by identity here. Guarded by dialogs.
     */
    private final Map<Peer, Message> removedTopMessages = new HashMap<>();

    /**
     * Guarded by dialogs. clear() also sets it, so the old account's saved list is never read
     * back.
     */
    private boolean restored = false;

    public TelegramDialogsService(TelegramClient client, TelegramSession session, DatabaseHelper database) {
        this.client = client;
        this.session = session;
        this.database = database;
    }

    /**
     * Never returns null: an unknown peer gets a new, empty Dialog, which is remembered.
     */
    public Dialog getDialog(Peer peer) {
        synchronized (dialogs) {
            // Restore comes first. restoreDialogs skips peers already in the map, so a Dialog
            // created before it would lose its saved top message.
            restoreDialogs();
            Dialog dialog = dialogs.get(peer);
            if (dialog == null) {
                dialog = createDialog(peer);
            }
            return dialog;
        }
    }

    /**
     * A fresh list of the dialogs that have a top message, newest first.
     */
    public List<Dialog> getDialogs() {
        List<Dialog> list = new ArrayList<>();
        synchronized (dialogs) {
            restoreDialogs();
            for (Dialog dialog : dialogs.values()) {
                if (isListed(dialog)) {
                    list.add(dialog);
                }
            }
        }
        // Sorted outside the lock, since the list is this call's own copy.
        Collections.sort(list);
        return list;
    }

    /**
     * Short messages arrive unsaved and are stored here, after the dialog's cursor exists, so they
     * show once as a virtual element and come back from the table after a restart.
     */
    public void onNewMessage(Message message) {
        Peer peer = message.getPeer();
        // Under the lock throughout, so that a new dialog is listed only once its message shows
        // once.
        synchronized (dialogs) {
            restoreDialogs();
            Dialog dialog = dialogs.get(peer);
            if (dialog == null) {
                dialog = createDialog(peer);
            }
            // A message that already has a row id was stored before it reached here.
            boolean stored = message.getDBId() != null;
            // A cursor built since the row was stored (a dialog created, got or read back in
            // between) already holds it, so the virtual copy is dropped.
            boolean held = stored && holdsRow(dialog, message);
            if (!stored) {
                database.getMessageDAO().create(message);
            }
            // This adds the message as a virtual element. Removing a copy the cursor already holds
            // has to come after the add.
            dialog.addNewMessage(message);
            if (held) {
                dialog.getCursor().removeVirtualElement(message);
            }
        }
        GlobalEventManager.fire(new Event.OnDialogsDataChanged());
    }

    public void markRead(List<Integer> ids) {
        for (Dialog dialog : copyDialogs()) {
            dialog.markRead(ids);
        }
        GlobalEventManager.fire(new Event.OnDialogsDataChanged());
    }

    /**
     * Deletes the rows with these server ids and gives every dialog a fresh cursor, leaving the
     * old one to an open chat until it is told. Unsaved virtual messages are kept; a removed top
     * message is replaced by the newest remaining one.
     */
    public void removeMessages(List<Integer> ids) {
        // Nothing is deleted or refreshed, and no event is fired.
        if (ids.isEmpty()) {
            return;
        }
        RuntimeExceptionDao<Message, Integer> messageDAO = database.getMessageDAO();
        try {
            DeleteBuilder<Message, Integer> deleteBuilder = messageDAO.deleteBuilder();
            // Server ids are matched, not row ids. If the delete fails, it is only logged and the
            // dialogs are still refreshed.
            deleteBuilder.where().in("message_id", ids);
            int deleted = deleteBuilder.delete();
            logger.debug("deleted {} messages", deleted);
        } catch (SQLException e) {
            logger.error("delete messages exception", e);
        }
        // Cached objects of the deleted rows must not come back through queryForId or a new
        // cursor.
        messageDAO.clearObjectCache();

        for (Dialog dialog : copyDialogs()) {
            // The fresh cursor has no virtual rows; stored messages come back from the table, the
            // unsaved ones are added again.
            List<Message> unsaved = new ArrayList<>();
            for (Message message : dialog.getCursor().getVirtualElements()) {
                // A virtual message with no server id cannot be among the deleted ones, so it is
                // always kept.
                if (message.getDBId() == null && (message.getMessageId() == null || !ids.contains(message.getMessageId()))) {
                    unsaved.add(message);
                }
            }
            // The virtual elements must be collected before this, since refresh replaces the
            // cursor.
            dialog.refresh();
            for (Message message : unsaved) {
                dialog.getCursor().addVirtualElement(message);
            }

            MessageCombined topMessage = dialog.getTopMessage();
            if (topMessage != null && topMessage.getMessage().getMessageId() != null
                    && ids.contains(topMessage.getMessage().getMessageId())) {
                // The last position of the fresh cursor may be one of the unsaved messages
                // re-added above.
                Message newest = getNewestMessage(dialog);
                if (newest == null) {
                    // The top message is remembered so isListed hides the dialog until
                    // setTopMessage gives it another message object.
                    topMessage.setUnread(0);
                    synchronized (dialogs) {
                        removedTopMessages.put(dialog.getPeer(), topMessage.getMessage());
                    }
                } else {
                    int unread = topMessage.getUnread();
                    // Only an unread incoming top message counted towards unread. For example, 3
                    // becomes 2, and the count never goes below 0.
                    if (topMessage.getMessage().getState() == Message.State.INPUT_UNREAD && unread > 0) {
                        unread--;
                    }
                    dialog.setTopMessage(newest, unread);
                }
            }
        }
        GlobalEventManager.fire(new Event.OnDialogsDataChanged());
    }

    /**
     * Empties the conversation's history at the server, then drops its stored messages and the
     * dialog itself.
     */
    public void deleteDialog(final Peer peer) {
        client.submit(TL.makeApicall("messages.deleteHistory")
                .put("peer", client.users.makeInputPeer(peer))
                .put("offset", 0)).setOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(TLObject result) {
                // The server's pts and seq are applied before the local rows go.
                client.updates.processUpdatePtsSeq(result.getInt("pts"), result.getInt("seq"));
                RuntimeExceptionDao<Message, Integer> messageDAO = database.getMessageDAO();
                // Every stored message is loaded and filtered here, so the cost grows with the
                // whole table, not with this peer.
                for (Message message : messageDAO.queryForAll()) {
                    if (message.getPeer().equals(peer)) {
                        messageDAO.delete(message);
                    }
                }
                synchronized (dialogs) {
                    // The Dialog is dropped, not closed. A later getDialog for this peer builds a
                    // new one.
                    dialogs.remove(peer);
                    removedTopMessages.remove(peer);
                }
                GlobalEventManager.fire(new Event.OnDialogsDataChanged());
            }
        });
    }

    /**
     * Forgets every dialog, on log out: the session then saves an empty list, and none of the old
     * account's dialogs is read back.
     */
    public void clear() {
        synchronized (dialogs) {
            dialogs.clear();
            removedTopMessages.clear();
            restored = true;
        }
    }

    public void removeTempMessage(Message message) {
        getDialog(message.getPeer()).removeTempMessage(message);
        GlobalEventManager.fire(new Event.OnDialogsDataChanged());
    }

    /**
     * One object per listed dialog: peer type and id, the top message's row id (when it has one)
     * and the unread count. Before the first read-back the session's own array is still current
     * and is returned as it is.
     */
    public JSONArray toJson() {
        synchronized (dialogs) {
            // Saving before the read-back would otherwise write a list that lacks the entries not
            // yet read.
            if (!restored) {
                return session.getDialogs();
            }
        }
        JSONArray jsonDialogs = new JSONArray();
        for (Dialog dialog : getDialogs()) {
            MessageCombined topMessage = dialog.getTopMessage();
            try {
                JSONObject jsonDialog = new JSONObject();
                jsonDialog.put("peer_type", dialog.getPeer().getType().name());
                jsonDialog.put("peer_id", dialog.getPeer().getUserId());
                // An unsaved top message leaves top_message out. On read-back the newest stored
                // message of the peer is used instead.
                if (topMessage.getMessage().getDBId() != null) {
                    jsonDialog.put("top_message", topMessage.getMessage().getDBId());
                }
                // topMessage is not null here, because getDialogs returns only listed dialogs.
                jsonDialog.put("unread", topMessage.getUnread());
                jsonDialogs.put(jsonDialog);
            } catch (JSONException e) {
                logger.error("dialog to json exception", e);
            }
        }
        return jsonDialogs;
    }

    /**
     * Called under the dialogs lock. The cursor is built at once, before any message of this
     * peer is added as a virtual element, so a stored row is not shown twice.
     */
    private Dialog createDialog(Peer peer) {
        Dialog dialog = new Dialog(client, session, database, peer);
        // Called only to build the cursor now.
        dialog.getCursor();
        dialogs.put(peer, dialog);
        return dialog;
    }

    /**
     * Called under the dialogs lock, once. An entry whose top message row is gone falls back to
     * the newest stored message of that peer, and is skipped if there is none.
     */
    private void restoreDialogs() {
        if (restored) {
            return;
        }
        // This is set before reading, so a failed or partial read is not retried.
        restored = true;
        JSONArray jsonDialogs = session.getDialogs();
        if (jsonDialogs == null) {
            return;
        }
        RuntimeExceptionDao<Message, Integer> messageDAO = database.getMessageDAO();
        for (int i = 0; i < jsonDialogs.length(); i++) {
            try {
                JSONObject jsonDialog = jsonDialogs.getJSONObject(i);
                Peer peer = new Peer(Peer.Type.valueOf(jsonDialog.getString("peer_type")), jsonDialog.getInt("peer_id"));
                // With duplicate entries the first one wins, and a Dialog made earlier is kept as
                // it is.
                if (dialogs.containsKey(peer)) {
                    continue;
                }
                Dialog dialog = createDialog(peer);
                Message topMessage = null;
                if (jsonDialog.has("top_message")) {
                    // queryForId gives null when the row is gone.
                    topMessage = messageDAO.queryForId(jsonDialog.getInt("top_message"));
                }
                if (topMessage == null) {
                    topMessage = getNewestMessage(dialog);
                }
                if (topMessage == null) {
                    logger.debug("no messages left for dialog {}, skipped", peer);
                    // The cursor was built by createDialog, so it is closed before the dialog is
                    // dropped.
                    dialog.getCursor().close();
                    dialogs.remove(peer);
                } else {
                    dialog.setTopMessage(topMessage, jsonDialog.optInt("unread", 0));
                }
            } catch (JSONException e) {
                logger.error("read dialog from session exception", e);
            } catch (IllegalArgumentException e) {
                logger.error("read dialog from session exception", e);
            }
        }
        logger.debug("restored {} dialogs", dialogs.size());
    }

    private Message getNewestMessage(Dialog dialog) {
        ORMCursor<Message> cursor = dialog.getCursor();
        int count = cursor.getCount();
        // Rows run oldest first, so the last position holds the newest message.
        return count == 0 ? null : cursor.getObjectAtPosition(count - 1);
    }

    /**
     * Looks through the cursor's rows, which run oldest first by date, from the newest down to
     * the message's date.
     */
    private boolean holdsRow(Dialog dialog, Message message) {
        ORMCursor<Message> cursor = dialog.getCursor();
        // Old virtual elements come first, then table rows, then new virtual elements. Only the
        // table rows are searched.
        int first = cursor.getOldVirtualElements().size();
        for (int i = cursor.getCount() - cursor.getVirtualElements().size() - 1; i >= first; i--) {
            Message row = cursor.getObjectAtPosition(i);
            // Rows of equal date are still checked. The search stops at the first older one.
            if (row.getDate() < message.getDate()) {
                break;
            }
            if (message.getDBId().equals(row.getDBId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called under the dialogs lock.
     */
    private boolean isListed(Dialog dialog) {
        MessageCombined topMessage = dialog.getTopMessage();
        // Identity, not equals: any new top message object lists the dialog again.
        return topMessage != null && topMessage.getMessage() != removedTopMessages.get(dialog.getPeer());
    }

    /**
     * The copy lets Dialog methods run outside the lock. A dialog added after the copy is missed
     * by that call.
     */
    private List<Dialog> copyDialogs() {
        synchronized (dialogs) {
            restoreDialogs();
            return new ArrayList<>(dialogs.values());
        }
    }
}
