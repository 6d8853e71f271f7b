/*
 * On create it asks the shared client for the peer's media list, and the answer comes back through
 * dispatch. A successful response replaces the backing list and refreshes the grid. Each cell is
 * an AsyncImageView that loads the SMALL_WEIGHT photo size MediaViewActivity picks for the
 * message's media. A tap passes the tapped Message and the peer to MediaViewActivity.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.PhotoSize;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The photos and videos of one peer ("PEER"), newest first; a tap opens MediaViewActivity.
 */
public class MediaGridActivity extends CompatRoboActivity implements EventDispatcher {

	private static final Logger logger = LoggerFactory.getLogger(MediaGridActivity.class);

	private Peer peer;

	/**
	 * Starts empty, so the grid shows nothing until the response arrives. The list is then
	 * replaced rather than filled, and the adapter reads this field on every call.
	 */
	private List<Message> mediaList = new ArrayList<Message>();

	private final BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mediaList.size();
		}

		@Override
		public Object getItem(int position) {
			return mediaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so an id is not stable when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused. When no size is found, setImageLocation is not called and
			// the cell's location is left unchanged.
			AsyncImageView view = (AsyncImageView) (convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.media_grid_item, parent, false));
			PhotoSize size = MediaViewActivity.getOptimalPhotoSizeEx(mediaList.get(position).getContent().getMedia(),
					MediaViewActivity.SMALL_WEIGHT);
			if (size != null) {
				view.setImageLocation(size.getLocation());
			}
			return view;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_grid);
		getSupportActionBar().setTitle(R.string.SharedMedia);

		// Read before the click listener and the request, both of which use it.
		peer = (Peer) getIntent().getExtras().get("PEER");

		GridView grid = (GridView) findViewById(R.id.media_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MediaGridActivity.this, MediaViewActivity.class);
				// The Message goes in as an extra, which requires it to be Serializable or
				// Parcelable.
				intent.putExtra("MESSAGE", mediaList.get(position));
				intent.putExtra("PEER", peer);
				startActivity(intent);
			}
		});

		// Subscriber.ui(this) routes the response to dispatch below.
		TelegramInstance.getClient().users.getMediaList(peer, Subscriber.ui(this));
	}

	@Override
	public void dispatch(Event e) {
		// Event types other than GET_MEDIA_LIST_RESPONSE are ignored.
		switch (e.getType()) {
		case GET_MEDIA_LIST_RESPONSE:
			Event.GetMediaListResponse response = (Event.GetMediaListResponse) e;
			// A failed response is only logged, and the grid keeps whatever it was showing.
			if (response.getResult() != Result.SUCCESS) {
				logger.error("bad media response");
			} else {
				// Replacing the reference and then notifying is enough, because getCount, getItem
				// and getView all read mediaList fresh.
				mediaList = response.getMediaList();
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}
}
