/*
 * Runs the main MTProto connection to the session's current data center and exposes per-area
 * services that share this client, the session and the database. run() makes sure the current data
 * center has an auth key, generating one by trying its addresses in turn, then starts the
 * connection at the first address; start() does this on a new thread. Connection errors rotate to
 * the next address, each established connection refreshes the data center list through
 * help.getConfig, and objects handed to onOtherMessage go to the updates service. flushSession
 * copies dialog state into the session before it is saved.
 */
package com.ixrero.mtproto.service.newnetwork;

import com.ixrero.mtproto.engine.OnDoneListener;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.other.RPCResult;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.other.TelegramNetworkSession;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.service.newnetwork.service.TelegramAuthService;
import com.ixrero.mtproto.service.newnetwork.service.TelegramChatsService;
import com.ixrero.mtproto.service.newnetwork.service.TelegramDialogsService;
import com.ixrero.mtproto.service.newnetwork.service.TelegramFilesService;
import com.ixrero.mtproto.service.newnetwork.service.TelegramMessagesService;
import com.ixrero.mtproto.service.newnetwork.service.TelegramSettingsService;
import com.ixrero.mtproto.service.newnetwork.service.TelegramUpdatesService;
import com.ixrero.mtproto.service.newnetwork.service.TelegramUsersService;
import com.ixrero.mtproto.vk.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramClient extends TelegramMTProtoClient implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(TelegramClient.class);
	private final TelegramSession session;
	private final DatabaseHelper database;
	public final TelegramUsersService users;
	public final TelegramAuthService auth;
	public final TelegramDialogsService dialogs;
	public final TelegramChatsService chats;
	public final TelegramMessagesService messages;
	public final TelegramUpdatesService updates;
	public final TelegramFilesService files;
	public final TelegramSettingsService settings;
	/**
	 * Index into the current data center's address list; reset to 0 by run() and advanced by
	 * onConnectionError.
	 */
	private int addrNumber;
	/**
	 * Derived from the current data center's auth key in run() and passed along when the
	 * connection starts.
	 */
	private long authKeyId;

	public TelegramClient(TelegramSession session, DatabaseHelper database) {
		this.session = session;
		this.database = database;
		this.users = new TelegramUsersService(this, session, database);
		this.auth = new TelegramAuthService(this, session, database);
		this.dialogs = new TelegramDialogsService(this, session, database);
		this.chats = new TelegramChatsService(this, session, database);
		this.messages = new TelegramMessagesService(this, session, database);
		this.updates = new TelegramUpdatesService(this, session, database);
		this.files = new TelegramFilesService(this, session, database);
		this.settings = new TelegramSettingsService(this, session, database);
	}

	@Override
	protected void onConnected() {
		super.onConnected();
	}

	@Override
	protected void onDisconnected(Exception cause) {
		super.onDisconnected(cause);
	}

	@Override
	protected void onConnectionError(final Exception e) {
		TelegramSession.DataCenter dataCenter = session.getCurrentDC();
		// Wraps around the list: with three addresses, index 2 becomes 0. The list is read again
		// from the session each time, so a refreshed list takes effect here.
		addrNumber = (addrNumber + 1) % dataCenter.addrs.size();
		TelegramSession.DataCenterAddr addr = dataCenter.addrs.get(addrNumber);
		// The running reader loop reconnects to the next address.
		hostname = addr.ip;
		port = addr.port;
	}

	@Override
	protected void onConnectionEstablished() {
		// Runs on every established connection, so the stored data center list is refreshed each
		// time the link comes up.
		updateDataCentersRequest();
	}

	@Override
	public void run() {
		TelegramSession.DataCenter dataCenter = session.getCurrentDC();
		// The key is stored on the session's DataCenter object, so later runs reuse it instead of
		// generating again.
		if (dataCenter.authKey == null) {
			for (TelegramSession.DataCenterAddr addr : dataCenter.addrs) {
				// A new generator is made for each address; the first address that yields a
				// non-null key ends the search.
				TelegramKeyGenerator keyGenerator = new TelegramKeyGenerator();
				dataCenter.authKey = keyGenerator.generate(addr.ip, addr.port);
				if (dataCenter.authKey != null) {
					break;
				}
			}
		}
		if (dataCenter.authKey == null) {
			logger.error("failed to generate auth key");
		} else {
			addrNumber = 0;
			authKeyId = Stuff.calculateAuthKeyId(dataCenter.authKey);
			TelegramSession.DataCenterAddr addr = dataCenter.addrs.get(addrNumber);
			// salt is inherited state; the TelegramNetworkSession is built with true here, while
			// the file client passes false.
			start(addr.ip, addr.port, dataCenter.authKey, authKeyId, salt, new TelegramNetworkSession(session, true));
		}
	}

	public void start() {
		// Each call starts a separate thread; reconnect() relies on stop() having ended the
		// previous connection first.
		new Thread(this).start();
	}

	public void reconnect() {
		stop();
		start();
	}

	@Override
	protected void onOtherMessage(TLObject object) {
		updates.onUpdate(object);
	}

	@Override
	protected void newSessionCreated() {
		logger.info("new session created!");
		// Only an authenticated session asks the updates service for getDifference after the
		// server reports a new session.
		if (auth.isAuthenticated()) {
			updates.requestGetDifference();
		}
	}

	public void updateDataCentersRequest() {
		TLApicall apicall = TL.makeApicall("help.getConfig");
		// The reply is handled asynchronously in the listener; a failure is only logged and leaves
		// the stored data centers unchanged.
		submit(apicall).setOnDoneListener(new OnDoneListener() {
			@Override
			public void onDone(RPCResult result) {
				if (result.getResult() != Result.SUCCESS) {
					logger.info("GET CONFIG FAILED: {}", result);
				} else {
					TLObject object = result.getObject();
					logger.debug("GET CONFIG SUCCESS");
					logger.debug("date: {}, test_mode: {}, this_dc: {}, chat_size_max: {}",
							object.getInt("date"),
							object.getObject("test_mode").getBoolean(),
							object.getInt("this_dc"),
							object.getInt("chat_size_max"));
					// dc_options may list several entries with the same id; they are merged into
					// one DataCenter whose addresses keep reply order. Example: entries (2, A),
					// (1, B), (2, C) give [DC 2 {A, C}, DC 1 {B}].
					List<TLObject> dcs = object.getObject("dc_options").getListObjects();
					List<TelegramSession.DataCenter> dataCenters = new ArrayList<>();
					for (TLObject dc : dcs) {
						int id = dc.getInt("id");
						String hostname = dc.getString("hostname");
						String ip = dc.getString("ip_address");
						int port = dc.getInt("port");
						TelegramSession.DataCenter targetDC = null;
						// Linear search over the data centers built so far from this reply.
						for (TelegramSession.DataCenter dataCenter : dataCenters) {
							if (dataCenter.id == id) {
								targetDC = dataCenter;
								break;
							}
						}
						if (targetDC == null) {
							targetDC = new TelegramSession.DataCenter();
							targetDC.id = id;
							targetDC.addrs = new ArrayList<>();
							dataCenters.add(targetDC);
						}
						TelegramSession.DataCenterAddr addr = new TelegramSession.DataCenterAddr();
						addr.hostname = hostname;
						addr.ip = ip;
						addr.port = port;
						targetDC.addrs.add(addr);
					}
					// Hands over the whole grouped list built from this one reply.
					session.updateDataCenters(dataCenters);
				}
			}
		});
	}

	public void onLowMemory() {
		logger.info("low memory received");
	}

	public void flushSession() {

		// Called by TelegramInstance.writeSession before the session is serialized, so the saved
		// JSON carries current dialog state.
		session.setDialogs(dialogs.toJson());
	}
}
