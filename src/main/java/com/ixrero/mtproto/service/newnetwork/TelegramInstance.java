/*
 * Holds the process-wide TelegramClient together with its session and database, built once on a
 * background thread by init. The init task reads session.json from the app's files directory,
 * opens the database helper, starts the client, publishes the instance and releases a static
 * latch; each static accessor goes through getInstance, which blocks on that latch until then.
 * Saving flushes client state into the session and writes it back as session.json, synchronously
 * for onPause and onDestroy or on a new thread through flushSessionAsync, and close() stops the
 * file service and client and closes the database.
 */
package com.ixrero.mtproto.service.newnetwork;

import android.app.Application;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ixrero.mtproto.vk.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramInstance {
	private static TelegramInstance instance;
	private static final Logger logger = LoggerFactory.getLogger(TelegramInstance.class);
	/**
	 * Counted down once, after instance is set, so waiters in getInstance see a non-null instance.
	 */
	private static CountDownLatch latch = new CountDownLatch(1);
	private TelegramClient client;
	private TelegramSession session;
	private DatabaseHelper database;
	private Runnable initTask = new Runnable() {
		@Override
		public void run() {
			logger.debug("TelegramClient initializing");
			readSession();
			database = OpenHelperManager.getHelper(application.getApplicationContext(), DatabaseHelper.class);
			client = new TelegramClient(session, database);
			client.start();
			// Set before the latch is released; push registration below runs afterwards, so
			// waiters are not held up by it.
			instance = TelegramInstance.this;
			latch.countDown();
			if (client.auth.isAuthenticated()) {
				client.settings.pushNotificationsRegister();
			}
		}
	};
	private Runnable writeTask = new Runnable() {
		@Override
		public void run() {
			// Goes through getInstance rather than the enclosing object, so it writes whichever
			// instance is published.
			getInstance().writeSession();
		}
	};
	private Application application;

	private static TelegramInstance getInstance() {
		if (instance == null) {
			try {
				logger.warn("waiting to initialization instance...");
				long startTime = System.currentTimeMillis();
				latch.await();
				long endTime = System.currentTimeMillis();
				logger.warn("waiting for instance: {}ms", endTime - startTime);
			} catch (InterruptedException e) {
				// An interrupted wait becomes an unchecked exception for the caller.
				throw new RuntimeException(e);
			}
		}
		return instance;
	}

	public static void init(Application application) {
		new Thread(new TelegramInstance(application).initTask).start();
	}

	public TelegramInstance(Application application) {
		this.application = application;
	}

	/**
	 * synchronized so a sync and an async flush cannot write the file at the same time; dialogs
	 * are copied into the session first.
	 */
	private synchronized void writeSession() {
		try {
			getClient().flushSession();
			File file = new File(application.getFilesDir(), "session.json");
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			// Overwrites the whole file with the session's JSON.
			fileOutputStream.write(session.toJson().getBytes());
			fileOutputStream.close();
		} catch (Exception e) {
			logger.warn("fail to write session", e);
		}
	}

	private void readSession() {
		try {
			File file = new File(application.getFilesDir(), "session.json");
			FileInputStream fileInputStream = new FileInputStream(file);
			// Uses the platform default charset and reads the file fully in 1024-char steps.
			InputStreamReader reader = new InputStreamReader(fileInputStream);
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int size;
			while ((size = reader.read(buf)) != -1) {
				sb.append(buf, 0, size);
			}
			fileInputStream.close();
			session = new TelegramSession(sb.toString());
			if (session.getCurrentDC() == null) {
				throw new IllegalStateException("no current data center in session");
			}
		} catch (Exception e) {
			// A missing, unreadable or unusable session file falls back to a built-in data center list with
			// data center 1 as the current one and no auth keys.
			logger.warn("error read session", e);
			session = new TelegramSession(
				"{'dcs':[\n" +
				"\t{'id':1,'addrs':[{'hostname':'','ip':'173.240.5.1','port':443}]},\n" +
				"\t{'id':2,'addrs':[{'hostname':'','ip':'95.142.192.66','port':443}]},\n" +
				"\t{'id':3,'addrs':[{'hostname':'','ip':'174.140.142.6','port':443}]},\n" +
				"\t{'id':4,'addrs':[{'hostname':'','ip':'31.210.235.12','port':443}]},\n" +
				"\t{'id':5,'addrs':[{'hostname':'','ip':'116.51.22.2','port':443}]}\n" +
				"], 'dc':1}");
		}
	}

	public static void flushSessionAsync() {
		new Thread(getInstance().writeTask).start();
	}

	public static void flushSessionSync() {
		getInstance().writeSession();
	}

	public static TelegramClient getClient() {
		return getInstance().client;
	}

	public static void close() {
		getInstance().innerClose();
	}

	private void innerClose() {
		// The null checks make a second call do nothing; afterwards getClient() returns null.
		if (client != null) {
			client.files.stop();
			client.stop();
			client = null;
		}
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public static void onLowMemory() {
		getClient().onLowMemory();
	}

	public static void onPause() {
		// Saves on the calling thread, so the write completes before this returns.
		flushSessionSync();
	}

	public static void onDestroy() {
		flushSessionSync();
	}
}
