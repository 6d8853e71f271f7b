/*
 * Shows a peer's photos and videos as full-screen pages you can swipe through. It starts from the
 * single message passed in the intent, then replaces that with the peer's whole media list once it
 * arrives. onCreate reads the intent, fills the author and date captions and builds the pager. The
 * pager's adapter reads the shared messageList and rebuilds its pages whenever a media list or a
 * downloaded image comes in through dispatch. The current page index selects the message that the
 * delete, share and forward actions work on.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.OnEvent;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.Photo;
import com.ixrero.mtproto.vk.persistence.serializable.PhotoSize;
import com.ixrero.mtproto.vk.persistence.serializable.Video;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.utils.DateUtils;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.utils.StringUtils;
import com.ixrero.vkchat.widget.HackyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MediaViewActivity extends CompatRoboActivity implements ViewPager.OnPageChangeListener,
		EventDispatcher {

	private static final Logger logger = LoggerFactory.getLogger(MediaViewActivity.class);

	/**
	 * Message shown before the list is swapped in onMediaListResult; it is non-null only during
	 * that swap, and only then does the adapter's notifyDataSetChanged move the pager back to it.
	 */
	private Message currentItem;

	/**
	 * Ranks used by getOptimalPhotoSizeEx when it chooses among "s", "m" and "h" photo sizes; a
	 * higher weight argument lets a larger size lock out smaller ones.
	 */
	public static final int SMALL_WEIGHT = 0;

	public static final int MEDIUM_WEIGHT = 1;

	public static final int LARGE_WEIGHT = 1;

	/**
	 * Weight passed by getOptimalPhotoSize, high enough for an "m" size to lock out any later "s".
	 */
	public static final int MAX_WEIGHT = 2;

	private ImageButton shareAndroidButton;

	private ImageButton deleteButton;

	private TextView photoUser;

	private TextView photoDate;

	private Peer peer;

	private Message message;

	private MessageMedia messageMedia;

	/**
	 * Registered in onCreate and unregistered with the same array in onDestroy; both types are
	 * routed through dispatch.
	 */
	private static final Event.Type[] events = new Event.Type[] { Event.Type.DOWNLOADED_IMAGE, Event.Type.MESSAGES_UPDATES };

	/**
	 * Request code for SelectDialogsActivity, checked in onActivityResult before the media is
	 * forwarded.
	 */
	private static final int PICK_DIALOG = 1;

	private ViewPager viewPager;

	private PhotoViewAttacher mAttacher;

	/**
	 * Messages behind the pages, in page order, so a page position indexes straight into it; it
	 * starts with the intent's message and onMediaListResult replaces it whole.
	 */
	private List<Message> messageList = new ArrayList<Message>();

	private ImageReceiver imageReceiver = ImageReceiver.getInstance();

	@Override
	public void dispatch(Event e) {
		// Routes each event to its handler by type; types not listed here are ignored.
		switch (e.getType()) {
		case GET_MEDIA_LIST_RESPONSE:
			onMediaListResult((Event.GetMediaListResponse) e);
			break;
		case DOWNLOADED_IMAGE:
			onDownloadedImage((Event.OnDownloadedImage) e);
			break;
		case MESSAGES_UPDATES:
			onMessagesUpdate((Event.OnMessagesUpdatesEvent) e);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.mediaview_menu, menu);
		return true;
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle("1 " + getString(R.string.Of) + " 1");
	}

	private void processIntent(Intent intent) {
		// Requires extras holding a "MESSAGE" whose content has media; "PEER" is the conversation
		// whose media list is fetched later.
		message = (Message) intent.getExtras().get("MESSAGE");
		messageMedia = message.getContent().getMedia();
		peer = (Peer) intent.getExtras().get("PEER");
	}

	private void initLayout() {
		setContentView(R.layout.meda_view);

		viewPager = (ViewPager) findViewById(R.id.media_view);
		photoUser = (TextView) findViewById(R.id.media_view_photo_user);
		photoDate = (TextView) findViewById(R.id.media_view_date);
		deleteButton = (ImageButton) findViewById(R.id.media_view_delete);
		shareAndroidButton = (ImageButton) findViewById(R.id.media_view_shareandroid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate and setContentView, so the action bar overlays the media
		// instead of pushing it down.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		initLayout();
		GlobalEventManager.register(this, ThreadType.UI, events);

		// The intent must be read before the caption code below, which uses messageMedia.
		processIntent(getIntent());
		initActionBar();

		int userId, date;
		// Any media that is not a photo is read as a video, for both the author and the date.
		if (messageMedia.getType() == MessageMedia.Type.PHOTO) {
			userId = messageMedia.getPhoto().getUserId();
			date = messageMedia.getPhoto().getDate();
		} else {
			userId = messageMedia.getVideo().getUserId();
			date = messageMedia.getVideo().getDate();
		}

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes the message on the current page; the pager changes only when a later
				// media list arrives, such as the one onMessagesUpdate requests.
				int mid = messageList.get(viewPager.getCurrentItem()).getMessageId();
				TelegramInstance.getClient().messages.deleteMessagesByIds(Collections.singletonList(mid));

			}
		});

		shareAndroidButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doAndroidShareMedia();
			}
		});

		// The intent's message is the only page until the full list arrives, which keeps the pager
		// non-empty and the "1 Of 1" title correct.
		messageList.add(message);
		photoUser.setText(StringUtils.getPeerName(new Peer(Peer.Type.USER, userId)));
		// Media dates are in seconds; casting to long before multiplying avoids int overflow, e.g.
		// 3,000,000 s times 1000 is 3,000,000,000, above the int maximum of 2,147,483,647.
		photoDate.setText(DateUtils.getMediaDateString((long) date * 1000));

		// Runs last, because the adapter and the media list request it starts both read
		// messageList and peer.
		initViewPager();

	}

	private MessageMedia getSelectedMedia() {
		// Media of the page shown now; the share and forward actions use it, so they follow
		// swiping.
		return messageList.get(viewPager.getCurrentItem()).getContent().getMedia();
	}

	private void doAndroidShareMedia() {
		MessageMedia media = getSelectedMedia();
		boolean photo = media.getType() == MessageMedia.Type.PHOTO;
		// Photos are shared from the file of the size getOptimalPhotoSize picks, videos from the
		// video's own file.
		File file = photo ? TelegramInstance.getClient().files.getFileByLocation(getOptimalPhotoSize(media).getLocation())
				: TelegramInstance.getClient().files.getVideoFile(media.getVideo());
		// If the file is not on disk, nothing happens.
		if (file.exists()) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			shareIntent.setType(photo ? "image/jpeg" : "video/mp4");
			startActivity(Intent.createChooser(shareIntent, null));
		}
	}

	private void initViewPager() {
		// Replaces the layout's pager with a HackyViewPager at the same child index, so sibling
		// order stays as laid out; the field then points at the new pager.
		ViewGroup parent = (ViewGroup) viewPager.getParent();
		int index = parent.indexOfChild(viewPager);
		parent.removeView(viewPager);

		viewPager = new HackyViewPager(this);
		viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		parent.addView(viewPager, index);
		dim(viewPager);
		
		// The adapter starts with one page; the full media list requested next is handled in
		// onMediaListResult.
		viewPager.setAdapter(new SamplePagerAdapter());
		viewPager.setOnPageChangeListener(this);
		TelegramInstance.getClient().users.getMediaList(peer, Subscriber.ui(this));
	}

	private void dim(View view) {
	}

	private void updateActionbar(int position) {
		// The title is one-based, e.g. position 2 in a five-item list gives "3 Of 5", with the Of
		// string resource in between.
		getSupportActionBar().setTitle(
				(position + 1) + " " + getString(R.string.Of) + " " + messageList.size());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		updateActionbar(position);
		// Refreshes both captions from the newly selected message, with the same photo-or-video
		// rule as onCreate.
		MessageMedia msgMedia = messageList.get(position).getContent().getMedia();
		if (msgMedia.getType() == MessageMedia.Type.PHOTO) {
			photoUser.setText(StringUtils.getPeerName(new Peer(Peer.Type.USER, msgMedia.getPhoto().getUserId())));
			photoDate.setText(DateUtils.getMediaDateString((long) msgMedia.getPhoto().getDate() * 1000));
		} else {
			photoUser.setText(StringUtils.getPeerName(new Peer(Peer.Type.USER, msgMedia.getVideo().getUserId())));
			photoDate.setText(DateUtils.getMediaDateString((long) msgMedia.getVideo().getDate() * 1000));
		}
	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled; only share_in_chat starts anything here.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case (R.id.share_in_chat):
			Intent selectDialog = new Intent(this, SelectDialogsActivity.class);
			startActivityForResult(selectDialog, PICK_DIALOG);
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		GlobalEventManager.unregister(this, events);
		super.onDestroy();
	}

	private void doShareMedia(Peer p) {
		// Sends the current page's photo or video into the chosen peer's dialog.
		MessageMedia.Type type = getSelectedMedia().getType();
		if (type == MessageMedia.Type.PHOTO) {
			TelegramInstance.getClient().dialogs.getDialog(p).sharePhoto(getSelectedMedia().getPhoto());
		} else {
			TelegramInstance.getClient().dialogs.getDialog(p).shareVideo(getSelectedMedia().getVideo());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick from the dialog picker forwards media; a cancelled pick does
		// nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_DIALOG) {
				doShareMedia((Peer) data.getExtras().get("PEER"));
			}
		}
	}

	public Bitmap tryGetPhoto(MessageMedia mediaContent) {
		// Returns null when no size is found or when loadPhoto returns null; the adapter then
		// shows a placeholder until a DOWNLOADED_IMAGE event rebuilds the pages.
		PhotoSize photoSize = getOptimalPhotoSize(mediaContent);

		Bitmap bm = null;
		if (photoSize != null) {
			bm = imageReceiver.loadPhoto(photoSize);
		} else {
			logger.error("PHOTO SIZE NOT FOUND");
		}
		return bm;
	}

	/**
	 * Used both for display and for finding the photo file to share, so both use the same size.
	 */
	public static PhotoSize getOptimalPhotoSize(MessageMedia mediaContent) {
		return getOptimalPhotoSizeEx(mediaContent, MAX_WEIGHT);
	}

	/**
	 * Scans the sizes in order: "h" is taken at once; "m" is taken unless something stronger is
	 * locked, and it locks when weight is at least MEDIUM_WEIGHT; "s" is taken only while nothing
	 * stronger is locked. For sizes m, s, weight 2 gives m, but weight 0 lets the later s replace
	 * it. Other size types are skipped and no match gives null; videos return their thumbnail.
	 */
	public static PhotoSize getOptimalPhotoSizeEx(MessageMedia mediaContent, int weight) {
		PhotoSize value = null;
		int curWeight = SMALL_WEIGHT;

		MessageMedia.Type mediaType = mediaContent.getType();
		if (mediaType == MessageMedia.Type.PHOTO) {
			Photo photo = mediaContent.getPhoto();
			List<PhotoSize> sizes = photo.getSizes();
			for (PhotoSize size : sizes) {
				if ("h".equals(size.getType())) {
					value = size;
					break;
				} else if ("m".equals(size.getType())) {
					if (curWeight <= MEDIUM_WEIGHT) {
						value = size;
						if (MEDIUM_WEIGHT <= weight) {
							curWeight = MEDIUM_WEIGHT;
						}
					}
				} else if ("s".equals(size.getType())) {
					if (curWeight <= SMALL_WEIGHT) {
						value = size;
						if (SMALL_WEIGHT <= weight) {
							curWeight = SMALL_WEIGHT;
						}
					}
				}
			}
		} else if (mediaType == MessageMedia.Type.VIDEO) {
			Video video = mediaContent.getVideo();
			value = video.getThumb();
		}

		return value;
	}

	@OnEvent(ThreadType.UI)
	public void onDownloadedImage(Event.OnDownloadedImage event) {
		// Rebuilds every page, so a freshly downloaded bitmap replaces its placeholder;
		// currentItem is null here, so the pager keeps its position.
		viewPager.getAdapter().notifyDataSetChanged();
	}

	@OnEvent(ThreadType.UI)
	public void onMessagesUpdate(Event.OnMessagesUpdatesEvent event) {
		// A change in messages may add or remove media, so the peer's whole list is fetched again.
		TelegramInstance.getClient().users.getMediaList(peer, Subscriber.ui(this));
	}

	@OnEvent(ThreadType.UI)
	public void onMediaListResult(Event.GetMediaListResponse event) {
		// A failed request closes the viewer.
		if (event.getResult() != Result.SUCCESS) {
			logger.error("bad media response");
			finish();
		} else {
			// A response without media (the last one was deleted) leaves nothing to show.
			if (event.getMediaList().size() == 0) {
				finish();
			} else {
				// Remembers the message being viewed, clamped to the last index, so the adapter
				// can return to it after the list is swapped, and only then.
				currentItem = messageList.get((viewPager.getCurrentItem() < messageList.size()) ? 
						viewPager.getCurrentItem() : (messageList.size() - 1));
				// The old list is read just above before this swap, e.g. a pager on index 4 over
				// three old messages remembers index 2.
				messageList = event.getMediaList();
				viewPager.getAdapter().notifyDataSetChanged();
				// Cleared so that later refreshes, such as those for downloaded images, leave the
				// pager where it is.
				currentItem = null;
			}
		}
	}

	/**
	 * Makes one zoomable page per entry of messageList, reading the field on each call so a
	 * swapped list takes effect at the next refresh.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Every page is a still image; for a video it is the thumbnail.
			PhotoView photoView = new PhotoView(container.getContext());

			MessageMedia mediaContent = messageList.get(position).getContent().getMedia();
			Bitmap bm = tryGetPhoto(mediaContent);
			if (bm != null) {
				photoView.setImageBitmap(bm);
			} else {
				photoView.setImageDrawable(getResources().getDrawable(R.drawable.image_placeholder));
			}

			// The view added here is also the key object; destroyItem removes it and
			// isViewFromObject compares against it.
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void notifyDataSetChanged() {
			// After the rebuild, finds the remembered message by id in the new list and jumps
			// there without animation, updating the title; if the id is gone, the pager keeps its
			// index.
			super.notifyDataSetChanged();

			if (currentItem != null) {
				for (int i = 0; i < messageList.size(); ++i) {
					Message msg = messageList.get(i);
					if (msg.getMessageId().equals(currentItem.getMessageId())) {
						viewPager.setCurrentItem(i, false);
						updateActionbar(i);
						break;
					}
				}
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page as gone, so each refresh destroys and recreates all pages.
			return POSITION_NONE;
		}

	}
}
