/*
 * Shows an outgoing message that carries a shared contact, and mirrors the incoming variant except
 * for its layout and direction check. The constructor inflates the outgoing contact layout into a
 * frame and keeps its name, phone and avatar views. updateView fills them from the message's
 * contact media. It throws on any message that is incoming, is neither plain nor forwarded, or
 * lacks contact media, so only matching messages may be bound to it.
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

public class MessageContactViewOut extends MessageView {

	private TextView nameView;
	private TextView phoneView;
	private ImageView addButton;
	private AsyncImageView avatarView;
	private FrameLayout parent;

	public MessageContactViewOut(Context context) {
		super(context);
		createParentLayout();
		addView(parent);
	}

	/**
	 * Runs from the constructor before parent is attached, and sets every view field that
	 * updateView later writes to.
	 */
	private void createParentLayout() {
		parent = new FrameLayout(getContext());
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = li.inflate(R.layout.message_contact_view_out);

		// The inflated view is attached before its children are looked up; the lookups search the
		// inflated view itself, so this order does not change what they find.
		parent.addView(view);

		nameView = (TextView) view.findViewById(R.id.message_contact_name);
		phoneView = (TextView) view.findViewById(R.id.message_contact_phone);

		avatarView = (AsyncImageView) view
				.findViewById(R.id.message_contact_avatar);

		addButton = (ImageView) view
				.findViewById(R.id.message_contact_add_button);

	}

	@Override
	public void updateView(final Message message, boolean selected) {
		// Accepts only outgoing messages; incoming contact messages are drawn by
		// MessageContactViewIn.
		if (!message.isOut())
			throw new RuntimeException("invalid reuse");

		if (message.getType() != Message.Type.MESSAGE
				&& message.getType() != Message.Type.FORWARDED) {
			throw new RuntimeException("invalid reuse");
		}

		if (message.getContent().getMedia() == null
				|| message.getContent().getMedia().getType() != MessageMedia.Type.CONTACT)
			throw new RuntimeException("invalid reuse");

		MediaContact mediaContact = message.getContent().getMedia()
				.getContact();
		// Shows the contact's first and last names separated by a single space, for example "Ann
		// Lee".
		nameView.setText(mediaContact.getFirstName() + " "
				+ mediaContact.getLastName());

		// The colour comes from the contact's user id, so it follows the contact shown and not the
		// message author.
		int color = ImageReceiver.getInstance().getRGBCodeForId(
				mediaContact.getUserId());

		// The avatar is resolved through the shared client's user store using the contact's user
		// id.
		avatarView.setUserAvatar(TelegramInstance.getClient().users
				.getUser(mediaContact.getUserId()));

		nameView.setTextColor(color);
		// The stored number is shown with a leading "+", so 15550100 becomes +15550100.
		phoneView.setText("+" + mediaContact.getPhoneNumber());

	}
}
