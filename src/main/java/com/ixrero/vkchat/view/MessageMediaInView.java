/*
 * Shows an incoming message that carries a video, photo or location as a bubble. The bubble holds
 * a thumbnail with a time overlay, and an action strip sits beside it. The constructor builds the
 * tree in code in a fixed order: avatar, then body, then strip. That order is needed because each
 * later view is placed to the right of the earlier one by id. Rows are reused, so each updateView
 * call first resets the status colours, visibilities and click listener. A branch chosen by media
 * type then sets the thumbnail, button text and tap action, and the time is written last.
 */
package com.ixrero.vkchat.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.Photo;
import com.ixrero.mtproto.vk.persistence.serializable.PhotoSize;
import com.ixrero.mtproto.vk.persistence.serializable.Video;
import com.ixrero.vkchat.Fonts;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.LocationPickerActivity;
import com.ixrero.vkchat.activity.MediaViewActivity;
import com.ixrero.vkchat.widget.AsyncImageView;
import com.ixrero.vkchat.widget.CheckableRelativeLayout;
import com.ixrero.vkchat.widget.ImageOverlayLayout;
import com.ixrero.vkchat.widget.RobotoTextView;

import java.util.Date;

public class MessageMediaInView extends MessageView {

	private RelativeLayout parentLayout;
	private FrameLayout bodyLayout;
	private LinearLayout progressLayout;
	private ProgressBar progressBarView;
	private AsyncImageView avatarView;
	private AsyncImageView imageView;
	private RobotoTextView statusView;
	private RobotoTextView openButton;
	/**
	 * Taken once when the view is created and used for sender lookups and video file access on
	 * every bind.
	 */
	private TelegramClient telegramClient = TelegramInstance.getClient();

	public MessageMediaInView(Context context) {
		super(context);
		createParentLayout();
		addView(parentLayout);
	}

	private void createParentLayout() {
		parentLayout = new CheckableRelativeLayout(context);
		LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		parentLayout.setLayoutParams(parentLayoutParams);
		parentLayout.setPadding(0, 0, 0, 0);

		// The avatar's id is set inside createAvatarView, and createBodyLayout reads it for its
		// RIGHT_OF rule, so these calls cannot be reordered.
		createAvatarView();
		parentLayout.addView(avatarView);

		createBodyLayout();
		parentLayout.addView(bodyLayout);

		// createProgressLayout reads bodyLayout's id, so it must follow createBodyLayout.
		createProgressLayout();
		parentLayout.addView(progressLayout);

	}

	private void createAvatarView() {
		// The avatar is a 40 by 40 square pinned to the bottom of the row, with 5 of left padding.
		int avatarSize = getPx(40);
		avatarView = new AsyncImageView(context);
		avatarView.setPadding(getPx(5), 0, 0, 0);
		avatarView.setId(R.id.message_item_avatar);
		RelativeLayout.LayoutParams avatarImageParams = new RelativeLayout.LayoutParams(
				avatarSize, avatarSize);
		avatarImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		avatarView.setLayoutParams(avatarImageParams);
	}

	private void createProgressLayout() {
		progressLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, getPx(40));
		progressLayoutParams.rightMargin = getPx(20);
		// The strip sits to the right of the body, which keeps a right margin of 50. The strip's
		// left margin of -40 cancels most of that, so the strip starts 10 past the body's edge.
		progressLayoutParams.leftMargin = getPx(-40);
		progressLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		progressLayoutParams.addRule(RelativeLayout.RIGHT_OF,
				bodyLayout.getId());
		progressLayout.setLayoutParams(progressLayoutParams);
		progressLayout.setGravity(Gravity.CENTER);
		progressLayout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_in));

		progressLayout.setPadding(0, 0, 0, 0);
		// A determinate horizontal bar whose range is 0 to 100.
		progressBarView = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		progressBarView.setLayoutParams(progressBarParams);
		progressBarView.setIndeterminate(false);
		progressBarView.setPadding(getPx(10), 0, getPx(10), 0);
		progressBarView.setMax(100);
		progressLayout.addView(progressBarView);
		openButton = new RobotoTextView(context);
		LinearLayout.LayoutParams openButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		openButton.setLayoutParams(openButtonParams);
		openButton.setTextColor(getResources().getColor(R.color.stel_steel));
		openButton.setPadding(getPx(10), 0, getPx(10), 0);
		openButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// With no background of its own, the button text draws on the strip's button_in
		// background.
		openButton.setBackgroundDrawable(null);
		progressLayout.addView(openButton);
	}

	private void createBodyLayout() {
		bodyLayout = new FrameLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Left 12, top 2, right 50, bottom 2; the wide right margin is the space the action strip
		// is pulled into.
		layoutParams.setMargins(getPx(12), getPx(2), getPx(50), getPx(2));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());

		bodyLayout.setLayoutParams(layoutParams);
		bodyLayout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bubble_media_in));
		bodyLayout.setPadding(0, 0, 0, 0);
		// This id is what the strip's RIGHT_OF rule points at.
		bodyLayout.setId(R.id.message_item_body);

		ImageOverlayLayout imageOverlayLayout = new ImageOverlayLayout(context);
		FrameLayout.LayoutParams imageOverlayLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		imageOverlayLayout.setLayoutParams(imageOverlayLayoutParams);
		imageOverlayLayout.setPadding(getPx(5), getPx(5), getPx(5), getPx(5));

		imageView = new AsyncImageView(context);
		ViewGroup.LayoutParams imageViewLayoutParams = new ViewGroup.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		imageView.setLayoutParams(imageViewLayoutParams);
		// The placeholder shows until updateView gives a thumbnail location or geo point.
		imageView.setImageDrawable(getResources().getDrawable(
				R.drawable.image_placeholder));

		imageOverlayLayout.addView(imageView);

		statusView = new RobotoTextView(context);
		ViewGroup.LayoutParams statusParams = new ViewGroup.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		statusView.setLayoutParams(statusParams);
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		statusView.setTextColor(Color.WHITE);
		statusView.setTypeface(Fonts.ROBOTO_LIGHTITALIC);
		statusView.setBackgroundColor(0x77000000);
		statusView.setPadding(getPx(3), 0, getPx(3), 0);
		// The status text is added after the image, so it is the later child of the overlay.
		imageOverlayLayout.addView(statusView);

		bodyLayout.addView(imageOverlayLayout);

	}

	@Override
	public void updateView(final Message message, boolean selected) {
		if (message.isOut())
			throw new RuntimeException("invalid reuse");

		if (message.getType() != Message.Type.MESSAGE
				&& message.getType() != Message.Type.FORWARDED) {
			throw new RuntimeException("invalid reuse");
		}
		// Any media type other than EMPTY is accepted. Types other than VIDEO, PHOTO and GEO fall
		// through with only the reset state and the time.
		if (message.getContent().getMedia() == null
				|| message.getContent().getMedia().getType() == MessageMedia.Type.EMPTY)
			throw new RuntimeException("invalid reuse");

		// The sender avatar is shown only in group chats; in one-to-one chats it is set to GONE
		// and takes no space.
		if (message.getToId().getType() == Peer.Type.CHAT) {
			avatarView.setVisibility(View.VISIBLE);
			User sender = telegramClient.users.getUser(message.getFromId());
			avatarView.setUserAvatar(sender);
		} else {
			avatarView.setVisibility(View.GONE);

		}

		MessageMedia.Type type = message.getContent().getMedia().getType();

		// Restores the default dark strip with white text, because the GEO branch changes both and
		// a reused row would keep them.
		statusView.setBackgroundColor(0x77000000);
		statusView.setTextColor(Color.WHITE);

		progressLayout.setVisibility(View.VISIBLE);
		openButton.setVisibility(View.VISIBLE);
		progressBarView.setVisibility(View.GONE);

		// Replaces any listener left from an earlier bind, so a tap does nothing for media types
		// not handled below.
		progressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		if (type == MessageMedia.Type.VIDEO) {

			final Video video = message.getContent().getMedia().getVideo();
			// The video's thumb size supplies the preview image.
			final PhotoSize size = video.getThumb();
			imageView.setImageLocation(size.getLocation());
			openButton.setVisibility(View.VISIBLE);
			progressBarView.setVisibility(View.GONE);

			// A video opens once its file has been downloaded; otherwise a tap downloads it, then
			// opens it.
			if (telegramClient.files.getVideoFile(video).exists()) {
				// The file is looked up again when tapped and opened with ACTION_VIEW as
				// video/mp4.
				openButton.setText(R.string.ViewVideo);

				progressLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent openIntent = new Intent();
						openIntent.setAction(android.content.Intent.ACTION_VIEW);
						openIntent.setDataAndType(
								Uri.fromFile(telegramClient.files
										.getVideoFile(video)), "video/mp4");
						getContext().startActivity(openIntent);

					}
				});
			} else {
				openButton.setText(R.string.DownloadVideo);

				progressLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The subscriber runs on the UI thread and acts only on
						// FILE_DOWNLOAD_COMPLETE, opening the file that the event carries; other
						// event types are ignored.
						telegramClient.files.downloadVideo(video, new Subscriber(new EventDispatcher() {

							@Override
							public void dispatch(Event event) {
								if (event.getType() == Event.Type.FILE_DOWNLOAD_COMPLETE) {
									Intent openIntent = new Intent(android.content.Intent.ACTION_VIEW);
									openIntent.setDataAndType(Uri.fromFile(((Event.OnFileDownloadComplete) event).getFile()), "video/mp4");
									getContext().startActivity(openIntent);
								}
							}
						}, ThreadType.UI, false));
					}
				});
			}

		} else if (type == MessageMedia.Type.PHOTO) {

			Photo photo = message.getContent().getMedia().getPhoto();

			PhotoSize photoSizeS = null;
			PhotoSize photoSizeM = null;
			// Later sizes of the same type overwrite earlier ones, so for sizes [s, m, m] the last
			// "m" is kept.
			for (PhotoSize ph : photo.getSizes()) {
				if ("m".equals(ph.getType()))
					photoSizeM = ph;
				else if ("s".equals(ph.getType()))
					photoSizeS = ph;
			}
			// The "m" size is preferred; "s" is used only when its bytes are present, and with
			// neither, the placeholder shows.
			if (photoSizeM != null)
				imageView.setImageLocation(photoSizeM.getLocation());
			else if (photoSizeS != null && photoSizeS.getBytes() != null)
				imageView.setImageLocation(photoSizeS.getLocation());
			else
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.image_placeholder));

			openButton.setText(R.string.ViewPhoto);

			progressLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The viewer gets the chat peer for group messages; otherwise it gets a USER
					// peer built from the sender's id.
					Peer peer;
					if (message.getToId().getType() == Peer.Type.CHAT) {
						peer = message.getToId();
					} else {
						peer = new Peer(Peer.Type.USER, message.getFromId());
					}
					Intent intent = new Intent(context,
							MediaViewActivity.class);
					intent.putExtra("MESSAGE", message);
					intent.putExtra("PEER", peer);
					context.startActivity(intent);
				}
			});
		} else if (type == MessageMedia.Type.GEO) {
			final GeoPoint geoPoint = message.getContent().getMedia().getGeo();
			// The image view takes the geo point itself instead of an image location.
			imageView.setGeoPoint(geoPoint);

			openButton.setText(R.string.ViewLocation);

			progressLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							LocationPickerActivity.class);
					// The SHOW action with a USER peer built from the sender's id is passed even
					// when the message is in a chat.
					intent.setAction("SHOW");
					intent.putExtra("PEER",
							new Peer(Peer.Type.USER, message.getFromId()));
					intent.putExtra("GEOPOINT", message.getContent().getMedia()
							.getGeo());
					context.startActivity(intent);
				}
			});

			// Location previews use a mostly opaque white strip (alpha 0xcc) with opaque green
			// text in place of the dark default.
			statusView.setBackgroundColor(0xccffffff);
			statusView.setTextColor(0xff6ca365);
		}

		// The message date is in seconds; multiplying by 1000L gives milliseconds as a long, so
		// 1400000000 becomes 1400000000000 without int overflow.
		statusView.setText(timeFormat.format(new Date(message.getDate() * 1000L)));
	}

}
