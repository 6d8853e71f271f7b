/*
 * Shows the signed-in user's name, avatar and status, and lets the user replace the avatar and ask
 * for a name change. initData reads the user from the client again each time it runs: when the
 * view is created, on a contacts change event and on an avatar upload response. Tapping the avatar
 * starts a gallery pick. The picked image then goes through a square crop activity, and the
 * cropped file is sent with editAvatar. The name button only calls the handler given to
 * setOnChangeNameActivityRequestHandler, and that handler does nothing until one is set.
 */
package com.ixrero.vkchat.fragment.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.actions.ActivityActions;
import com.ixrero.vkchat.fragment.BaseFragment;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.utils.PathUtils;
import com.ixrero.vkchat.widget.AsyncImageView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;

import org.holoeverywhere.LayoutInflater;

public class ProfileEditPreferenceFragment extends BaseFragment implements View.OnClickListener, EventDispatcher {
    /**
     * Only contact changes are registered globally; that happens in onCreateView, and onDestroy
     * removes it.
     */
    private static final Event.Type[] events = new Event.Type[]{
            Event.Type.CONTACTS_CHANGE
    };
    private ImageButton editName;
    private TextView userName;
    private AsyncImageView avatar;
    private TextView userStatus;
    /**
     * An empty default, so the name button can call the handler without a null check before a
     * caller sets one.
     */
    private OnChangeNameActivityRequest onChangeNameActivityRequestHandler = new OnChangeNameActivityRequest() {
        @Override
        public void onChangeNameRequested() {

        }
    };
    private ImageReceiver imageReceiver = ImageReceiver.getInstance();
    private TelegramClient telegramClient = TelegramInstance.getClient();

    /**
     * Joins first and last name with one space, the same format initData uses.
     */
    public void updateName(String firstName, String lastName) {
        userName.setText(firstName + " " + lastName);
    }

    @Override
    public void dispatch(Event event) {
        switch (event.getType()) {
            case CONTACTS_CHANGE:
                onContactsChange((Event.OnContactsChange) event);
                break;
            // An avatar upload response reloads the name, avatar and status from the client.
            case UPLOAD_PROFILE_PHOTO_RESPONSE:
                initData();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.preferences_profile, container, false);
        editName = (ImageButton) view.findViewById(R.id.preferences_name_edit);

        editName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeNameActivityRequestHandler.onChangeNameRequested();
            }
        });

        userName = (TextView) view.findViewById(R.id.preferences_username);
        avatar = (AsyncImageView) view.findViewById(R.id.preferences_avatar_image_view);
        userStatus = (TextView) view.findViewById(R.id.preferences_user_status);
        // The views are found and filled before registering, so an event that arrives later finds
        // them in place.
        initData();
        GlobalEventManager.register(this, ThreadType.UI, events);
        return view;
    }

    private void initData() {
        User user = telegramClient.users.getUserSelf();
        String userNameString = user.getFirstName() + " " + user.getLastName();

        userName.setText(userNameString);
        avatar.setUserAvatar(user);
        // The avatar is the only view given this listener, so onClick does not check which view
        // was clicked.
        avatar.setOnClickListener(this);
        // The status is shown as its toString in lower case.
        userStatus.setText(user.getStatus().toString().toLowerCase());
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // PICK_IMAGE marks the gallery pick and CROP_IMAGE marks the crop result; onActivityResult
        // dispatches on both codes.
        startActivityForResult(intent, ActivityActions.PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or crop is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ActivityActions.PICK_IMAGE) {
                // The picked image's Uri is turned into a file path because the crop activity
                // takes a path extra.
                Uri selectedImageUri = data.getData();
                String path = PathUtils.getPathFromUri(selectedImageUri, getActivity());
                runCropImage(path);
            } else if (requestCode == ActivityActions.CROP_IMAGE) {
                // The crop activity returns the cropped file's path under the same "image-path"
                // key; the upload's response comes back to this fragment through
                // Subscriber.ui(this).
                String imagePath = data.getStringExtra("image-path");
                File file = new File(imagePath);
                telegramClient.settings.editAvatar(file, Subscriber.ui(this));
            }
        }
    }

    @Override
    public void onDestroy() {
        GlobalEventManager.unregister(this, events);
        super.onDestroy();
    }


    /**
     * Callback fired when the name edit button is tapped.
     */
    public interface OnChangeNameActivityRequest {
        void onChangeNameRequested();
    }

    public void onContactsChange(Event.OnContactsChange event) {
        initData();
    }

    public void setOnChangeNameActivityRequestHandler(OnChangeNameActivityRequest onChangeNameActivityRequestHandler) {
        this.onChangeNameActivityRequestHandler = onChangeNameActivityRequestHandler;
    }

    private void runCropImage(String path) {
        // create explicit intent
        Intent intent = new Intent(getActivity(), CropImage.class);

        // tell CropImage activity to look for image to crop
        intent.putExtra("image-path", path);

        // allow CropImage activity to rescale image
        intent.putExtra("scale", true);

        // fix the aspect ratio to 1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // start activity CropImage with certain request code and listen
        // for result
        startActivityForResult(intent, ActivityActions.CROP_IMAGE);
    }

}
