/*
 * Shows an incoming message that carries a shared contact. The constructor inflates the incoming
 * contact layout into a frame and keeps references to its name, phone and avatar views. updateView
 * then fills those views from the message's contact media. updateView throws instead of drawing if
 * a message is outgoing, is neither a plain nor a forwarded message, or has no contact media, so
 * whatever reuses these rows must hand it only matching messages.
 */
package com.ixrero.vkchat.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.serializable.MediaContact;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.widget.AsyncImageView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.TextView;

public class MessageContactViewIn extends MessageView {

	private TextView nameView;
	private TextView phoneView;
	private ImageView addButton;
	private AsyncImageView avatarView;
	private FrameLayout parent;

	public MessageContactViewIn(Context context) {
		super(context);
		createParentLayout();
		addView(parent);
	}

	/**
	 * Builds the view tree and binds the child fields that updateView writes to, so it must run in
	 * the constructor before parent is added.
	 */
	private void createParentLayout() {
		parent = new FrameLayout(getContext());
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = li.inflate(R.layout.message_contact_view_in);

		nameView = (TextView) view.findViewById(R.id.message_contact_name);
		phoneView = (TextView) view.findViewById(R.id.message_contact_phone);

		avatarView = (AsyncImageView) view
				.findViewById(R.id.message_contact_avatar);

		addButton = (ImageView) view.findViewById(R.id.message_contact_add_button);

		parent.addView(view);

	}

	@Override
	public void updateView(final Message message, boolean selected) {
		// Outgoing contact messages belong to MessageContactViewOut, so a mismatch here means a
		// row of the wrong kind was reused.
		if (message.isOut())
			throw new RuntimeException("invalid reuse");

		if (message.getType() != Message.Type.MESSAGE
				&& message.getType() != Message.Type.FORWARDED) {
			throw new RuntimeException("invalid reuse");
		}
		if (message.getContent().getMedia() == null
				|| message.getContent().getMedia().getType() != MessageMedia.Type.CONTACT)
			throw new RuntimeException("invalid reuse");

		MediaContact mediaContact = message.getContent().getMedia().getContact();
		// First and last names are joined with one space, so "Ann" and "Lee" show as "Ann Lee".
		nameView.setText(mediaContact.getFirstName()+ " "+  mediaContact.getLastName());

		// The name colour is chosen from the contact's user id and not from the message sender.
		int color = ImageReceiver.getInstance().getRGBCodeForId(
				mediaContact.getUserId());

		avatarView.setUserAvatar(TelegramInstance.getClient().users
				.getUser(mediaContact.getUserId()));

		nameView.setTextColor(color);
		// A "+" is prefixed to the stored number, so 79001234567 is shown as +79001234567.
		phoneView.setText("+" + mediaContact.getPhoneNumber());

	}
}
