/*
 * Builds popup content in code and hands it to show, which wires the click, makes the window full
 * width and places it at the anchor's top. The contact offers use a single button. The message
 * banner is a row with an avatar and two lines of text. The two offer methods differ only in the
 * label and the popup class. showShareInfo and showNotification return their popup to the caller.
 * No state is kept between calls.
 */
package com.ixrero.vkchat.notifications;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.notifications.popup.InAppNotification;
import com.ixrero.vkchat.notifications.popup.ShareContactInfo;
import com.ixrero.vkchat.widget.AsyncImageView;

import org.holoeverywhere.widget.PopupWindow;

/**
 * Popups shown at the top of a screen's content: the offers about the user of a conversation, and
 * the banner of a message in another conversation. A click on one closes it and calls the listener.
 */
public class PopupManager {
    public PopupManager(Activity activity) {
    }

    public ShareContactInfo showShareInfo(Activity activity, View anchor, int userId, View.OnClickListener listener) {
        ShareContactInfo popup = new ShareContactInfo(activity);
        Button button = new Button(activity);
        button.setText(R.string.ShareMyContact);
        show(popup, button, anchor, listener);
        return popup;
    }

    public void showAddToContacts(Activity activity, View anchor, int userId, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(R.string.AddToContacts);
        show(new PopupWindow(activity), button, anchor, listener);
    }

    public InAppNotification showNotification(Activity activity, View anchor, User user, Message message, View.OnClickListener listener) {
        InAppNotification popup = new InAppNotification(activity);
        LinearLayout banner = new LinearLayout(activity);
        // A near-opaque dark grey: alpha 0xEE is 238 of 255.
        banner.setBackgroundColor(0xEE333333);
        AsyncImageView avatar = new AsyncImageView(activity);
        avatar.setUserAvatar(user);
        // This is 40 dp in pixels: at density 1.5 it is 60 px, and the text's left padding below
        // is a quarter of it, 15 px.
        int size = Math.round(40 * activity.getResources().getDisplayMetrics().density);
        banner.addView(avatar, new LinearLayout.LayoutParams(size, size));
        TextView text = new TextView(activity);
        text.setTextColor(0xFFFFFFFF);
        text.setPadding(size / 4, 0, 0, 0);
        String body = message.getContent().getMessage();
        // A null body leaves the second line empty rather than printing "null".
        text.setText(user.getFirstName() + " " + user.getLastName() + "\n" + (body == null ? "" : body));
        banner.addView(text);
        show(popup, banner, anchor, listener);
        return popup;
    }

    private void show(final PopupWindow popup, View content, View anchor, final View.OnClickListener listener) {
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the listener runs, so it closes even if the
                // listener throws.
                popup.dismiss();
                listener.onClick(v);
            }
        });
        popup.setContentView(content);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] location = new int[2];
        // These are window coordinates of the anchor. Only y is used, so the popup's top edge
        // lines up with the anchor's top and spans the width from x 0.
        anchor.getLocationInWindow(location);
        popup.showAtLocation(anchor, Gravity.TOP, 0, location[1]);
    }
}
