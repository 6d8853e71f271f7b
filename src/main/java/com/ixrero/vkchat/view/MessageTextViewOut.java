/*
 * Builds and rebinds the row for one outgoing text message. The constructor builds a single
 * right-aligned bubble, a vertical LinearLayout with a forwarded-from block above a text-plus-time
 * block; the row has no avatar or sender name. updateView rejects messages this row can't show and
 * sets the selected or normal background. It then fills the forwarded line, the text and the time,
 * and last swaps the icon after the time to match the message's delivery state. The forwarded
 * label and the "from" prefix come from string resources.
 */
package com.ixrero.vkchat.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.vkchat.Fonts;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.widget.MessageLayout;
import com.ixrero.vkchat.widget.RobotoTextView;
import com.ixrero.vkchat.widget.emoji.processor.EmojiProcessor;

import java.util.Date;

public class MessageTextViewOut extends MessageView {

  /**
   * Only used to look up the forwarded-from user in updateView.
   */
  private TelegramClient telegramClient = TelegramInstance.getClient();

  private LinearLayout parentLayout;

  private LinearLayout forwardedLayout;

  private RobotoTextView forwardedFromView;

  private MessageLayout messageLayout;

  private RobotoTextView textView;

  private RobotoTextView statusView;

  /**
   * The tree is built once here; updateView changes only text, drawables and visibility
   * afterwards.
   */
  public MessageTextViewOut(Activity context) {
    super(context);

    createParentLayout();

    addView(parentLayout);
  }

  /**
   * Same two-line forwarded block as the incoming row, with the label taken from
   * R.string.ForwardedMessage.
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
      forwardedMessageLabel.setText(R.string.ForwardedMessage);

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

  private void createMessageLayout() {
    messageLayout = new MessageLayout(context);
    ViewGroup.LayoutParams messageLayoutParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
      statusView.setTextColor(0xFF7DBB68);
      statusView.setTypeface(Fonts.ROBOTO_ITALIC);
      // msg_check is the icon a fresh row starts with, before updateView sets one for the
      // message's state.
      statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.msg_check), null);
      statusView.setCompoundDrawablePadding(getPx(5.0f));

      messageLayout.addView(statusView);
    }
  }

  private void createParentLayout() {
    parentLayout = new LinearLayout(context);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    // Gravity RIGHT inside the FrameLayout base pushes the bubble to the row's right edge, and the
    // 50dp left margin keeps it off the left side.
    layoutParams.gravity = Gravity.RIGHT;
    layoutParams.setMargins(getPx(50.0f), getPx(2.0f), getPx(2.0f), getPx(2.0f));
    parentLayout.setLayoutParams(layoutParams);
    parentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bubble_out));
    parentLayout.setOrientation(LinearLayout.VERTICAL);
    parentLayout.setPadding(getPx(12.0f), getPx(8.0f), getPx(20.0f), getPx(8.0f));

    createForwardedLayout();
    parentLayout.addView(forwardedLayout);

    createMessageLayout();
    parentLayout.addView(messageLayout);
  }

  /**
   * Throws RuntimeException for incoming messages, for types other than MESSAGE or FORWARDED, and
   * for media other than EMPTY; null media counts as plain text. The background has already been
   * switched by the time these checks run.
   */
  @Override
  public void updateView(Message message, boolean selected) {
    // Both branches set the background because a reused row may still show the previous message's
    // selection state.
    if (selected) {
        parentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_out_selected));
    } else {
        parentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bubble_out));
    }

    if (!message.isOut()) {
      throw new RuntimeException("invalid reuse");
    }
    else if (message.getType() != Message.Type.MESSAGE && message.getType() != Message.Type.FORWARDED) {
      throw new RuntimeException("invalid reuse");
    }
    else if (message.getContent().getMedia() != null && message.getContent().getMedia().getType() != MessageMedia.Type.EMPTY) {
      throw new RuntimeException("invalid reuse");
    }

    if (message.getType() == Message.Type.FORWARDED) {
        forwardedLayout.setVisibility(VISIBLE);

        User user = telegramClient.users.getUser(message.getContent().getFwdFrom());
        String userName = user.getFirstName() + " " + user.getLastName();

        // Prefix from R.string.From, then a space and the name. The bold span covers the first
        // place the name occurs, which for an ordinary name is right after the prefix and space.
        String text = getResources().getString(R.string.From) + " " + userName;

        SpannableString hintTextSpan = new SpannableString(text);
        hintTextSpan.setSpan(new StyleSpan(Typeface.BOLD),
            text.indexOf(userName), text.indexOf(userName) + userName.length(), 0);

        forwardedFromView.setText(hintTextSpan);
    }
    else {
        forwardedLayout.setVisibility(GONE);
    }

    // Emoji size is the text size in pixels plus 3dp, as in the incoming row.
    textView.setText(EmojiProcessor.getEmojiSpannable(message.getContent().getMessage(),
        context, Math.round(textView.getTextSize() + getPx(3.0f))));

    // Seconds are widened to long before the multiplication to milliseconds, so large values don't
    // overflow int.
    statusView.setText(timeFormat.format(new Date((long) message.getDate() * 1000L)));

    // Four states map to the clock, single check, read check and warning icons. Any other state
    // keeps the icon the row already had, which is msg_check on a fresh row or the icon from the
    // message it showed last.
    if (message.getState() == Message.State.OUTPUT_UNCONFIRMED) {
      statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
          context.getResources().getDrawable(R.drawable.msg_clock), null);
    }
    else if (message.getState() == Message.State.OUTPUT_UNREAD) {
      statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
          context.getResources().getDrawable(R.drawable.msg_check), null);
    }
    else if (message.getState() == Message.State.OUTPUT_READ) {
      statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
          context.getResources().getDrawable(R.drawable.msg_check_read), null);
    }
    else if (message.getState() == Message.State.OUTPUT_ERROR) {
      statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
          context.getResources().getDrawable(R.drawable.msg_warning), null);
    }
  }
}
