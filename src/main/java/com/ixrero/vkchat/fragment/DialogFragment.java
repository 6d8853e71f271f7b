/*
 * A chat screen for one peer. It shows the message list through DialogMessagesAdapter and a text
 * editor with an emoji panel in a popup sized to the soft keyboard. It sends text through the
 * adapter and reports typing in both directions on a 5-second timer. Long-pressing messages starts
 * an action mode to forward or delete them. setPeer must run before onCreateView, which builds the
 * adapter and registers the events and timer that onDestroy removes. actionMessages carries the
 * chosen messages from selection to the dialog-picker result handled in onActivityResult.
 */
package com.ixrero.vkchat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.MapsInitializer;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.EventTimerListener;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.WallpaperManager;
import com.ixrero.vkchat.activity.SelectDialogsActivity;
import com.ixrero.vkchat.activity.actions.ActivityActions;
import com.ixrero.vkchat.adapter.DialogMessagesAdapter;
import com.ixrero.vkchat.event.OnForwardActionEvent;
import com.ixrero.vkchat.notifications.PopupManager;
import com.ixrero.vkchat.utils.StringUtils;
import com.ixrero.vkchat.widget.EmojiEditText;
import com.ixrero.vkchat.widget.SizeSensitiveRelativeLayout;
import com.ixrero.vkchat.widget.emoji.EmojiView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.PopupWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the listener interfaces itself, so one object receives layout size changes, emoji
 * input, global events, timer ticks, list clicks and the adapter's forward callback.
 */
public class DialogFragment extends Fragment implements SizeSensitiveRelativeLayout.OnSizeChangedListener, EmojiView.EmojiListener, EventDispatcher, EventTimerListener,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener,DialogMessagesAdapter.OnForwardListsner {
    private static final Logger logger = LoggerFactory.getLogger(DialogFragment.class);

    /**
     * Subscribed in onCreateView and unsubscribed in onDestroy; any type added here also needs a
     * case in dispatch, or it is silently dropped by the default branch.
     */
    private static final Event.Type[] events = {
            Event.Type.DOWNLOADED_IMAGE,
            Event.Type.USER_UPDATE,
            Event.Type.MESSAGES_UPDATES,
            Event.Type.CHAT_TYPING,
            Event.Type.TYPING,
            Event.Type.FORWARD_ACTION
    };


    /**
     * lastTypingEvent is when the opponent last typed, and onTimer clears opponentTyping once it
     * is more than 5000 ms old; lastTypingTime is the last local edit, and onTimer reports self
     * typing while it is under 5000 ms old.
     */
    private long lastTypingEvent = 0;
    private long lastTypingTime = 0;

    /**
     * When true, an Enter key-down in the editor sends the message and is consumed instead of
     * inserting a line.
     */
    private boolean sendOnEnter = false;
    private EmojiEditText editor;
    private ImageButton sendButton;
    private ImageButton emojiButton;

    private Peer peer;

    private EmojiView emojiView;
    private PopupWindow emojiPopupWindow;

    /**
     * Last keyboard height reported by onKeyboardShown, used as the emoji popup height; 400 is
     * used until a keyboard has been seen. -1 means no height with keyboard has been measured yet.
     */
    private int keyboardHeight = 400;
    private int rootMeasuredHeightWithKeyboard = -1;
    private boolean keyboardShowing;

    /**
     * Bound to the main looper so onTimer can post action bar updates to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private TelegramClient telegramClient = TelegramInstance.getClient();
    /**
     * Wrapper layout params captured in onCreateView before any emoji resizing; their height is
     * what every panel close restores.
     */
    private ViewGroup.LayoutParams originalParams;

    private SizeSensitiveRelativeLayout sizeSensitiveRelativeLayout;
    private DialogMessagesAdapter dialogMessagesAdapter;
    private PopupManager popupManager;
    private ListView messageList;
    private ActionMode actionMode;
    /**
     * Messages for the next forward or delete; filled by makeMessagesList, onForward or
     * onMessageForwarded, and read again when the picker returns, so it must not change in
     * between.
     */
    private List<Message> actionMessages = new ArrayList<>();

    /**
     * Logs only, so events arriving before setOnActionBarChangeListener never hit a null listener.
     */
    private OnActionBarChangeListener onActionBarChangeListener = new OnActionBarChangeListener() {
        @Override
        public void onActiobarTitleChanged(String title) {
            logger.info("onActiobarTitleChanged: Default listener fired: {}",title);
        }

        @Override
        public void onActionbarSubtitleChanged(String subtitle) {
            logger.info("onActionbarSubtitleChanged: Default listener fired: {}",subtitle);
        }

        @Override
        public void onTypingEvent(String typingString) {
            logger.info("onTypingEvent: Default listener fired: {}",typingString);
        }
    };

    /**
     * Logs only, so sendMessage works before setOnMessageSentListener is called.
     */
    private OnMessageSentListener onMessageSentListener = new OnMessageSentListener() {
        @Override
        public void onSend(String message) {
            logger.debug("Default onMessageSentListener: Listener not set. Message: {}",message);
        }
    };


    /**
     * typing records that onTimer told the server the user is typing, so the false notice is sent
     * once when it stops; opponentTyping is set by onUserTypingEvent.
     */
    private boolean typing = false;
    private boolean opponentTyping = false;

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        onListItemSelect(position);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (actionMode==null){
            dialogMessagesAdapter.onItemClick(adapterView, view,position,id);
        }else{
            onListItemSelect(position);
        }
    }

    /**
     * The first selection starts action mode after clearing stale checks in both the list and the
     * adapter. Each call toggles the adapter's selection and mirrors it into the list's checked
     * state. Example: selecting item 3 gives the title "Selected: 1"; tapping item 3 again drops
     * the count to 0, which finishes the mode and nulls actionMode.
     */
    private void onListItemSelect(int position) {
        if(actionMode == null){
            cleanMessageSelection();
            dialogMessagesAdapter.removeSelection();
            actionMode = startActionMode(new AnActionModeOfEpicProportions());
        }
        boolean selection = dialogMessagesAdapter.toggleSelection(position);
        messageList.setItemChecked(position,selection);

        if(messageList.getCheckedItemCount() != 0 || actionMode !=null){
            if (messageList.getCheckedItemCount() == 0){
                actionMode.finish();
                dialogMessagesAdapter.removeSelection();
                actionMode = null;
            }
            if(actionMode !=null){
                actionMode.setTitle("Selected: " + messageList.getCheckedItemCount());
            }
            dialogMessagesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onForward(List<Message> messages) {
        this.actionMessages = messages;
        doForwardMessages();
    }

    /**
     * Clears only the ListView's checked positions; the adapter's own selection is cleared
     * separately with removeSelection.
     */
    private void cleanMessageSelection(){
        SparseBooleanArray checked = messageList.getCheckedItemPositions();
        for (int i=0;i<checked.size();i++) {
            messageList.setItemChecked(checked.keyAt(i),false);
        }
    }


    @Override
    public void dispatch(Event event) {
        switch (event.getType()){
            case DOWNLOADED_IMAGE:
                onDownloadedImage((Event.OnDownloadedImage) event);
                break;
            case USER_UPDATE:
                onUserUpdate((Event.OnUserUpdateEvent) event);
                break;
            case MESSAGES_UPDATES:
                onMessagesUpdate((Event.OnMessagesUpdatesEvent) event);
                break;
            case TYPING:
                onUserTypingEvent((Event.OnTypingEvent) event);
                break;
            case CHAT_TYPING:
                onChatTypingEvent((Event.OnChatTypingEvent) event);
                break;
            case FORWARD_ACTION:
                onMessageForwarded((OnForwardActionEvent) event);
                break;
            default:
                break;
        }
    }

    @Override
    public void onKeyboardShown(int difference) {
            // The panel shrinks the layout itself when no keyboard is up; that is no keyboard.
            if (emojiPopupWindow.isShowing() && !isKeyboardShowing()) {
                return;
            }
            // Saves the keyboard height and the layout height with the keyboard up, so
            // toggleEmojiPanel can later size the layout and popup to match; the popup is closed
            // because the keyboard now takes its place.
            keyboardHeight = difference;
            rootMeasuredHeightWithKeyboard = sizeSensitiveRelativeLayout.getMeasuredHeight();
            setKeyboardShowing(true);
            scrollToBottom(true);
            emojiPopupWindow.dismiss();
    }

    @Override
    public void onKeyboardHidden(int difference) {
            // The dismiss listener set in initEmoji restores the layout height.
            setKeyboardShowing(false);
            scrollToBottom(true);
            emojiPopupWindow.dismiss();
    }

    public boolean isKeyboardShowing() {
        return keyboardShowing;
    }

    public void setKeyboardShowing(boolean keyboardShowing) {
        this.keyboardShowing = keyboardShowing;
    }

    public int getRootMeasuredHeightWithKeyboard() {
        return rootMeasuredHeightWithKeyboard;
    }

    public void setRootMeasuredHeightWithKeyboard(int rootMeasuredHeightWithKeyboard) {
        this.rootMeasuredHeightWithKeyboard = rootMeasuredHeightWithKeyboard;
    }

    @Override
    public void onBackspace() {
        // Sends a DEL key down and up so the editor deletes as if the hardware delete key were
        // pressed.
        editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
        editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));

    }

    @Override
    public void onEmojiSelected(long code) {
        editor.insertEmoji(code);
    }

    /**
     * Must be called before onCreateView, which passes peer to the adapter; typing, user update
     * and timer handlers dereference it.
     */
    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. FORWARD_MESSAGE is the dialog picker started by
        // doForwardMessages. The contact insert (ADD_USER) is started on the activity, which handles it.
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case ActivityActions.FORWARD_MESSAGE:
                    onForwardMessage(data);
                    break;
                default:
                    break;
            }
        }
    }

    private void onForwardMessage(Intent data){
        // The picker returns the target Peer in the "PEER" extra; the messages sent are whatever
        // actionMessages holds at this point.
        Peer peer = (Peer) data.getExtras().get("PEER");
        telegramClient.messages.forwardMessages(peer,actionMessages);
    }

    @Override
    public void onTimer() {
        if (System.currentTimeMillis() - lastTypingTime < 5000){
            logger.debug("self typing");
            telegramClient.messages.setTyping(peer, true);
            typing = true;
        }else{
            if (typing){
                logger.debug("disable self typing");
                telegramClient.messages.setTyping(peer, false);
                typing = false;
            }
        }
        if (opponentTyping){
            if (System.currentTimeMillis() - lastTypingEvent > 5000){
                logger.debug("disable opponent typing");
                opponentTyping = false;
               // The subtitle change is posted through the main-looper handler, so the listener
               // runs on the UI thread.
               handler.post(new Runnable() {
                   @Override
                   public void run() {
                       onActionBarChangeListener.onActionbarSubtitleChanged(StringUtils.getPeerStatusString(peer));
                   }
               });
            }
        }
    }

    /**
     * Notified with the text before the adapter sends it.
     */
    public static interface OnMessageSentListener{
        public void onSend(String message);
    }

    /**
     * Lets the host activity show the peer name, status and typing text in its action bar.
     */
    public static interface OnActionBarChangeListener{
        public void onActiobarTitleChanged(String title);
        public void onActionbarSubtitleChanged(String subtitle);
        public void onTypingEvent(String typingString);
    }

    public void setOnActionBarChangeListener (OnActionBarChangeListener onActionBarChangeListener){
        this.onActionBarChangeListener = onActionBarChangeListener;
    }

    public void setOnMessageSentListener (OnMessageSentListener onMessageSentListener){
        this.onMessageSentListener = onMessageSentListener;
    }


    /**
     * The dismiss listener reads originalParams, so onCreateView captures those params before this
     * method runs.
     */
    private void initEmoji() {
        emojiView = new EmojiView(getActivity());
        emojiView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        emojiPopupWindow = new PopupWindow(getActivity());
        emojiPopupWindow.setContentView(emojiView);
        // However the panel is closed, the layout gets back the height it had before the panel
        // shrank it.
        emojiPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sizeSensitiveRelativeLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, originalParams.height));
            }
        });
        emojiView.setEmojiListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.debug("config changed");
        super.onConfigurationChanged(newConfig);
        emojiPopupWindow.dismiss();
    }

    /**
     * Applies the default wallpaper as the wrapper background. It does nothing while getView() is
     * null, and the onResume call reapplies it each time the fragment resumes.
     */
    private void initUi() {
        View v = this.getView();
        if(v != null){
            SizeSensitiveRelativeLayout sizeSensitiveRelativeLayout = (SizeSensitiveRelativeLayout) v.findViewById(R.id.dialog_fragment_wrapper);
            sizeSensitiveRelativeLayout.setBackgroundDrawable(WallpaperManager.getDefaultWallpaper(getActivity()));
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The order matters here: the adapter needs peer, and originalParams must be read before
        // initEmoji and before any panel toggle changes the layout.
        View view = inflater.inflate(R.layout.dialog_fragment, container, false);
        popupManager = new PopupManager(getActivity());
        sizeSensitiveRelativeLayout = (SizeSensitiveRelativeLayout) view.findViewById(R.id.dialog_fragment_wrapper);
        sendButton = (ImageButton) view.findViewById(R.id.chat_send_button);
        emojiButton = (ImageButton) view.findViewById(R.id.chat_smile_button);
        editor = (EmojiEditText) view.findViewById(R.id.chat_editor);
        messageList = (ListView) view.findViewById(R.id.dialog_messages_list);
        dialogMessagesAdapter = new DialogMessagesAdapter(peer,getActivity());
        dialogMessagesAdapter.setOnForwardListsner(this);


        initUi();

        originalParams = sizeSensitiveRelativeLayout.getLayoutParams();
        initEmoji();

        // The UI-thread event registration and the 5000 ms timer that drives onTimer are both
        // undone in onDestroy.
        GlobalEventManager.register(this,ThreadType.UI, events);
        GlobalEventManager.registerTimer(this,5000);
        sizeSensitiveRelativeLayout.addOnSizeChangedListener(this);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        messageList.setOnItemClickListener(this);
        messageList.setOnItemLongClickListener(this);
        // Multiple-choice mode makes getCheckedItemCount track the selection that onListItemSelect
        // uses to title or end the action mode.
        messageList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        editor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean handled = false;
                if (sendOnEnter && event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // The send icon looks disabled for empty text, and sendMessage itself ignores
                // empty text. Every change, including the clearing done after a send, refreshes
                // lastTypingTime.
                if (s.length() == 0) {
                    toggleLockSendButton(true);
                } else {
                    toggleLockSendButton(false);
                }
                lastTypingTime = System.currentTimeMillis();
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleEmojiPanel();
            }
        });
        messageList.setAdapter(dialogMessagesAdapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        emojiPopupWindow.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        initUi();
    }

    /**
     * Without a keyboard, showing the panel first shrinks the layout so the panel sits below it.
     * The new height is the measured height with keyboard, or the screen height minus
     * keyboardHeight if none was measured (1280 - 400 = 880 with the default). With the keyboard
     * up, the popup covers the keyboard area without resizing. The popup sits at the bottom at
     * offset -1,-1, one pixel wider and taller than the screen width and keyboard height.
     */
    private void toggleEmojiPanel(){
        if (emojiView == null || emojiPopupWindow == null) {
            logger.error("Bad emoji initialization: em={}, popup={}",emojiView,emojiPopupWindow);
            throw new IllegalStateException("Bad emoji initialization");
        }
        if(!emojiPopupWindow.isShowing()){
            if(!isKeyboardShowing()){
                int newHeight;
                if(getRootMeasuredHeightWithKeyboard() == -1){
                    newHeight = getScreenHeight() - getKeyboardHeight();
                }else{
                    newHeight = getRootMeasuredHeightWithKeyboard();
                }
                sizeSensitiveRelativeLayout.setLayoutParams(new FrameLayout.LayoutParams(getScreenWidth(), newHeight));
            }

            emojiPopupWindow.showAtLocation(getView(), Gravity.BOTTOM,0,0);
            emojiPopupWindow.update(-1, -1, getScreenWidth() + 1, getKeyboardHeight() + 1);

        }else{
            // Hiding restores the original height before dismissing.
            sizeSensitiveRelativeLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, originalParams.height));
            emojiPopupWindow.dismiss();
        }
    }

    /**
     * Resizes an open popup to the current screen width and keyboardHeight; a closed popup is left
     * alone.
     */
    private void emojiConfirugationChanged(){
        if(emojiPopupWindow.isShowing()){
            emojiPopupWindow.update(0,0,getScreenWidth(),getKeyboardHeight());
        }
    }

    /**
     * Pixel size of the default display, used to size the layout and the popup.
     */
    private int getScreenWidth(){
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        return d.getWidth();
    }

    private int getScreenHeight(){
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        return d.getHeight();
    }

    private int getKeyboardHeight(){
        return  keyboardHeight;
    }

    /**
     * The host listener is told first, then the adapter sends the message, the list jumps to the
     * bottom without animation and the editor is cleared; empty text does nothing.
     */
    private void sendMessage() {
        final String textToSend = editor.getText().toString();
        if (textToSend.length() != 0) {
            onMessageSentListener.onSend(textToSend);
            dialogMessagesAdapter.sendMessage(textToSend);
            scrollToBottom(false);
            editor.setText("");
        }
    }

    private void toggleLockSendButton(boolean lock){
        if(lock){
            sendButton.setImageResource(R.drawable.ic_send_disabled);
        }else{
            sendButton.setImageResource(R.drawable.ic_send);
        }
    }

    public void onUserTypingEvent(final Event.OnTypingEvent event){
        // Only a user dialog whose user id matches the event reacts, so events for other users and
        // for chats are ignored.
        if (peer.getType() != Peer.Type.USER || event.getUserId() != peer.getUserId()) {
            return;
        }
        logger.debug("enable opponen typing");
        // This timestamp lets onTimer end the typing display 5000 ms after the last event.
        lastTypingEvent = System.currentTimeMillis();
        opponentTyping = true;
        onActionBarChangeListener.onTypingEvent(getString(R.string.Typing));
    }

    public void onChatTypingEvent(final Event.OnChatTypingEvent event){

    }

    /**
     * Called by the host; the dismiss listener restores the layout height.
     */
    public void onBackPressed(){
        emojiPopupWindow.dismiss();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If Play Services is missing, the stack trace is printed and the fragment carries on.
        try {
            MapsInitializer.initialize(this.getActivity());
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView, so the fragment stops receiving events and
        // timer ticks once destroyed.
        GlobalEventManager.unregister(this, events);
        GlobalEventManager.unregisterTimer(this);
        super.onDestroy();
    }

    public void scrollToBottom(final boolean smooth) {
        // Posting runs the scroll after pending list layout, so newly added rows are counted. The
        // jump selects getCount(), and the smooth scroll targets the last index, getCount() - 1.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (!smooth) {
                    messageList.setSelection(messageList.getCount());
                } else {
                    messageList.smoothScrollToPosition(messageList.getCount() - 1);
                }
            }
        });
    }


    public void onUserUpdate(Event.OnUserUpdateEvent event) {
        // Only updates the bar when this dialog is with the updated user; the title is the first
        // and last name joined by a space.
        if (peer.getType() == Peer.Type.USER) {
            if (event.getUser().getId() == peer.getUserId()) {
                onActionBarChangeListener.onActionbarSubtitleChanged(StringUtils.getPeerStatusString(this.peer));
                onActionBarChangeListener.onActiobarTitleChanged(event.getUser().getFirstName() + " " + event.getUser().getLastName());
            }
        }
    }

    public void onDownloadedImage(Event.OnDownloadedImage event) {
        // Redraws rows so downloaded images appear; it does not check which dialog the image
        // belongs to.
        dialogMessagesAdapter.notifyDataSetChanged();
    }

    public void onMessageForwarded(OnForwardActionEvent event){
        // Only the first message of the event is used, and it replaces any earlier selection
        // before the picker opens.
        actionMessages = Collections.singletonList(event.getForwardedMessages().get(0));
        doForwardMessages();
    }

    public void addContact() {
        // Only a user dialog whose user has type REQUEST opens the contact editor, prefilled with
        // the peer name and the phone number. It is started on the activity, so ADD_USER results
        // go there, not to this fragment.
        if (peer.getType() == Peer.Type.USER) {
            User user = telegramClient.users.getUser(peer.getUserId());
            if (user.getType() == User.Type.REQUEST) {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.getPeerName(peer));
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, StringUtils.getUserPhoneNumber(user));
                getActivity().startActivityForResult(intent, ActivityActions.ADD_USER);
            }
        }
    }

    public void doForwardMessages(){
        // The result comes back to this fragment's onActivityResult under FORWARD_MESSAGE.
        Intent intent = new Intent(getActivity() , SelectDialogsActivity.class);
        startActivityForResult(intent, ActivityActions.FORWARD_MESSAGE);
    }

    public void doDeleteMessages(){
        // Deletes exactly what actionMessages holds now, filled by makeMessagesList just before.
        telegramClient.messages.deleteMessages(actionMessages);
    }

    public void onMessagesUpdate(Event.OnMessagesUpdatesEvent event) {
        logger.info("OnMessagesUpdatesEvent: {}",event.toString());
        // A numeration change for this peer, such as older messages added above, keeps the view in
        // place. The first visible position and its top pixel offset are saved, the adapter
        // refreshes, and the list is restored shifted by the event offset. Example: position 0 at
        // top -20 with offset 50 becomes position 50 at top -20. Numeration changes for other
        // peers do nothing.
        if(event.isNumerationChange()){
            if(event.getPeer().equals(peer)){
                int firstVisiblePosition = messageList.getFirstVisiblePosition();
                int top = 0;
                View v = messageList.getChildAt(0);
                if(v != null){
                     top = v.getTop();
                }
                dialogMessagesAdapter.notifyDataSetChanged();
                dialogMessagesAdapter.loadMoreReceived();
                messageList.setSelectionFromTop(firstVisiblePosition + event.getOffset(),top);
            }
        }else{
            // Any other update just redraws the rows.
            dialogMessagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the Forward and Delete menu for the selection, and clears the selection in both the
     * adapter and the list when the mode ends.
     */
    private final class AnActionModeOfEpicProportions implements ActionMode.Callback, MenuItem.OnMenuItemClickListener {
        /**
         * Menu item ids that onMenuItemClick switches on.
         */
        private static final int FORWARD_ACTION = 12;
        private static final int DELETE_ACTION  = 13;



        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(0,FORWARD_ACTION,0,getString(R.string.Forward)).setOnMenuItemClickListener(this)
                    .setIcon(R.drawable.ic_ab_fwd_forward)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0,DELETE_ACTION,1,getString(R.string.Delete)).setOnMenuItemClickListener(this)
                    .setIcon(R.drawable.ic_ab_fwd_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that nothing in the menu changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Clears the adapter selection and finishes the mode, which leads to
            // onDestroyActionMode; onMenuItemClick returns false so the click can still arrive
            // here.
            dialogMessagesAdapter.removeSelection();
            actionMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including the count dropping to 0 in onListItemSelect;
            // nulling actionMode returns list taps to the adapter.
            dialogMessagesAdapter.removeSelection();
            cleanMessageSelection();
            actionMode = null;
            dialogMessagesAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The selection is turned into actionMessages before forward or delete reads it.
            switch (item.getItemId()){
                case FORWARD_ACTION:
                    makeMessagesList();
                    doForwardMessages();
                    break ;
                case DELETE_ACTION:
                    makeMessagesList();
                    doDeleteMessages();
                    break;
                default:
                    break;
            }
            return false;
        }

        /**
         * Keys of the adapter's selection are list positions, and only entries still true become
         * messages, in ascending position order.
         */
        private void makeMessagesList(){
            actionMessages = new ArrayList<>();
            SparseBooleanArray selectedIds = dialogMessagesAdapter.getSelectedIds();
            for (int i=0; i<selectedIds.size(); i++){
                if(selectedIds.get(selectedIds.keyAt(i))) {
                    actionMessages.add(dialogMessagesAdapter.getItem(selectedIds.keyAt(i)));
                }
            }
        }
    }
}
