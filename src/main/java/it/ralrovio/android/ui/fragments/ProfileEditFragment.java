/*
 * Lets a logged-in user view and edit their profile: it loads the private user data into text
 * fields and checkboxes, saves the edited fields, changes the password and replaces the profile
 * photo. onCreate gets the session, and onCreateView binds the views and calls loadData, which
 * stores the server's profile in the user field. The photo path runs from the button through the
 * storage permission check, the image picker, onActivityResult, createCopyFile, the crop activity,
 * decoding, and savePhoto, which updates caches and session and then reloads. Menu item ids -1 and
 * -2, created in onCreateOptionsMenu, are dispatched in onOptionsItemSelected to save or to open
 * the password dialog.
 */
package it.ralrovio.android.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.nostra13.universalimageloader.core.ImageLoader;

import eu.janmuller.android.simplecropimage.CropImage;

import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.User;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.GenericJSONResponse;
import it.ralrovio.android.comunication.response.PrivateUserData;
import it.ralrovio.android.comunication.response.UploadImage;
import it.ralrovio.android.utils.AnalyticsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class ProfileEditFragment extends Fragment {

    /**
     * These request codes tell the two results apart in onActivityResult: the picker returns with
     * 100 and the crop activity with 200.
     */
    private static final int REQUEST_CODE_LOAD_IMAGE = 100;
    private static final int REQUEST_CODE_CROP_IMAGE = 200;
    /**
     * Supplies the user id and cookie for every request; it is set in onCreate, before
     * onCreateView's loadData call reads it.
     */
    private SessionVariables sessionVariables;

    private TextView usernameTextView;
    private TextView emailTextView;
    private CheckBox showEmailCb;
    private TextView nameTextView;
    private TextView surnameTextView;
    private TextView websiteTextView;
    private CheckBox showRealnameCb;
    private ImageButton profilePhotoButton;
    /**
     * The last profile received from the server, replaced by each successful load; Save copies the
     * form values into it before sending it back. It stays null until a load succeeds.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionVariables = SessionVariables.singleton(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen is tracked again.
        AnalyticsUtils.trackScreen(getActivity(), "Profile edit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        // Without this, onCreateOptionsMenu is not called and the Save and Change password items
        // never appear.
        setHasOptionsMenu(true);

        usernameTextView = (TextView) v.findViewById(R.id.username_textview);
        emailTextView = (TextView) v.findViewById(R.id.email_textview);
        showEmailCb = (CheckBox) v.findViewById(R.id.show_email_checkbox);
        nameTextView = (TextView) v.findViewById(R.id.name_textview);
        surnameTextView = (TextView) v.findViewById(R.id.surname_textview);
        // The website field is looked up by an edittext id but held as a TextView, which is all
        // the code needs for getText and setText.
        websiteTextView = (TextView) v.findViewById(R.id.website_edittext);
        showRealnameCb = (CheckBox) v.findViewById(R.id.show_real_name_checkbox);
        profilePhotoButton = (ImageButton) v.findViewById(R.id.profile_photo_imagebutton);
        profilePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "profile_edit_choose_photo", null);
                // The picker is started only from onGranted, so it opens after write access to
                // external storage is granted; that access is needed because the picked image is
                // later copied into the public Pictures directory.
                Permissions.check(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        Intent i = new Intent(
                                Intent.ACTION_PICK);
                        i.setType("image/*");
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult with code 100.
                        startActivityForResult(i, REQUEST_CODE_LOAD_IMAGE);
                    }
                });
            }
        });
        loadData();
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled pick or crop, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_LOAD_IMAGE) {
                // The crop activity takes a file path in IMAGE_PATH, which is why the picked
                // content URI is first copied to a file.
                Intent intent = new Intent(getActivity(), CropImage.class);
                // If copying the picked image fails, an error is shown and no crop is started.
                try {
                    intent.putExtra(CropImage.IMAGE_PATH,
                            createCopyFile(data.getData()));
                    // The crop is fixed to a 1:1 square and the output scaled to 800 by 800
                    // pixels.
                    intent.putExtra(CropImage.SCALE, true);
                    intent.putExtra(CropImage.ASPECT_X, 1);
                    intent.putExtra(CropImage.ASPECT_Y, 1);
                    intent.putExtra(CropImage.OUTPUT_X, 800);
                    intent.putExtra(CropImage.OUTPUT_Y, 800);
                    startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                    PrettyToast.showError(getActivity(), getString(R.string.generic_error));
                }
            } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
                // The crop activity reports its output file under the same IMAGE_PATH key.
                String path = data.getStringExtra(CropImage.IMAGE_PATH);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // decodeFile returns null when the file is missing or cannot be decoded, and in
                // that case nothing is uploaded.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null)
                    savePhoto(bitmap);
            }
        }
    }

    // Copies the picked image into the public Pictures directory so the crop activity gets a file path
    private String createCopyFile(Uri dataUri) throws Exception {
        File imagesDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The name comes from the current time in milliseconds, so picks made in different
        // milliseconds get separate files.
        File imagePath = new File(imagesDir, "PIC-" + System.currentTimeMillis() + ".jpg");

        InputStream in = getActivity().getContentResolver().openInputStream(dataUri);
        OutputStream out = new FileOutputStream(imagePath);

        // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
        return imagePath.toString();
    }


    /**
     * Uploads the cropped bitmap for the session user; on success it invalidates the old
     * thumbnail, records the new file name and reloads the form.
     */
    private void savePhoto(Bitmap finalBitmap) {
        DataLoader.getInstance(getActivity()).saveProfileImage(sessionVariables.getUserId(),
                sessionVariables.getCookie(), finalBitmap,
                new RalrovioResponseHandler<UploadImage>(getActivity(), UploadImage.class, DialogProgressListener.newInstance(getActivity())) {
                    @Override
                    public void onSuccess(UploadImage response) {
                        // The upload can finish after the fragment has left its activity;
                        // getActivity is then null and the whole update is skipped.
                        if (getActivity() != null) {
                            Intent intent = new Intent();
                            // RESULT_OK tells the activity that launched this screen that the
                            // profile changed.
                            getActivity().setResult(FragmentActivity.RESULT_OK, intent);
                            // The old thumbnail URL is removed from both the disk and memory
                            // caches before the file name is replaced, so the reload fetches the
                            // image again instead of showing the stale one.
                            if (user.getThumb_filename() != null) {
                                ImageLoader.getInstance().getDiskCache().remove(DataLoader.getProfileThumbUrl(user.getThumb_filename()));
                                ImageLoader.getInstance().getMemoryCache().remove(DataLoader.getProfileThumbUrl(user.getThumb_filename()));
                            }
                            // When the response carries no image name, only the session entry is
                            // removed; user keeps the old name until loadData replaces it.
                            if (response.getImg_name() != null) {
                                sessionVariables.setThumb_filename(response.getImg_name());
                                user.setThumb_filename(response.getImg_name());
                            } else {
                                sessionVariables.removeThumb_filename();
                            }
                            // Reloading from the server refreshes every field and the photo button
                            // with the new thumbnail.
                            loadData();
                        }
                    }
                }
        );
    }

    private void loadData() {
        // When no user is logged in nothing is requested and user stays null.
        if (sessionVariables.isUserLogged()) {
            DataLoader.getInstance(getActivity()).loadPrivateUserData(sessionVariables.getUserId(), sessionVariables.getCookie(),
                    new RalrovioResponseHandler<PrivateUserData>(getActivity(), PrivateUserData.class, DialogProgressListener.newInstance(getActivity())) {
                        @Override
                        public void onSuccess(PrivateUserData response) {
                            user = response.getUser();
                            // The photo button is filled only when the profile has a thumbnail
                            // file name.
                            if (user.getThumb_filename() != null)
                                ImageLoader.getInstance().displayImage(DataLoader.getProfileThumbUrl(user.getThumb_filename()), profilePhotoButton);
                            usernameTextView.setText(user.getUsername());
                            emailTextView.setText(user.getEmail());
                            // Both visibility flags are ints: 1 checks the box and any other value
                            // unchecks it.
                            showEmailCb.setChecked(user.getShow_email() == 1);
                            // A null or empty name or surname leaves the field's current text
                            // untouched, whereas an empty website clears its field.
                            if (user.getName() != null && !user.getName().equals(""))
                                nameTextView.setText(user.getName());
                            if (user.getSurname() != null && !user.getSurname().equals(""))
                                surnameTextView.setText(user.getSurname());
                            showRealnameCb.setChecked(user.getShow_real_name() == 1);
                            if (!TextUtils.isEmpty(user.getWebsite()))
                                websiteTextView.setText(user.getWebsite());
                            else
                                websiteTextView.setText("");
                        }

                        @Override
                        public boolean onConsumeApplicationError(PrivateUserData response) {
                            // An application error in the response closes the hosting activity;
                            // the method returns true after doing so.
                            getActivity().finish();
                            return true;
                        }

                        @Override
                        public void onHttpError(VolleyError error) {
                            // A network failure also closes the screen, since there is no profile
                            // to edit.
                            getActivity().finish();
                        }
                    }
            );
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item;
        // Save gets id -1 and order 1, Change password id -2 and order 0, so Change password is
        // listed first; onOptionsItemSelected matches on these ids.
        item = menu.add(-1, -1, 1, R.string.Save);
        item.setIcon(R.drawable.ic_save);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item = menu.add(-1, -2, 0, R.string.Change_password);
        item.setIcon(R.drawable.ic_ab_change_password);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id -2 opens the change-password dialog built from dialog_change_password.
        if (item.getItemId() == -2) {
            AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "profile_edit_change_password", null);
            LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNegativeButton(R.string.cancel, null
            );
            // Both buttons start with null listeners; the positive one gets its own listener after
            // show.
            builder.setPositiveButton(R.string.Change, null
            );
            builder.setView(factory.inflate(R.layout.dialog_change_password, null));

            final AlertDialog dialog = builder.create();
            dialog.show();

            // getButton is used after show, and the listener set directly on the button keeps the
            // dialog open on validation errors; it is dismissed only when the server confirms the
            // change.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText old_password_edittext = (EditText) dialog.findViewById(R.id.old_password_edittext);
                    EditText new_password_edittext = (EditText) dialog.findViewById(R.id.new_password_edittext);
                    EditText confirm_password_edittext = (EditText) dialog.findViewById(R.id.confirm_password_edittext);
                    // All three fields must be non-empty, and then the new password must equal the
                    // confirmation exactly, for example "abc1" against "abc1" passes while "abc1"
                    // against "abc2" shows the mismatch error.
                    if (old_password_edittext.getText().length() != 0 && new_password_edittext.getText().length() != 0 && confirm_password_edittext.getText().length() != 0) {
                        if (!new_password_edittext.getText().toString().equals(confirm_password_edittext.getText().toString())) {
                            PrettyToast.showError(getActivity(), getString(R.string.confirm_your_password_message));
                        } else {
                            // Only the old and new passwords are sent; the confirmation is checked
                            // locally and never leaves the device.
                            DataLoader.getInstance(getActivity()).changePassword(
                                    sessionVariables.getUserId(), sessionVariables.getCookie(),
                                    old_password_edittext.getText().toString(), new_password_edittext.getText().toString(),
                                    new RalrovioResponseHandler<GenericJSONResponse>(getActivity(), GenericJSONResponse.class,
                                            DialogProgressListener.newInstance(getActivity())) {

                                        @Override
                                        public void onSuccess(GenericJSONResponse response) {
                                            dialog.dismiss();
                                            PrettyToast.showSuccess(getActivity(), getString(R.string.Changed));
                                        }

                                    }
                            );
                        }
                    } else {
                        PrettyToast.showError(getActivity(), getString(R.string.missing_fields_message));
                    }
                }
            });

        } else if (item.getItemId() == -1) {
            // When no user is logged in Save does nothing, yet the event is still reported as
            // handled.
            if (sessionVariables.isUserLogged()) {
                // Username and email must both be non-empty, and the email must then match
                // Android's Patterns.EMAIL_ADDRESS before anything is sent.
                if (emailTextView.getText().length() == 0 || usernameTextView.getText().length() == 0) {
                    PrettyToast.showError(getActivity(), getString(R.string.Username_and_email_required));
                } else {
                    if (!Patterns.EMAIL_ADDRESS.matcher(emailTextView.getText()).matches()) {
                        PrettyToast.showError(getActivity(), getString(R.string.Email_is_in_a_wrong_format));
                    } else {
                        AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "profile_edit_save", null);
                        // The form values are written into the loaded user object, so any fields
                        // not shown on the form keep the values the server sent.
                        user.setEmail(emailTextView.getText().toString());
                        user.setName(nameTextView.getText().toString());
                        user.setShow_email(showEmailCb.isChecked() ? 1 : 0);
                        user.setShow_real_name(showRealnameCb.isChecked() ? 1 : 0);
                        user.setSurname(surnameTextView.getText().toString());
                        user.setUsername(usernameTextView.getText().toString());
                        user.setWebsite(websiteTextView.getText().toString());
                        DataLoader.getInstance(getActivity()).saveUserData(sessionVariables.getUserId(), sessionVariables.getCookie(), user,
                                new RalrovioResponseHandler<PrivateUserData>(getActivity(), PrivateUserData.class, DialogProgressListener.newInstance(getActivity())) {
                                        @Override
                                        public void onSuccess(PrivateUserData response) {
                                            Intent intent = new Intent();
                                            // On success the launching activity gets RESULT_OK, a
                                            // confirmation toast is shown and the screen closes.
                                            getActivity().setResult(FragmentActivity.RESULT_OK, intent);
                                            PrettyToast.showSuccess(getActivity(), getString(R.string.saved));
                                            getActivity().finish();
                                        }
                                    }
                        );
                    }
                }
            }
        } else
            return super.onOptionsItemSelected(item);
        // Both custom ids end here and consume the event; any other item goes to the superclass.
        return true;

    }


}
