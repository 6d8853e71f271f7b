/*
 * Feeds a list of blocked contacts to a list view, one row per entry. Each row reuses the contact
 * list item layout, and getView fills it from the user record that the shared client holds for the
 * entry's user id. setBlockedList swaps the whole list and asks the view to redraw.
 */
package com.ixrero.vkchat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.objects.ContactBlocked;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.utils.StringUtils;
import com.ixrero.vkchat.widget.AsyncImageView;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

public class BlockedContactsAdapter extends BaseAdapter {

    private Activity context;
    private List<ContactBlocked> blockedList;

    public BlockedContactsAdapter(Activity context, List<ContactBlocked> blockedList) {
        this.context = context;
        this.blockedList = blockedList;
    }

    @Override
    public int getCount() {
        return blockedList.size();
    }

    @Override
    public ContactBlocked getItem(int i) {
        return blockedList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so they shift whenever the list is replaced.
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        // A recycled row is refilled in full below, so inflating is needed only when no view is
        // passed in.
        if (view == null) {
            context.getLayoutInflater();
            view = LayoutInflater.inflate(context, R.layout.contact_list_item);
        }
        final ContactBlocked item = getItem(pos);
        final TextView nameView = (TextView) view.findViewById(R.id.contacts_name);
        // The layout's last-seen field is reused here to show the user's phone number.
        final TextView phoneNumber = (TextView) view.findViewById(R.id.contacts_lastseen);
        final AsyncImageView avatarView = (AsyncImageView) view.findViewById(R.id.contacts_avatar);
        // The blocked entry holds only an id; name, phone and avatar all come from the client's
        // user store.
        final User user = TelegramInstance.getClient().users.getUser(item.getUserId());
        avatarView.setUserAvatar(user);
        nameView.setText(StringUtils.getPeerName(new Peer(Peer.Type.USER, user.getId())));
        phoneNumber.setText(user.getPhone());
        return view;
    }

    public void setBlockedList(List<ContactBlocked> blockedList) {
        this.blockedList = blockedList;
        notifyDataSetChanged();
    }
}
