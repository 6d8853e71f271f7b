/*
 * Lists contacts with a checkbox per row, ticking a row when its user's id is in the caller's
 * selectedIds list. Each row shows the user's avatar and name, plus either a status line or a
 * last-seen line. setContacts only swaps the list reference, so the caller must call
 * notifyDataSetChanged afterwards.
 */
package com.ixrero.vkchat.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.UserStatus;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.contacts.model.AggregatedContact;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SelectableContactListAdapter extends BaseAdapter {
    private List<AggregatedContact> contacts = new ArrayList<>();
    private Activity context;
    /**
     * Owned by the caller and read again on every getView, so changes to it show once rows are
     * redrawn; entries are matched against user ids.
     */
    private List<Integer> selectedIds;
    private ImageReceiver imageReceiver = ImageReceiver.getInstance();
    private TelegramClient telegramClient = TelegramInstance.getClient();
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

    public SelectableContactListAdapter(Activity context, List<Integer> selectedIds) {
        this.context = context;
        this.selectedIds = selectedIds;
    }

    /**
     * Stores the reference as given and does not notify the list.
     */
    public void setContacts(List<AggregatedContact> contacts) {
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public AggregatedContact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A view is inflated only when there is none to recycle, with no parent passed.
        if (view == null) view = context.getLayoutInflater().inflate(R.layout.contact_list_item, null);

        AggregatedContact contact = getItem(position);
        // A contact with user id 0 gets no binding, so a recycled view keeps whatever it showed
        // before.
        if (contact.getUserId() == 0) {
            Log.e("SelectableContactListAdapter", "Wrong user detected! id == 0");
            return view;
        }

        User user = telegramClient.users.getUser(contact.getUserId());
        TextView name = (TextView) view.findViewById(R.id.contacts_name);
        TextView status = (TextView) view.findViewById(R.id.contacts_online);
        TextView lastSeen = (TextView) view.findViewById(R.id.contacts_lastseen);
        ImageView avatar = (ImageView) view.findViewById(R.id.contacts_avatar);
        avatar.setImageBitmap(imageReceiver.makeUserPhoto(user));
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.contact_select_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        // A focusable checkbox inside a row would take its clicks, so it is made non-focusable and
        // the row keeps receiving item clicks.
        checkBox.setFocusableInTouchMode(false);
        checkBox.setFocusable(false);
        // contains compares the boxed id by equals, so ids match by value.
        checkBox.setChecked(selectedIds.contains(user.getId()));

        name.setText(StringUtils.getPeerName(new Peer(Peer.Type.USER,user.getId())));

        // Offline users get a last-seen line, online users a status line. Other statuses show
        // neither.
        if (user.getStatus().getType() != UserStatus.Status.ONLINE)
        {
            status.setVisibility(View.GONE);

            if (user.getStatus().getType() == UserStatus.Status.OFFLINE) {
                lastSeen.setVisibility(View.VISIBLE);
                lastSeen.setText(StringUtils.getPeerStatusString(new Peer(Peer.Type.USER, user.getId())));
            } else {
                lastSeen.setVisibility(View.GONE);
            }
        }
        else
        {
            status.setVisibility(View.VISIBLE);
            status.setText(StringUtils.getPeerStatusString(new Peer(Peer.Type.USER, user.getId())));
            lastSeen.setVisibility(View.GONE);
        }
        return view;

    }

}
