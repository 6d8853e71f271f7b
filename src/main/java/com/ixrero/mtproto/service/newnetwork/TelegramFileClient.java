/*
 * Runs a separate MTProto connection to one data center, given by dcId, and serves file uploads
 * and downloads queued through addRequest. The first request starts a thread that makes sure that
 * data center has an auth key and then keeps reconnecting, cycling through its addresses, until
 * the thread is interrupted. Each established connection hands a FileRunner to
 * GlobalEventManager.toTP; the runner takes requests from the shared queue one at a time and
 * dispatches them by type. The runner stops the connection after 30 idle seconds, on the CLOSE
 * marker or when a handler throws, and results and progress are reported through each request's
 * Subscriber.
 */
package com.ixrero.mtproto.service.newnetwork;

import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.OnDoneListener;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.network.FilePart;
import com.ixrero.mtproto.service.network.LocalFile;
import com.ixrero.mtproto.service.newnetwork.other.DownloadFileRequest;
import com.ixrero.mtproto.service.newnetwork.other.DownloadVideoRequest;
import com.ixrero.mtproto.service.newnetwork.other.FileRequest;
import com.ixrero.mtproto.service.newnetwork.other.RPCResult;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.other.TelegramNetworkSession;
import com.ixrero.mtproto.service.newnetwork.other.UploadFileRequest;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.objects.InputFile;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;
import com.ixrero.mtproto.vk.persistence.serializable.Video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramFileClient extends TelegramMTProtoClient implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(TelegramFileClient.class);
	private final TelegramClient client;
	private final TelegramSession session;
	private final DatabaseHelper database;
	/**
	 * Shared between callers of addRequest, which add, and FileRunner, which takes; its monitor
	 * also guards the check-and-start of readerThread.
	 */
	private BlockingQueue<FileRequest> fileRequestQueue = new LinkedBlockingQueue<>();
	/**
	 * Marker compared by identity only; when the runner takes it, the connection is stopped.
	 */
	private static final FileRequest CLOSE = new FileRequest() {};
	/**
	 * Data center that every connection of this client goes to; set at construction.
	 */
	private int dcId;
	private int addrNumber;
	private long authKeyId;

	public TelegramFileClient(TelegramClient client, TelegramSession session, DatabaseHelper database, int dcId) {
		this.client = client;
		this.session = session;
		this.database = database;
		this.dcId = dcId;
	}

	public void addRequest(FileRequest request) {
		// Queued before the thread check, so a runner started later still finds it waiting.
		fileRequestQueue.add(request);
		// Starts the connect thread only when none is running; run() clears readerThread when it
		// exits.
		synchronized (fileRequestQueue) {
			if (readerThread == null) {
				readerThread = new Thread(this);
				readerThread.start();
			}
		}
	}

	/**
	 * Ends the session, and its runner at once rather than after 30 idle seconds on the pool.
	 */
	public void close() {
		// The marker lands behind any pending requests, since the queue is first-in first-out.
		fileRequestQueue.add(CLOSE);
		stop();
	}

	@Override
	public void run() {
		logger.debug("starting file session with datacenter {}", dcId);
		TelegramSession.DataCenter dataCenter = session.getDC(dcId);
		// Same key search as the main client: each address in order until a generator returns a
		// non-null key, which is kept on the session's DataCenter for this dcId.
		if (dataCenter.authKey == null) {
			logger.debug("not found auth key for dc {}, try to generate...", dcId);
			for (TelegramSession.DataCenterAddr addr : dataCenter.addrs) {
				TelegramKeyGenerator keyGenerator = new TelegramKeyGenerator();
				logger.debug("try to generate auth key for dc {} with addr {}:{}", dcId, addr.ip, addr.port);
				dataCenter.authKey = keyGenerator.generate(addr.ip, addr.port);
				if (dataCenter.authKey != null) {
					break;
				}
			}
		}
		if (dataCenter.authKey == null) {
			logger.error("failed to generate auth key for dc {}", dcId);
			// Clearing the field lets the next addRequest start a fresh attempt.
			readerThread = null;
		} else {
			logger.debug("successful generation auth key for file session with dc {}", dcId);
			addrNumber = 0;
			// Built with false, unlike the main client; its session id is reused on every
			// reconnect in the loop below.
			networkSession = new TelegramNetworkSession(session, false);
			authKeyId = Stuff.calculateAuthKeyId(dataCenter.authKey);
			TelegramSession.DataCenterAddr addr = dataCenter.addrs.get(addrNumber);
			while (!Thread.currentThread().isInterrupted()) {
				logger.debug("file session with dc {} addr {}:{} connecting...", dcId, addr.ip, addr.port);
				try {
					// Salt 0 is passed on every connect. When this call returns or throws
					// TelegramNetworkException, the loop moves to the next address.
					super.start(addr.ip, addr.port, dataCenter.authKey, authKeyId, 0, networkSession.getSessionId());
				} catch (TelegramNetworkException e) {
					logger.warn("telegram network exception, reconnecting...", e);
				}
				// Wraps around: with two addresses the order is 0, 1, 0, 1 and so on until the
				// thread is interrupted.
				addrNumber = (addrNumber + 1) % dataCenter.addrs.size();
				addr = dataCenter.addrs.get(addrNumber);
			}
			// Cleared only if no other thread has replaced this one, so a newer connect thread is
			// not forgotten.
			if (readerThread == Thread.currentThread()) {
				readerThread = null;
			}
			logger.debug("file session with dc {} interrupted", dcId);
		}
	}

	@Override
	protected void onConnectionError(Exception cause) {
		logger.debug("file session with dc {} connection error", dcId, cause);
	}

	@Override
	protected void onOtherMessage(TLObject object) {
		logger.warn("other message in file session with dc {}: {}", dcId, object);
	}

	@Override
	protected void newSessionCreated() {
		logger.warn("new sesstion created on file session with dc {}", dcId);
	}

	@Override
	protected void onConnectionEstablished() {
		super.onConnectionEstablished();
		logger.debug("file session connection established");
		// A new runner starts on each established connection; the queue holds requests across
		// reconnects.
		GlobalEventManager.toTP(new FileRunner());
	}

	public class FileRunner implements Runnable {

		@Override
		public void run() {
			try {
				while (true) {
					// Blocks up to 30 seconds; a queue that stays empty that long yields null.
					FileRequest fileRequest = fileRequestQueue.poll(30, TimeUnit.SECONDS);
					if (fileRequest == null || fileRequest == CLOSE) {
						/* stop when no request arrived within 30 seconds, or on close */
						logger.debug("file session idle, stopping...");
						stop();
						break;
					} else if (fileRequest instanceof UploadFileRequest) {
						// Handlers run in turn on this runner, so a long upload delays every
						// request behind it.
						uploadFile((UploadFileRequest) fileRequest);
					} else if (fileRequest instanceof DownloadFileRequest) {
						downloadFileSmall((DownloadFileRequest) fileRequest);
					} else if (fileRequest instanceof DownloadVideoRequest) {
						downloadVideo((DownloadVideoRequest) fileRequest);
					} else {
						logger.error("invalid file request type: {}", fileRequest.getClass().getSimpleName());
					}
				}
			} catch (Exception e) {
				// Any handler exception, such as a failed upload part or an interrupt while
				// polling, stops the connection; requests still queued are left in the queue.
				logger.info("file session exception, interrupting...", e);
				stop();
			}
		}
	}

	private void uploadFile(UploadFileRequest request) throws Exception {
		LocalFile localFile = new LocalFile(request.getFile());
		Subscriber subscriber = request.getSubscriber();
		Iterator<FilePart> filePartIterator = localFile.iterator();
		// A random 64-bit id ties all parts of this upload together and ends up in the returned
		// InputFile.
		long uploadFileId = Stuff.random.nextLong();
		int parts = localFile.parts();
		int uploadedParts = 0;
		while (filePartIterator.hasNext()) {
			FilePart filePart = filePartIterator.next();
			boolean successfulUploadPart = false;
			// Each part gets up to 5 attempts, each blocking on get() until its reply arrives.
			for (int i = 0; i < 5; i++) {
				TLApicall apicall = TL.makeApicall("upload.saveFilePart")
						.put("file_id", uploadFileId)
						.put("file_part", filePart.getNumber())
						.put("bytes", localFile.get(filePart));
				RPCResult result = submit(apicall).get();
				if (result.getResult() == Result.SUCCESS) {
					successfulUploadPart = true;
					break;
				}
			}
			// After 5 failures the file is closed, the subscriber receives a null file, and the
			// exception ends the runner, which stops the connection.
			if (!successfulUploadPart) {
				localFile.close();
				subscriber.fire(new Event.OnNewUploadedFile(null));
				throw new Exception("failed to upload file part");
			}
			uploadedParts++;
			// Progress is the fraction of parts done: with 4 parts it reports 0.25, 0.5, 0.75 and
			// 1.0.
			subscriber.fire(new Event.OnUploadProgress((double) uploadedParts / parts));
		}
		localFile.close();
		logger.debug("successful upload file {} to dc {} with id {}", request.getFile().getAbsoluteFile(), dcId, uploadFileId);
		InputFile inputFile = new InputFile(uploadFileId, localFile.parts(), localFile.getName(), localFile.getChecksum());
		subscriber.fire(new Event.OnNewUploadedFile(inputFile));
	}

	private void downloadFile(DownloadFileRequest request) {
	}

	private void downloadFileSmall(DownloadFileRequest request) {
		final FileLocation fileLocation = request.getFileLocation();
		final Subscriber subscriber = request.getSubscriber();
		// A file already present at the location's path ends the request with no network call and
		// no event.
		File file = client.files.getFileByLocation(fileLocation);
		if (file.exists()) {
			logger.debug("fail already exists");
		} else {
			// The whole file is asked for in one call, from offset 0 with the largest int as
			// limit.
			TLApicall apicall = TL.makeApicall("upload.getFile")
					.put("location", TL.makeObject("inputFileLocation")
							.put("volume_id", fileLocation.getVolumeId())
							.put("local_id", fileLocation.getLocalId())
							.put("secret", fileLocation.getSecret()))
					.put("offset", 0)
					.put("limit", Integer.MAX_VALUE);
			// The reply is handled asynchronously, so the runner moves on to the next request
			// without waiting for this download.
			submit(apicall).setOnDoneListener(new OnDoneListener() {
				@Override
				public void onDone(RPCResult result) {
					if (result.getResult() != Result.SUCCESS) {
						logger.warn("error download file chunk: {}", result);
					} else {
						TLObject object = result.getObject();
						if (!object.getPredicate().equals("upload.file")) {
							logger.debug("unknown result");
						} else {
							// Data is written first under a .temp name in the cache directory
							// built from dc id, local id, volume id and secret, then renamed to
							// the target path.
							File file = new File(TelegramApplication.getCacheDir(),
									fileLocation.getDcId() + "." + fileLocation.getLocalId() + "." + fileLocation.getVolumeId() + "." + fileLocation.getSecret() + ".temp"
							);
							byte[] data = object.getBytes("bytes");
							FileOutputStream os;
							try {
								os = new FileOutputStream(file);
								os.write(data);
								os.close();
							} catch (Exception e) {
								// A write failure is logged and no completion event is fired.
								logger.error("write file exception", e);
								return;
							}
							File targetFile = client.files.getFileByLocation(fileLocation);
							file.renameTo(targetFile);
							logger.debug("save file success");
							subscriber.fire(new Event.OnFileDownloadComplete(targetFile));
						}
					}
				}
			});
		}
	}

	private void downloadVideo(DownloadVideoRequest request) {
		Video video = request.getVideo();
		// An already downloaded video is reported complete at once.
		if (client.files.getVideoFile(video).exists()) {
			logger.warn("video alredy downloaded");
			request.getSubscriber().fire(new Event.OnFileDownloadComplete(client.files.getVideoFile(video)));
		} else {
			// A random temporary name in the cache directory keeps partial data away from the
			// final path until the rename.
			File file = new File(TelegramApplication.getCacheDir(), new Random().nextInt() + ".tempvideo");
			OutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
				TLObject inputVideoFileLocation = TL.makeObject("inputVideoFileLocation")
						.put("id", video.getId())
						.put("access_hash", video.getAccessHash());
				int size = video.getSize();
				int offset = 0;
				int tries = 0;
				while (offset < size) {
					int limit;
					// Chunks are at most 524288 bytes and the last one is the remainder. Example:
					// size 1,200,000 gives limits 524288, 524288 and 151424.
					if (size - offset < 524288) {
						limit = size - offset;
					} else {
						limit = 524288;
					}
					TLApicall apicall = TL.makeApicall("upload.getFile")
							.put("location", inputVideoFileLocation)
							.put("offset", offset)
							.put("limit", limit);
					RPCResult result = submit(apicall).get();
					if (result.getResult() != Result.SUCCESS) {
						logger.warn("error on get video chunk: {}", result);
						// A failed request retries the same offset; the counter resets on any
						// success, so only 11 failures in a row abort the download.
						tries++;
						if (tries > 10) {
							throw new Exception("get video chunk max tries exceeded");
						}
					} else {
						tries = 0;
						byte[] data = result.getObject().getBytes("bytes");
						fileOutputStream.write(result.getObject().getBytes("bytes"));
						// The offset advances by the bytes actually returned, so a short reply
						// makes the next request start where it ended.
						offset += data.length;
						double progress = (double) offset / size;
					}
				}
				fileOutputStream.close();
				file.renameTo(client.files.getVideoFile(video));
				request.getSubscriber().fire(new Event.OnFileDownloadComplete(client.files.getVideoFile(video)));
			} catch (Exception e) {
				// On any failure the temp file is closed and deleted, no event reaches the
				// subscriber, and the runner continues with the next request.
				logger.error("download video error", e);
				try {
					fileOutputStream.close();
				} catch (Exception _e) {
				}
				try {
					file.delete();
				} catch (Exception _e) {
				}
			}
		}
	}
}
