/*
 * Shows the conversation list, one row per dialog taken from the shared client, and narrows it by
 * a typed search through the filter. getDialogs loads the list on first use. performFiltering
 * builds either the full list or the dialogs whose chat title or user first-and-last name contains
 * the lower-cased query, and stores that query in higlightSubstring; publishResults then swaps the
 * list and redraws. getView binds each row from the dialog's top message: a title with the query
 * marked bold and light blue, a sender line for chats, a state icon for outgoing messages, the
 * time, an unread badge and a preview chosen by message type and media. refresh reloads from the
 * client only while no query is set.
 */
package com.ixrero.vkchat.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.service.newnetwork.other.MessageCombined;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.utils.DateUtils;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.utils.StringUtils;
import com.ixrero.vkchat.utils.UnitConverter;
import com.ixrero.vkchat.widget.AsyncImageView;
import com.ixrero.vkchat.widget.emoji.processor.EmojiProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogListAdapter extends BaseAdapter implements Filterable {

    private Activity context;
    private TelegramClient telegramClient;
    /**
     * Null until getDialogs first loads it; refresh and publishResults replace it with the
     * client's list or a filtered copy.
     */
    private List<Dialog> dialogs;
    private ImageReceiver imageReceiver;
    /**
     * Lower-cased search text, or null when no search applies; written by performFiltering and
     * read by getView and refresh.
     */
    private String higlightSubstring;
    private Map<FileLocation, ImageView> waitingForFile = new HashMap<FileLocation, ImageView>();
    /**
     * Status drawables keyed by the names getStatusIcon accepts, loaded once and reused for every
     * row.
     */
    private Map<String, Drawable> cachedStatusIcons = new HashMap<String, Drawable>();

    public DialogListAdapter(Activity activity) {
        context = activity;
        telegramClient = TelegramInstance.getClient();
        imageReceiver = ImageReceiver.getInstance();
    }

    /**
     * Fetches the client's list on the first call and returns the held list after that.
     */
    private List<Dialog> getDialogs() {
        if (dialogs == null) {
            dialogs = telegramClient.dialogs.getDialogs();
        }
        return dialogs;
    }

    /**
     * Only later lookups use the new activity; icons already in cachedStatusIcons were loaded
     * through the old one and stay.
     */
    public void setContext(Activity activity) {
        this.context = activity;
    }

    @Override
    public int getCount() {
        return getDialogs().size();
    }

    @Override
    public Dialog getItem(int i) {
        return getDialogs().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, final ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.chat_list_item, null);
        }
        final TextView chatName = (TextView) view.findViewById(R.id.chats_chat_name);
        final TextView previewName = (TextView) view.findViewById(R.id.chats_sender_name);
        final TextView preview = (TextView) view.findViewById(R.id.chats_chat_preview);
        final TextView time = (TextView) view.findViewById(R.id.chats_timestamp);
        final TextView unread = (TextView) view.findViewById(R.id.chats_unread);
        final AsyncImageView chatImage = (AsyncImageView) view.findViewById(R.id.chats_chat_image);

        // Everything in the row is drawn from the dialog's top message and the user or chat it
        // carries.
        final Dialog dialog = getDialogs().get(i);
        final MessageCombined message = dialog.getTopMessage();
        // Read once: the filter thread may change the field while this row is bound.
        final String higlightSubstring = this.higlightSubstring;

        // Chat rows show the chat title and a sender line; other rows show the peer user's name
        // with no sender line.
        if (dialog.getPeer().getType() == Peer.Type.CHAT) {
            final User user = message.getUser();
            final Chat chat = message.getChat();

            final String chatTitle = chat.getTitle();
            // Matching runs on the lower-cased title and the spans use its first match: for title
            // "Weekend Trip" and search "trip" the bold light-blue span covers positions 8 to 12.
            if (higlightSubstring != null && higlightSubstring.length() != 0 && chatTitle.toLowerCase().contains(higlightSubstring)) {
                String chatTitleLowerCase = chatTitle.toLowerCase();
                SpannableString higlightedString = new SpannableString(chatTitle);
                higlightedString.setSpan(new StyleSpan(Typeface.BOLD), chatTitleLowerCase.indexOf(higlightSubstring),
                        chatTitleLowerCase.indexOf(higlightSubstring) + higlightSubstring.length(), 0);
                higlightedString.setSpan(new ForegroundColorSpan(
                                context.getResources().getColor(R.color.stel_light_blue)
                        ),
                        chatTitleLowerCase.indexOf(higlightSubstring),
                        chatTitleLowerCase.indexOf(higlightSubstring) + higlightSubstring.length(), 0);
                chatName.setText(higlightedString);

            } else {
                chatName.setText(chatTitle);
            }
            chatName.setTextColor(context.getResources().getColor(R.color.black));
            previewName.setVisibility(View.VISIBLE);
            // Messages sent by the current user are labelled with the FromYou string in gray
            // instead of the sender's name.
            if (user.getId() == telegramClient.users.getSelfId()) {
                previewName.setText(R.string.FromYou);
                previewName.setTextColor(context.getResources().getColor(R.color.gray));
            } else {
                // Other senders show first and last name joined by a space, in light blue.
                previewName.setText(user.getFirstName() + " " + user.getLastName());
                previewName.setTextColor(context.getResources().getColor(R.color.stel_light_blue));
            }

            chatImage.setChatAvatar(chat);
            // Chat previews stay on one line under the sender line, while user previews below may
            // take two lines.
            preview.setSingleLine(true);

        } else {
            // The user comes from the peer of the top message and is looked up in the client's
            // user store.
            final User user = telegramClient.users.getUser(message.getMessage().getPeer().getUserId());

            String userName = StringUtils.getPeerName(new Peer(Peer.Type.USER, user.getId()));
            if (higlightSubstring != null && higlightSubstring.length() != 0 && userName.toLowerCase().contains(higlightSubstring)) {

                String usernameLowerCase = userName.toLowerCase();
                SpannableString higlightedString = new SpannableString(userName);
                higlightedString.setSpan(new StyleSpan(Typeface.BOLD), usernameLowerCase.indexOf(higlightSubstring),
                        usernameLowerCase.indexOf(higlightSubstring) + higlightSubstring.length(), 0);
                higlightedString.setSpan(new ForegroundColorSpan(
                                context.getResources().getColor(R.color.stel_light_blue)
                        ),
                        usernameLowerCase.indexOf(higlightSubstring),
                        usernameLowerCase.indexOf(higlightSubstring) + higlightSubstring.length(), 0);
                chatName.setText(higlightedString);
            } else {
                chatName.setText(userName);
            }
            // Request users are shown in light blue, highlighted or not.
            if (user.getType() == User.Type.REQUEST) {
                chatName.setTextColor(context.getResources().getColor(R.color.stel_light_blue));
            } else {
                chatName.setTextColor(context.getResources().getColor(R.color.black));
            }

            previewName.setVisibility(View.GONE);

            chatImage.setUserAvatar(user);

            preview.setSingleLine(false);
            preview.setMaxLines(2);
        }

        // Only outgoing messages get a state icon; the default case and incoming rows clear it,
        // since a recycled row may still hold one.
        if (message.getMessage().isOut()) {
            switch (message.getMessage().getState()) {
                case OUTPUT_UNCONFIRMED:
                    time.setCompoundDrawablesWithIntrinsicBounds(getStatusIcon("clock"), null, null, null);
                    break;
                case OUTPUT_UNREAD:
                    time.setCompoundDrawablesWithIntrinsicBounds(getStatusIcon("check"), null, null, null);
                    break;
                case OUTPUT_READ:
                    time.setCompoundDrawablesWithIntrinsicBounds(getStatusIcon("check_read"), null, null, null);
                    break;
                case OUTPUT_ERROR:
                    time.setCompoundDrawablesWithIntrinsicBounds(getStatusIcon("error"), null, null, null);
                    break;
                default:
                    time.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    break;
            }
        } else {
            time.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // Message dates are multiplied by 1000L to get milliseconds before formatting.
        time.setText(DateUtils.getDateString(message.getMessage().getDate() * 1000L));
        // The badge shows only for incoming top messages with a nonzero unread count; INVISIBLE
        // keeps its space so the row layout does not shift.
        if (message.getUnread() != 0 && !message.getMessage().isOut()) {
            unread.setVisibility(View.VISIBLE);
            unread.setText(Integer.toString(message.getUnread()));
        } else {
            unread.setVisibility(View.INVISIBLE);
        }
        // A date separator has no preview text.
        if (message.getMessage().getType() == Message.Type.DATE_SEPARATOR) {
            preview.setText("");
        } else {
            // A message without content is shown like an EMPTY message below, with the Delete
            // string in light blue.
            if (message.getMessage().getContent() == null) {
                preview.setTextColor(context.getResources().getColor(R.color.stel_light_blue));
                preview.setText(R.string.Delete);
            } else {
                final MessageMedia media = message.getMessage().getContent().getMedia();
                if (message.getMessage().getType() == Message.Type.EMPTY) {
                    preview.setTextColor(context.getResources().getColor(R.color.stel_light_blue));
                    preview.setText(R.string.Delete);
                } else if (message.getMessage().getType() == Message.Type.SERVICE) {
                    String messageString = "";
                    final Resources res = context.getResources();
                    // Action types not listed leave the preview empty.
                    switch (message.getMessage().getContent().getAciton().getType()) {
                        case CREATE:
                            messageString = res.getString(R.string.ActionCreateGroup);
                            break;
                        case ADD_USER:
                            messageString = res.getString(R.string.ActionAddUser);
                            break;
                        case DELETE_USER:
                            // A member who removes themselves has left the group.
                            if (message.getMessage().getContent().getAciton().getUserId() == message.getMessage().getFromId()) {
                                messageString = res.getString(R.string.ActionLeftUser);
                            } else {
                                messageString = res.getString(R.string.ActionKickUser);
                            }
                            break;
                        case EDIT_PHOTO:
                            messageString = res.getString(R.string.ActionChangedPhoto);
                            break;
                        case DELETE_PHOTO:
                            messageString = res.getString(R.string.ActionRemovedPhoto);
                            break;
                        case EDIT_TITLE:
                            messageString = res.getString(R.string.ActionChangedTitle);
                            break;
                    }

                    preview.setTextColor(context.getResources().getColor(R.color.stel_light_blue));
                    preview.setText(messageString);

                } else {
                    // Text messages are drawn in gray with emoji sized to the preview text size
                    // plus 3 dp, rounded to whole pixels.
                    if (media == null || media.getType() == MessageMedia.Type.EMPTY) {
                        preview.setTextColor(context.getResources().getColor(R.color.gray));

                        preview.setText(EmojiProcessor.getEmojiSpannable(
                                message.getMessage().getContent().getMessage(),
                                context,
                                Math.round(preview.getTextSize() + UnitConverter.dpToPx(3L, context))));
                    } else {
                        preview.setTextColor(context.getResources().getColor(R.color.stel_light_blue));
                        String messageString = "";
                        final Resources res = context.getResources();
                        // Media types not listed here leave the preview empty but still light
                        // blue.
                        switch (media.getType()) {
                            case VIDEO:
                            case VIDEO_PENDING:
                                messageString = res.getString(R.string.AttachVideo);
                                break;
                            case PHOTO:
                            case PHOTO_PENDING:
                                messageString = res.getString(R.string.AttachPhoto);
                                break;
                            case GEO:
                                messageString = res.getString(R.string.AttachLocation);
                                break;
                            case CONTACT:
                                messageString = res.getString(R.string.AttachContact);
                                break;
                        }
                        preview.setText(messageString);
                    }
                }
            }
        }


        return view;
    }


    /**
     * While a search is active the filtered list is kept, so new dialogs appear only after the
     * search is cleared; this method does not notify the view itself.
     */
    public void refresh() {
        if (higlightSubstring == null || higlightSubstring.length() == 0) {
            dialogs = telegramClient.dialogs.getDialogs();
        }
    }


    /**
     * Each drawable is loaded from resources on the first request for its name; a name outside the
     * four known ones is never stored and yields null.
     */
    private Drawable getStatusIcon(String name) {
        if (!cachedStatusIcons.containsKey(name)) {
            if ("clock".equals(name)) {
                cachedStatusIcons.put(name, context.getResources().getDrawable(R.drawable.msg_clock));
            } else if ("check".equals(name)) {
                cachedStatusIcons.put(name, context.getResources().getDrawable(R.drawable.msg_check));
            } else if ("check_read".equals(name)) {
                cachedStatusIcons.put(name, context.getResources().getDrawable(R.drawable.msg_check_read));
            } else if ("error".equals(name)) {
                cachedStatusIcons.put(name, context.getResources().getDrawable(R.drawable.dialogs_warning));
            }

        }
        return cachedStatusIcons.get(name);
    }

    /**
     * Returns a new Filter on each call; Android runs performFiltering on a worker thread and
     * publishResults on the UI thread.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                final List<Dialog> srcDialogs = telegramClient.dialogs.getDialogs();
                // An empty or null search clears the highlight and passes the client's full list
                // through.
                if (constraint == null || constraint.length() == 0) {
                    higlightSubstring = null;
                    results.count = srcDialogs.size();
                    results.values = srcDialogs;
                } else {
                    // Lower-cased once so matching ignores case and getView can compare against
                    // lower-cased names.
                    constraint = constraint.toString().toLowerCase();

                    final ArrayList<Dialog> FilteredArrayNames = new ArrayList<Dialog>();
                    for (int i = 0; i < srcDialogs.size(); i++) {
                        Dialog dialog = srcDialogs.get(i);
                        // Dialogs with no peer, or whose chat or user is missing from the client's
                        // stores, are left out of the results.
                        if (dialog.getPeer() != null) {
                            if (dialog.getPeer().getType() == Peer.Type.CHAT) {
                                final Chat chat = telegramClient.chats.getChat(dialog.getPeer().getChatId());
                                if (chat != null) {
                                    String chatName = chat.getTitle();
                                    if (chatName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                        FilteredArrayNames.add(dialog);
                                    }
                                }
                            } else {
                                final User user = telegramClient.users.getUser(dialog.getPeer().getUserId());
                                if (user != null) {
                                    // Users are matched on first name, a space and last name, so a
                                    // search of "ann lee" matches first name Ann and last name
                                    // Lee.
                                    String userName = user.getFirstName() + " " + user.getLastName();

                                    if (userName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                        FilteredArrayNames.add(dialog);
                                    }
                                }
                            }
                        }
                    }
                    // Stored as the highlight that getView marks in matching row titles.
                    higlightSubstring = constraint.toString();

                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Replaces the shown list with the filter's result and redraws the rows.
                dialogs = (List<Dialog>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
