/*
 * Shows a contact list of two kinds of entries: app users, with a non-zero user id, avatar and
 * online or last-seen status, and phone-only entries with user id 0, shown by name or phone
 * number. Section headers are worked out by comparing each row with the one above it, which
 * assumes app users come first and phone entries follow in sort-letter order. setContacts swaps
 * the volatile list reference without notifying.
 */
package com.ixrero.vkchat.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.UserStatus;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.contacts.model.AggregatedContact;
import com.ixrero.vkchat.utils.DateUtils;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TelegramContactListAdapter extends BaseAdapter {
    /**
     * volatile makes a replaced list reference visible to other threads; the list's contents are
     * read as they are.
     */
    private volatile List<AggregatedContact> contacts = new ArrayList<>();
    private Activity context;
    private TelegramClient telegramClient = TelegramInstance.getClient();
    private ImageReceiver imageReceiver = ImageReceiver.getInstance();
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

    public TelegramContactListAdapter(Activity context) {
        this.context = context;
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

    /**
     * Only one row layout exists, so both overrides just defer to BaseAdapter.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) view = context.getLayoutInflater().inflate(R.layout.contact_list_item, null);
        TextView name = (TextView) view.findViewById(R.id.contacts_name);
        TextView status = (TextView) view.findViewById(R.id.contacts_online);
        TextView lastSeen = (TextView) view.findViewById(R.id.contacts_lastseen);
        ImageView avatar = (ImageView) view.findViewById(R.id.contacts_avatar);

        AggregatedContact contact = contacts.get(position);

        TextView headerView = (TextView) view.findViewById(R.id.contacts_section_header);
        // Recycled views may still show a header, so it is hidden first and only rows that start a
        // section turn it back on.
        headerView.setVisibility(View.GONE);

        // headers: app users first, then a section per sort letter for phone-only contacts
        if (position == 0) {
            if (contact.getUserId() != 0)
                setHeader(context.getString(R.string.AppName), view);
            else
                setHeader(contact.getSortLetter(), view);
        } else {
            AggregatedContact prevContact = contacts.get(position - 1);
            // Two app users in a row never get a header. An app user followed by a phone entry
            // with letter 'B' gets "B". Phone entries 'B' then 'C' give "C", while 'C' then 'C'
            // share one section.
            if (prevContact.getUserId() == 0 || contact.getUserId() == 0) {
                if (prevContact.getUserId() != 0 && contact.getUserId() == 0) {
                    setHeader(contact.getSortLetter(), view);
                } else if (prevContact.getSortLetter() < contact.getSortLetter()) {
                    setHeader(contact.getSortLetter(), view);
                }
            }
        }

        if (contact.getUserId() != 0) {
            User user = telegramClient.users.getUser(contact.getUserId());
            avatar.setImageBitmap(imageReceiver.makeUserPhoto(user));
            avatar.setVisibility(View.VISIBLE);

            name.setText(StringUtils.getPeerName(new Peer(Peer.Type.USER,user.getId())));

            if (user.getStatus().getType() != UserStatus.Status.ONLINE)
            {
                status.setVisibility(View.GONE);


                if (user.getStatus().getType() == UserStatus.Status.OFFLINE)
                {
                    lastSeen.setVisibility(View.VISIBLE);
                    // wasOnline is in seconds; the long literal 1000l makes the product to
                    // milliseconds a long, so it cannot overflow int.
                    lastSeen.setText(context.getString(R.string.LastSeen) + " " + DateUtils.getDateStringEx(user.getStatus().getWasOnline() * 1000l, true));
                }
                else
                {
                    lastSeen.setVisibility(View.GONE);
                }
            }
            else
            {
                status.setVisibility(View.VISIBLE);
                // The text is the status enum name in lower case, for example ONLINE becomes
                // "online".
                status.setText(user.getStatus().getType().toString().toLowerCase());
                lastSeen.setVisibility(View.GONE);
            }
        } else {
            // The first name is followed by a space, so a first name alone shows as "Ann " with
            // the space kept.
            String fullName = "";
            if (contact.getFirstName() != null)
                fullName += contact.getFirstName() + " ";
            if (contact.getLastName() != null) {
                fullName += contact.getLastName();
                SpannableString hintTextSpan = new SpannableString(fullName);
                // Only the last name is bolded. Its span starts at the last place the last name
                // occurs, so with first name "Ann" and last name "Ann" the bold covers the second
                // word.
                hintTextSpan.setSpan(new StyleSpan(Typeface.BOLD), fullName.lastIndexOf(contact.getLastName()), fullName.lastIndexOf(contact.getLastName()) + contact.getLastName().length(), 0);
                name.setText(hintTextSpan);
            } else {
                name.setText(fullName);
            }
            // With neither name present, the phone number is shown instead.
            if (fullName.length() == 0) {
                fullName = contact.getPhoneNumber();
                name.setText(fullName);
            }
            status.setVisibility(View.GONE);
            lastSeen.setVisibility(View.GONE);
            // Phone-only entries have no user record, so avatar and both status lines are hidden.
            avatar.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * A sort letter of char 0 gets the PHONE string as its heading; any other letter is shown as
     * itself.
     */
    private void setHeader(char c, View view) {
        String header = null;
        if (c == 0)
            header = context.getString(R.string.PHONE);
        else
            header = Character.toString(c);
        setHeader(header, view);
    }

    private void setHeader(String header, View view) {
        TextView headerView = (TextView) view.findViewById(R.id.contacts_section_header);
        headerView.setVisibility(View.VISIBLE);
        headerView.setText(header);

    }

    /**
     * Returns the letters as Strings in an Object array, the same whatever the contacts are.
     */
    public Object[] getSections() {
        List<String> alphabet = new ArrayList<String>();

        // The list covers 'A' through 'Z', 26 entries.
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet.add(Character.toString(c));
        }

        return alphabet.toArray();
    }

    /**
     * Replaces the reference without calling notifyDataSetChanged; the caller must do that.
     */
    public void setContacts(List<AggregatedContact> contacts) {
        this.contacts = contacts;
    }




}
