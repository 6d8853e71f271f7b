/*
 * Shows a single conversation with either a user or a group chat, hosting DialogFragment under a
 * custom action bar that has a title, a status subtitle, a typing animation and an avatar. The
 * peer comes either from the "PEER" extra or from the data row of a view intent, and both onCreate
 * and onNewIntent run processIntent before building the fragment and the action bar. The attach
 * callbacks start the camera, the gallery, the video recorder or the location picker for a result,
 * and onActivityResult sends what was chosen to the peer's dialog through the client. The screen
 * is registered for contact, image and new-message events on the UI thread from onCreate to
 * onDestroy. Those events refresh the action bar or briefly show a popup for messages from other
 * conversations.
 */
package com.ixrero.vkchat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.enums.InputPhoneContact;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramApplication;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.objects.ImportedContact;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.actions.ActivityActions;
import com.ixrero.vkchat.contacts.ContactManagerNG;
import com.ixrero.vkchat.contacts.model.AggregatedContact;
import com.ixrero.vkchat.fragment.DialogFragment;
import com.ixrero.vkchat.notifications.PopupManager;
import com.ixrero.vkchat.notifications.popup.InAppNotification;
import com.ixrero.vkchat.notifications.popup.ShareContactInfo;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.utils.PathUtils;
import com.ixrero.vkchat.utils.StringUtils;
import com.ixrero.vkchat.widget.AsyncImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.holoeverywhere.widget.TextView;

public class DialogActivity extends CompatRoboActivity implements DialogFragment.OnMessageSentListener,
    DialogFragment.OnActionBarChangeListener, EventDispatcher {

  private final static String TAG = "DialogActivity";
  /**
   * The client is fetched once, when the activity is constructed, and is used for every user
   * lookup, chat lookup and send.
   */
  private TelegramClient telegramClient = TelegramInstance.getClient();

  private ImageReceiver imageReceiver = ImageReceiver.getInstance();

  private DialogFragment dialogFragment;

  private AsyncImageView avatarItem;
  private TextView abTitleView;
  private TextView abSubtitleView;
  private ImageView abTypingProgress;
  private PopupManager popupManager;
  /**
   * The open conversation, set by processIntent and read by nearly every method, so processIntent
   * has to run before initActionBar, initFragment or any popup logic.
   */
  private Peer peer;
  /**
   * Target of a camera or video capture: it is created by onAttachPhoto and onAttachVideo and read
   * back when the result arrives.
   */
  private File intentFile;

  private ShareContactInfo shareContactInfo;

  /**
   * Latest in-app message popup; onPause clears it so later callbacks see null.
   */
  private InAppNotification inAppNotification;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.dialog_actionbar, menu);
    // The avatar lives inside a menu item's action view, so it stays null until the menu exists,
    // and updateActionBar checks for that.
    avatarItem = ((AsyncImageView) menu.findItem(R.id.dialog_menu_profilepic).getActionView()
        .findViewById(R.id.dialog_actionbar_avatar));
    avatarItem.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onAvatarClick(null);
      }
    });
    // By now onCreate has usually installed the custom view, so this call only refreshes the bar,
    // which now includes the avatar.
    initActionBar();
    return true;
  }

  private void setAbTitle(String s) {
    this.abTitleView.setText(s);
  }

  private void setAbSubtitle(String s) {
    this.abSubtitleView.setText(s);
  }

  private void initActionBar() {

    // The custom bar is built once; later calls only refresh the title, the subtitle and the
    // avatar.
    if (getSupportActionBar().getCustomView() != null) {
      updateActionBar();
    } else {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setCustomView(R.layout.ab_dialog_layout);
      getSupportActionBar().setDisplayShowCustomEnabled(true);
      abTitleView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.custom_ab_title);
      abSubtitleView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.custom_ab_subtitle);
      abTypingProgress = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.custom_ab_typing);

      // The animation runs from the start, but the indicator is shown or hidden through
      // onTypingEvent and onActionbarSubtitleChanged.
      abTypingProgress.setBackgroundResource(R.drawable.typing_progress);
      AnimationDrawable typingProgressAnimation = (AnimationDrawable) abTypingProgress.getBackground();
      typingProgressAnimation.start();
      getSupportActionBar().getCustomView().setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          onBackPressed();
        }
      });
      updateActionBar();
    }
  }

  private void updateActionBar() {
    String title = StringUtils.getPeerName(peer);
    String subtitle = StringUtils.getPeerStatusString(peer);

    // Chat peers show the chat's avatar, and every other peer is treated as a user.
    if (peer.getType() == Peer.Type.CHAT) {
      Chat chat = telegramClient.chats.getChat(peer.getChatId());
      if (avatarItem != null) {
        avatarItem.setChatAvatar(chat);
      }
    } else {
      User user = telegramClient.users.getUser(peer.getUserId());
      if (avatarItem != null) {
        avatarItem.setUserAvatar(user);
      }

    }
    setAbTitle(title);
    setAbSubtitle(subtitle);
  }

  private void processIntent(Intent intent) {
    // Any extras bundle takes precedence and is expected to carry the "PEER" value.
    if (intent.getExtras() != null) {
      peer = (Peer) intent.getExtras().get("PEER");
    } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {

      // The intent's URI points at data rows whose "data1" column holds the user id; the last row
      // read wins, and with no rows the id stays 0.
      int userId = 0;
      Cursor cursor = getContentResolver().query(intent.getData(), null, null, null, null);
      try {
        while (cursor.moveToNext()) {
          userId = cursor.getInt(cursor.getColumnIndex("data1"));
        }
      } finally {
        cursor.close();
      }

      peer = new Peer(Peer.Type.USER, userId);
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog);

    // The same events array is used to unregister in onDestroy; events arrive on the UI thread.
    GlobalEventManager.register(this, ThreadType.UI, events);

    processIntent(getIntent());

    initActionBar();

    // On recreation the fragment manager restores DialogFragment, so a new one is only added on a
    // fresh start; the restored one is given its peer and listeners before its view is made.
    if (savedInstanceState == null) {
      initFragment(savedInstanceState);
    } else {
      // The capture target is restored so that a result arriving after recreation still finds its
      // file.
      intentFile = (File) savedInstanceState.getSerializable("intentFile");
      dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentById(R.id.dialog_wrapper);
      dialogFragment.setPeer(peer);
      dialogFragment.setOnMessageSentListener(this);
      dialogFragment.setOnActionBarChangeListener(this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A camera app may still be writing to intentFile when the system recreates this screen.
    outState.putSerializable("intentFile", intentFile);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    processIntent(intent);
    // Passing null forces a new fragment for the new peer, which replaces the one showing the old
    // conversation.
    initFragment(null);
    updateActionBar();
  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  @Override
  public void onAttachedToWindow() {

    super.onAttachedToWindow();
    // Posting defers the popups until after attachment, because they are anchored to the window's
    // content view.
    getUserHandler().post(new Runnable() {

      @Override
      public void run() {
        initPopupsIfNeeded();
      }
    });
  }

  private void initPopupsIfNeeded() {
    if (popupManager == null) {
      popupManager = new PopupManager(this);
    }
    if (peer.getType() == Peer.Type.USER) {
      final User user = telegramClient.users.getUser(peer.getUserId());
      // FOREIGN users get the share-info popup and REQUEST users get the add-to-contacts popup;
      // other user types and group chats get none.
      if (user.getType() == User.Type.FOREIGN) {
        // offer to share contact info with an unknown user
        shareContactInfo = popupManager.showShareInfo(this, getWindow().getDecorView().findViewById(
            android.R.id.content),
            user.getId(), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Log.i(TAG, "Share info with user " + user.getId());
                // Sends the signed-in user's own contact card into this conversation.
                telegramClient.dialogs.getDialog(peer).sendContact(telegramClient.users.getUserSelf());

              }
            });
      } else if (user.getType() == User.Type.REQUEST) {
        popupManager.showAddToContacts(this,
            getWindow().getDecorView().findViewById(android.R.id.content),
            user.getId(), new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                Log.i(TAG, "Add user to contacts " + user.getId());
                dialogFragment.addContact();

              }
            });
      }
    }

  }

  public void initFragment(Bundle savedInstanceState) {
    // A non-null bundle does nothing, because the fragment manager restores the existing fragment
    // in that case.
    if (savedInstanceState == null) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      dialogFragment = new DialogFragment();
      dialogFragment.setPeer(peer);
      dialogFragment.setOnMessageSentListener(this);
      dialogFragment.setOnActionBarChangeListener(this);
      FragmentTransaction ft = fragmentManager.beginTransaction();
      // Replace, not add, so a new intent swaps out the old conversation; no back stack entry is
      // made, so Back leaves the activity.
      ft.replace(R.id.dialog_wrapper, dialogFragment);
      ft.commit();
    }
  }

  @Override
  protected void onDestroy() {
    GlobalEventManager.unregister(this, events);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (inAppNotification != null && inAppNotification.isShowing()) {
      inAppNotification.dismiss();
    }
    // Once this is null, the pending delayed dismiss and the popup's click handler both skip their
    // work.
    inAppNotification = null;
    if (shareContactInfo != null && shareContactInfo.isShowing()) {
      shareContactInfo.dismiss();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed results are ignored for every request code.
    if (resultCode == Activity.RESULT_OK) {
      // Request codes must match those passed to startActivityForResult in the attach callbacks
      // below; ADD_USER is started by DialogFragment.addContact on this activity.
      switch (requestCode) {

      case ActivityActions.PICK_IMAGE:
        onImagePicked(data);
        break;
      case ActivityActions.PICK_PHOTO:
        onPhotoCaptured(data);
        break;
      case ActivityActions.PICK_VIDEO:
        onVideoCaptured(data);
        break;
      case ActivityActions.PICK_LOCATION:
        onLocationPicked(data);
        break;
      case ActivityActions.ADD_USER:
        onAddUserSuccess();
        break;

      default:
        Log.e(TAG, "Unknown ActivityAction (Activity.RESULT_OK)");
      }
    }
  }

  private void onAddUserSuccess() {

    // Runs on a new thread because importContactsSync blocks until the import returns.
    new Thread(new Runnable() {

      @Override
      public void run() {

        User user = telegramClient.users.getUser(peer.getUserId());
        // A phone contact with client id 0 is built from the user's stored phone number and names.
        List<ImportedContact> importedContacts = telegramClient.users.importContactsSync(Collections
            .singletonList(new InputPhoneContact(0L, user.getPhone(), user.getFirstName(), user.getLastName())));

        if (importedContacts == null) {
          return;
        }
        List<AggregatedContact> conatctToUpdate = new ArrayList<AggregatedContact>();
        for (ImportedContact contact : importedContacts) {
          // Each entry pairs the server user id with the client id reported by the import.
          conatctToUpdate.add(new AggregatedContact(contact.getUserId(), (int) contact.getClientId()));
        }
        // The first account of the app's account type receives the updated contacts.
        Account account = AccountManager.get(getApplicationContext()).getAccountsByType("com.ixrero.vkchat")[0];
        ContactManagerNG.updateContacts(conatctToUpdate, DialogActivity.this, account);
      }
    }).start();

  }

  public void onImagePicked(Intent data) {
    Uri selectedImageUri = data.getData();
    String selectedImagePath = PathUtils.getPathFromUri(selectedImageUri, this);

    // The gallery returns a content URI, which PathUtils resolves to a file path before the photo
    // is sent.
    telegramClient.dialogs.getDialog(peer).sendPhoto(new File(selectedImagePath));
  }

  public void onPhotoCaptured(Intent data) {

    // The camera writes to intentFile via EXTRA_OUTPUT, so the result intent's data is not used.
    // intentFile is kept across recreation by onSaveInstanceState.
    telegramClient.dialogs.getDialog(peer).sendPhoto(intentFile);
  }

  public void onVideoCaptured(Intent data) {

    telegramClient.dialogs.getDialog(peer).sendVideo(intentFile);
  }

  public void onLocationPicked(Intent data) {
    // Both values come from the result extras; getDouble yields 0.0 for a missing key, and
    // GeoPoint is built longitude first.
    double lng = data.getExtras().getDouble("lng");
    double lat = data.getExtras().getDouble("lat");

    telegramClient.dialogs.getDialog(peer).sendLocation(new GeoPoint(lng, lat));
  }

  /* Click Callbacks */

  public void onAttachPhoto(MenuItem menuItem) {

    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

    // The name is a random int in hex, so 255 gives "ff.jpeg" and -255 gives "ffffff01.jpeg".
    intentFile = new File(TelegramApplication.getExternalFilesDir(), Integer.toHexString(new Random().nextInt())
        + ".jpeg");

    intent.putExtra(MediaStore.EXTRA_OUTPUT,
        Uri.fromFile(intentFile));

    startActivityForResult(intent, ActivityActions.PICK_PHOTO);
  }

  public void onAttachGallery(MenuItem menuItem) {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(intent, ActivityActions.PICK_IMAGE);
  }

  public void onAttachVideo(MenuItem menuItem) {

    Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");

    intentFile = new File(TelegramApplication.getExternalFilesDir(), Integer.toHexString(new Random().nextInt())
        + ".mp4");

    intent.putExtra(MediaStore.EXTRA_OUTPUT,
        Uri.fromFile(intentFile));

    startActivityForResult(intent, ActivityActions.PICK_VIDEO);
  }

  public void onAttachLocation(MenuItem menuItem) {
    Intent intent = new Intent(this, LocationPickerActivity.class);
    intent.setAction("SHARE");
    startActivityForResult(intent, ActivityActions.PICK_LOCATION);
  }

  /**
   * The argument is never read, which is why the avatar's click listener passes null.
   */
  public void onAvatarClick(MenuItem menuItem) {

    Intent intent;
    // Users open the profile screen and chats open the chat edit screen, each given the same peer.
    if (peer.getType() == Peer.Type.USER) {
      intent = new Intent(this, UserProfileViewActivity.class);
    } else {
      intent = new Intent(this, ChatEditActivity.class);
    }
    intent.putExtra("PEER", peer);

    startActivity(intent);
  }

  @Override
  public void onSend(String message) {
  }

  @Override
  public void onActiobarTitleChanged(String newTitle) {
    setAbTitle(newTitle);
  }

  @Override
  public void onActionbarSubtitleChanged(String newSubtitle) {
    setAbSubtitle(newSubtitle);
    // Any subtitle change hides the typing indicator; onTypingEvent makes it visible again
    // afterwards.
    abTypingProgress.setVisibility(View.GONE);
  }

  @Override
  public void onTypingEvent(String typingString) {
    // The order matters: the animation restarts, the subtitle update hides the indicator, and the
    // next line shows it again.
    AnimationDrawable typingProgressAnimation = (AnimationDrawable) abTypingProgress.getBackground();
    typingProgressAnimation.start();

    onActionbarSubtitleChanged(typingString);
    abTypingProgress.setVisibility(View.VISIBLE);
  }

  public void onContactsChange(Event.OnContactsChange event) {
    updateActionBar();
  }

  public void onDownloadedImage(Event.OnDownloadedImage event) {
    updateActionBar();
  }

  /**
   * Shared by register and unregister, so an event type added here is received only if dispatch
   * also has a case for it.
   */
  private static final Event.Type[] events = { Event.Type.DOWNLOADED_IMAGE, Event.Type.CONTACTS_CHANGE,
      Event.Type.NEW_INPUT_MESSAGE };

  @Override
  public void dispatch(Event event) {
    switch (event.getType()) {
    case CONTACTS_CHANGE:
      onContactsChange((Event.OnContactsChange) event);
      break;
    case DOWNLOADED_IMAGE:
      onDownloadedImage((Event.OnDownloadedImage) event);
      break;
    case NEW_INPUT_MESSAGE:
      onNewInputMessage((Event.OnNewInputMessage) event);
    default:
    }
  }

  private void onNewInputMessage(Event.OnNewInputMessage event) {
    final Message message = event.getMessage();
    // Only incoming, non-service messages from a conversation other than the open one raise a
    // popup.
    if (!message.isOut() && message.getType() != Message.Type.SERVICE && !message.getPeer().equals(peer)) {
      getUserHandler().post(new Runnable() {

        @Override
        public void run() {
          User user = telegramClient.users.getUser(message.getFromId());
          // The popup is anchored to the content view and opens that message's conversation when
          // tapped.
          inAppNotification = popupManager.showNotification(DialogActivity.this, getWindow().getDecorView()
              .findViewById(android.R.id.content), user, message, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  onInappNotificationClick(message);
                }
              });

          // dismiss inapp popup after 3 seconds
          getUserHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
              if (inAppNotification != null) {
                inAppNotification.dismiss();
              }
            }
          }, 3000L);
        }

      });
    }
  }

  private void onInappNotificationClick(Message message) {
    if (inAppNotification != null) {
      // The stack is built from DialogActivity's parent, so Back from the opened conversation goes
      // to that parent rather than to this screen.
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addParentStack(DialogActivity.class);
      Intent intent = new Intent(this, DialogActivity.class);
      intent.putExtra("PEER", message.getPeer());
      inAppNotification.dismiss();
      stackBuilder.addNextIntent(intent);
      stackBuilder.startActivities();
    }
  }

}
