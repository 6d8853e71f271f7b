/*
 * Shows a group chat's details and lets the user edit them: the name, the avatar, the member list,
 * a leave button and a chat preferences fragment. onCreate reads the peer from the intent, draws
 * the cached chat at once and then asks the client for the full chat. Every server reply comes
 * back through dispatch, which routes it by event type to a handler that either shows an error
 * toast or refreshes the screen. Renaming, changing the avatar and adding a member each start
 * another activity for a result, and onActivityResult turns that result into a client call. The
 * avatar goes through pick, then crop, then upload.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.objects.ChatParticipant;
import com.ixrero.mtproto.vk.objects.FullChat;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.UserStatus;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.actions.ActivityActions;
import com.ixrero.vkchat.adapter.menu.PopupMenuItem;
import com.ixrero.vkchat.fragment.settings.ChatPreferencesFragment;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.utils.ListViewUtils;
import com.ixrero.vkchat.utils.PathUtils;
import com.ixrero.vkchat.utils.StringUtils;
import com.ixrero.vkchat.widget.AsyncImageView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

public class ChatEditActivity extends CompatRoboActivity implements
        View.OnClickListener, EventDispatcher {
    /**
     * Request codes for startActivityForResult. The crop step uses ActivityActions.CROP_IMAGE in
     * runCropImage and onActivityResult, so it must stay distinct from these three.
     */
    private static final int REQUEST_CHAT_RENAME = 1101;
    private static final int REQUEST_PICK_IMAGE = 1111;
    private static final int REQUEST_PICK_USER = 2221;

    /**
     * Shared client taken from TelegramInstance; every chat and user lookup and request on this
     * screen goes through it.
     */
    private TelegramClient telegramClient;
    private ImageReceiver imageReceiver;
    private TextView chatName, chatStatus;
    private Button leaveButton;
    private AsyncImageView avatarImage;
    /**
     * Null until the first successful full-chat response; onDownloadedImage uses it to choose
     * between the base and the full rendering.
     */
    private FullChat fullChat;
    private ListView userList;
    private ImageView nameEditButton;
    /**
     * Set from the "PEER" intent extra before anything else reads it; it must be a chat peer,
     * because initBaseChatInfo throws for a USER peer.
     */
    private Peer peer;
    /**
     * Assigned only when the fragment is created fresh; after a recreation this field stays null
     * and the fragment manager restores the fragment.
     */
    private ChatPreferencesFragment chatPreferencesFragment;
    /**
     * Decides whether the long-press menu offers Delete; it stays false until full chat info has
     * loaded.
     */
    private boolean iAmAdmin = false;

    /**
     * Looks up the image receiver and client instances before onCreate runs, so every later method
     * can rely on them.
     */
    public ChatEditActivity() {
        imageReceiver = ImageReceiver.getInstance();
        telegramClient = TelegramInstance.getClient();
    }

    /**
     * Receives every reply sent to Subscriber.ui(this); event types not listed here are silently
     * ignored.
     */
    @Override
    public void dispatch(Event event) {
        switch (event.getType()) {
            case DOWNLOADED_IMAGE:
                onDownloadedImage((Event.OnDownloadedImage) event);
                break;
            case ON_GET_FULL_CHAT_RESPONSE:
                onGetFullChat((Event.OnGetFullChatResponse) event);
                break;
            case ON_LEAVE_CHAT_RESPONSE:
                onLeaveChatEvent((Event.OnLeaveChatResponse) event);
                break;
            case ON_ADD_CHAT_USER_RESPONSE:
                onAddChatUserEvent((Event.OnAddChatUserResponse) event);
                break;
            case ON_DEL_CHAT_USER_RESPONSE:
                onDeleteChatUserEvent((Event.OnDelChatUserResponse) event);
                break;
            case ON_EDIT_CHAT_TITLE_RESPONSE:
                onEditChatTitle((Event.OnEditChatTitleResponse) event);
                break;
            case ON_EDIT_CHAT_PHOTO_RESPONSE:
                onEditChatPhoto((Event.OnEditChatPhotoResponse) event);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires a window feature to be requested before the content view is set, so
        // this comes first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_edit);
        // The peer must be read before the fragment setup and initBaseChatInfo, because both of
        // them use it.
        processIntent(getIntent());

        // Only on first creation; on recreation the fragment manager restores the existing
        // fragment instead of adding a duplicate.
        if (savedInstanceState == null) {
            chatPreferencesFragment = new ChatPreferencesFragment();
            chatPreferencesFragment.setPeer(peer);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.chat_settings_fragment, chatPreferencesFragment);
            fragmentTransaction.commit();
        }

        chatName = (TextView) findViewById(R.id.chat_edit_name);
        chatStatus = (TextView) findViewById(R.id.chat_edit_status);
        userList = (ListView) findViewById(R.id.chat_edit_users_list);
        nameEditButton = (ImageView) findViewById(R.id.chat_edit_name_button);
        avatarImage = (AsyncImageView) findViewById(R.id.chat_edit_avatar);
        leaveButton = (Button) findViewById(R.id.chat_edit_leave);

        nameEditButton.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        leaveButton.setOnClickListener(this);

        initActionBar();
        // Runs after the views are bound, because it writes into them.
        initBaseChatInfo();

        //get full info

        telegramClient.chats.getFullChat(peer.getChatId(), Subscriber.ui(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.chat_edit_menu, menu);
        return true;
    }

    /**
     * Consumes only the add-user entry and passes every other item to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.chat_edit_add_user:
                addUserToChat();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void processIntent(Intent i) {
        // Expects the starting intent to carry a Peer under "PEER"; ContactListActivity and the
        // member rows use the same key.
        peer = (Peer) i.getExtras().get("PEER");
    }

    /**
     * Draws from locally cached data, so the header shows at once, before the full-chat request
     * answers.
     */
    private void initBaseChatInfo() {
        // Precondition: this screen handles group chats only.
        if (peer.getType() == Peer.Type.USER)
            throw new IllegalStateException("using User as PEER in Chat edit");

        Chat chat = telegramClient.chats.getChat(peer.getChatId());

        avatarImage.setChatAvatar(chat);

        chatName.setText(StringUtils.getPeerName(peer));

        chatStatus.setText(StringUtils.getPeerStatusString(peer));
    }

    /**
     * Builds a fresh adapter each time it is called, which is after every full-chat response and
     * after every image download once fullChat is set, and rebinds both click listeners.
     */
    private void initFullChatInfo() {
        fullChat.getNotifySettings();

        List<ChatParticipant> participants = fullChat.getParticipants().getParticipants();
        // The user counts as admin only when the chat's admin id equals the signed-in user's id.
        iAmAdmin = fullChat.getParticipants().getAdminId() == telegramClient.users
                .getUserSelf().getId();

        UserAdapter userAdapter = new UserAdapter(participants);

        userList.setAdapter(userAdapter);
        ListViewUtils.setListViewHeightBasedOnChildren(userList);
        // The same adapter serves rows, taps and long presses, so row positions mean the same
        // thing in all three.
        userList.setOnItemClickListener(userAdapter);
        userList.setOnItemLongClickListener(userAdapter);


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_edit_name_button:
                editChatName();
                break;
            case R.id.avatar_click_receiver:
            case R.id.chat_edit_avatar:
                editAvatar();
                break;
            case R.id.chat_edit_leave:
                leaveChat();
                break;
            // Reaching this means a click listener was bound to a view this switch does not
            // handle.
            default:
                //should not happen - wrong item onClick handler bound
                throw new UnsupportedOperationException("Unknown item click");
        }
    }

    /**
     * DialogList is started first. Then the chat is left (leaveChat removes this user); the response
     * comes back through dispatch.
     */
    private void leaveChat() {
        //return to DialogList

        Intent intent = new Intent(this, DialogListActivity.class);
        // With CLEAR_TOP, an existing DialogList instance is brought forward and the activities
        // above it, including this one, are removed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // The leave request is sent after navigating away; its reply is routed to
        // onLeaveChatEvent.
        telegramClient.chats.leaveChat(peer.getChatId(), Subscriber.ui(this));
    }

    private void editChatName() {
        Intent intent = new Intent(ChatEditActivity.this, ChatNameEditActivity.class);
        // Passes the title currently shown; the rename screen returns the new title under the same
        // "chatname" key.
        intent.putExtra("chatname", chatName.getText());
        startActivityForResult(intent, REQUEST_CHAT_RENAME);
    }

    private void editAvatar() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        // Restricts the picker to images; the chosen Uri comes back under REQUEST_PICK_IMAGE.
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_PICK_IMAGE);
    }

    private void addUserToChat() {
        Intent intent = new Intent(ChatEditActivity.this, ContactListActivity.class);
        // The "pick" action makes ContactListActivity return the chosen Peer instead of opening a
        // dialog.
        intent.setAction("pick");
        startActivityForResult(intent, REQUEST_PICK_USER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHAT_RENAME) {
                // The screen is updated only later, when onEditChatTitle reports success, and not
                // from this value.
                String newTitle = data.getExtras().getString("chatname");

                telegramClient.chats.editChatTitle(peer.getChatId(), newTitle, Subscriber.ui(this));

            } else if (requestCode == REQUEST_PICK_IMAGE) {
                Uri selectedImageUri = data.getData();

                // The crop activity takes a file path, so the content Uri is turned into one
                // first.
                final String selectedImagePath = PathUtils.getPathFromUri(selectedImageUri, this);
                runCropImage(selectedImagePath);
            } else if (requestCode == REQUEST_PICK_USER) {
                // ContactListActivity returns the picked Peer under "PEER"; only its user id is
                // sent with the add request.
                Peer pickedPeer = (Peer) data.getExtras().get("PEER");
                telegramClient.chats.addChatUser(peer.getChatId(), pickedPeer.getUserId(), 50, Subscriber.ui(this));
            } else if (requestCode == ActivityActions.CROP_IMAGE) {
                // The crop activity hands back the cropped file under "image-path", and that file
                // is uploaded as the new chat photo.
                String path = data.getStringExtra("image-path");
                telegramClient.chats.editChatPhoto(peer.getChatId(), new File(path), Subscriber.ui(this));
            }
        }
    }

    /**
     * Starts a square crop of the picked image; the result returns to onActivityResult under
     * ActivityActions.CROP_IMAGE.
     */
    private void runCropImage(String path) {

        // create explicit intent
        Intent intent = new Intent(this, CropImage.class);

        // tell CropImage activity to look for image to crop
        intent.putExtra(CropImage.IMAGE_PATH, path);

        // allow CropImage activity to rescale image
        intent.putExtra(CropImage.SCALE, true);

        // the aspect ratio is fixed to 1:1
        intent.putExtra(CropImage.ASPECT_X, 1);
        intent.putExtra(CropImage.ASPECT_Y, 1);

        // start activity CropImage with certain request code and listen for result
        startActivityForResult(intent, ActivityActions.CROP_IMAGE);
    }

    /**
     * On success it fetches the full chat again, so the member list is rebuilt with the new
     * member.
     */
    public void onAddChatUserEvent(Event.OnAddChatUserResponse event) {
        if (event.getResult() != Result.SUCCESS) {
            Toast.makeText(this, "Error adding member", Toast.LENGTH_LONG).show();
        } else {
            telegramClient.chats.getFullChat(peer.getChatId(), Subscriber.ui(this));
        }

    }

    public void onEditChatTitle(Event.OnEditChatTitleResponse event) {
        if (event.getResult() != Result.SUCCESS) {
            Toast.makeText(this, "Error renaming group", Toast.LENGTH_LONG).show();
        } else {
            // The title is read back from the cached chat after success, not from the text the
            // rename screen returned.
            chatName.setText(telegramClient.chats.getChat(peer.getChatId()).getTitle());
        }
    }

    public void onEditChatPhoto(Event.OnEditChatPhotoResponse event) {
        if (event.getResult() != Result.SUCCESS) {
            Toast.makeText(this, "Error changing group image", Toast.LENGTH_LONG).show();
        } else {
            // Redraws from the cached chat, which is expected to hold the new photo once the
            // request succeeds.
            avatarImage.setChatAvatar(telegramClient.chats.getChat(peer.getChatId()));
        }

    }

    public void onDeleteChatUserEvent(Event.OnDelChatUserResponse event) {
        if (event.getResult() != Result.SUCCESS) {
            Toast.makeText(this, "Error removing member", Toast.LENGTH_LONG).show();
        } else {
            // On success it fetches the full chat again, so the removed member drops out of the
            // rebuilt list.
            telegramClient.chats.getFullChat(peer.getChatId(), Subscriber.ui(this));
        }
    }

    public void onLeaveChatEvent(Event.OnLeaveChatResponse event) {
        if (event.getResult() != Result.SUCCESS) {
            Toast.makeText(this, "Error leaving chat", Toast.LENGTH_LONG).show();
        } else {
            // Repeats the navigation already done in leaveChat, adding NEW_TASK.
            Intent intent = new Intent(this, DialogListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Shows an up arrow and the group-info title without the home icon.
     */
    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.GroupInfo));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any finished image download redraws the list and avatar. It uses the full chat when loaded,
     * otherwise only the base info, and the list has no adapter yet.
     */
    public void onDownloadedImage(Event.OnDownloadedImage event) {
        //no full participants so none of users images is downloaded yet
        if (fullChat != null)
            initFullChatInfo();
        else
            initBaseChatInfo();

        // The adapter is null only while fullChat is null, because initFullChatInfo sets it.
        if (userList.getAdapter() != null)
            ((BaseAdapter) userList.getAdapter()).notifyDataSetChanged();
        avatarImage.setChatAvatar(telegramClient.chats.getChat(peer.getChatId()));
    }

    /**
     * Stores the full chat and renders participants on success; on failure the base info stays on
     * screen and fullChat is left unchanged.
     */
    public void onGetFullChat(Event.OnGetFullChatResponse response) {
        if (response.getResult() != Result.SUCCESS) {
            Toast.makeText(this, "Unable to get chat info. Connection error", Toast.LENGTH_LONG).show();
        } else {
            fullChat = response.getFullChat();
            initFullChatInfo();
        }
    }


    /**
     * Does the same as the add-user menu entry.
     */
    public void onAddMember(MenuItem item) {
        addUserToChat();
    }

    /**
     * Lists the participants plus one trailing "add user" row; each method treats position ==
     * participants.size() as that extra row.
     */
    private class UserAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {
        private static final int DELETE_USER = 111;
        private static final int SHOW_USER = 222;
        private static final int CHAT_USER = 333;
        List<ChatParticipant> participants = new ArrayList<ChatParticipant>();

        private UserAdapter(List<ChatParticipant> participants) {
            this.participants = participants;
        }

        @Override
        public int getCount() {

            // One extra row for "add user". For example, 3 participants give 4 rows: positions 0
            // to 2 are members and position 3 is the add row.
            return participants.size() + 1;
        }

        @Override
        public ChatParticipant getItem(int i) {
            // Valid only for member positions; calling it for the add row would index past the end
            // of the list.
            return participants.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types make sure a recycled convertView always has the layout that matches
            // its position.
            return position == participants.size() ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ChatParticipant entry = null;
            TextView name = null;
            TextView status = null;
            TextView lastSeen = null;
            AsyncImageView avatar = null;
            // Inflates only when no recycled row is given; the view types keep recycled rows of
            // the right layout.
            if (row == null) {
                if (position == participants.size())
                    row = getLayoutInflater().inflate(R.layout.add_user_list_item, null);
                else
                    row = getLayoutInflater().inflate(R.layout.contact_list_item, null);
            }

            if (position != participants.size()) {
                entry = getItem(position);

                name = (TextView) row.findViewById(R.id.contacts_name);
                status = (TextView) row.findViewById(R.id.contacts_online);
                lastSeen = (TextView) row.findViewById(R.id.contacts_lastseen);
                avatar = (AsyncImageView) row.findViewById(R.id.contacts_avatar);

                // Both status views are hidden first because a recycled row may still show the
                // previous user's state; after that, at most one of them is shown.
                lastSeen.setVisibility(View.GONE);
                status.setVisibility(View.GONE);

                User user = telegramClient.users.getUser(entry.getUserId());
                // For users of type EMPTY, no name, avatar or status is set.
                if (user.getType() != User.Type.EMPTY) {
                    Peer peer = new Peer(Peer.Type.USER, user.getId());

                    avatar.setUserAvatar(user);

                    name.setText(StringUtils.getPeerName(peer));
                    // Online users get the online label; everyone else gets the last-seen label,
                    // and both use the same status string.
                    if (user.getStatus().getType() == UserStatus.Status.ONLINE) {
                        status.setText(StringUtils.getPeerStatusString(peer));
                        status.setVisibility(View.VISIBLE);
                    } else {
                        lastSeen.setText(StringUtils.getPeerStatusString(peer));
                        lastSeen.setVisibility(View.VISIBLE);
                    }
                }

            }


            return row;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Tapping the add row starts the contact picker; tapping a member opens that member's
            // profile.
            if (position == participants.size()) {
                addUserToChat();
            } else {
                Intent intent = new Intent(ChatEditActivity.this, UserProfileViewActivity.class);
                ChatParticipant participant = getItem(position);
                intent.putExtra("PEER", new Peer(Peer.Type.USER, participant.getUserId()));
                startActivity(intent);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            boolean result = false;
            // A long press on the add row is not consumed.
            if (position == participants.size()) {
                result = false;
            } else {
                final Peer selectedPeer = new Peer(Peer.Type.USER, getItem(position).getUserId());
                List<PopupMenuItem> menuList = new ArrayList<PopupMenuItem>();
                menuList.add(new PopupMenuItem(getResources().getString(R.string.ContactInfo), SHOW_USER));
                menuList.add(new PopupMenuItem(getResources().getString(R.string.Message), CHAT_USER));
                // Only the chat admin is offered Delete.
                if (iAmAdmin) {
                    menuList.add(new PopupMenuItem(getResources().getString(R.string.Delete), DELETE_USER));
                }
                ListView listView = new ListView(ChatEditActivity.this);
                final ArrayAdapter<PopupMenuItem> actionsAdapter = new ArrayAdapter<PopupMenuItem>(ChatEditActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, menuList);
                listView.setAdapter(actionsAdapter);

                AlertDialog.Builder builder = new AlertDialog.Builder(ChatEditActivity.this);
                builder.setTitle(StringUtils.getPeerName(selectedPeer));
                builder.setView(listView);
                // The dialog is created before the list listener so the listener can dismiss it
                // after any choice.
                final AlertDialog dialog = builder.create();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        PopupMenuItem item = actionsAdapter.getItem(i);
                        // Tags map the chosen entry back to its action, whatever position it holds
                        // in the menu.
                        switch (item.tag) {
                            case DELETE_USER:
                                deleteUserFromChat(selectedPeer);
                                break;
                            case SHOW_USER:
                                showUserInfo(selectedPeer);
                                break;
                            case CHAT_USER:
                                writeUserMessage(selectedPeer);
                                break;
                        }

                        dialog.dismiss();
                    }
                });

                dialog.show();

                result = true;
            }

            return result;
        }

        private void showUserInfo(Peer peer) {
            Intent intent = new Intent(ChatEditActivity.this, UserProfileViewActivity.class);
            intent.putExtra("PEER", peer);
            startActivity(intent);
        }


        private void writeUserMessage(Peer peer) {
            Intent intent = new Intent(ChatEditActivity.this, DialogActivity.class);
            intent.putExtra("PEER", peer);
            startActivity(intent);
            // Finishes this screen after opening the dialog with the chosen member.
            ChatEditActivity.this.finish();
        }

        private void deleteUserFromChat(Peer peer) {
            // Uses the outer activity's chat id and the selected member's user id; the reply
            // reaches onDeleteChatUserEvent through dispatch.
            telegramClient.chats.delChatUser(ChatEditActivity.this.peer.getChatId(), peer.getUserId(), Subscriber.ui(ChatEditActivity.this));
        }
    }
}
