/*
 * Renders an outgoing media message as a right-aligned row: a small action pill, holding either an
 * upload progress bar or an open button, sits beside an image card with a time-and-status label.
 * The constructor builds the view tree once, and updateView rebinds it for each message. Every
 * bind first resets the pill's visibility and click listener, and the media-type branches then
 * overwrite those settings. Pending photo or video uploads subscribe this view to the message, so
 * upload-progress events arrive through dispatch and move the bar. The other branches pick a
 * preview, a button label and a tap action for video, photo or location media, and the last step
 * writes the send time.
 */
package com.ixrero.vkchat.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.Message.State;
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
import com.ixrero.vkchat.widget.CheckableLinearLayout;
import com.ixrero.vkchat.widget.ImageOverlayLayout;
import com.ixrero.vkchat.widget.RobotoTextView;

import java.io.File;
import java.util.Date;

public class MessageMediaOutView extends MessageView implements EventDispatcher {

    private ImageOverlayLayout imageOverlayLayout;
    private AsyncImageView imageView;
    private RobotoTextView statusView;
    private LinearLayout parentLayout;
    private LinearLayout progressLayout;
    private ProgressBar progressBarView;
    private RobotoTextView openButton;

    /**
     * Fetched once at construction; in this class its only use is to resolve a video's local file.
     */
    private TelegramClient telegramClient;

    /**
     * Builds the whole view tree before any message is bound, so updateView can rely on every
     * child field being non-null.
     */
    public MessageMediaOutView(Context context) {
        super(context);
        telegramClient = TelegramInstance.getClient();

        createParentLayout();
        addView(parentLayout);
    }

    /**
     * The pill is added before the image card, so with right gravity the pill ends up to the left
     * of the bubble.
     */
    private void createParentLayout() {
        parentLayout = new CheckableLinearLayout(context);
        LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        parentLayoutParams.gravity = Gravity.RIGHT;
        parentLayout.setLayoutParams(parentLayoutParams);
        parentLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        createProgressLayout();
        parentLayout.addView(progressLayout);
        createImageOverlayLayout();
        parentLayout.addView(imageOverlayLayout);
    }

    private void createProgressLayout() {
        progressLayout = new LinearLayout(context);

        LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, getPx(45));
        progressLayoutParams.leftMargin = getPx(20);
        // A negative right margin of 40dp pulls the following image card 40dp to the left, so the
        // card overlaps the right end of the pill.
        progressLayoutParams.rightMargin = getPx(-40);
        progressLayout.setLayoutParams(progressLayoutParams);
        progressLayout.setGravity(Gravity.CENTER);
        progressLayout.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.button_out));
        progressLayout.setPadding(0, 0, 0, 0);

        // Horizontal, determinate bar with a maximum of 100; dispatch scales a fractional upload
        // progress onto this 0 to 100 range.
        progressBarView = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(getPx(100),
                LinearLayout.LayoutParams.MATCH_PARENT);
        progressBarParams.setMargins(0, 0, 0, 0);
        progressBarView.setLayoutParams(progressBarParams);
        progressBarView.setIndeterminate(false);
        progressBarView.setPadding(getPx(10), 0, getPx(10), 0);
        progressBarView.setMax(100);
        progressLayout.addView(progressBarView);

        // Text-only label whose text is set per media type in updateView; taps are handled by the
        // listener on the whole pill, not by this view.
        openButton = new RobotoTextView(context);
        LinearLayout.LayoutParams openButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        openButton.setLayoutParams(openButtonParams);
        openButton.setTextColor(getResources().getColor(R.color.stel_steel));
        openButton.setPadding(getPx(10), 0, getPx(10), 0);
        openButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        openButton.setBackgroundDrawable(null);
        progressLayout.addView(openButton);
    }

    private void createImageOverlayLayout() {
        imageOverlayLayout = new ImageOverlayLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        /**
         * container margin: left = 50dp, top = 2dp, right = 12dp, bottom = 2dp
         **/
        layoutParams.setMargins(getPx(50), getPx(2), getPx(12), getPx(2));
        imageOverlayLayout.setLayoutParams(layoutParams);
        imageOverlayLayout.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bubble_media_out));
        /**
         * container padding: left = 5dp, top = 5dp, right = 5dp, bottom = 5dp
         **/
        imageOverlayLayout.setPadding(getPx(5), getPx(5), getPx(5), getPx(5));
        /**
         * imageview holder init params
         **/
        imageView = new AsyncImageView(context);
        ViewGroup.LayoutParams imageViewLayoutParams = new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(imageViewLayoutParams);
        imageView.setImageDrawable(getResources().getDrawable(
                R.drawable.image_placeholder));
        imageOverlayLayout.addView(imageView);
        /**
         * Time label with the status icon on its right
         **/
        statusView = new RobotoTextView(context);
        ViewGroup.LayoutParams statusParams = new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusView.setLayoutParams(statusParams);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusView.setTextColor(Color.WHITE);
        statusView.setTypeface(Fonts.ROBOTO_LIGHTITALIC);
        // Translucent black behind the time so it reads over a photo; the location branch swaps in
        // a light background, which is why updateView restores this colour on every bind.
        statusView.setBackgroundColor(0x77000000);
        statusView.setCompoundDrawablePadding(getPx(5));
        statusView.setPadding(getPx(3), 0, getPx(3), 0);
        imageOverlayLayout.addView(statusView);
    }

    @Override
    public void updateView(final Message message, boolean isSelected) {
        // Rejects any message this layout cannot show: incoming messages, types other than MESSAGE
        // or FORWARDED, and null or EMPTY media each throw a RuntimeException.
        if (!message.isOut())
            throw new RuntimeException("invalid reuse");
        if (message.getType() != Message.Type.MESSAGE
                && message.getType() != Message.Type.FORWARDED)
            throw new RuntimeException("invalid reuse");
        if (message.getContent().getMedia() == null || message.getContent().getMedia().getType() == MessageMedia.Type.EMPTY)
            throw new RuntimeException("invalid reuse");

        // Resets state left by an earlier bind: the pill is shown, the bar is hidden, and a no-op
        // listener replaces any earlier tap action, so a reused view does not open the previous
        // message's media.
        progressLayout.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.GONE);
        progressLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // A pending photo shows the bar instead of the button, subscribes for progress events and
        // previews the local file at its pending path.
        if (message.getContent().getMedia().getType() == MessageMedia.Type.PHOTO_PENDING) {
            progressBarView.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.GONE);

            message.getContent().getMedia().getUploadId().longValue();
            progressBarView.setMax(100);
            // From here on, UPLOAD_PROGRESS events for this message reach dispatch.
            message.subscribe(Subscriber.ui(MessageMediaOutView.this));

            progressLayout.setVisibility(View.VISIBLE);
            imageView.setImageFileLoader(new File(message.getContent().getMedia().getPendingPath()), 150);
            // No status icon is shown while the upload is pending.
            statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            // Every non-pending type starts with the open button visible; the branches below set
            // its text and its tap action.
            openButton.setVisibility(View.VISIBLE);
            progressBarView.setVisibility(View.GONE);
        }

        MessageMedia.Type type = message.getContent().getMedia().getType();
        statusView.setBackgroundColor(0x77000000);
        statusView.setTextColor(Color.WHITE);

        if (type == MessageMedia.Type.VIDEO) {
            final Video video = message.getContent().getMedia().getVideo();
            PhotoSize size = video.getThumb();
            if (size != null)
                imageView.setImageLocation(size.getLocation());
            else
                imageView.setImageResource(R.drawable.video_placeholder);

            openButton.setVisibility(View.VISIBLE);
            openButton.setText(R.string.ViewVideo);
            progressBarView.setVisibility(View.GONE);
            // The tap action is attached only if the video file already exists when the view is
            // bound; otherwise the no-op listener from the reset stays until the next bind.
            if(telegramClient.files.getVideoFile(video).exists()) {
                progressLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent openIntent = new Intent();
                        openIntent.setAction(Intent.ACTION_VIEW);
                        // Hands the local file to whichever app handles ACTION_VIEW for the
                        // video/mp4 type.
                        openIntent.setDataAndType(Uri.fromFile(telegramClient.files.getVideoFile(video)), "video/mp4");
                        getContext().startActivity(openIntent);
                    }
                });
            }
            // Maps delivery state to the icon right of the time: a clock while unconfirmed, a
            // single check when unread, a read check once read, and a warning on error. The
            // photo-styled drawables are used here.
            if(message.getState() == State.OUTPUT_UNCONFIRMED) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_clock_photo), null);
            } else if(message.getState() == State.OUTPUT_UNREAD) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_check_photo), null);
            } else if(message.getState() == State.OUTPUT_READ) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_check_photo_read), null);
            } else if(message.getState() == State.OUTPUT_ERROR) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_warning), null);
            }
        } else if (type == MessageMedia.Type.VIDEO_PENDING) {
            progressBarView.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.GONE);

            // A pending video previews a thumbnail decoded from a local path when one exists, and
            // otherwise shows the generic video placeholder.
            String thumbnailPath = message.getContent().getMedia().getThumbnailPath();
            if (thumbnailPath != null) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
            } else
                imageView.setImageResource(R.drawable.video_placeholder);

            progressLayout.setVisibility(View.VISIBLE);
            message.subscribe(Subscriber.ui(MessageMediaOutView.this));
            statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (type == MessageMedia.Type.PHOTO) {
            Photo photo = message.getContent().getMedia().getPhoto();
            PhotoSize photoSizeM = null, photoSizeS = null;
            Bitmap bitmap = null;
            boolean bitmapLoaded = false;
            // Chooses the preview size. The first "m" entry wins and ends the scan; until then the
            // last "s" seen is kept. For example, sizes [s, m, x] pick m, while [s, x] pick s, and
            // s is used only if its bytes are non-null.
            for (PhotoSize photoSize : photo.getSizes()) {
                if ("m".equals(photoSize.getType())) {
                    photoSizeM = photoSize;
                    break;
                } else if ("s".equals(photoSize.getType())) {
                    photoSizeS = photoSize;
                }
            }

            if (photoSizeM != null) {
                imageView.setImageLocation(photoSizeM.getLocation());
            } else if (photoSizeS != null && photoSizeS.getBytes() != null) {
                imageView.setImageLocation(photoSizeS.getLocation());
            }
            openButton.setText(R.string.ViewPhoto);
            progressLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full media viewer with the whole message and its recipient peer as
                    // extras.
                    Intent intent = new Intent(MessageMediaOutView.this.context, MediaViewActivity.class);
                    intent.putExtra("MESSAGE", message);
                    intent.putExtra("PEER", message.getToId());
                    context.startActivity(intent);
                }
            });
            // bitmapLoaded is never set, so the placeholder always wins here and replaces the location set
            // above.
            if (bitmapLoaded)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(R.drawable.image_placeholder);

            if(message.getState() == State.OUTPUT_UNCONFIRMED) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_clock_photo), null);
            } else if(message.getState() == State.OUTPUT_UNREAD) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_check_photo), null);
            } else if(message.getState() == State.OUTPUT_READ) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_check_photo_read), null);
            } else if(message.getState() == State.OUTPUT_ERROR) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_warning), null);
            }
        } else if (type == MessageMedia.Type.GEO) {
            // Location media draws the map point in the image view. The tap opens the location
            // screen in SHOW mode with the sender as a USER peer and the same geo point.
            GeoPoint geoPoint = message.getContent().getMedia().getGeo();
            imageView.setGeoPoint(geoPoint);
            openButton.setText(R.string.ViewLocation);
            progressLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessageMediaOutView.this.context, LocationPickerActivity.class);
                    intent.setAction("SHOW");
                    intent.putExtra("PEER", new Peer(Peer.Type.USER, message.getFromId()));
                    intent.putExtra("GEOPOINT", message.getContent().getMedia().getGeo());
                    context.startActivity(intent);
                }
            });
            // Plain icons are used here rather than the photo variants, because this label gets a
            // light background below.
            if(message.getState() == State.OUTPUT_UNCONFIRMED) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_clock), null);
            } else if(message.getState() == State.OUTPUT_UNREAD) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_check), null);
            } else if(message.getState() == State.OUTPUT_READ) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_check_read), null);
            } else if(message.getState() == State.OUTPUT_ERROR) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(R.drawable.msg_warning), null);
            }
            // Light label with green text for the map card; both are restored to white on dark at
            // the start of the next bind.
            statusView.setBackgroundColor(0xCCFFFFFF);
            statusView.setTextColor(0xFF6CA365);
        }

        // getDate is in seconds, and multiplying by 1000L keeps the product in long arithmetic.
        // For example, 1,400,000,000 s becomes 1,400,000,000,000 ms, which would overflow an int.
        statusView.setText(timeFormat.format(new Date(message.getDate() * 1000L)));
    }

    /**
     * Receives events for the messages this view subscribed to; only UPLOAD_PROGRESS is handled,
     * and other event types are ignored.
     */
    @Override
    public void dispatch(Event event) {
        switch (event.getType()) {
            case UPLOAD_PROGRESS:
                Event.OnUploadProgress progress = (Event.OnUploadProgress) event;
                // Progress is treated as a fraction, scaled to the bar's 0 to 100 range and
                // truncated: 0.427 becomes 42.7, then 42.
                progressBarView.setProgress((int) (progress.getProgress() * 100.0));
                break;
        }
    }
}
