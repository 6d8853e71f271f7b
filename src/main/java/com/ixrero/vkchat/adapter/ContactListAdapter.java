/*
 * Lists contacts as rows, each either an app user, shown with avatar, display name and online or
 * last-seen state, or a phone-only contact, shown by its own names or phone number. getView also
 * decides for each row whether to show a section header by comparing it with the row before it.
 * This only gives sensible headers if the list arrives sorted with app users first and then by
 * sort letter. The list is replaced whole through setContacts, and getSections offers a fixed A to
 * Z index.
 */
package com.ixrero.vkchat.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.ixrero.vkchat.widget.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {

    private Activity context;
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
    private TelegramClient telegramClient;
    private ImageReceiver imageReceiver;
    /**
     * Swapped in whole by setContacts, on the UI thread together with its notice; the list itself
     * is not guarded.
     */
    private volatile List<AggregatedContact> contacts = new ArrayList<AggregatedContact>();


    public ContactListAdapter(Activity activity) {
        context = activity;
        telegramClient = TelegramInstance.getClient();
        imageReceiver = ImageReceiver.getInstance();
    }


    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public AggregatedContact getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Both view type methods only defer to the base class, so every row uses the one layout.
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
    public View getView(int i, View view, final ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.contact_list_item, null);
        }

        final TextView nameView = (TextView) view.findViewById(R.id.contacts_name);
        final TextView statusView = (TextView) view.findViewById(R.id.contacts_online);
        final TextView lastSeen = (TextView) view.findViewById(R.id.contacts_lastseen);
        final AsyncImageView avatarView = (AsyncImageView) view.findViewById(R.id.contacts_avatar);
        final AggregatedContact contact = contacts.get(i);
        final TextView header = ((TextView) view.findViewById(R.id.contacts_section_header));
        // Hidden first because a recycled row may still show the header it had at an earlier
        // position.
        header.setVisibility(View.GONE);
        // The first row gets the app header if it is an app user, else its letter header.
        if (i == 0) {
            if (contact.getUserId() != 0) {
                setHeader(context.getString(R.string.AppName), view);
            } else {
                setHeader(contact.getSortLetter(), view);
            }
        } else {
            AggregatedContact prevContact = contacts.get(i - 1);
            // App users come first under one header; phone-only contacts get letter headers
            if (prevContact.getUserId() == 0 || contact.getUserId() == 0) {
                if (prevContact.getUserId() != 0 && contact.getUserId() == 0) {
                    setHeader(contact.getSortLetter(), view);
                } else if (prevContact.getSortLetter() < contact.getSortLetter()) {
                    setHeader(contact.getSortLetter(), view);
                }
            }
        }
        // A nonzero user id marks an app user whose data is read from the client's user store.
        if (contact.getUserId() != 0) {
            User user = telegramClient.users.getUser(contact.getUserId());
            avatarView.setUserAvatar(user);
            avatarView.setVisibility(View.VISIBLE);
            nameView.setText(StringUtils.getPeerName(new Peer(Peer.Type.USER, user.getId())));
            // Only OFFLINE shows a last-seen time; other non-online states hide both status and
            // last-seen views.
            if (user.getStatus().getType() != UserStatus.Status.ONLINE) {
                statusView.setVisibility(View.GONE);
                if (user.getStatus().getType() == UserStatus.Status.OFFLINE) {
                    lastSeen.setVisibility(View.VISIBLE);
                    // The last-online time is multiplied by 1000L so it becomes milliseconds in
                    // long arithmetic before formatting.
                    lastSeen.setText(context.getString(R.string.LastSeen) + " " + DateUtils.getDateStringEx(user.getStatus().getWasOnline() * 1000L, true));
                } else {
                    lastSeen.setVisibility(View.GONE);
                }
            } else {
                statusView.setVisibility(View.VISIBLE);
                // In this branch the type is ONLINE, so the text is always its lower-cased name,
                // "online".
                statusView.setText(user.getStatus().getType().toString().toLowerCase());
                lastSeen.setVisibility(View.GONE);
            }
        } else {
            // Phone-only contacts are named from the first name plus a space, then the last name;
            // for Ann and Lee the text is "Ann Lee" and the bold span runs from 4 to 7.
            String titleBuffer = "";
            if (contact.getFirstName() != null) {
                titleBuffer += contact.getFirstName() + " ";
            }

            if (contact.getLastName() != null) {
                titleBuffer += contact.getLastName();
                SpannableString hintTextSpan = new SpannableString(titleBuffer);
                // The bold span covers the last match of the last name, which ends the text even if
                // the last name also appears in the first name.
                hintTextSpan.setSpan(new StyleSpan(Typeface.BOLD), titleBuffer.lastIndexOf(contact.getLastName()),
                        titleBuffer.lastIndexOf(contact.getLastName()) + contact.getLastName().length(), 0);
                nameView.setText(hintTextSpan);
            } else {
                nameView.setText(titleBuffer);
            }
            // With both names null the buffer stays empty and the phone number is shown; a first
            // name alone leaves a trailing space, so it never counts as empty.
            if (titleBuffer.length() == 0) {
                titleBuffer = contact.getPhoneNumber();
                nameView.setText(titleBuffer);
            }
            // These views are hidden because the row may be recycled from an app user that showed
            // them.
            statusView.setVisibility(View.GONE);
            lastSeen.setVisibility(View.GONE);
            avatarView.setVisibility(View.GONE);
        }
        return view;
    }


    private void setHeader(char letter, View view) {
        String headerText;
        // A sort letter of 0 gets the PHONE string as its header instead of a character.
        if (letter == 0) {
            headerText = context.getString(R.string.PHONE);
        } else {
            headerText = Character.toString(letter);
        }
        setHeader(headerText, view);
    }

    private void setHeader(String headerText, View view) {
        final TextView header = ((TextView) view.findViewById(R.id.contacts_section_header));
        header.setVisibility(View.VISIBLE);
        header.setText(headerText);
    }


    /**
     * Always returns the 26 letters A to Z in order, whatever contacts are present.
     */
    public Object[] getSections() {
        final List<String> alphabetList = new ArrayList<String>();
        for (char i = 'A'; i <= 'Z'; i++) {
            alphabetList.add(Character.toString(i));
        }
        return alphabetList.toArray();
    }


    public void setContacts(List<AggregatedContact> contacts) {
        this.contacts = contacts;
    }
}
