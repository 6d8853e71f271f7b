/*
 * Builds and rebinds the row for one incoming text message in a conversation list. The constructor
 * assembles a fixed view tree once: a relative layout holding an avatar and a bubble, and the
 * bubble stacks a sender name, a forwarded-from block and a text-plus-time block. updateView is
 * called each time the row is reused for a message. It rejects messages this row can't show, picks
 * the selected or normal bubble background, and shows or hides the avatar, sender and forwarded
 * parts by visibility rather than by adding or removing views. The text goes through the emoji
 * processor, and the time comes from the shared formatter in the base class.
 */
package com.ixrero.vkchat.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.Fonts;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.widget.AsyncImageView;
import com.ixrero.vkchat.widget.CheckableRelativeLayout;
import com.ixrero.vkchat.widget.MessageLayout;
import com.ixrero.vkchat.widget.RobotoTextView;
import com.ixrero.vkchat.widget.emoji.processor.EmojiProcessor;

import java.util.Date;

public class MessageTextViewIn extends MessageView {

  /**
   * Fetched once per row at construction; updateView uses its users store to look up the sender
   * and the forwarded-from user.
   */
  private TelegramClient telegramClient = TelegramInstance.getClient();

  private RelativeLayout parentLayout;

  private AsyncImageView avatarView;

  private LinearLayout bodyLayout;

  private RobotoTextView senderView;

  private LinearLayout forwardedLayout;

  private RobotoTextView forwardedFromView;

  private MessageLayout messageLayout;

  private RobotoTextView textView;

  private RobotoTextView statusView;

  /**
   * The whole tree is built here, so later updateView calls only change text, drawables and
   * visibility on these fields.
   */
  public MessageTextViewIn(Activity context) {
    super(context);

    createParentLayout();

    addView(parentLayout);
  }

  private void createAvatarView() {
    // Square avatar; through getPx, 40dp becomes 80px at a density of 2.0.
    int avatarSize = getPx(40.0f);

    avatarView = new AsyncImageView(context);
    avatarView.setPadding(getPx(5.0f), 0, 0, 0);
    avatarView.setId(R.id.message_item_avatar);

    RelativeLayout.LayoutParams avatarImageParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
    // The avatar stays at the bottom edge next to the last line of the bubble.
    avatarImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

    avatarView.setLayoutParams(avatarImageParams);
    avatarView.setId(R.id.message_item_avatar);
  }

  /**
   * Builds the two-line forwarded block: a fixed label on top and forwardedFromView below, whose
   * text updateView fills per message.
   */
  private void createForwardedLayout() {
    forwardedLayout = new LinearLayout(context);
    forwardedLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams forwardedLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    forwardedLayout.setLayoutParams(forwardedLayoutParams);
    {
      RobotoTextView forwardedMessageLabel = new RobotoTextView(context);
      forwardedMessageLabel.setTextColor(0xFF2380CE);
      forwardedMessageLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
      forwardedMessageLabel.setPadding(0, getPx(1.0f), 0, 0);
      forwardedMessageLabel.setTypeface(Fonts.ROBOTO_LIGHT);
      forwardedMessageLabel.setText("Forwarded Message");

      ViewGroup.LayoutParams forwardedMessageLabelParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      forwardedMessageLabel.setLayoutParams(forwardedMessageLabelParams);

      forwardedLayout.addView(forwardedMessageLabel);
    }
    {
      forwardedFromView = new RobotoTextView(context);
      forwardedFromView.setTextColor(0xFF2380CE);
      forwardedFromView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
      forwardedFromView.setPadding(0, getPx(1.0f), 0, 0);
      forwardedFromView.setTypeface(Fonts.ROBOTO_LIGHT);

      ViewGroup.LayoutParams forwardedFromParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      forwardedFromView.setLayoutParams(forwardedFromParams);

      forwardedLayout.addView(forwardedFromView);
    }
  }

  /**
   * In group chats updateView replaces this green color with a color computed from the sender.
   */
  private void createSenderName() {
    senderView = new RobotoTextView(context);

    ViewGroup.LayoutParams senderNameParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    senderView.setLayoutParams(senderNameParams);

    senderView.setPadding(0, getPx(1.0f), 0, 0);
    senderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
    senderView.setTextColor(0xFF00FF00);
  }

  /**
   * Holds the message text and its time together; textView and statusView are kept as fields so
   * updateView can rewrite them on every reuse.
   */
  private void createMessageLayout() {
    messageLayout = new MessageLayout(context);
    RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    messageLayoutParams.setMargins(0, 0, getPx(10.0f), 0);
    messageLayout.setLayoutParams(messageLayoutParams);

    {
      textView = new RobotoTextView(context);

      ViewGroup.LayoutParams chatTextParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      textView.setLayoutParams(chatTextParams);

      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
      textView.setPadding(0, getPx(1.0f), 0, 0);

      messageLayout.addView(textView);
    }

    {
      statusView = new RobotoTextView(context);

      ViewGroup.LayoutParams chatStatusParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      statusView.setLayoutParams(chatStatusParams);
      statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
      statusView.setTextColor(0xFFBBC1C7);
      statusView.setTypeface(Fonts.ROBOTO_ITALIC);

      messageLayout.addView(statusView);
    }
  }

  private void createBodyLayout() {
    bodyLayout = new LinearLayout(context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The 50dp right margin keeps an incoming bubble from reaching the row's right edge.
    params.setMargins(getPx(2.0f), getPx(2.0f), getPx(50.0f), getPx(2.0f));
    // RIGHT_OF reads avatarView's id, so createAvatarView must run before this method;
    // createParentLayout keeps that order.
    params.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    bodyLayout.setLayoutParams(params);
    bodyLayout.setOrientation(LinearLayout.VERTICAL);
    bodyLayout.setPadding(getPx(20.0f), getPx(8.0f), 0, getPx(8.0f));
    bodyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bubble_in));

    // Children are added in display order from top to bottom: sender name, forwarded block, then
    // text and time.
    createSenderName();
    bodyLayout.addView(senderView);

    createForwardedLayout();
    bodyLayout.addView(forwardedLayout);

    createMessageLayout();
    bodyLayout.addView(messageLayout);
  }

  private void createParentLayout() {
    parentLayout = new CheckableRelativeLayout(context);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    parentLayout.setLayoutParams(layoutParams);
    parentLayout.setPadding(getPx(1.0f), 0, 0, 0);

    createAvatarView();
    parentLayout.addView(avatarView);

    createBodyLayout();
    parentLayout.addView(bodyLayout);
  }

  /**
   * A message that is outgoing, has a type other than MESSAGE or FORWARDED, or carries media other
   * than EMPTY makes this throw RuntimeException, so callers must bind those to other row types.
   * The background is set before these checks, so a rejected message still changes it.
   */
  @Override
  public void updateView(Message message, boolean selected) {
    // Both branches set the background because a reused row may still hold the other drawable from
    // its previous message.
    if (selected) {
        bodyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_selected));
    } else {
        bodyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bubble_in));
    }

    if (message.isOut()) {
      throw new RuntimeException("invalid reuse");
    }
    else if (message.getType() != Message.Type.MESSAGE && message.getType() != Message.Type.FORWARDED) {
      throw new RuntimeException("invalid reuse");
    }
    else if (message.getContent().getMedia() != null && message.getContent().getMedia().getType() != MessageMedia.Type.EMPTY) {
      throw new RuntimeException("invalid reuse");
    }

    // Only messages sent to a group chat show who wrote them; in other conversations the avatar
    // and name are set to GONE, so they take no space.
    if (message.getToId().getType() == Peer.Type.CHAT) {
      avatarView.setVisibility(VISIBLE);
      User sender = telegramClient.users.getUser(message.getFromId());
      avatarView.setUserAvatar(sender);

      senderView.setVisibility(VISIBLE);
      // The name color is computed from the sender by ImageReceiver's getRGBCode.
      senderView.setTextColor(ImageReceiver.getInstance().getRGBCode(sender));
      // First and last name are joined by a single space.
      senderView.setText(sender.getFirstName() + " " + sender.getLastName());
    }
    else {
      avatarView.setVisibility(GONE);
      senderView.setVisibility(GONE);
    }

    // For plain messages the block is GONE, so the label takes no space.
    if (message.getType() == Message.Type.FORWARDED) {
      forwardedLayout.setVisibility(VISIBLE);

      // The user is looked up by the content's fwdFrom id, not by the message's sender.
      User user = telegramClient.users.getUser(message.getContent().getFwdFrom());
      String userName = user.getFirstName() + " " + user.getLastName();

      String text = "from " + userName;

      SpannableString hintTextSpan = new SpannableString(text);
      // Only the name is bold. For "Ann Lee" the text is "from Ann Lee", indexOf returns 5, and
      // the span covers indices 5 to 12.
      hintTextSpan.setSpan(new StyleSpan(Typeface.BOLD),
          text.indexOf(userName), text.indexOf(userName) + userName.length(), 0);

      forwardedFromView.setText(hintTextSpan);
    }
    else {
      forwardedLayout.setVisibility(GONE);
    }

    // Emoji images are sized to the text size in pixels plus 3dp. With 16dp text at density 2.0
    // that is 32px plus 6px, so 38px.
    textView.setText(EmojiProcessor.getEmojiSpannable(message.getContent().getMessage(),
        context, Math.round(textView.getTextSize() + getPx(3.0f))));

    // getDate is in seconds. The cast to long comes before multiplying by 1000, which keeps values
    // above 2,147,483 seconds from overflowing int.
    statusView.setText(timeFormat.format(new Date((long) message.getDate() * 1000L)));
  }
}
