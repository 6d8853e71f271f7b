/*
 * Renders a centred line for a conversation service row: either a date separator or a one-sentence
 * description of a group action. The constructor builds the layout and reads each localized action
 * phrase once. updateView then picks the text by message type and action type, looking up names
 * either through the client's user store or through a peer-name helper. Each sentence joins names,
 * the cached phrase and any title with single spaces.
 */
package com.ixrero.vkchat.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.MessageAction;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.Fonts;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.utils.DateUtils;
import com.ixrero.vkchat.utils.StringUtils;
import com.ixrero.vkchat.utils.UnitConverter;
import com.ixrero.vkchat.widget.RobotoTextView;

import java.util.Date;

public class MessageServiceView extends MessageView {
    private LinearLayout parentLayout;
    private RobotoTextView textView;
    /**
     * Localized phrases are read once in the constructor, so each bind only concatenates strings;
     * because they are final, each must be assigned there.
     */
    private final String ActionKickUser;
    private final String ActionLeftUser;
    private final String ActionAddUser;
    private final String ActionRemovedPhoto;
    private final String ActionChangedPhoto;
    private final String ActionChangedTitle;
    private final String ActionCreateGroup;

    private TelegramClient telegramClient;

    /**
     * The layout is built before the phrases are read, and the row is attached to this view last.
     */
    public MessageServiceView(Activity context) {
        super(context);
        telegramClient = TelegramInstance.getClient();

        createParentLayout();

        Resources res = context.getResources();
        ActionKickUser = res.getString(R.string.ActionKickUser);
        ActionLeftUser = res.getString(R.string.ActionLeftUser);
        ActionAddUser = res.getString(R.string.ActionAddUser);
        ActionRemovedPhoto = res.getString(R.string.ActionRemovedPhoto);
        ActionChangedPhoto = res.getString(R.string.ActionChangedPhoto);
        ActionChangedTitle = res.getString(R.string.ActionChangedTitle);
        ActionCreateGroup = res.getString(R.string.ActionCreateGroup);

        addView(parentLayout);
    }

    private void createParentLayout() {
        parentLayout = new LinearLayout(context);
        parentLayout.setGravity(Gravity.CENTER);
        parentLayout.setPadding(0, getPx(3), 0, getPx(3));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // A 30dp margin on every side separates the centred box from neighbouring rows.
        params.setMargins(getPx(30), getPx(30), getPx(30), getPx(30));
        parentLayout.setLayoutParams(params);

        textView = new RobotoTextView(context);
        ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textParams);
        // Padding of 30dp horizontally and 20dp vertically inside the box background, converted to
        // pixels for this context.
        textView.setPadding(UnitConverter.dpToPx(30, context), UnitConverter.dpToPx(
                20, context), UnitConverter.dpToPx(30, context), UnitConverter.dpToPx(
                20, context));
        textView.setTypeface(Fonts.ROBOTO_REGULAR);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.msg_day_box));

        parentLayout.addView(textView);

    }

    @Override
    public void updateView(Message message, boolean isSelected) {
        // A date separator carries only a timestamp in seconds; it is scaled to milliseconds and
        // formatted with the shared separator format.
        if(message.getType() == Message.Type.DATE_SEPARATOR) {
            textView.setText(DateUtils.separatorFormat.format(new Date(message.getDate() * 1000L)));
        } else {
            // Any other row is treated as a service action; this line dereferences the action
            // without a null check, so such a row must carry one.
            MessageAction.Type type = message.getContent().getAciton().getType();
            if(type == MessageAction.Type.CREATE) {
                String name = message.getContent().getAciton().getTitle();
                // CREATE and EDIT_TITLE build "first last phrase title" from the user record. For
                // example, names Ann and Lee with the title Team give "Ann Lee", the phrase, then
                // "Team".
                User user = telegramClient.users.getUser(message.getFromId());
                textView.setText(user.getFirstName() + " " + user.getLastName() + " " + ActionCreateGroup + " " + name);
            } else if(type == MessageAction.Type.EDIT_TITLE) {
                String name = message.getContent().getAciton().getTitle();
                User user = telegramClient.users.getUser(message.getFromId());
                textView.setText(user.getFirstName() + " " + user.getLastName() + " " + ActionChangedTitle + " " + name);
            } else if(type == MessageAction.Type.EDIT_PHOTO) {
                User user = telegramClient.users.getUser(message.getFromId());
                textView.setText(user.getFirstName() + " " + user.getLastName() + " " + ActionChangedPhoto);
            } else if(type == MessageAction.Type.DELETE_PHOTO) {
                // DELETE_PHOTO and the two member actions get names from StringUtils.getPeerName,
                // called with a USER peer built from each id.
                String name = StringUtils.getPeerName(new Peer(Peer.Type.USER, message.getFromId()));
                textView.setText(name + " " + ActionRemovedPhoto);
            } else if(type == MessageAction.Type.ADD_USER) {
                telegramClient.users.getUser(message.getFromId());
                telegramClient.users.getUser(message.getContent().getAciton().getUserId());

                String name1 = StringUtils.getPeerName(new Peer(Peer.Type.USER, message.getFromId()));
                String name2 = StringUtils.getPeerName(new Peer(Peer.Type.USER, message.getContent().getAciton().getUserId()));
                textView.setText(name1 + " " + ActionAddUser + " " + name2);
            } else if(type == MessageAction.Type.DELETE_USER) {
                String name1 = StringUtils.getPeerName(new Peer(Peer.Type.USER, message.getFromId()));
                String name2 = StringUtils.getPeerName(new Peer(Peer.Type.USER, message.getContent().getAciton().getUserId()));
                // A member who removes themselves has left the group.
                if (message.getContent().getAciton().getUserId() == message.getFromId()) {
                    textView.setText(name1 + " " + ActionLeftUser);
                } else {
                    // Otherwise the sender removed someone else, which gives "sender phrase
                    // target".
                    textView.setText(name1 + " " + ActionKickUser + " " + name2);
                }
            } else {
                // Action types not listed above fall back to a fixed, untranslated text rather
                // than throwing.
                textView.setText("unhandled service message");
            }
        }
    }

}
