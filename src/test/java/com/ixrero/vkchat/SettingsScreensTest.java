/*
 * Drives the settings screens of a user signed in before each test, against the local test server.
 * Each test checks both what reaches the server and what the screens show. It covers name edits
 * (also after recreation), a cropped profile photo, notification settings that are read, changed
 * and reset, a failed reset, wallpaper choice, the links to the blocked-users and notification
 * screens, and log out. Activities a screen starts are read with getNextStartedActivity and opened
 * through Screens. Their results are fed back with receiveResult, since Robolectric does not hand
 * them over by itself. Waits go through Recorder.until, which idles the main looper while polling.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.activity.BlockedContactsActivity;
import com.ixrero.vkchat.activity.CompatRoboActivity;
import com.ixrero.vkchat.activity.DialogActivity;
import com.ixrero.vkchat.activity.DialogListActivity;
import com.ixrero.vkchat.activity.NameEditActivity;
import com.ixrero.vkchat.activity.NotificationSettingsActivity;
import com.ixrero.vkchat.activity.SettingsActivity;
import com.ixrero.vkchat.activity.SignupActivity;
import com.ixrero.vkchat.activity.WallpaperSelectActivity;
import com.ixrero.vkchat.widget.WallpaperViewWidget;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.RingtonePreference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screens of a signed-in user, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The application context serves as the cache directory for pictures written by the photo
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private String phone;
    /**
     * The signed-in user's id, used to read that user's profile and notification settings from the
     * server.
     */
    private int me;

    @Before
    public void signIn() throws Exception {
        // The preload has to happen before any screen is inflated in these tests.
        Screens.preload();
        phone = TestApp.newPhone();
        me = TestApp.signIn(phone);
    }

    @After
    public void close() {
        Screens.closeAll();
        // Besides closing screens, the current wallpaper is cleared, so a choice made in one test
        // does not colour the chats of the next.
        WallpaperManager.setCurrentWallpaper(null);
    }

    /** Taps the row of a preference list with this title. */
    private static void tap(ListView list, String title) {
        // Walks the adapter positions and clicks the first Preference whose title text equals the
        // given one. A null view is passed since only the position and id matter. If no row
        // matches, the test fails with that title.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        fail(title);
    }

    private static PreferenceFragment preferences(CompatRoboActivity activity, int wrapper) {
        // Each settings screen holds its preferences in a fragment placed in the given container
        // id.
        return (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(wrapper);
    }

    @Test
    public void editedNameReachesTheStandInAndTheHeader() throws Exception {
        SettingsActivity settings = Screens.open(SettingsActivity.class, null);
        TextView header = (TextView) settings.findViewById(R.id.preferences_username);
        // Sign-in named the user with first name "App" and the phone as last name, and the header
        // joins them with a space.
        assertEquals("App " + phone, header.getText().toString());
        settings.findViewById(R.id.preferences_name_edit).performClick();
        Intent edit = shadowOf(settings).getNextStartedActivity();
        NameEditActivity names = Screens.open(NameEditActivity.class, edit);
        EditText first = (EditText) names.findViewById(R.id.name_edit_firstname);
        assertEquals("App", first.getText().toString());
        first.setText("Ann");
        ((EditText) names.findViewById(R.id.name_edit_lastname)).setText("Lake");
        names.findViewById(R.id.nameedit_done).performClick();
        // The editor's result code and intent are handed back to the settings screen by hand, as
        // the system would on return.
        shadowOf(settings).receiveResult(edit, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());
        assertTrue(Recorder.until(() -> header.getText().toString().equals("Ann Lake"), 10000));
        // The server profile reads as first name, last name and whether a photo is set, and no
        // photo has been set yet.
        assertEquals(Arrays.asList("Ann", "Lake", false), TestApp.server.getProfile(me));
    }

    @Test
    public void aRecreatedSettingsScreenEditsAndShowsTheName() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        try {
            // recreate replaces the activity, so get() is called afterwards to work with the new
            // instance. This controller is not tracked by Screens, so the finally tears it down
            // itself.
            controller.recreate();
            SettingsActivity settings = controller.get();
            settings.findViewById(R.id.preferences_name_edit).performClick();
            Intent edit = shadowOf(settings).getNextStartedActivity();
            NameEditActivity names = Screens.open(NameEditActivity.class, edit);
            ((EditText) names.findViewById(R.id.name_edit_firstname)).setText("Rita");
            ((EditText) names.findViewById(R.id.name_edit_lastname)).setText("Moss");
            names.findViewById(R.id.nameedit_done).performClick();
            shadowOf(settings).receiveResult(edit, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());
            TextView header = (TextView) settings.findViewById(R.id.preferences_username);
            assertTrue(Recorder.until(() -> header.getText().toString().equals("Rita Moss"), 10000));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void croppedProfilePhotoReachesTheStandInAndTheHeader() throws Exception {
        SettingsActivity settings = Screens.open(SettingsActivity.class, null);
        ImageView avatar = (ImageView) settings.findViewById(R.id.preferences_avatar_image_view);
        // GroupsTest.picture writes a red image file that the pick result below points to.
        File picture = GroupsTest.picture(new File(context.getCacheDir(), "me.jpg"), Color.RED);
        avatar.performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        // Tapping the avatar first asks for a picture with ACTION_PICK. Answering it with the
        // file's URI makes the screen start the crop step next.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(settings).getNextStartedActivity();
        // The cropper is only created, and its result, if it set one on create, is passed straight
        // back to the settings screen.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
        shadowOf(settings).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The third profile entry becomes true once the photo has reached the server.
        assertTrue(Recorder.until(() -> (Boolean) TestApp.server.getProfile(me).get(2), 10000));
        assertTrue(Recorder.until(() -> {
            Drawable shown = avatar.getDrawable();
            if (!(shown instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
            // The header must end up with a 30x30 bitmap whose centre pixel at 15,15 keeps a red
            // channel above 200, so it shows the cropped red picture.
            return bitmap.getWidth() == 30 && bitmap.getHeight() == 30 && Color.red(bitmap.getPixel(15, 15)) > 200;
        }, 10000));
    }

    @Test
    public void notificationsAreReadWrittenAndResetAtTheStandIn() throws Exception {
        Recorder recorder = new Recorder();
        // Users' settings are first written directly with Integer.MAX_VALUE, a sound URI and
        // false. The screen should then open with alert and preview unchecked and that sound
        // stored in shared preferences.
        TestApp.client().settings.updateNotifySettings(new InputNotifyPeer(InputNotifyPeer.Type.USERS), Integer.MAX_VALUE,
                "content://media/internal/audio/media/7", false, Subscriber.ui(recorder));
        recorder.await(Event.Type.UPDATE_NOTIFY_SETTINGS_RESPONSE);
        NotificationSettingsActivity screen = Screens.open(NotificationSettingsActivity.class, null);
        PreferenceFragment notifications = preferences(screen, R.id.preferences_notification_wrapper);
        CheckBoxPreference alert = (CheckBoxPreference) notifications.findPreference(R.id.pref_message_alert);
        CheckBoxPreference preview = (CheckBoxPreference) notifications.findPreference(R.id.pref_message_preview);
        // The alert row stays disabled while a request is pending, so waiting until it is enabled
        // means the settings have loaded.
        assertTrue(Recorder.until(alert::isEnabled, 10000));
        assertFalse(alert.isChecked());
        assertFalse(preview.isChecked());
        assertEquals("content://media/internal/audio/media/7",
                PreferenceManager.getDefaultSharedPreferences(screen).getString(R.id.pref_message_sound, null));

        ListView list = GroupsTest.find(notifications.getView(), ListView.class);
        tap(list, "Message alert");
        // After tapping Message alert the users' first value on the server drops from
        // Integer.MAX_VALUE to 0. Requiring the row to be enabled again ensures the answer came
        // back before the next tap.
        assertTrue(Recorder.until(() -> alert.isEnabled()
                && TestApp.server.getNotifySettings(me, "inputNotifyUsers").get(0).equals(0), 10000));
        tap(list, "Message preview");
        // The third value becomes true once preview is switched on.
        assertTrue(Recorder.until(() -> alert.isEnabled()
                && TestApp.server.getNotifySettings(me, "inputNotifyUsers").get(2).equals(true), 10000));
        // the answer of the ringtone picker that a tap on the sound opens
        ((RingtonePreference) notifications.findPreference(R.id.pref_message_sound))
                .onRingtonePickerChanged(Uri.parse("content://media/internal/audio/media/9"));
        // After the ringtone answer, all three values match: 0, the new sound URI and true.
        assertTrue(Recorder.until(() -> alert.isEnabled() && TestApp.server.getNotifySettings(me, "inputNotifyUsers")
                .equals(Arrays.asList(0, "content://media/internal/audio/media/9", true)), 10000));
        tap(list, "Group alert");
        // The group rows start checked, so the first tap sets chats to Integer.MAX_VALUE and the
        // preview tap to false.
        assertTrue(Recorder.until(() -> alert.isEnabled()
                && TestApp.server.getNotifySettings(me, "inputNotifyChats").get(0).equals(Integer.MAX_VALUE), 10000));
        tap(list, "Group preview");
        assertTrue(Recorder.until(() -> alert.isEnabled()
                && TestApp.server.getNotifySettings(me, "inputNotifyChats").get(2).equals(false), 10000));
        tap(list, "Reset all notifications");
        // A successful reset closes the screen and removes the users' entry on the server.
        assertTrue(Recorder.until(() -> screen.isFinishing(), 10000));
        assertNull(TestApp.server.getNotifySettings(me, "inputNotifyUsers"));
        // the rows that the stand-in does not report go back to their defaults
        PreferenceFragment again = preferences(Screens.open(NotificationSettingsActivity.class, null), R.id.preferences_notification_wrapper);
        // After the reset, a newly opened screen shows both group rows checked again.
        assertTrue(((CheckBoxPreference) again.findPreference(R.id.pref_group_alert)).isChecked());
        assertTrue(((CheckBoxPreference) again.findPreference(R.id.pref_group_preview)).isChecked());
    }

    @Test
    public void aFailedResetGivesTheNotificationSettingsBack() throws Exception {
        NotificationSettingsActivity screen = Screens.open(NotificationSettingsActivity.class, null);
        PreferenceFragment notifications = preferences(screen, R.id.preferences_notification_wrapper);
        CheckBoxPreference alert = (CheckBoxPreference) notifications.findPreference(R.id.pref_message_alert);
        assertTrue(Recorder.until(alert::isEnabled, 10000));
        // Naming a method in erring makes the server answer it with an error. It is cleared again
        // before the assertions, so a failure cannot leave it set for later tests.
        TestApp.server.erring = "account.resetNotifySettings";
        tap(GroupsTest.find(notifications.getView(), ListView.class), "Reset all notifications");
        // The alert row is disabled at once when the reset is sent and enabled again when the
        // error arrives.
        assertFalse(alert.isEnabled());
        assertTrue(Recorder.until(alert::isEnabled, 10000));
        TestApp.server.erring = null;
        // The failure is reported with a toast, and the screen stays open rather than finishing.
        assertEquals("Unable to reset. Connection error", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void chosenWallpaperBecomesTheChatBackground() throws Exception {
        OtherUser amy = new OtherUser(TestApp.newPhone());
        // Amy's message gives the user a conversation to open later with the chosen wallpaper
        // behind it.
        amy.sendText(me, "Hi");
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // Two one-colour pictures in external storage: wp_1 is blue and wp_2 is red.
        GroupsTest.picture(new File(storage, "wp_1.jpg"), Color.BLUE);
        GroupsTest.picture(new File(storage, "wp_2.jpg"), Color.RED);
        ActivityController<WallpaperSelectActivity> select = Robolectric.buildActivity(WallpaperSelectActivity.class).setup();
        ViewGroup thumbs = (ViewGroup) GroupsTest.find(select.get().findViewById(R.id.wallpaper_choser), HorizontalScrollView.class).getChildAt(0);
        ((ViewGroup) thumbs.getChildAt(1)).getChildAt(0).performClick();
        // Back is pressed before the screen is torn down, and the chosen wallpaper must outlast
        // that teardown.
        select.get().onBackPressed();
        select.pause().stop().destroy();

        // The test waits until Amy is known locally before opening her conversation.
        assertTrue(Recorder.until(() -> TestApp.client().users.getUser(amy.id) != null, 10000));
        DialogActivity chat = Screens.open(DialogActivity.class, new Intent().putExtra("PEER", new Peer(Peer.Type.USER, amy.id)));
        Drawable background = chat.findViewById(R.id.dialog_fragment_wrapper).getBackground();
        int pixel = ((BitmapDrawable) background).getBitmap().getPixel(30, 15);
        // The chat background pixel at 30,15 must be red above 200 with blue below 60. Its hex
        // value is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        amy.close();
    }

    @Test
    public void wallpapersAddedLaterKeepTheChosenOne() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        GroupsTest.picture(new File(storage, "wp_1.jpg"), Color.BLUE);
        GroupsTest.picture(new File(storage, "wp_2.jpg"), Color.RED);
        WallpaperSelectActivity select = Screens.open(WallpaperSelectActivity.class, null);
        WallpaperViewWidget wallpapers = (WallpaperViewWidget) select.findViewById(R.id.wallpaper_choser);
        ViewGroup thumbs = (ViewGroup) GroupsTest.find(wallpapers, HorizontalScrollView.class).getChildAt(0);
        ((ViewGroup) thumbs.getChildAt(1)).getChildAt(0).performClick();
        // New thumbnails added from a path and from a resource after the choice leave the chosen
        // path, wp_2, as current.
        wallpapers.addImagesFromPath(Collections.singletonList(new File(storage, "wp_3.jpg").getPath()));
        wallpapers.addImagesFromResources(Collections.singletonList(R.drawable.image_placeholder));
        assertEquals(new File(storage, "wp_2.jpg").getPath(), wallpapers.getCurrentWallpaperPath());
        // a widget that is given no wallpapers yet shows none
        WallpaperViewWidget empty = new WallpaperViewWidget(select);
        empty.addImagesFromPath(Collections.<String>emptyList());
        empty.addImagesFromResources(Collections.<Integer>emptyList());
        assertNull(((ImageView) empty.getChildAt(0)).getDrawable());
    }

    @Test
    public void blockedUsersAndNotificationsOpenFromTheSettingsList() throws Exception {
        SettingsActivity settings = Screens.open(SettingsActivity.class, null);
        ListView list = GroupsTest.find(preferences(settings, R.id.basic_settings_wrapper).getView(), ListView.class);
        // Each row must start its own screen, and opening that screen checks it can be built from
        // the recorded intent.
        tap(list, "Blocked users");
        Intent blocked = shadowOf(settings).getNextStartedActivity();
        assertEquals(BlockedContactsActivity.class.getName(), blocked.getComponent().getClassName());
        Screens.open(BlockedContactsActivity.class, blocked);
        tap(list, "Notifications and sounds");
        Intent notifications = shadowOf(settings).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), notifications.getComponent().getClassName());
        Screens.open(NotificationSettingsActivity.class, notifications);
    }

    @Test
    public void logoutAfterConfirmingLeavesOnlyTheSignupScreenAndNoConversationForTheNextSignIn() throws Exception {
        OtherUser amy = new OtherUser(TestApp.newPhone());
        amy.sendText(me, "Before log out");
        // The test waits until the message has created a conversation, so the log out must clear
        // it.
        assertTrue(Recorder.until(() -> !TestApp.client().dialogs.getDialogs().isEmpty(), 10000));
        SettingsActivity settings = Screens.open(SettingsActivity.class, null);
        settings.findViewById(R.id.settings_logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] signup = new Intent[1];
        assertTrue(Recorder.until(() -> (signup[0] = shadowOf(settings).getNextStartedActivity()) != null, 10000));
        assertEquals(SignupActivity.class.getName(), signup[0].getComponent().getClassName());
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // NEW_TASK together with CLEAR_TASK both set means the sign-up screen replaces every
        // screen of the task.
        assertEquals(task, signup[0].getFlags() & task);
        assertTrue(settings.isFinishing());

        TelegramClient client = TestApp.client();
        assertFalse(client.auth.isAuthenticated());
        assertNull(client.users.getUser(me));
        // After log out the client is not authenticated, the user is gone locally, and the server
        // rejects updates.getState with 401. The saved session also holds no conversations.
        assertEquals(Integer.valueOf(401), client.submit(TL.makeApicall("updates.getState")).get(10, TimeUnit.SECONDS).getErrorCode());
        assertEquals(0, TestApp.savedSession().getDialogs().length());

        // signed in again, the list holds only what arrives for the new account
        int next = TestApp.signIn(TestApp.newPhone());
        // The new account receives a message from the same sender under a different user id.
        amy.sendText(next, "After sign in");
        ListView chats = (ListView) Screens.open(DialogListActivity.class, null).findViewById(R.id.chats_list);
        // The list must hold exactly one row, showing the new message, so nothing from the earlier
        // account remains.
        assertTrue(Recorder.until(() -> chats.getChildCount() == 1
                && Screens.texts(chats.getChildAt(0)).contains("After sign in"), 10000));
        amy.close();
    }
}
