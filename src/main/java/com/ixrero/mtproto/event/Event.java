/*
 * Models each message in the service's event flow as a small value object. Each nested subclass of
 * Event holds the data for one request, response or notice, and each of its constructors stamps
 * the inherited type field with one Type constant. A receiver reads getType(), picks the matching
 * subclass and casts to reach the typed getters. Most request classes have a matching response
 * class that holds a Result, and constructors that take only a payload fill that Result in as
 * SUCCESS. Connection and key events carry a long session, and some also an int dcId. Beyond
 * getters, the only logic is OnMessagesUpdatesEvent.isNumerationChange and OnErrorEvent.toString.
 */
package com.ixrero.mtproto.event;

import android.graphics.Bitmap;

import com.ixrero.mtproto.enums.InputPhoneContact;
import com.ixrero.mtproto.service.network.AuthKeyGenerationState;
import com.ixrero.mtproto.service.newnetwork.other.Wallpaper;
import com.ixrero.mtproto.vk.objects.ContactBlocked;
import com.ixrero.mtproto.vk.objects.FullChat;
import com.ixrero.mtproto.vk.objects.InputFile;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.mtproto.vk.persistence.AuthKey;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Dialog;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;
import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.Photo;
import com.ixrero.mtproto.vk.persistence.serializable.Video;

import java.io.File;
import java.util.List;

/**
 * Abstract root of the event family. It declares no constructor of its own, so type starts as null
 * until a subclass constructor assigns it. Every nested subclass assigns it as the first statement
 * of every constructor, so by the time an instance escapes, the tag is set.
 */
public abstract class Event {

    /**
     * Protected and not final so that subclass constructors can write it. None of the nested
     * classes writes it outside a constructor, so the tag a receiver reads is the one chosen at
     * construction.
     */
    protected Type type;

    /**
     * Receivers switch on this value before casting to the concrete subclass. It is null only if a
     * constructor did not assign the field.
     */
    public Type getType() {
        return type;
    }

    /**
     * Carries a list of Wallpaper objects under WALLPAPER_LIST. The list reference is stored
     * exactly as passed, with no copy, so edits made later through the caller's reference show up
     * in getWallpapers(). A null list is accepted as is.
     */
    public static class OnWallpapersList extends Event {

        private final List<Wallpaper> wallpapers;

        public OnWallpapersList(List<Wallpaper> wallpapers) {
            this.type = Type.WALLPAPER_LIST;
            this.wallpapers = wallpapers;
        }

        public List<Wallpaper> getWallpapers() {
            return wallpapers;
        }
    }

    /**
     * Progress notice tagged UPLOAD_PROGRESS. The double passes through unchanged, with no
     * clamping or scaling, so the sender's scale is the scale the receiver gets.
     */
    public static class OnUploadProgress extends Event {
        private final double progress;

        public OnUploadProgress(double progress) {
            this.type = Type.UPLOAD_PROGRESS;
            this.progress = progress;
        }

        public double getProgress() {
            return progress;
        }
    }

    /**
     * Carries nothing but its SEND_MESSAGE_SUCCESS tag, so a receiver can act on getType() alone
     * without casting.
     */
    public static class OnSendMessageSuccess extends Event {
        public OnSendMessageSuccess() {
            this.type = Type.SEND_MESSAGE_SUCCESS;
        }
    }

    /**
     * Names a finished download by its File. A java.io.File is only a path, so holding one says
     * nothing about whether the file still exists when the event is handled.
     */
    public static class OnFileDownloadComplete extends Event {

        private final File file;
        public OnFileDownloadComplete(File file) {
            this.type = Type.FILE_DOWNLOAD_COMPLETE;
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * Carries an Android Bitmap under IMAGE_LOADED. The bitmap is held by reference, so anything
     * done to that Bitmap object, such as recycling it, is seen by every holder of this event.
     */
    public static class OnImageLoadedEvent extends Event {
        private final Bitmap bitmap;

        public OnImageLoadedEvent(Bitmap bitmap) {
            this.type = Type.IMAGE_LOADED;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * A single SEND-tagged event covers several kinds of outgoing content. sendType records the
     * kind, and only the fields set by the chosen constructor are non-null. For example, new
     * OnSend(peer, "hi") gives sendType SEND_TEXT and getText() "hi", while getPhoto(),
     * getVideo(), getGeoPoint(), getForwardedMessage(), getFile() and getRandomId() all return
     * null.
     */
    public static class OnSend extends Event {

        /**
         * Sub-kind of a SEND event. The fixed constructors pick SEND_FORWARD, SEND_LOCATION,
         * SHARE_PHOTO, SHARE_VIDEO, SEND_TEXT or RESEND. SEND_PHOTO and SEND_VIDEO are reached
         * only by passing them to the File constructor, which takes the value from the caller.
         */
        public enum SendType {
            SEND_TEXT,
            SEND_PHOTO,
            SEND_VIDEO,
            SEND_LOCATION,
            SEND_FORWARD,
            RESEND,
            SHARE_PHOTO,
            SHARE_VIDEO,
        }

        /**
         * None of these fields is final, yet the class has no setters, so every value is fixed
         * once a constructor returns. A handler reads only the getters that fit getSendType(); the
         * others return null.
         */
        private SendType sendType;
        private Peer peer;
        private String text;
        private Photo photo;
        private Video video;
        private GeoPoint geoPoint;
        private Message forwardedMessage;
        private File file;
        /**
         * Set only by the RESEND constructor. It is a boxed Long so that every other kind can
         * leave it null.
         */
        private Long randomId;


        /**
         * The file-based form. sendType is taken from the caller without any check, so the caller
         * decides which kind the file stands for. text, photo, video, geoPoint, forwardedMessage
         * and randomId all stay null.
         */
        public OnSend(Peer peer, SendType sendType, File file) {
            this.type = Type.SEND;
            this.sendType = sendType;
            this.peer = peer;
            this.file = file;
        }

        /**
         * Forwards one existing Message to peer and fixes the kind to SEND_FORWARD. To send
         * several messages at once, OnSendMessageForwardEvent takes a whole list.
         */
        public OnSend(Peer peer, Message message) {
            this.type = Type.SEND;
            this.sendType = SendType.SEND_FORWARD;
            this.peer = peer;
            this.forwardedMessage = message;
        }

        /**
         * This constructor and the next four all take (Peer, some reference type). A bare null as
         * the second argument is therefore ambiguous at compile time and needs a cast to choose
         * the overload, and the cast decides the sub-kind.
         */
        public OnSend(Peer peer, GeoPoint geoPoint) {
            this.type = Type.SEND;
            this.sendType = SendType.SEND_LOCATION;
            this.peer = peer;
            this.geoPoint = geoPoint;
        }

        /**
         * A Photo object selects SHARE_PHOTO, not SEND_PHOTO. SEND_PHOTO comes only through the
         * File constructor.
         */
        public OnSend(Peer peer, Photo photo) {
            this.type = Type.SEND;
            this.sendType = SendType.SHARE_PHOTO;
            this.peer = peer;
            this.photo = photo;
        }

        /**
         * A Video object selects SHARE_VIDEO. SEND_VIDEO comes only through the File constructor.
         */
        public OnSend(Peer peer, Video video) {
            this.type = Type.SEND;
            this.sendType = SendType.SHARE_VIDEO;
            this.peer = peer;
            this.video = video;
        }

        /**
         * Text form, fixed to SEND_TEXT. The string is stored as given, with no trimming or length
         * check.
         */
        public OnSend(Peer peer, String text) {
            this.type = Type.SEND;
            this.sendType = SendType.SEND_TEXT;
            this.peer = peer;
            this.text = text;
        }

        /**
         * Resend form. It carries only randomId, and peer stays null here, so a RESEND handler has
         * nothing but getRandomId() to go on.
         */
        public OnSend(Long randomId) {
            this.type = Type.SEND;
            this.sendType = SendType.RESEND;
            this.randomId = randomId;
        }

        /**
         * Fixed by the constructor for every form except the File one, where it is whatever the
         * caller passed, null included.
         */
        public SendType getSendType() {
            return sendType;
        }

        public Long getRandomId() {
            return randomId;
        }

        /**
         * Null for RESEND events, since that constructor never sets peer.
         */
        public Peer getPeer() {
            return peer;
        }

        public String getText() {
            return text;
        }

        public Photo getPhoto() {
            return photo;
        }

        public Video getVideo() {
            return video;
        }

        public GeoPoint getGeoPoint() {
            return geoPoint;
        }

        public Message getForwardedMessage() {
            return forwardedMessage;
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * Carries nothing beyond its SERVICE_INITIALIZED tag.
     */
    public static class OnServiceInitializedEvent extends Event {
        public OnServiceInitializedEvent() {
            this.type = Type.SERVICE_INITIALIZED;
        }
    }

    /**
     * Has no Result field, unlike most response classes here, so it signals only that a response
     * arrived.
     */
    public static class OnInitializeResponse extends Event {
        public OnInitializeResponse() {
            this.type = Type.INITIALIZE_RESPONSE;
        }
    }

    /**
     * Pairs with OnInitializeResponse. No data travels in either direction.
     */
    public static class OnInitializeRequest extends Event {
        public OnInitializeRequest() {
            this.type = Type.INITIALIZE_REQUEST;
        }
    }

    /**
     * Carries nothing beyond its FLUSH_STORAGE tag.
     */
    public static class OnFlushStorage extends Event {
        public OnFlushStorage() {
            this.type = Type.FLUSH_STORAGE;
        }
    }

    /**
     * Holds any Object as the error and has no getter, so toString() is the only way to read it
     * out.
     */
    public static class OnErrorEvent extends Event {

        private final Object error;

        public OnErrorEvent(Object error) {
            this.type = Type.ERROR;
            this.error = error;
        }

        /**
         * Calls error.toString() directly, so error must be non-null or this throws
         * NullPointerException. For a Throwable, the text is its class name followed by its
         * message, when there is one.
         */
        @Override
        public String toString() {
            return error.toString();
        }
    }

    /**
     * Sign-up outcome. The no-argument constructor is shorthand for Result.SUCCESS. The other
     * constructor stores whatever Result it is given, null included.
     */
    public static class OnSignUpResponse extends Event {

        private final Result result;

        public OnSignUpResponse() {
            this.type = Type.SIGN_UP_RESPONSE;
            this.result = Result.SUCCESS;
        }

        public OnSignUpResponse(Result result) {
            this.type = Type.SIGN_UP_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnSignUpRequest extends Event {

        /**
         * All five strings are stored as given, with no trimming or null checks.
         */
        private final String phone;
        private final String codeHash;
        private final String code;
        private final String firstName;
        private final String lastName;

        /**
         * All five parameters are Strings, so swapping two arguments compiles silently. Keep the
         * order phone, codeHash, code, firstName, lastName.
         */
        public OnSignUpRequest(String phone, String codeHash, String code, String firstName, String lastName) {
            this.type = Type.SIGN_UP_REQUEST;
            this.phone = phone;
            this.codeHash = codeHash;
            this.code = code;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String getPhone() {
            return phone;
        }

        public String getCodeHash() {
            return codeHash;
        }

        public String getCode() {
            return code;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }

    /**
     * Same shape as OnSignUpResponse: the no-argument constructor stands for SUCCESS, and the
     * other stores any Result.
     */
    public static class OnSignInResponse extends Event {
        private final Result result;

        public OnSignInResponse() {
            this.type = Type.SIGN_IN_RESPONSE;
            this.result = Result.SUCCESS;
        }

        public OnSignInResponse(Result result) {
            this.type = Type.SIGN_IN_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    /**
     * Has the same three fields in the same order as OnCheckCodeRequest. Only the tag differs, so
     * receivers tell the two apart by getType() or by class.
     */
    public static class OnSignInRequest extends Event {
        private final String phone;
        private final String codeHash;
        private final String code;

        public OnSignInRequest(String phone, String codeHash, String code) {
            this.type = Type.SIGN_IN_REQUEST;
            this.phone = phone;
            this.codeHash = codeHash;
            this.code = code;
        }

        public String getPhone() {
            return phone;
        }

        public String getCodeHash() {
            return codeHash;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Send-code outcome with two paths. The Result constructor sets phoneRegistered to false and
     * phoneCodehash to null. The other constructor forces Result.SUCCESS. Because false also shows
     * up on the failure path, read getResult() first: an event built with any non-SUCCESS Result
     * reports isPhoneRegistered() false even though nothing was learned about the phone.
     */
    public static class OnSendCodeResponse extends Event {

        private final Result result;
        private final boolean phoneRegistered;
        private final String phoneCodehash;

        public OnSendCodeResponse(Result result) {
            this.type = Type.SEND_CODE_RESPONSE;
            this.result = result;
            this.phoneRegistered = false;
            this.phoneCodehash = null;
        }

        /**
         * Success path. phoneCodehash is stored as given, so a null hash is possible even with
         * SUCCESS.
         */
        public OnSendCodeResponse(boolean phoneRegistered, String phoneCodehash) {
            this.type = Type.SEND_CODE_RESPONSE;
            this.result = Result.SUCCESS;
            this.phoneRegistered = phoneRegistered;
            this.phoneCodehash = phoneCodehash;
        }

        public boolean isPhoneRegistered() {
            return phoneRegistered;
        }

        public String getPhoneCodehash() {
            return phoneCodehash;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnSendCodeRequest extends Event {

        private final String phone;
        private final int codeType;

        /**
         * The parameter named type shadows the inherited field. this.type receives the Type tag,
         * while the bare type in codeType = type is the int parameter. Without the this. prefix,
         * the first assignment would target the int parameter and fail to compile.
         */
        public OnSendCodeRequest(String phone, int type) {
            this.type = Type.SEND_CODE_REQUEST;
            this.phone = phone;
            codeType = type;
        }

        public String getPhone() {
            return phone;
        }

        public int getCodeType() {
            return codeType;
        }
    }

    /**
     * Wraps an OnSendCodeRequest under its own SEND_CODE_INNER tag, so the phone and codeType
     * travel with it. The wrapped request keeps its own SEND_CODE_REQUEST tag, and getOriginal()
     * returns that same object.
     */
    public static class OnSendCodeInnerEvent extends Event {

        private OnSendCodeRequest original;

        public OnSendCodeInnerEvent(OnSendCodeRequest original) {
            this.type = Type.SEND_CODE_INNER;
            this.original = original;
        }

        public OnSendCodeRequest getOriginal() {
            return original;
        }
    }

    /**
     * Reports only a Result, with no constructor that defaults it.
     */
    public static class OnSendCallResponse extends Event {

        private final Result result;

        public OnSendCallResponse(Result result) {
            this.type = Type.SEND_CALL_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnSendCallRequest extends Event {

        private final String phoneNumber;
        private final String phoneCodeHash;

        /**
         * Both parameters are Strings. The order is phoneNumber, then phoneCodeHash, and swapping
         * them compiles silently.
         */
        public OnSendCallRequest(String phoneNumber, String phoneCodeHash) {
            this.type = Type.SEND_CALL_REQUEST;
            this.phoneNumber = phoneNumber;
            this.phoneCodeHash = phoneCodeHash;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getPhoneCodeHash() {
            return phoneCodeHash;
        }
    }

    /**
     * Exposes the new AuthKeyGenerationState through a public final field with no getter, so
     * readers use event.state directly.
     */
    public static class OnGenerationAuthKeyStateChange extends Event {
        public final AuthKeyGenerationState state;

        public OnGenerationAuthKeyStateChange(AuthKeyGenerationState state) {
            this.type = Type.GENERATION_AUTH_KEY_STATE_CHANGE;
            this.state = state;
        }
    }

    public static class OnGenerateAuthKeyEvent extends Event {

        private final int dcId;
        private final long session;

        /**
         * Takes session first and dcId second, the reverse of the field order. getDataCenterId()
         * is the getter for dcId here, while OnEncryptedConnectRequest, OnConnectRequest and
         * OnAuthKeyGenerationDone call theirs getDcId().
         */
        public OnGenerateAuthKeyEvent(long session, int dcId) {
            this.type = Type.GENERATE_AUTH_KEY;
            this.dcId = dcId;
            this.session = session;
        }

        public int getDataCenterId() {
            return dcId;
        }

        public long getSession() {
            return session;
        }

    }

    /**
     * Carries two independent outcomes. The CheckResult constructor fixes result to SUCCESS and
     * stores the check outcome, so SUCCESS together with FAILED is a normal pair. The Result
     * constructor leaves checkResult null, so read getResult() before getCheckResult().
     */
    public static class OnCheckCodeResponse extends Event {

        private final Result result;

        /**
         * Scoped to this class and separate from Result. Its two values describe only the check
         * itself.
         */
        public enum CheckResult {
            SUCCESS,
            FAILED
        }

        private final CheckResult checkResult;

        public OnCheckCodeResponse(CheckResult checkResult) {
            this.type = Type.CHECK_CODE_RESPONSE;
            this.result = Result.SUCCESS;
            this.checkResult = checkResult;
        }

        /**
         * Failure or other outcome path. getCheckResult() returns null for events built here.
         */
        public OnCheckCodeResponse(Result result) {
            this.type = Type.CHECK_CODE_RESPONSE;
            this.result = result;
            this.checkResult = null;
        }

        public Result getResult() {
            return result;
        }

        public CheckResult getCheckResult() {
            return checkResult;
        }
    }

    /**
     * Same three Strings in the same order as OnSignInRequest. Only the CHECK_CODE_REQUEST tag
     * tells them apart.
     */
    public static class OnCheckCodeRequest extends Event {

        private final String phone;
        private final String codeHash;
        private final String code;

        public OnCheckCodeRequest(String phone, String codeHash, String code) {
            this.type = Type.CHECK_CODE_REQUEST;
            this.phone = phone;
            this.codeHash = codeHash;
            this.code = code;
        }

        public String getPhone() {
            return phone;
        }

        public String getCodeHash() {
            return codeHash;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Holds the User by reference. The field is not final, but no setter exists.
     */
    public static class OnUserUpdateEvent extends Event {

        private User user;

        public OnUserUpdateEvent(User user) {
            this.type = Type.USER_UPDATE;
            this.user = user;
        }

        public User getUser() {
            return user;
        }
    }

    /**
     * Two constructors. The one taking only a Result leaves user null.
     */
    public static class OnUpdateProfileResponse extends Event {

        private final Result result;

        private final User user;

        public OnUpdateProfileResponse(Result result) {
            this.type = Type.UPDATE_PROFILE_RESPONSE;
            this.result = result;
            this.user = null;
        }

        /**
         * Takes any Result together with the user, so a non-null getUser() does not by itself
         * prove SUCCESS. Check getResult() as well.
         */
        public OnUpdateProfileResponse(User user, Result result) {
            this.type = Type.UPDATE_PROFILE_RESPONSE;
            this.user = user;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }

        public User getUser() {
            return user;
        }

    }

    public static class OnUpdateProfileRequest extends Event {

        private final String firstName;
        private final String lastName;

        /**
         * The parameters come first name then last name, even though the getters below are
         * declared last name first. The constructor order is the one that matters.
         */
        public OnUpdateProfileRequest(String firstName, String lastName) {
            this.type = Type.UPDATE_PROFILE_REQUEST;
            this.firstName = firstName;
            this.lastName = lastName;
        }


        public String getLastName() {
            return lastName;
        }

        public String getFirstName() {
            return firstName;
        }
    }

    public static class OnUpdateNotifySettingsResponse extends Event {
        private final Result result;

        public OnUpdateNotifySettingsResponse(Result result) {
            this.type = Type.UPDATE_NOTIFY_SETTINGS_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    /**
     * muteUntil and showPreviews are primitives and always have a value. sound is a reference
     * stored without a check, so it may be null.
     */
    public static class OnUpdateNotifySettingsRequest extends Event {

        private final InputNotifyPeer peer;
        private final int muteUntil;
        private final String sound;
        private final boolean showPreviews;

        /**
         * The values are stored exactly as passed. No range check is applied to muteUntil.
         */
        public OnUpdateNotifySettingsRequest(InputNotifyPeer peer, int muteUntil, String sound, boolean showPreviews) {
            this.type = Type.UPDATE_NOTIFY_SETTINGS_REQUEST;
            this.peer = peer;
            this.muteUntil = muteUntil;
            this.sound = sound;
            this.showPreviews = showPreviews;
        }

        public InputNotifyPeer getPeer() {
            return peer;
        }

        public int getMuteUntil() {
            return muteUntil;
        }

        public String getSound() {
            return sound;
        }

        public boolean isShowPreviews() {
            return showPreviews;
        }
    }

    /**
     * Reports only a Result for the matching OnUpdateDCRequest.
     */
    public static class OnUpdateDCResponse extends Event {

        private final Result result;

        public OnUpdateDCResponse(Result result) {
            this.type = Type.UPDATE_DC_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }

    }

    /**
     * Carries no data, only the UPDATE_DC_REQUEST tag.
     */
    public static class OnUpdateDCRequest extends Event {
        public OnUpdateDCRequest() {
            this.type = Type.UPDATE_DC_REQUEST;
        }
    }

    public static class OnUnblockUserResponse extends Event {

        private final Result result;

        public OnUnblockUserResponse(Result result) {
            this.type = Type.UNBLOCK_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    /**
     * Identifies the user by an int id alone. OnBlockUserRequest has the same shape but a
     * different tag.
     */
    public static class OnUnblockUserRequest extends Event {

        private final int userId;

        public OnUnblockUserRequest(int userId) {
            this.type = Type.UNBLOCK_REQUEST;
            this.userId = userId;
        }

        public int getUserId() {
            return userId;
        }
    }

    /**
     * Typing notice with only a userId. OnChatTypingEvent adds a chatId for group chats.
     */
    public static class OnTypingEvent extends Event {

        private int userId;

        public OnTypingEvent(int userId) {
            this.type = Type.TYPING;
            this.userId = userId;
        }

        public int getUserId() {
            return userId;
        }
    }

    /**
     * Outgoing typing state for one peer. The boolean is stored as given, so one class carries
     * both the true and false states.
     */
    public static class OnSendTypingEvent extends Event {

        private final Peer peer;
        private final boolean typing;

        public OnSendTypingEvent(Peer peer, boolean typing) {
            this.type = Type.SEND_TYPING;
            this.peer = peer;
            this.typing = typing;
        }

        public boolean isTyping() {
            return typing;
        }

        public Peer getPeer() {
            return peer;
        }
    }

    /**
     * The value is exposed both as a public final field and through isOffline(). Both read the
     * same boolean.
     */
    public static class OnSendStatusEvent extends Event {
        public final boolean offline;

        public OnSendStatusEvent(boolean offline) {
            this.type = Type.SEND_STATUS;
            this.offline = offline;
        }

        public boolean isOffline() {
            return offline;
        }
    }

    /**
     * Carries only maxId, with no peer, unlike OnSendReadEvent.
     */
    public static class OnSendReceivedEvent extends Event {
        private final int maxId;

        public OnSendReceivedEvent(int maxId) {
            this.type = Type.SEND_RECEIVED;
            this.maxId = maxId;
        }

        public int getMaxId() {
            return maxId;
        }
    }

    /**
     * Read marker for one peer. maxId and offset are stored without checks, so zero and negative
     * values pass through.
     */
    public static class OnSendReadEvent extends Event {

        private final Peer peer;
        private final int maxId;
        private final int offset;

        public OnSendReadEvent(Peer peer, int maxId, int offset) {
            this.type = Type.SEND_READ;
            this.peer = peer;
            this.maxId = maxId;
            this.offset = offset;
        }

        public Peer getPeer() {
            return peer;
        }

        public int getMaxId() {
            return maxId;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * randomId is a boxed Integer, and the two-argument constructor leaves it null.
     * OnSendMessageEvent, OnShareVideoEvent and OnSharePhotoEvent use Long, and Java will not
     * assign an Integer to a Long, so moving an id between them needs an explicit conversion.
     */
    public static class OnSendMessagePhotoEvent extends Event {

        private final Peer peer;

        private final String path;
        private final Integer randomId;

        public OnSendMessagePhotoEvent(Peer peer, String path) {
            this.type = Type.SEND_MESSAGE_PHOTO;
            this.peer = peer;
            this.path = path;
            this.randomId = null;
        }

        public OnSendMessagePhotoEvent(Peer peer, String path, Integer randomId) {
            this.type = Type.SEND_MESSAGE_PHOTO;
            this.peer = peer;
            this.path = path;
            this.randomId = randomId;
        }

        public Peer getPeer() {
            return peer;
        }

        public String getPath() {
            return path;
        }

        public Integer getRandomId() {
            return randomId;
        }
    }

    /**
     * Pairs a peer with the GeoPoint to send. Neither value is checked for null.
     */
    public static class OnSendMessageLocationEvent extends Event {

        private final Peer peer;

        private final GeoPoint geoPoint;

        public OnSendMessageLocationEvent(Peer peer, GeoPoint geoPoint) {
            this.type = Type.SEND_MESSAGE_LOCATION;
            this.peer = peer;
            this.geoPoint = geoPoint;
        }

        public GeoPoint getGeoPoint() {
            return geoPoint;
        }

        public Peer getPeer() {
            return peer;
        }
    }

    public static class OnSendMessageForwardEvent extends Event {

        private final Peer peer;
        private final List<Message> forwardedMessages;

        /**
         * Takes the list first and the peer second, the reverse of most Peer-bearing constructors
         * here. The list reference is kept as given, not copied.
         */
        public OnSendMessageForwardEvent(List<Message> forwardedMessages, Peer peer) {
            this.type = Type.SEND_MESSAGE_FORWARD;
            this.forwardedMessages = forwardedMessages;
            this.peer = peer;
        }

        public Peer getPeer() {
            return peer;
        }

        public List<Message> getForwardedMessages() {
            return forwardedMessages;
        }
    }

    /**
     * Text send with an optional Long randomId. The two-argument form leaves it null, so handlers
     * must test getRandomId() for null before unboxing it.
     */
    public static class OnSendMessageEvent extends Event {

        private final String message;
        private final Peer peer;
        private final Long randomId;

        public OnSendMessageEvent(String message, Peer peer) {
            this.type = Type.SEND_MESSAGE;
            this.message = message;
            this.peer = peer;
            this.randomId = null;
        }

        public OnSendMessageEvent(String message, Peer peer, Long randomId) {
            this.type = Type.SEND_MESSAGE;
            this.message = message;
            this.peer = peer;
            this.randomId = randomId;
        }

        public String getMessage() {
            return message;
        }

        public Peer getPeer() {
            return peer;
        }

        public Long getRandomId() {
            return randomId;
        }
    }

    public static class OnResetNotifySettingsResponse extends Event {

        private final Result result;

        public OnResetNotifySettingsResponse(Result result) {
            this.type = Type.RESET_NOTIFY_SETTINGS_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnResetNotifySettingsRequest extends Event {
        public OnResetNotifySettingsRequest() {
            this.type = Type.RESET_NOTIFY_SETTINGS_REQUEST;
        }
    }

    /**
     * Carries a whole list of Message objects to resend. OnSend with RESEND carries a single
     * randomId instead.
     */
    public static class OnResendMessagesEvent extends Event {

        private final List<Message> messages;

        public OnResendMessagesEvent(List<Message> messages) {
            this.type = Type.RESEND_MESSAGES;
            this.messages = messages;
        }

        public List<Message> getMessages() {
            return messages;
        }
    }

    public static class OnRegisterGmsEvent extends Event {

        private final String token;
        private final String deviceModel;
        private final String systemVersion;
        private final String appVersion;
        private final boolean sandbox;

        /**
         * All five values are stored as given. sandbox is a primitive and is always set, while the
         * four Strings may be null.
         */
        public OnRegisterGmsEvent(String token, String deviceModel, String systemVersion, String appVersion, boolean sandbox) {
            this.type = Type.REGISTER_GMS;
            this.token = token;
            this.deviceModel = deviceModel;
            this.systemVersion = systemVersion;
            this.appVersion = appVersion;
            this.sandbox = sandbox;
        }

        public String getToken() {
            return token;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getSystemVersion() {
            return systemVersion;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public boolean isSandbox() {
            return sandbox;
        }
    }

    /**
     * Uses the fully qualified service.network.Message because the simple name Message already
     * refers to the imported persistence type. The two are different classes.
     */
    public static class OnOtherMessageEvent extends Event {

        private com.ixrero.mtproto.service.network.Message message;

        public OnOtherMessageEvent(com.ixrero.mtproto.service.network.Message message) {
            this.type = Type.OTHER_MESSAGE_EVENT;
            this.message = message;
        }

        public com.ixrero.mtproto.service.network.Message getMessage() {
            return message;
        }
    }

    /**
     * The text is exposed only through a public final field, with no getter.
     */
    public static class OnNewMessage extends Event {
        public final String text;

        public OnNewMessage(String text) {
            this.type =Type.NEW_MESSAGE;
            this.text = text;
        }
    }

    /**
     * Carries one persistence Message under NEW_INPUT_MESSAGE, held by reference.
     */
    public static class OnNewInputMessage extends Event {
        private final Message message;

        public OnNewInputMessage(Message message) {
            this.type = Type.NEW_INPUT_MESSAGE;
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * Two forms. The no-argument constructor leaves peer null and offset 0. The other stores both
     * values as given.
     */
    public static class OnMessagesUpdatesEvent extends Event {

        private Peer peer;
        private int offset;

        public OnMessagesUpdatesEvent() {
            this.type = Type.MESSAGES_UPDATES;
        }

        public OnMessagesUpdatesEvent(Peer peer, int offset) {
            this.type = Type.MESSAGES_UPDATES;
            this.peer = peer;
            this.offset = offset;
        }

        /**
         * True only when a peer is present and the offset is non-zero. For example, (peer, 5) and
         * (peer, -2) give true, (peer, 0) gives false, and the no-argument form always gives
         * false.
         */
        public boolean isNumerationChange() {
            return peer != null && offset != 0;
        }

        public int getOffset() {
            return offset;
        }

        public Peer getPeer() {
            return peer;
        }
    }

    /**
     * Carries nothing beyond its LOGIN tag.
     */
    public static class OnLoginEvent extends Event {
        public OnLoginEvent() {
            this.type = Type.LOGIN;
        }
    }

    public static class OnLoadMoreEvent extends Event {

        private final Peer peer;

        private final int maxId;

        /**
         * Stores the peer and the maxId to page from. No range check is applied to maxId.
         */
        public OnLoadMoreEvent(Peer peer, int maxId) {
            this.type = Type.LOAD_MORE;
            this.peer = peer;
            this.maxId = maxId;
        }

        public Peer getPeer() {
            return peer;
        }

        public int getMaxId() {
            return maxId;
        }
    }

    public static class OnImportContactsResponse extends Event {

        private final Result result;

        /**
         * The no-argument constructor stands for Result.SUCCESS. The other stores any Result.
         */
        public OnImportContactsResponse() {
            this.type = Type.IMPORT_CONTACTS_RESPONSE;
            this.result = Result.SUCCESS;
        }

        public OnImportContactsResponse(Result result) {
            this.type = Type.IMPORT_CONTACTS_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnImportContactsRequest extends Event {

        private final List<InputPhoneContact> contacts;

        /**
         * The contact list is stored by reference, so the caller must not modify it while the
         * event is in flight if the handler is to see the same contacts.
         */
        public OnImportContactsRequest(List<InputPhoneContact> contacts) {
            this.type = Type.IMPORT_CONTACTS_REQUEST;
            this.contacts = contacts;
        }

        public List<InputPhoneContact> getContacts() {
            return contacts;
        }
    }

    /**
     * Carries nothing beyond its GMS_REGISTRATION tag. The data-bearing counterpart is
     * OnRegisterGmsEvent.
     */
    public static class OnGmsRegistrationRequestEvent extends Event {
        public OnGmsRegistrationRequestEvent() {
            this.type = Type.GMS_REGISTRATION;
        }
    }

    public static class OnGetStateRequest extends Event {

        public OnGetStateRequest() {
            this.type = Type.GET_STATE;
        }
    }

    /**
     * The fields are boxed types so that the failure constructor can set them to null.
     */
    public static class OnGetNotifySettingsResponse extends Event {

        private final Result result;

        private final Integer muteUntil;
        private final String sound;
        private final Boolean showPreviews;


        public OnGetNotifySettingsResponse(Result result) {
            this.type = Type.GET_NOTIFY_SETTINGS_RESPONSE;
            this.result = result;
            this.muteUntil = null;
            this.sound = null;
            this.showPreviews = null;
        }

        /**
         * The success path forces Result.SUCCESS but does not reject null arguments, so null
         * values can also appear with SUCCESS. Unboxing a null getMuteUntil() or getShowPreviews()
         * into a primitive throws NullPointerException.
         */
        public OnGetNotifySettingsResponse(Integer muteUntil, String sound, Boolean showPreviews) {
            this.type = Type.GET_NOTIFY_SETTINGS_RESPONSE;
            this.result = Result.SUCCESS;
            this.muteUntil = muteUntil;
            this.sound = sound;
            this.showPreviews  = showPreviews;
        }

        public Result getResult() {
            return result;
        }

        public Integer getMuteUntil() {
            return muteUntil;
        }

        public String getSound() {
            return sound;
        }

        public Boolean getShowPreviews() {
            return showPreviews;
        }
    }

    public static class OnGetNotifySettingsRequest extends Event {

        private final InputNotifyPeer inputNotifyPeer;

        /**
         * Keeps the InputNotifyPeer reference as given. No null check is made.
         */
        public OnGetNotifySettingsRequest(InputNotifyPeer inputNotifyPeer) {
            this.type = Type.GET_NOTIFY_SETTINGS_REQUEST;
            this.inputNotifyPeer = inputNotifyPeer;
        }

        public InputNotifyPeer getInputNotifyPeer() {
            return inputNotifyPeer;
        }
    }

    /**
     * Carries nothing beyond its GET_DIALOGS tag.
     */
    public static class OnGetDialogsEvent extends Event {

        public OnGetDialogsEvent() {
            this.type = Type.GET_DIALOGS;
        }
    }

    public static class OnGetBlockedResponse extends Event {

        private final Result result;

        private final List<ContactBlocked> blocked;

        /**
         * The list is null when the event is built from a Result. The other constructor keeps the
         * given list and sets SUCCESS.
         */
        public OnGetBlockedResponse(Result result) {
            this.type = Type.GET_BLOCKED_RESPONSE;
            this.result = result;
            this.blocked = null;
        }

        public OnGetBlockedResponse(List<ContactBlocked> blocked) {
            this.type = Type.GET_BLOCKED_RESPONSE;
            this.result = Result.SUCCESS;
            this.blocked = blocked;
        }

        public List<ContactBlocked> getBlocked() {
            return blocked;
        }

    }

    public static class OnGetBlockedRequest extends Event {
        public OnGetBlockedRequest() {
            this.type = Type.GET_BLOCKED_REQUEST;
        }
    }

    /**
     * Carries nothing beyond its FORCE_DELTA tag.
     */
    public static class OnForceDeltaEvent extends Event {
        public OnForceDeltaEvent() {
            this.type = Type.FORCE_DELTA;
        }
    }

    /**
     * Request side of an image download, holding only the FileLocation. OnDownloadedImage carries
     * the same kind of value once the download is done.
     */
    public static class OnDownloadImage extends Event {

        private final FileLocation fileLocation;

        public OnDownloadImage(FileLocation fileLocation) {
            this.type = Type.DOWNLOAD_IMAGE;
            this.fileLocation = fileLocation;
        }

        public FileLocation getFileLocation() {
            return fileLocation;
        }
    }

    /**
     * Holds the FileLocation by reference, so a handler can match it against a pending
     * OnDownloadImage if both events share the object.
     */
    public static class OnDownloadedImage extends Event {

        private final FileLocation fileLocation;

        public OnDownloadedImage(FileLocation fileLocation) {
            this.type = Type.DOWNLOADED_IMAGE;
            this.fileLocation = fileLocation;
        }

        public FileLocation getFileLocation() {
            return fileLocation;
        }
    }

    /**
     * Carries nothing beyond its DO_IMPORT_CONTACTS tag. The contacts themselves travel in
     * OnImportContactsRequest.
     */
    public static class OnDoImportContactsEvent extends Event {
        public OnDoImportContactsEvent() {
            this.type = Type.DO_IMPORT_CONTACTS;
        }
    }

    public static class OnDialogsUpdateEvent extends Event {

        private List<Dialog> dialogs;

        /**
         * The dialog list reference is stored as given, not copied.
         */
        public OnDialogsUpdateEvent(List<Dialog> dialogs) {

            this.type = Type.DIALOGS_UPDATE;
            this.dialogs = dialogs;
        }

        public List<Dialog> getDialogs() {
            return dialogs;
        }

    }

    public static class OnDialogsDataChanged extends Event {

        public OnDialogsDataChanged() {
            this.type = Type.DIALOGS_DATA_CHANGED;
        }
    }

    public static class OnDeleteMessageEvent extends Event {

        private final List<Integer> deletedMessages;

        /**
         * Deleted message ids come as boxed Integers in the list exactly as passed. Null entries
         * are not filtered out.
         */
        public OnDeleteMessageEvent(List<Integer> deletedMessages) {
            this.type = Type.DELETE_MESSAGE;
            this.deletedMessages = deletedMessages;
        }

        public List<Integer> getDeletedMessages() {
            return deletedMessages;
        }
    }

    public static class OnDeleteDialogRequest extends Event {

        private final Peer peer;

        /**
         * Names only the peer whose dialog is to be deleted.
         */
        public OnDeleteDialogRequest(Peer peer) {
            this.type = Type.DELETE_DIALOG_REQUEST;
            this.peer = peer;
        }

        public Peer getPeer() {
            return peer;
        }

    }

    public static class OnCreateGroupChatResponse extends Event {

        private final Result result;

        public OnCreateGroupChatResponse(Result result) {
            this.type = Type.CREATE_GROUP_CHAT_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnCreateGroupChatRequest extends Event {

        private final List<User> users;
        private final String title;

        /**
         * Stores the user list and title as given. Neither an empty list nor a null title is
         * rejected.
         */
        public OnCreateGroupChatRequest(List<User> users, String title) {
            this.type = Type.CREATE_GROUP_CHAT_REQUEST;
            this.users = users;
            this.title = title;
        }

        public List<User> getUsers() {
            return users;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Carries nothing beyond its CONTACTS_CHANGE tag.
     */
    public static class OnContactsChange extends Event {
        public OnContactsChange() {
            this.type = Type.CONTACTS_CHANGE;
        }
    }

    public static class OnChatTypingEvent extends Event {

        private final int userId;
        private final int chatId;

        /**
         * Both parameters are ints, userId first and chatId second. Swapping them compiles
         * silently.
         */
        public OnChatTypingEvent(int userId, int chatId) {
            this.type = Type.CHAT_TYPING;
            this.userId = userId;
            this.chatId = chatId;
        }

        public int getChatId() {
            return chatId;
        }

        public int getUserId() {
            return userId;
        }
    }

    public static class OnCallTimerEventOccured extends Event {

        private int seconds;

        /**
         * The second count is stored as given, and the field has no setter.
         */
        public OnCallTimerEventOccured(int seconds) {
            this.type = Type.CALL_TIMER;
            this.seconds = seconds;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    public static class OnBlockUserResponse extends Event {

        private final Result result;

        public OnBlockUserResponse(Result result) {
            this.type = Type.BLOCK_USER_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    /**
     * Same shape as OnUnblockUserRequest but with the BLOCK_REQUEST tag.
     */
    public static class OnBlockUserRequest extends Event {

        private final int userId;

        public OnBlockUserRequest(int userId) {
            this.type = Type.BLOCK_REQUEST;
            this.userId = userId;
        }

        public int getUserId() {
            return userId;
        }
    }

    public static class OnAffectMessagesEvent extends Event {

        private final Peer peer;
        private final int msgId;

        /**
         * Pairs a peer with one message id. Neither value is checked.
         */
        public OnAffectMessagesEvent(Peer peer, int msgId) {
            this.type = Type.AFFECT_MESSAGES;
            this.peer = peer;
            this.msgId = msgId;
        }

        public Peer getPeer() {
            return peer;
        }

        public int getMsgId() {
            return msgId;
        }
    }

    public static class GetMediaListResponse extends Event {

        private final Result result;

        private final List<Message> mediaList;

        /**
         * Result-only path. getMediaList() returns null here, and the list constructor forces
         * SUCCESS.
         */
        public GetMediaListResponse(Result result) {
            this.type = Type.GET_MEDIA_LIST_RESPONSE;
            this.result = result;
            this.mediaList = null;
        }

        public GetMediaListResponse(List<Message> mediaList) {
            this.type = Type.GET_MEDIA_LIST_RESPONSE;
            this.result = Result.SUCCESS;
            this.mediaList = mediaList;
        }

        public Result getResult() {
            return result;
        }

        public List<Message> getMediaList() {
            return mediaList;
        }

    }

    /**
     * Names the peer whose media list is wanted.
     */
    public static class GetMediaListRequest extends Event {

        private final Peer peer;

        public GetMediaListRequest(Peer peer) {
            this.type = Type.GET_MEDIA_LIST_REQUEST;
            this.peer = peer;
        }

        public Peer getPeer() {
            return peer;
        }
    }

    public static class OnUploadProfilePhotoResponse extends Event {

        private final Result result;

        public OnUploadProfilePhotoResponse(Result result) {
            this.type = Type.UPLOAD_PROFILE_PHOTO_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnUploadProfilePhotoRequest extends Event {

        private final File file;

        /**
         * Stores the File as given.
         */
        public OnUploadProfilePhotoRequest(File file) {
            this.type = Type.UPLOAD_PROFILE_PHOTO_REQUEST;
            this.file = file;
        }

        /**
         * Wraps the path in a new java.io.File. That constructor throws NullPointerException for a
         * null path and does not touch the disk, so a missing file surfaces only when it is later
         * opened.
         */
        public OnUploadProfilePhotoRequest(String path) {
            this.type = Type.UPLOAD_PROFILE_PHOTO_REQUEST;
            this.file = new File(path);
        }

        public File getFile() {
            return file;
        }

    }

    public static class OnNewUploadedFile extends Event {

        private final InputFile inputFile;

        /**
         * Carries the InputFile by reference under NEW_UPLOADED_FILE.
         */
        public OnNewUploadedFile(InputFile inputFile) {
            this.type = Type.NEW_UPLOADED_FILE;
            this.inputFile = inputFile;
        }

        public InputFile getInputFile() {
            return inputFile;
        }
    }

    public static class OnDownloadGeo extends Event {

        private final GeoPoint geoPoint;

        /**
         * Asks for geo data for one GeoPoint. The point is held by reference.
         */
        public OnDownloadGeo(GeoPoint geoPoint) {
            this.type = Type.DOWNLOAD_GEO;
            this.geoPoint = geoPoint;
        }

        public GeoPoint getGeoPoint() {
            return geoPoint;
        }
    }

    /**
     * Carries nothing beyond its RPC_UNAVAILABLE tag. It is the opposite of RPCAvailableEvent.
     */
    public static class RPCUnavailableEvent extends Event {
        public RPCUnavailableEvent() {
            this.type = Type.RPC_UNAVAILABLE;
        }
    }

    public static class RPCAvailableEvent extends Event {
        public RPCAvailableEvent() {
            this.type = Type.RPC_AVAILABLE;
        }
    }

    /**
     * Carries nothing beyond its RPC_INIT tag.
     */
    public static class OnRPCInitRequest extends Event {
        public OnRPCInitRequest() {
            this.type = Type.RPC_INIT;
        }
    }

    public static class OnMTPDisconnectedEvent extends Event {

        private final long session;

        /**
         * Identifies the disconnected connection by its long session only.
         */
        public OnMTPDisconnectedEvent(long session) {
            this.type = Type.MTP_DISCONNECTED;
            this.session = session;
        }

        public long getSession() {
            return session;
        }
    }

    public static class OnMTPConnectRequest extends Event {

        private final long session;
        private final int dcId;

        /**
         * The session comes before dcId, and the getter for dcId is named getDataCenterId().
         */
        public OnMTPConnectRequest(long session, int dcId) {
            this.type = Type.MTP_CONNECT;
            this.session = session;
            this.dcId = dcId;
        }

        public long getSession() {
            return session;
        }

        public int getDataCenterId() {
            return dcId;
        }
    }

    public static class OnMTPConnectedEvent extends Event {

        private final long session;

        /**
         * Carries only the session of the connection that came up.
         */
        public OnMTPConnectedEvent(long session) {
            this.type = Type.MTP_CONNECTED;
            this.session = session;
        }

        public long getSession() {
            return session;
        }

    }

    public static class OnEncryptedConnectRequest extends Event {

        private final long session;
        private final AuthKey authKey;
        private final int dcId;

        /**
         * Carries session, AuthKey and dcId in that order. The AuthKey is held by reference and is
         * not checked for null.
         */
        public OnEncryptedConnectRequest(long session, AuthKey authKey, int dcId) {
            this.type = Type.ENCRYPTED_CONNECT;
            this.session = session;
            this.authKey = authKey;
            this.dcId = dcId;
        }

        public long getSession() {
            return session;
        }

        public AuthKey getAuthKey() {
            return authKey;
        }

        public int getDcId() {
            return dcId;
        }

    }

    public static class OnEncryptedConnectedEvent extends Event {

        private final long session;

        /**
         * Carries only the session that finished its encrypted connect.
         */
        public OnEncryptedConnectedEvent(long session) {
            this.type = Type.ENCRYPTED_CONNECTED;
            this.session = session;
        }

        public long getSession() {
            return session;
        }

    }

    public static class OnDisconnectRequest extends Event {

        private final long session;

        /**
         * Names the session to disconnect. No reason is carried, unlike OnDisconnectedEvent.
         */
        public OnDisconnectRequest(long session) {
            this.type = Type.DISCONNECT;
            this.session = session;
        }

        public long getSession() {
            return session;
        }

    }

    public static class OnDisconnectedEvent extends Event {

        private final long session;
        private final String reason;

        /**
         * Takes session first and then a free-text reason, which is stored as given and may be
         * null.
         */
        public OnDisconnectedEvent(long session, String reason) {
            this.type = Type.DISCONNECTED;
            this.session = session;
            this.reason = reason;
        }

        public long getSession() {
            return session;
        }

        public String getReason() {
            return reason;
        }

    }

    public static class OnConnectRequest extends Event {

        private final long session;
        private final int dcId;

        /**
         * session comes before dcId, and the getter for dcId here is getDcId().
         */
        public OnConnectRequest(long session, int dcId) {
            this.type = Type.CONNECT;
            this.session = session;
            this.dcId = dcId;
        }

        public long getSession() {
            return session;
        }

        public int getDcId() {
            return dcId;
        }
    }

    public static class OnConnectionErrorEvent extends Event {

        private final String reason;
        private final long session;

        /**
         * Takes session before reason, although the fields are assigned the other way round. Only
         * the parameter order matters to callers.
         */
        public OnConnectionErrorEvent(long session, String reason) {
            this.type = Type.CONNECTION_ERROR;
            this.reason = reason;
            this.session = session;
        }

        public long getSession() {
            return session;
        }

        public String getReason() {
            return reason;
        }

    }

    public static class OnConnectedEvent extends Event {

        private final long session;

        /**
         * Carries only the session that connected.
         */
        public OnConnectedEvent(long session) {
            this.type = Type.CONNECTED;
            this.session = session;
        }

        public long getSession() {
            return session;
        }

    }

    public static class OnAuthKeyGenerationDone extends Event {

        private final long session;
        private final int dcId;

        /**
         * Reports which session and dcId finished key generation. The pair matches the values
         * carried by OnGenerateAuthKeyEvent.
         */
        public OnAuthKeyGenerationDone(long session, int dcId) {
            this.type = Type.AUTH_KEY_GENERATION_DONE;
            this.session = session;
            this.dcId = dcId;
        }

        public long getSession() {
            return session;
        }

        public int getDcId() {
            return dcId;
        }

    }

    public static class OnDownloadVideo extends Event {

        private final Video video;

        /**
         * Holds the Video to download by reference.
         */
        public OnDownloadVideo(Video video) {
            this.type = Type.DOWNLOAD_VIDEO;
            this.video = video;
        }

        public Video getVideo() {
            return video;
        }
    }

    public static class OnShareVideoEvent extends Event {

        private final Peer peer;
        private final Video video;
        private final Long randomId;

        /**
         * Leaves randomId null. The three-argument form stores a Long.
         */
        public OnShareVideoEvent(Peer peer, Video video) {
            this.type = Type.ON_SHARE_VIDEO;
            this.peer = peer;
            this.video = video;
            this.randomId = null;
        }

        public OnShareVideoEvent(Peer peer, Video video, Long randomId) {
            this.type = Type.ON_SHARE_VIDEO;
            this.peer = peer;
            this.video = video;
            this.randomId = randomId;
        }

        public Peer getPeer() {
            return peer;
        }

        public Video getVideo() {
            return video;
        }

        public Long getRandomId() {
            return randomId;
        }
    }

    /**
     * Carries only a Result and does not say which share it answers.
     */
    public static class OnShareResponse extends Event {

        private final Result result;

        public OnShareResponse(Result result) {
            this.type = Type.ON_SHARE_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnSharePhotoEvent extends Event {

        private final Peer peer;
        private final Photo photo;
        private final Long randomId;

        /**
         * Leaves randomId null. The three-argument form stores a Long.
         */
        public OnSharePhotoEvent(Peer peer, Photo photo) {
            this.type = Type.ON_SHARE_PHOTO;
            this.peer = peer;
            this.photo = photo;
            this.randomId = null;
        }

        public OnSharePhotoEvent(Peer peer, Photo photo, Long randomId) {
            this.type = Type.ON_SHARE_PHOTO;
            this.peer = peer;
            this.photo = photo;
            this.randomId = randomId;
        }

        public Peer getPeer() {
            return peer;
        }

        public Photo getPhoto() {
            return photo;
        }

        public Long getRandomId() {
            return randomId;
        }
    }

    public static class OnSendMessageVideoEvent extends Event {

        private final File file;
        private final Peer peer;
        private final Integer randomId;

        /**
         * Leaves randomId, a boxed Integer here, null.
         */
        public OnSendMessageVideoEvent(Peer peer, File file) {
            this.type = Type.SEND_MESSAGE_VIDEO;
            this.file = file;
            this.peer = peer;
            this.randomId = null;
        }

        /**
         * The assignment order differs from the two-argument form, but the resulting state is the
         * same apart from randomId.
         */
        public OnSendMessageVideoEvent(Peer peer, File file, Integer randomId) {
            this.type = Type.SEND_MESSAGE_VIDEO;
            this.randomId = randomId;
            this.file = file;
            this.peer = peer;
        }

        public Peer getPeer() {
            return peer;
        }

        public File getFile() {
            return file;
        }

        public Integer getRandomId() {
            return randomId;
        }
    }

    /**
     * Reports only a Result for the logout.
     */
    public static class OnLogoutResponse extends Event {

        private final Result result;

        public OnLogoutResponse(Result result) {
            this.type = Type.ON_LOGOUT_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    /**
     * Carries nothing beyond its ON_LOGOUT_REQUEST tag.
     */
    public static class OnLogoutRequest extends Event {

        public OnLogoutRequest() {
            this.type = Type.ON_LOGOUT_REQUEST;
        }
    }

    public static class OnLeaveChatResponse extends Event {

        private final Result result;

        public OnLeaveChatResponse(Result result) {
            this.type = Type.ON_LEAVE_CHAT_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    /**
     * Names the chat to leave by its int id.
     */
    public static class OnLeaveChatRequest extends Event {

        private final int chatId;

        public OnLeaveChatRequest(int chatId) {
            this.type = Type.ON_LEAVE_CHAT_REQUEST;
            this.chatId = chatId;
        }

        public int getChatId() {
            return chatId;
        }
    }

    public static class OnGetFullChatResponse extends Event {

        private final Result result;
        private final FullChat fullChat;

        /**
         * Result-only path. getFullChat() returns null here, and the FullChat constructor forces
         * SUCCESS.
         */
        public OnGetFullChatResponse(Result result) {
            this.type = Type.ON_GET_FULL_CHAT_RESPONSE;
            this.result = result;
            this.fullChat = null;
        }

        public OnGetFullChatResponse(FullChat fullChat) {
            this.type = Type.ON_GET_FULL_CHAT_RESPONSE;
            this.result = Result.SUCCESS;
            this.fullChat = fullChat;
        }

        public Result getResult() {
            return result;
        }

        public FullChat getFullChat() {
            return fullChat;
        }
    }

    public static class OnGetFullChatRequest extends Event {

        private final int chatId;

        /**
         * Names the chat whose full data is wanted.
         */
        public OnGetFullChatRequest(int chatId) {
            this.type = Type.ON_GET_FULL_CHAT_REQUEST;
            this.chatId = chatId;
        }

        public int getChatId() {
            return chatId;
        }
    }

    public static class OnEditChatTitleResponse extends Event {

        private final Result result;

        public OnEditChatTitleResponse(Result result) {
            this.type = Type.ON_EDIT_CHAT_TITLE_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnEditChatTitleRequest extends Event {

        private final String title;
        private final int chatId;

        /**
         * Takes the title first and the chatId second. A null title is stored without a check.
         */
        public OnEditChatTitleRequest(String title, int chatId) {
            this.type = Type.ON_EDIT_CHAT_TITLE_REQUEST;
            this.title = title;
            this.chatId = chatId;
        }

        public int getChatId() {
            return chatId;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class OnEditChatPhotoResponse extends Event {

        private final Result result;

        public OnEditChatPhotoResponse(Result result) {
            this.type = Type.ON_EDIT_CHAT_PHOTO_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnEditChatPhotoRequest extends Event {

        private final int chatId;
        private final File file;

        /**
         * Takes the chatId first and the File second. The File is stored as given.
         */
        public OnEditChatPhotoRequest(int chatId, File file) {
            this.type = Type.ON_EDIT_CHAT_PHOTO_REQUEST;
            this.chatId = chatId;
            this.file = file;
        }

        public int getChatId() {
            return chatId;
        }

        public File getFile() {
            return file;
        }
    }

    public static class OnDelChatUserResponse extends Event {

        private final Result result;

        public OnDelChatUserResponse(Result result) {
            this.type = Type.ON_DEL_CHAT_USER_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnDelChatUserRequest extends Event {

        private final int chatId;
        private final int userId;

        /**
         * Both parameters are ints, chatId first and userId second. Swapping them compiles
         * silently.
         */
        public OnDelChatUserRequest(int chatId, int userId) {
            this.type = Type.ON_DEL_CHAT_USER_REQUEST;
            this.chatId = chatId;
            this.userId = userId;
        }

        public int getChatId() {
            return chatId;
        }

        public int getUserId() {
            return userId;
        }
    }

    public static class OnAddChatUserResponse extends Event {

        private final Result result;

        public OnAddChatUserResponse(Result result) {
            this.type = Type.ON_ADD_CHAT_USER_RESPONSE;
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class OnAddChatUserRequest extends Event {

        private final int forwardLimit;
        private final int userId;
        private final int chatId;

        /**
         * All three parameters are ints, in the order forwardLimit, userId, chatId, which differs
         * from the order of the getters below. A swapped argument compiles silently.
         */
        public OnAddChatUserRequest(int forwardLimit, int userId, int chatId) {
            this.type = Type.ON_ADD_CHAT_USER_REQUEST;
            this.forwardLimit = forwardLimit;
            this.userId = userId;
            this.chatId = chatId;
        }

        public int getChatId() {
            return chatId;
        }

        public int getUserId() {
            return userId;
        }

        public int getForwardLimit() {
            return forwardLimit;
        }
    }

    /**
     * The full set of tags that subclasses write into type. Receivers compare against these
     * constants or switch on them. Inserting a constant shifts the ordinal() of every constant
     * after it, which matters to any code that stores ordinals or relies on values() order.
     */
    public enum Type {
        FORWARD_ACTION,
        SMS_RECEIVED,
        FLUSH_STORAGE,
        ERROR,
        INITIALIZE_REQUEST,
        INITIALIZE_RESPONSE,
        SERVICE_INITIALIZED,
        DOWNLOAD_GEO,
        NEW_UPLOADED_FILE,
        UPLOAD_PROFILE_PHOTO_REQUEST,
        UPLOAD_PROFILE_PHOTO_RESPONSE,
        GET_MEDIA_LIST_REQUEST,
        GET_MEDIA_LIST_RESPONSE,
        AFFECT_MESSAGES,
        CALL_TIMER,
        CHAT_TYPING,
        CONTACTS_CHANGE,
        CREATE_GROUP_CHAT_REQUEST,
        CREATE_GROUP_CHAT_RESPONSE,
        DELETE_DIALOG_REQUEST,
        DELETE_MESSAGE,
        DIALOGS_DATA_CHANGED,
        DIALOGS_UPDATE,
        DO_IMPORT_CONTACTS,
        DOWNLOADED_IMAGE,
        DOWNLOAD_IMAGE,
        FORCE_DELTA,
        BLOCK_REQUEST,
        BLOCK_USER_RESPONSE,
        GET_BLOCKED_REQUEST,
        GET_BLOCKED_RESPONSE,
        UNBLOCK_REQUEST,
        UNBLOCK_RESPONSE,
        GET_DIALOGS,
        GET_NOTIFY_SETTINGS_REQUEST,
        GET_NOTIFY_SETTINGS_RESPONSE,
        UPDATE_NOTIFY_SETTINGS_REQUEST,
        UPDATE_NOTIFY_SETTINGS_RESPONSE,
        RESET_NOTIFY_SETTINGS_REQUEST,
        RESET_NOTIFY_SETTINGS_RESPONSE,
        GET_STATE,
        IMPORT_CONTACTS_REQUEST,
        IMPORT_CONTACTS_RESPONSE,
        LOAD_MORE,
        LOGIN,
        MESSAGES_UPDATES,
        NEW_INPUT_MESSAGE,
        NEW_MESSAGE,
        OTHER_MESSAGE_EVENT,
        GMS_REGISTRATION,
        REGISTER_GMS,
        RESEND_MESSAGES,
        SEND_MESSAGE,
        SEND_MESSAGE_FORWARD,
        SEND_MESSAGE_LOCATION,
        SEND_MESSAGE_PHOTO,
        SEND_READ,
        SEND_RECEIVED,
        SEND_STATUS,
        SEND_TYPING,
        TYPING,
        UPDATE_DC_REQUEST,
        UPDATE_DC_RESPONSE,
        UPDATE_PROFILE_REQUEST,
        UPDATE_PROFILE_RESPONSE,
        USER_UPDATE,
        CHECK_CODE_REQUEST,
        CHECK_CODE_RESPONSE,
        GENERATE_AUTH_KEY,
        GENERATION_AUTH_KEY_STATE_CHANGE,
        SEND_CALL_REQUEST,
        SEND_CALL_RESPONSE,
        SEND_CODE_INNER,
        SEND_CODE_REQUEST,
        SEND_CODE_RESPONSE,
        SIGN_IN_REQUEST,
        SIGN_IN_RESPONSE,
        SIGN_UP_REQUEST,
        SIGN_UP_RESPONSE,
        AUTH_KEY_GENERATION_DONE,
        CONNECTED,
        CONNECTION_ERROR,
        CONNECT,
        DISCONNECT,
        DISCONNECTED,
        ENCRYPTED_CONNECTED,
        ENCRYPTED_CONNECT,
        MTP_CONNECT,
        MTP_CONNECTED,
        MTP_DISCONNECTED,
        RPC_INIT,
        RPC_AVAILABLE,
        RPC_UNAVAILABLE,
        ON_ADD_CHAT_USER_REQUEST,
        ON_ADD_CHAT_USER_RESPONSE,
        ON_DEL_CHAT_USER_REQUEST,
        ON_DEL_CHAT_USER_RESPONSE,
        ON_EDIT_CHAT_PHOTO_REQUEST,
        ON_EDIT_CHAT_PHOTO_RESPONSE,
        ON_EDIT_CHAT_TITLE_REQUEST,
        ON_EDIT_CHAT_TITLE_RESPONSE,
        ON_GET_FULL_CHAT_REQUEST,
        ON_GET_FULL_CHAT_RESPONSE,
        ON_LEAVE_CHAT_REQUEST,
        ON_LEAVE_CHAT_RESPONSE,
        ON_LOGOUT_REQUEST,
        ON_LOGOUT_RESPONSE,
        SEND_MESSAGE_VIDEO,
        ON_SHARE_VIDEO,
        ON_SHARE_PHOTO,
        ON_SHARE_RESPONSE,
        DOWNLOAD_VIDEO,

        /**
         * Shared by every OnSend constructor. The finer kind lives in OnSend.SendType, not here.
         */
        SEND,

        /**
         * Tags for OnImageLoadedEvent, OnFileDownloadComplete, OnSendMessageSuccess,
         * OnUploadProgress and OnWallpapersList, in that order.
         */
        IMAGE_LOADED, FILE_DOWNLOAD_COMPLETE, SEND_MESSAGE_SUCCESS, UPLOAD_PROGRESS, WALLPAPER_LIST
    }
}
