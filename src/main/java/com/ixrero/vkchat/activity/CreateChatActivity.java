/*
 * Runs a two-step flow for creating a group chat: a contact picker, then a step that collects the
 * chat title, with each step pushed onto the fragment back stack. The Next action reads the back
 * stack depth to decide what to do: at depth 1 it shows the setup step, and at depth 2 it gathers
 * the selected ids and the title, starts creation through the client and closes the screen. The
 * picker reports its selection count through selectionChanged, which relabels the button. The
 * creation response comes back through dispatch, and only a failure is reported to the user.
 */
package com.ixrero.vkchat.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.fragment.SelectContactsFragment;
import com.ixrero.vkchat.fragment.SetupChatFragment;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateChatActivity extends CompatRoboActivity implements SelectContactsFragment.OnContactSelected,
    EventDispatcher {

  private static final Logger logger = LoggerFactory.getLogger(CreateChatActivity.class);

  /**
   * Item id of the single Next/Done action, matched in onOptionsItemSelected.
   */
  private static final int NEXT_ITEM_ID = 1;

  private SelectContactsFragment selectContactListFragment = new SelectContactsFragment();

  private SetupChatFragment setupChatFragment = new SetupChatFragment();

  private MenuItem nextMenuButton;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // nextMenuButton is set only here, yet selectionChanged, onBackPressed and setupChat all write
    // to it, so they rely on the options menu having been created first.
    nextMenuButton = menu.add(Menu.NONE, NEXT_ITEM_ID, Menu.NONE, getString(R.string.Next));

    nextMenuButton.setTitle(getString(R.string.Next));
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before super.onCreate and setContentView install the
    // content.
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.chatcreate);
    if (savedInstanceState == null) {
      changeCurrentFragment(selectContactListFragment);
      selectContactListFragment.setOnContactSelected(this);
      initActionBar();
    } else {
      // The fields take the restored steps, found by the tags changeCurrentFragment gave them; the
      // second step is restored only if it was showing.
      selectContactListFragment = (SelectContactsFragment) getSupportFragmentManager()
          .findFragmentByTag(SelectContactsFragment.class.getName());
      Fragment setup = getSupportFragmentManager().findFragmentByTag(SetupChatFragment.class.getName());
      if (setup != null) {
        setupChatFragment = (SetupChatFragment) setup;
      }
      selectContactListFragment.setOnContactSelected(this);
      initActionBar();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
    case NEXT_ITEM_ID:
      next();
    default:
      break;
    }

    return true;
  }

  private void initActionBar() {

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.NewGroup));
  }

  @Override
  public void onBackPressed() {
    // Each step adds exactly one back stack entry, so the count equals the current step: 1 is the
    // contact picker and 2 is the setup step.
    int currentScreen = getSupportFragmentManager().getBackStackEntryCount();

    // Going back from the setup step (count 2) restores the picker's label, while at count 1 the
    // screen finishes instead of popping its only step and leaving an empty container.
    if (currentScreen > 1) {
      nextMenuButton.setTitle("NEXT");
    } else if (currentScreen == 1) {
      finish();
    }
    super.onBackPressed();
  }

  private void next() {

    // For example, a count of 1 moves on to the setup step and a count of 2 creates the chat; any
    // other count does nothing.
    int currentScreen = getSupportFragmentManager().getBackStackEntryCount();
    logger.info("current screen: {}", currentScreen);
    switch (currentScreen) {
    case 1:
      setupChat();
      break;
    case 2:
      finishCreateChat();
    default:
      break;
    }
  }

  private void setupChat() {

    nextMenuButton.setTitle("DONE");
    changeCurrentFragment(setupChatFragment);

  }

  /**
   * Each selected id is resolved to a User through the client's user store, and the creation
   * response is later delivered on the UI thread to dispatch through Subscriber.ui(this).
   */
  private void createNewChat(String title, List<Integer> userIds) {
    List<User> userList = new ArrayList<User>();

    for (Integer userId : userIds) {
      userList.add(TelegramInstance.getClient().users.getUser(userId));
    }

    logger.debug("Creating new chat {} with {} users", title, userIds.size());
    TelegramInstance.getClient().chats.createChat(userList, title, Subscriber.ui(this));
  }

  private void finishCreateChat() {
    List<Integer> selectedIds = selectContactListFragment.getSelectedIds();
    String chatTitle = setupChatFragment.getChatTitle();
    createNewChat(chatTitle, selectedIds);
    // The request is sent first and the screen closes at once without waiting for the server's
    // answer.
    finish();
  }

  private void changeCurrentFragment(Fragment fragment) {

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // The class name serves as the tag, which is how onCreate finds both steps again after the
    // activity is recreated.
    transaction.replace(R.id.createchat_wrapper, fragment, fragment.getClass().getName());
    // Pushing every step lets Back return to the previous step and keeps the back stack count
    // equal to the step number.
    transaction.addToBackStack(null);
    transaction.commit();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void selectionChanged(int selectedNum) {
    if (selectedNum == 0) {
      nextMenuButton.setTitle("NEXT");
    } else {
      // For example, three selected contacts give the label "NEXT (3)".
      nextMenuButton.setTitle("NEXT (" + Integer.toString(selectedNum) + ")");
    }
  }

  @Override
  public void dispatch(Event event) {
    switch (event.getType()) {
    case CREATE_GROUP_CHAT_RESPONSE:
      onCreateGroupChat((Event.OnCreateGroupChatResponse) event);
      break;
    default:
      break;
    }
  }

  private void onCreateGroupChat(Event.OnCreateGroupChatResponse event) {
    if (event.getResult() != Result.SUCCESS) {
      // The screen has finished already, so the toast goes through the application.
      Toast.makeText(getApplicationContext(), "Error creating group", Toast.LENGTH_LONG).show();
    }
  }
}
