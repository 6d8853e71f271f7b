/*
 * Keeps locally stored User rows in step with Telegram user objects, and builds the request
 * objects for peers, notify targets, contact imports and block-list calls. processUser is the
 * shared sink: the contact import and every blocked-list page pass each returned user object
 * through it, so the database holds those users before results are reported. Lookups read the
 * database first through getUser or getUserAsync. importContactsSync blocks on the future returned
 * by the client. Blocking, unblocking and listing blocked contacts report by firing events on the
 * given Subscriber from the client's done callback, and getMediaList fires its result from the
 * Runnable it hands to GlobalEventManager.toTP.
 */
package com.ixrero.mtproto.service.newnetwork.service;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.OnDoneListener;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.enums.InputPhoneContact;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.other.RPCResult;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.objects.ContactBlocked;
import com.ixrero.mtproto.vk.objects.ImportedContact;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramUsersService {
    private static final Logger logger = LoggerFactory.getLogger(TelegramUsersService.class);

    /**
     * client submits API calls, session supplies the own account id, and database provides the
     * User and Message DAOs every method reads or writes.
     */
    private final TelegramClient client;
    private final TelegramSession session;
    private final DatabaseHelper database;


    public TelegramUsersService(TelegramClient client, TelegramSession session, DatabaseHelper database) {
        this.client = client;
        this.session = session;
        this.database = database;
    }

    /**
     * Reads only the database, never the client. A missing row yields a new User with the given id
     * and type EMPTY, which is not saved, so a later lookup still misses.
     */
    public User getUserAsync(int userId) {
        User loaded = database.getUserDAO().queryForId(userId);
        if (loaded != null) {
            return loaded;
        }
        User empty = new User();
        empty.setId(userId);
        empty.setType(User.Type.EMPTY);
        return empty;
    }

    /**
     * The database is tried first; only a missing row falls through to getUserViaApi, whose result
     * may be null.
     */
    public User getUser(int userId) {
        User loaded = database.getUserDAO().queryForId(userId);
        return loaded != null ? loaded : getUserViaApi(userId);
    }

    public User getUserViaApi(int userId) {
        TLObject request = getUserRequest(userId);
        return request == null ? null : processUser(request);
    }

    /**
     * Merges a server user object into the stored row with the same id, or into a new User, and
     * then saves it. Fields that a predicate does not set keep their stored values: a userDeleted
     * object, for instance, replaces type and names but leaves phone, photo and access hash as
     * they were.
     */
    public User processUser(TLObject userObject) {
        int id = userObject.getInt("id");
        RuntimeExceptionDao<User, Integer> userDao = database.getUserDAO();
        User user = userDao.queryForId(id);
        if (user == null) {
            user = new User();
            user.setId(id);
        }
        String predicate = userObject.getPredicate();
        // For userEmpty, null is returned and nothing is written, though a row already stored for
        // that id is left in the database.
        if (predicate.equals("userEmpty")) {
            user = null;
        } else if (predicate.equals("userSelf")) {
            user.setType(User.Type.SELF);
            user.setFirstName(userObject.getString("first_name"));
            user.setLastName(userObject.getString("last_name"));
            user.setPhone(userObject.getString("phone"));
            user.setPhoto(TLService.makeProfilePhoto(userObject.getObject("photo")));
            user.setStatus(TLService.makeStatus(userObject.getObject("status")));
        } else if (predicate.equals("userContact")) {
            user.setType(User.Type.CONTACT);
            user.setFirstName(userObject.getString("first_name"));
            user.setLastName(userObject.getString("last_name"));
            user.setAccessHash(userObject.getLong("access_hash"));
            user.setPhone(userObject.getString("phone"));
            user.setPhoto(TLService.makeProfilePhoto(userObject.getObject("photo")));
            user.setStatus(TLService.makeStatus(userObject.getObject("status")));
        } else if (predicate.equals("userRequest")) {
            user.setType(User.Type.REQUEST);
            user.setFirstName(userObject.getString("first_name"));
            user.setLastName(userObject.getString("last_name"));
            user.setAccessHash(userObject.getLong("access_hash"));
            user.setPhone(userObject.getString("phone"));
            user.setPhoto(TLService.makeProfilePhoto(userObject.getObject("photo")));
            user.setStatus(TLService.makeStatus(userObject.getObject("status")));
        } else if (predicate.equals("userForeign")) {
            user.setType(User.Type.FOREIGN);
            user.setFirstName(userObject.getString("first_name"));
            user.setLastName(userObject.getString("last_name"));
            user.setAccessHash(userObject.getLong("access_hash"));
            user.setPhoto(TLService.makeProfilePhoto(userObject.getObject("photo")));
            user.setStatus(TLService.makeStatus(userObject.getObject("status")));
        } else if (predicate.equals("userDeleted")) {
            user.setType(User.Type.DELETED);
            user.setFirstName(userObject.getString("first_name"));
            user.setLastName(userObject.getString("last_name"));
        } else {
            // An unknown predicate changes no fields, but the row is still saved below, so a new
            // id ends up stored with only its id set.
            logger.warn("unknown user predicate {}", predicate);
        }
        if (user != null) {
            userDao.createOrUpdate(user);
        }
        return user;
    }

    // No remote lookup is performed; callers receive null.
    private TLObject getUserRequest(int userId) {
        return null;
    }

    public User getUserSelf() {
        return getUser(session.getAccount().getId());
    }

    public int getSelfId() {
        return session.getAccount().getId();
    }

    /**
     * Chats need only their chat id. Users are looked up in the database, so the user's row must
     * already be stored, for example by processUser. REQUEST users get the same foreign form with
     * access hash as FOREIGN, contacts need only the id, self needs neither, and EMPTY or DELETED
     * types reach the default branch and throw.
     */
    public TLObject makeInputPeer(Peer peer) {
        TLObject inputPeer;

        if (peer.getType() == Peer.Type.CHAT) {
            inputPeer = TL.makeObject("inputPeerChat").put("chat_id", peer.getChatId());
        } else {
            User user = database.getUserDAO().queryForId(peer.getUserId());
            switch (user.getType()) {
                case SELF:
                    inputPeer = TL.makeObject("inputPeerSelf");
                    break;
                case CONTACT:
                    inputPeer = TL.makeObject("inputPeerContact").put("user_id", peer.getUserId());
                    break;
                case FOREIGN:
                    inputPeer = TL.makeObject("inputPeerForeign").put("user_id", peer.getUserId())
                            .put("access_hash", user.getAccessHash());
                    break;
                case REQUEST:
                    inputPeer = TL.makeObject("inputPeerForeign").put("user_id", peer.getUserId())
                            .put("access_hash", user.getAccessHash());
                    break;
                default:
                    throw new RuntimeException("unknown user type");
            }
        }
        return inputPeer;
    }

    /**
     * Blocks the calling thread until the RPC finishes. Returns null when the server reports a
     * non-success result or any exception is thrown, so a failed import is not taken for one
     * without matches.
     */
    public List<ImportedContact> importContactsSync(List<InputPhoneContact> inputPhoneContacts) {
        List<ImportedContact> importedContacts;
        try {
            // Each input becomes an inputPhoneContact whose client_id is the caller's externalId.
            // The server echoes client_id in the imported entries, which is how each
            // ImportedContact ties a server user id back to the caller's contact.
            List<TLObject> contactsObjectList = new ArrayList<>(inputPhoneContacts.size());
            for (InputPhoneContact contact : inputPhoneContacts) {
                TLObject contactObject = TL.makeObject("inputPhoneContact")
                        .put("client_id", contact.externalId).put("phone", contact.phone)
                        .put("first_name", contact.firstName).put("last_name", contact.lastName);
                logger.debug("import contact: {} {} {} {}", contact.firstName, contact.lastName, contact.phone, contact.externalId);
                contactsObjectList.add(contactObject);
            }
            TLObject contacts = TL.makeObject("vector").putList(contactsObjectList);
            TLApicall apicall = TL.makeApicall("contacts.importContacts")
                    .put("contacts", contacts).put("replace", TL.makeObject("boolFalse"));
            // get() blocks the calling thread until the result arrives; interruption or a failed
            // future lands in the catch below and yields null.
            RPCResult rpcResult = client.submit(apicall).get();
            if (rpcResult.getResult() != Result.SUCCESS) {
                importedContacts = null;
            } else {
                // Users are saved before the imported list is read, so each returned user id
                // already has a row, as makeInputPeer requires. Example: three contacts sent, two
                // matched: two users saved, the returned list has two entries, and the third
                // contact has none.
                List<TLObject> userObjects = rpcResult.getObject().getObject("users").getListObjects();
                for (TLObject userObject : userObjects) {
                    logger.debug("update user: {}", userObject);
                    processUser(userObject);
                }
                List<TLObject> contactObjects = rpcResult.getObject().getObject("imported").getListObjects();
                importedContacts = new ArrayList<>(contactObjects.size());
                for (TLObject contactObject : contactObjects) {
                    importedContacts.add(new ImportedContact(contactObject.getInt("user_id"),
                            contactObject.getLong("client_id")));
                }
            }
        } catch (Exception e) {
            logger.error("error on import contacts", e);
            importedContacts = null;
        }

        return importedContacts;
    }

    /**
     * Maps the four notify scopes. Only PEER nests an input peer, so it inherits makeInputPeer's
     * need for a stored user row and throws for the same user types.
     */
    public TLObject makeInputNotifyPeer(InputNotifyPeer inputNotifyPeer) {
        TLObject inputNotify;

        switch (inputNotifyPeer.getType()) {
            case ALL:
                inputNotify = TL.makeObject("inputNotifyAll");
                break;
            case CHATS:
                inputNotify = TL.makeObject("inputNotifyChats");
                break;
            case USERS:
                inputNotify = TL.makeObject("inputNotifyUsers");
                break;
            case PEER:
                inputNotify = TL.makeObject("inputNotifyPeer").put("peer", makeInputPeer(inputNotifyPeer.getPeer()));
                break;
            default:
                throw new RuntimeException("invalid type");
        }

        return inputNotify;
    }

    /**
     * listBlocked is the accumulator shared by every page: the caller passes a mutable list,
     * normally empty, and receives that same list in the success event. Users of each page are
     * saved through processUser before its entries are appended. A failure on any page fires only
     * the error result, although entries from earlier pages stay in the list.
     */
    public void getBlocked(Subscriber subscriber, int offset, int limit, List<ContactBlocked> listBlocked) {
        TLApicall apicall = TL.makeApicall("contacts.getBlocked")
                .put("offset", offset).put("limit", limit);
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult rpcResult) {
                if (rpcResult.getResult() != Result.SUCCESS) {
                    logger.error("get blocked error {}", rpcResult);
                    subscriber.fire(new Event.OnGetBlockedResponse(rpcResult.getResult()));
                } else {
                    List<TLObject> blockedList = rpcResult.getObject().getObject("blocked").getListObjects();
                    List<TLObject> usersList = rpcResult.getObject().getObject("users").getListObjects();
                    for (TLObject user : usersList) {
                        processUser(user);
                    }
                    for (TLObject blockedContact : blockedList) {
                        ContactBlocked contactBlocked = new ContactBlocked(blockedContact.getInt("user_id"),
                                blockedContact.getInt("date"));
                        listBlocked.add(contactBlocked);
                    }
                    // A "contacts.blockedSlice" result holds one page of count entries in all, so
                    // the next page is asked for from inside this callback while entries remain.
                    // The final event is fired only from the last page's callback.
                    if (rpcResult.getObject().getPredicate().equals("contacts.blockedSlice")
                            && !blockedList.isEmpty() && listBlocked.size() < rpcResult.getObject().getInt("count")) {
                        // Example: count 250, limit 100. Pages at offsets 0, 100 and 200 return
                        // 100, 100 and 50 entries; after the third, listBlocked holds 250, equal
                        // to count, so the event fires. An empty page also stops the loop even
                        // when below count.
                        getBlocked(subscriber, offset + blockedList.size(), limit, listBlocked);
                    } else {
                        subscriber.fire(new Event.OnGetBlockedResponse(listBlocked));
                    }
                }

            }
        });

    }

    /**
     * getUser runs on the calling thread before submitting, so the target user is read from the
     * database at this point. In the callback the server's boolean is mapped: true fires SUCCESS,
     * false fires ERROR.
     */
    public void blockUser(final int blockUserId, final Subscriber subscriber) {
        TLApicall apicall = TL.makeApicall("contacts.block").put("id", TLService.makeInputUser(getUser(blockUserId)));
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult rpcResult) {
                if (rpcResult.getResult() != Result.SUCCESS) {
                    logger.error("block user error {}", rpcResult);
                    subscriber.fire(new Event.OnBlockUserResponse(rpcResult.getResult()));
                } else {
                    boolean isBlocked = rpcResult.getObject().getBoolean();
                    if (isBlocked) {
                        subscriber.fire(new Event.OnBlockUserResponse(Result.SUCCESS));
                    } else {
                        subscriber.fire(new Event.OnBlockUserResponse(Result.ERROR));
                    }
                }
            }
        });
    }

    /**
     * Same flow as blockUser against contacts.unblock, firing OnUnblockUserResponse with the
     * boolean mapped to SUCCESS or ERROR.
     */
    public void unblockUser(final int unblockUserId, final Subscriber subscriber) {
        TLApicall apicall = TL.makeApicall("contacts.unblock").put("id", TLService.makeInputUser(getUser(unblockUserId)));
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult rpcResult) {
                if (rpcResult.getResult() != Result.SUCCESS) {
                    logger.error("unblock user error {}", rpcResult);
                    subscriber.fire(new Event.OnUnblockUserResponse(rpcResult.getResult()));
                } else {
                    boolean isUnblocked = rpcResult.getObject().getBoolean();
                    if (isUnblocked) {
                        subscriber.fire(new Event.OnUnblockUserResponse(Result.SUCCESS));
                    } else {
                        subscriber.fire(new Event.OnUnblockUserResponse(Result.ERROR));
                    }
                }
            }
        });
    }


    /**
     * Gathers the photo and video messages of one conversation, newest first since date is ordered
     * descending, and fires them to the subscriber as one list.
     */
    public void getMediaList(Peer peer, Subscriber subscriber) {
        GlobalEventManager.toTP(new Runnable() {
            @Override
            public void run() {
                try {
                    CloseableIterator<Message> messageIterator;
                    // A user conversation is matched in both directions: own account to the peer,
                    // or the peer's user id to the own account wrapped as a user Peer, because
                    // to_id is compared as a Peer value. Chat peers are matched on to_id alone.
                    if (peer.getType() == Peer.Type.USER) {
                        QueryBuilder<Message, Integer> messageQueryBuilder = database.getMessageDAO().queryBuilder();
                        messageQueryBuilder.orderBy("date", false);
                        Where<Message, Integer> whereMessage = messageQueryBuilder.where();
                        whereMessage.or(
                                whereMessage.and(
                                        whereMessage.eq("from_id", session.getAccount().getId()),
                                        whereMessage.eq("to_id", peer)
                                ),
                                whereMessage.and(
                                        whereMessage.eq("from_id", peer.getUserId()),
                                        whereMessage.eq("to_id",
                                                new Peer(Peer.Type.USER, session.getAccount().getId())))
                        );
                        messageIterator = messageQueryBuilder.iterator();
                    } else {
                        messageIterator = database.getMessageDAO().queryBuilder()
                                .orderBy("date", false).where().eq("to_id", peer)
                                .iterator();
                    }
                    List<Message> messageList = new ArrayList<>();
                    while (messageIterator.hasNext()) {
                        Message message = messageIterator.next();
                        // Messages without content, or whose media is missing or neither PHOTO nor
                        // VIDEO, are skipped; if none remain, the event still fires with an empty
                        // list.
                        if (message != null && message.getContent() != null) {
                            MessageMedia media = message.getContent().getMedia();
                            if (media != null && (media.getType() == MessageMedia.Type.PHOTO
                                    || media.getType() == MessageMedia.Type.VIDEO)) {
                                messageList.add(message);
                            }
                        }
                    }
                    subscriber.fire(new Event.GetMediaListResponse(messageList));
                    // The iterator is closed only after the event has been fired.
                    messageIterator.closeQuietly();
                } catch (Exception e) {
                    // Any exception from building the query or iterating is reported as an
                    // EXCEPTION result event instead of a list.
                    logger.error("get media list exception", e);
                    subscriber.fire(new Event.GetMediaListResponse(Result.EXCEPTION));
                }
            }
        });
    }

}
