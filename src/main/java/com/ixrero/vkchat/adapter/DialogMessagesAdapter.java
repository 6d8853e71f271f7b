/*
 * Feeds a ListView with the messages of one dialog, reading rows from the dialog's cursor plus the
 * snapshot taken in notifyDataSetChanged, and refreshes that snapshot whenever the dialog
 * dispatches DIALOGS_DATA_CHANGED to it. While rows are drawn, getView asks the dialog for an
 * older page once a row near the top appears, and picks one of seven view classes by message kind.
 * A click builds a popup menu of forward, copy, delete and profile actions for the row. Selected
 * rows are tracked by list position in a sparse boolean array for multi-select.
 */
package com.ixrero.vkchat.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.adapter.ORMCursor;
import com.ixrero.mtproto.vk.persistence.serializable.MessageAction;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.UserProfileViewActivity;
import com.ixrero.vkchat.adapter.menu.PopupMenuItem;
import com.ixrero.vkchat.view.MessageContactViewIn;
import com.ixrero.vkchat.view.MessageContactViewOut;
import com.ixrero.vkchat.view.MessageMediaInView;
import com.ixrero.vkchat.view.MessageMediaOutView;
import com.ixrero.vkchat.view.MessageServiceView;
import com.ixrero.vkchat.view.MessageTextViewIn;
import com.ixrero.vkchat.view.MessageTextViewOut;
import com.ixrero.vkchat.view.MessageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Adapter for listing messages in dialog
 * Implements mechanism for element selection in list
 */
public class DialogMessagesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, EventDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(DialogMessagesAdapter.class);
    /**
     * Tags of the popup menu items, matched in the menu's click switch; TAG_NAME items also carry
     * a user id in their meta field.
     */
    private static final int TAG_FORWARD = 20, TAG_COPY = 30, TAG_DELETE=40, TAG_NAME=50;
    private Peer peer;
    private Activity context;
    private TelegramClient telegramClient;
    /**
     * Keeps at most one loadMore request pending; loadMoreReceived or a DIALOGS_DATA_CHANGED event
     * re-arms it.
     */
    private boolean loadMoreSended = false;
    private Dialog dialog;
    private ORMCursor<Message> cursor;
    /**
     * What the list reads is taken when the adapter is notified on the UI thread: the dialog's
     * cursor, the row count, the number of older rows and a copy of the newest (virtual) rows.
     * Messages join the cursor on the network thread before the notice, new ones at its end and
     * older pages at its start; newest rows leave it there too, and a deletion gives the dialog a
     * fresh cursor.
     */
    private int count, oldCount;
    private List<Message> newest;
    /**
     * Keyed by list position, not message id, and holds only true entries because selectView
     * deletes a position when it is deselected.
     */
    private SparseBooleanArray mSelectedItemsIds;


    /**
     * notifyDataSetChanged has to run here, before ListView calls getCount or getItem, because
     * newest stays null until it has taken the first snapshot.
     */
    public DialogMessagesAdapter(Peer peer, Activity context) {
        this.peer = peer;
        this.context = context;
        mSelectedItemsIds = new SparseBooleanArray();
        telegramClient = TelegramInstance.getClient();
        dialog = telegramClient.dialogs.getDialog(peer);
        cursor = dialog.getCursor();
        notifyDataSetChanged();
        // From here on the dialog's events reach dispatch, which re-snapshots the list.
        dialog.setSubscriber(Subscriber.ui(this));
    }

    /**
     * Receives the one-message list chosen with the Forward menu item; the default listener only
     * writes a log line.
     */
    public static interface OnForwardListsner {
        public void onForward(List<Message> messageList);
    }

    private OnForwardListsner onForwardListsner = new OnForwardListsner() {
        @Override
        public void onForward(List<Message> messageList) {
            Log.i(DialogMessagesAdapter.class.getSimpleName(), "DUMMY");
        }
    };


    public OnForwardListsner getOnForwardListsner() {
        return onForwardListsner;
    }

    public void setOnForwardListsner(OnForwardListsner onForwardListsner) {
        this.onForwardListsner = onForwardListsner;
    }

    /**
     * Together the seven constants cover 0 to 6 exactly once, as ListView requires every
     * getItemViewType result to lie below getViewTypeCount, which is messageTypes.length, 7.
     */
    private static final int TYPE_MSG_TEXT_IN = 0;
    private static final int TYPE_MSG_TEXT_OUT = 1;
    private static final int TYPE_MSG_SERVICE = 2;
    private static final int TYPE_MSG_MEDIA_IN = 4;
    private static final int TYPE_MSG_MEDIA_OUT = 3;
    private static final int TYPE_MSG_CONTACT_OUT = 5;
    private static final int TYPE_MSG_CONTACT_IN = 6;
    private static final int[] messageTypes = new int[]{TYPE_MSG_TEXT_IN, TYPE_MSG_TEXT_OUT, TYPE_MSG_SERVICE, TYPE_MSG_MEDIA_IN, TYPE_MSG_MEDIA_OUT, TYPE_MSG_CONTACT_OUT, TYPE_MSG_CONTACT_IN};

    @Override
    public int getItemViewType(int position) {
        return getMessageType(getItem(position));
    }

    /**
     * The order of the checks decides the type: service and date-separator rows win over any
     * media, contact media wins over other media, and null or EMPTY media falls through to text.
     * For example, an outgoing message with CONTACT media gives TYPE_MSG_CONTACT_OUT, 5.
     */
    private int getMessageType(Message message)
    {
        int type;
        if (message.getType() == Message.Type.SERVICE || message.getType() == Message.Type.DATE_SEPARATOR)
            type = TYPE_MSG_SERVICE;
        else if(message.getContent().getMedia() != null && message.getContent().getMedia().getType() == MessageMedia.Type.CONTACT )
            type = message.isOut() ? TYPE_MSG_CONTACT_OUT : TYPE_MSG_CONTACT_IN;
        else if (message.getContent().getMedia() != null && message.getContent().getMedia().getType() != MessageMedia.Type.EMPTY )
            type = message.isOut() ? TYPE_MSG_MEDIA_OUT : TYPE_MSG_MEDIA_IN;
        else
            type = message.isOut() ? TYPE_MSG_TEXT_OUT : TYPE_MSG_TEXT_IN;
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return messageTypes.length;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Positions below stored read the cursor and the rest read the newest copy. With count 30 and
     * two newest rows, stored is 28, so position 29 is newest.get(1). Position 5, with oldCount 10
     * and 13 old virtual rows now in the cursor, reads cursor row 8, so a page added at the start
     * since the snapshot does not shift what row 5 shows.
     */
    @Override
    public Message getItem(int position) {
        int stored = count - newest.size();
        if (position >= stored) {
            return newest.get(position - stored);
        }
        return cursor.getObjectAtPosition(position + cursor.getOldVirtualElements().size() - oldCount);
    }

    @Override
    public void notifyDataSetChanged() {
        cursor = dialog.getCursor();
        newest = new ArrayList<>(cursor.getVirtualElements());
        // counted with the copy, as newest rows may join or leave after it is taken
        count = cursor.getCount() - cursor.getVirtualElements().size() + newest.size();
        // getItem subtracts this from the live old-row count, so it must be taken in the same pass
        // as count and newest.
        oldCount = cursor.getOldVirtualElements().size();
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when an older page is prepended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        MessageView messageView;
        Message message = getItem(position);
        // A row within the first 50 positions means the user is near the oldest loaded message, so
        // one older page is requested; rows whose message id is null never trigger it.
        if (position < 50 && loadMoreSended == false && message.getMessageId() != null) {
            loadMoreSended = true;
            dialog.loadMore();
        }
        dialog.affect();
        // ListView passes back only a recycled view of the same type as this position, so the cast
        // and a plain updateView are enough.
        if (convertView != null)
        {
            ((MessageView)convertView).updateView(message, mSelectedItemsIds.get(position));
            return convertView;
        }
        else {
            switch (getMessageType(message)) {
                case TYPE_MSG_TEXT_IN:
                    messageView = new MessageTextViewIn(context);
                    break;
                case TYPE_MSG_TEXT_OUT:
                    messageView = new MessageTextViewOut(context);
                    break;
                case TYPE_MSG_SERVICE:
                    messageView = new MessageServiceView(context);
                    break;
                case TYPE_MSG_MEDIA_OUT:
                    messageView = new MessageMediaOutView(context);
                    break;
                case TYPE_MSG_MEDIA_IN:
                    messageView = new MessageMediaInView(context);
                    break;
                case TYPE_MSG_CONTACT_OUT:
                    messageView = new MessageContactViewOut(context);
                    break;
                case TYPE_MSG_CONTACT_IN:
                    messageView = new MessageContactViewIn(context);
                    break;
                default:
                    // Cannot be reached while getMessageType returns only the seven constants
                    // above.
                    throw new RuntimeException("unknown message type in adapter");
            }
            messageView.updateView(message, mSelectedItemsIds.get(position));
        }

        return messageView;
    }

    public void loadMoreReceived() {
        loadMoreSended = false;
    }

    /**
     * Text rows get Forward and Copy, every non-service row gets Delete, service rows get the
     * sender's name plus the affected user's name for ADD_USER and DELETE_USER actions, and
     * forwarded rows get the original sender's name.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        final Message selectedMessage = getItem(position);

        final int viewType = getMessageType(selectedMessage);

        final ListView modeList = new ListView(context);
        List<PopupMenuItem> menuList = new ArrayList<>();
        if (viewType == TYPE_MSG_TEXT_IN || viewType == TYPE_MSG_TEXT_OUT) {
            menuList.add(new PopupMenuItem(context.getString(R.string.Forward), TAG_FORWARD));
            menuList.add(new PopupMenuItem(context.getString(R.string.Copy), TAG_COPY));
        }
        if (viewType != TYPE_MSG_SERVICE) menuList.add(new PopupMenuItem(context.getString(R.string.Delete), TAG_DELETE));
        if (selectedMessage.getType() == Message.Type.SERVICE && selectedMessage.getType() != Message.Type.DATE_SEPARATOR)
        {
            User user = telegramClient.users.getUser(selectedMessage.getFromId());
            String userName = user.getFirstName() + " " + user.getLastName();
            PopupMenuItem item = new PopupMenuItem(userName, TAG_NAME);
            item.tag = TAG_NAME;
            item.meta = user.getId();
            menuList.add(item);
            MessageAction.Type actionType = selectedMessage.getContent().getAciton().getType();
            if (actionType == MessageAction.Type.ADD_USER || actionType == MessageAction.Type.DELETE_USER)
            {
                User otherUser = telegramClient.users.getUser(selectedMessage.getContent().getAciton().getUserId());
                String otherUserName = otherUser.getFirstName() + " " + otherUser.getLastName();
                PopupMenuItem otherItem = new PopupMenuItem(otherUserName, TAG_NAME);
                otherItem.tag = TAG_NAME;
                otherItem.meta = otherUser.getId();
                menuList.add(otherItem);
            }
        }
        if (selectedMessage.getType() == Message.Type.FORWARDED)
        {
            User user = telegramClient.users.getUser(selectedMessage.getContent().getFwdFrom());
            String userName = user.getFirstName() + " " + user.getLastName();
            PopupMenuItem item = new PopupMenuItem(userName, TAG_NAME);
            item.meta = user.getId();
            menuList.add(item);
        }




        // Date separators yield no items at all, so no dialog is shown for them.
        if (menuList.size() == 0 )
            return;
        final ArrayAdapter<PopupMenuItem> modeAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, android.R.id.text1, menuList);
        modeList.setAdapter(modeAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Message);
        builder.setView(modeList);
        // This local name hides the dialog field, so dialog inside the listener below means this
        // AlertDialog.
        final AlertDialog dialog = builder.create();

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                PopupMenuItem item = modeAdapter.getItem(pos);
                logger.debug("action item is: {}", item);

                switch (item.tag)
                {
                   case TAG_FORWARD:
                       onForwardListsner.onForward(Collections.singletonList(selectedMessage));
                       break;
                    case TAG_COPY:
                        ClipboardManager clipboard = (ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                        String text = selectedMessage.getContent().getMessage();
                        ClipData clip = ClipData.newPlainText("label", text);
                        clipboard.setPrimaryClip(clip);
                        logger.debug("copying text: {}", text);
                        break;
                    case TAG_DELETE:
                        telegramClient.messages.deleteMessages(Collections.<Message>singletonList(selectedMessage));
                        break;
                    case TAG_NAME:
                        // meta holds the user id stored when the item was built; the profile
                        // screen gets it as a USER peer under the "PEER" extra.
                        Peer peer = new Peer(Peer.Type.USER, item.meta);
                        Intent intent = new Intent(context, UserProfileViewActivity.class);
                        intent.putExtra("PEER", peer);
                        context.startActivity(intent);
                        break;
                }
                // The popup closes after every choice, including tags the switch does not handle.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Service and date-separator rows cannot be selected and always return false; any other row
     * flips its state and returns the new one.
     */
    public boolean toggleSelection(int position) {
        int viewType = getMessageType(getItem(position));
        if (viewType == TYPE_MSG_SERVICE)
        {
            return false;
        }
        return selectView(position, !mSelectedItemsIds.get(position));

    }

    /**
     * The array is replaced, not cleared, so an array obtained earlier from getSelectedIds keeps
     * its old entries.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
    }

    /**
     * Returns the stored state, which is false after a delete because get defaults to false.
     */
    public boolean selectView(int position, boolean value) {
        // deselected positions are removed so that getSelectedCount only counts selected ones
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        return mSelectedItemsIds.get(position);
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Hands out the live array, whose keys are list positions.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Other event types are ignored; a data change also re-arms loadMore so a further older page
     * can be requested.
     */
    @Override
    public void dispatch(Event event) {
        switch (event.getType())
        {
            case DIALOGS_DATA_CHANGED:
                notifyDataSetChanged();
                loadMoreSended = false;
                break;
        }
    }

    /**
     * Passes the text to the dialog; this method does not change the list itself.
     */
    public void sendMessage(String message) {
        dialog.sendText(message);
    }
}
