/*
 * Shows a submission form for a name, an optional author, email, phone, a description, a terms
 * checkbox and up to four photos, then validates it and posts it to a backend in two stages.
 * Fields are rechecked as the user types, while the send button runs every validator and, if all
 * pass, saves the contact fields to settings. It then uploads each photo in turn through
 * BackendPhoto and finally posts the form, with the returned photo ids, through BackendForm.
 * Uploads chain through callbacks that share an iterator, the collected-id list, a cancel flag and
 * the current call, so only one request is in flight and the progress dialog's cancel stops the
 * chain. Photos live in a map from generated view id to file path, which both drives the upload
 * and places the thumbnails in two columns.
 */
package net.zalsarix.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.Tags;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.Response;

public class FrgForm extends Fragment implements View.OnClickListener {
    private static final String TAG = "FrgForm";

    /**
     * Settings keys under which saveFormData stores the name, author, phone and email entries and
     * from which loadFormData reads them back.
     */
    private static final String NAME_KEY = "nameKey";
    private static final String AUTHOR_KEY = "autorKey";
    private static final String PHONE_KEY = "phoneKey";
    private static final String EMAIL_KEY = "emailKey";

    /**
     * Upper bound on attached photos; reaching it hides the add button and makes showPhotoDialog
     * return early.
     */
    private static final int MAX_PHOTOS = 4;
    /**
     * Request codes for the photo chooser activity and the storage permission request.
     */
    private static final int SELECT_PHOTO_REQUEST = 1001;
    private static final int PERMISSIONS_REQUEST = 1002;

    private View layout;
    private TextInputLayout holderName;
    private TextInputLayout holderEmail;
    private TextInputLayout holderPhone;
    private TextInputLayout holderDesc;
    private AppCompatEditText inputAuthor;
    private AppCompatEditText inputName;
    private AppCompatEditText inputEmail;
    private AppCompatEditText inputPhone;
    private AppCompatEditText inputDesc;
    private AppCompatButton btnAddPhoto;
    private ViewGroup holderPhoto;
    private AppCompatCheckBox checkboxTerms;
    private View mainError;

    /**
     * Helper that creates the chooser intent and, after a result it accepts, supplies the picked
     * photo's path and thumbnail.
     */
    private FormPhoto formPhoto;
    /**
     * Maps each thumbnail's generated view id to the photo's file path; the keys find the view for
     * layout and removal, and the values are what gets uploaded.
     */
    private final HashMap<Integer, String> photoList = new HashMap<>();
    private ProgressDialog dialog;
    /**
     * Set by the progress dialog's cancel button and checked at each step of the upload chain, so
     * no further request starts and no error alert appears.
     */
    private boolean cancelSend;
    /**
     * Position in photoList, kept across asynchronous upload callbacks; each successful upload
     * advances it by one entry.
     */
    private Iterator<Map.Entry<Integer, String>> uploadPhotoIterator;
    /**
     * Ids returned by the photo uploads, in the order the uploads finished; they are sent with the
     * form.
     */
    private ArrayList<String> uploadedPhoto = new ArrayList<>();
    /**
     * Lets loadFormData run only on the first onResume of this instance, so returning from the
     * photo picker or the browser does not overwrite edits with saved values.
     */
    private boolean isLoaded = false;
    /**
     * The request now in flight, kept so that the cancel button can abort it.
     */
    private Call currentRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");

        // Created in onCreate, so it lives as long as the fragment instance and is not replaced
        // when the view is recreated.
        formPhoto = new FormPhoto(getContext());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        Log.v(TAG, "onCreateView");

        layout = inflater.inflate(R.layout.frg_form, container, false);

        holderName = layout.findViewById(R.id.holderName);
        holderEmail = layout.findViewById(R.id.holderEmail);
        holderPhone = layout.findViewById(R.id.holderPhone);
        holderDesc = layout.findViewById(R.id.holderDesc);
        inputAuthor = layout.findViewById(R.id.inputAuthor);
        inputName = layout.findViewById(R.id.inputName);
        inputEmail = layout.findViewById(R.id.inputEmail);
        inputPhone = layout.findViewById(R.id.inputPhone);
        inputDesc = layout.findViewById(R.id.inputDesc);
        holderPhoto = layout.findViewById(R.id.holderPhoto);
        checkboxTerms = layout.findViewById(R.id.checkboxTerm);
        mainError = layout.findViewById(R.id.mainError);

        layout.findViewById(R.id.btnSend).setOnClickListener(this);

        btnAddPhoto = layout.findViewById(R.id.btnAddPhoto);
        btnAddPhoto.setOnClickListener(this);

        layout.findViewById(R.id.agb).setOnClickListener(this);

        layout.findViewById(R.id.datenschutz).setOnClickListener(this);

        // Name, description and terms are rechecked on every change, while email and phone only
        // check for emptiness while typing; their full pattern check runs when the field loses
        // focus, so a half-typed entry is not flagged as malformed.
        inputName.addTextChangedListener(new FormTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                validateName();
            }
        });

        inputEmail.addTextChangedListener(new FormTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                validateEmailEmpty();
            }
        });

        inputEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    validateEmail();
                }
            }
        });

        inputPhone.addTextChangedListener(new FormTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                validatePhoneEmpty();
            }
        });

        inputPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    validatePhone();
                }
            }
        });

        inputDesc.addTextChangedListener(new FormTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                validateDesc();
            }
        });

        checkboxTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                validateTerms();
            }
        });

        return layout;
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        if (isLoaded) {
            return;
        }

        isLoaded = true;
        loadFormData();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            layout.scrollTo(0, 0);
            if (validateForm()) {
                mainError.setVisibility(View.GONE);
                send();
            } else {
                mainError.setVisibility(View.VISIBLE);
            }

        } else if (v.getId() == R.id.btnAddPhoto) {
            // Without storage permission the request flow runs instead, and a grant then opens the
            // chooser from onRequestPermissionsResult.
            if (checkStoragePermissions()) {
                showPhotoDialog();
            } else {
                requestPermissions();
            }

        } else if (v.getId() == R.id.agb) {
            // Both legal links open BrowserActivity and pass the page to show in the "type" extra.
            Intent intent = new Intent(App.getAppContext(), BrowserActivity.class);
            intent.putExtra("type", "agb");
            startActivity(intent);

        } else if (v.getId() == R.id.datenschutz) {
            Intent intent = new Intent(App.getAppContext(), BrowserActivity.class);
            intent.putExtra("type", "datenschutz");
            startActivity(intent);
        }
    }

    /**
     * Runs every validator without short-circuiting, so all failing fields show their errors at
     * once; for example, an empty name and a malformed email mark both fields and return false,
     * even though phone, description and terms pass.
     */
    private boolean validateForm() {
        boolean valid = true;

        valid = validateName() ? valid : false;
        valid = validateEmail() ? valid : false;
        valid = validatePhone() ? valid : false;
        valid = validateDesc() ? valid : false;
        valid = validateTerms() ? valid : false;

        return valid;
    }
    
    /**
     * Whitespace-only input counts as empty because the text is trimmed before the comparison.
     */
    private boolean validateName() {
        if (inputName.getText().toString().trim().equals("")) {
            holderName.setError(getString(R.string.errorNameRequired));
            return false;
        }

        // Disabling the error after clearing it also collapses the space the TextInputLayout kept
        // for the message.
        holderName.setError(null);
        holderName.setErrorEnabled(false);

        return true;
    }
    
    /**
     * Empty input gets the required message; otherwise the trimmed text must match
     * Patterns.EMAIL_ADDRESS or the incorrect-format message is shown. This full check runs on
     * focus loss and on send.
     */
    private boolean validateEmail() {
        if (inputEmail.getText().toString().trim().equals("")) {
            holderEmail.setError(getString(R.string.errorEmailRequired));
            return false;
        }

        String email = inputEmail.getText().toString().trim();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            holderEmail.setError(getString(R.string.errorEmailIncorrect));
            return false;
        }

        holderEmail.setError(null);
        holderEmail.setErrorEnabled(false);

        return true;
    }

    /**
     * Emptiness-only variant used while typing, so the required message clears as soon as any
     * non-blank text is entered.
     */
    private boolean validateEmailEmpty() {
        if (inputEmail.getText().toString().trim().equals("")) {
            holderEmail.setError(getString(R.string.errorEmailRequired));
            return false;
        }

        holderEmail.setError(null);
        holderEmail.setErrorEnabled(false);

        return true;
    }

    /**
     * Same two-stage check as validateEmail, using Patterns.PHONE for the format stage.
     */
    private boolean validatePhone() {
        if (inputPhone.getText().toString().trim().equals("")) {
            holderPhone.setError(getString(R.string.errorPhoneRequired));
            return false;
        }

        String phone = inputPhone.getText().toString().trim();

        if (!Patterns.PHONE.matcher(phone).matches()) {
            holderPhone.setError(getString(R.string.errorPhoneIncorrect));
            return false;
        }

        holderPhone.setError(null);
        holderPhone.setErrorEnabled(false);

        return true;
    }

    /**
     * Typing-time emptiness check for the phone field; the format is checked only on focus loss
     * and on send.
     */
    private boolean validatePhoneEmpty() {
        if (inputPhone.getText().toString().trim().equals("")) {
            holderPhone.setError(getString(R.string.errorPhoneRequired));
            return false;
        }

        holderPhone.setError(null);
        holderPhone.setErrorEnabled(false);

        return true;
    }

    private boolean validateDesc() {
        if (inputDesc.getText().toString().trim().equals("")) {
            holderDesc.setError(getString(R.string.errorDescRequired));
            return false;
        }

        holderDesc.setError(null);
        holderDesc.setErrorEnabled(false);

        return true;
    }

    /**
     * The error is set on the checkbox itself because it has no TextInputLayout holder.
     */
    private boolean validateTerms() {
        if (!checkboxTerms.isChecked()) {
            checkboxTerms.setError(getString(R.string.errorTermsRequired));
            return false;
        }

        checkboxTerms.setError(null);

        return true;
    }

    /**
     * The trimmed text is used for both saving and sending, so leading and trailing spaces never
     * reach settings or the server.
     */
    private String getTextFromInput(AppCompatEditText input) {
        return input.getText().toString().trim();
    }

    /**
     * Starts a submission. It persists the contact fields first so they survive a failed upload,
     * resets the cancel flag, shows a blocking progress dialog, and starts the upload chain with a
     * fresh iterator and an empty id list.
     */
    private void send() {
        Log.v(TAG, "send");
        saveFormData();
        cancelSend = false;

        dialog = new ProgressDialog(getContext());

        // The dialog's only button cancels the send: it sets the flag, aborts the in-flight call
        // and dismisses the dialog. If the aborted call then reports a failure, sendError sees the
        // flag and shows no alert.
        dialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSend = true;

                        if (currentRequest != null) {
                            currentRequest.cancel();
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        // Back presses and outside touches cannot dismiss the dialog, so the button is the only
        // way to stop a send.
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.show();

        // HashMap iteration order decides the upload order, which need not match the order in
        // which the photos were added.
        uploadPhotoIterator = photoList.entrySet().iterator();
        uploadedPhoto = new ArrayList<>();

        // Called before the first upload of each send.
        BackendPhoto.resetUploadNumber(1);
        sendPhotoOrEnd();
    }

    /**
     * One step of the upload chain: each success records the returned id and calls this method
     * again, and each failure ends in sendError. Once the iterator is exhausted, the form itself
     * is posted; with no photos it goes straight to sendForm, and with three photos it makes three
     * upload calls and then one form call.
     */
    private void sendPhotoOrEnd() {
        // A cancelled send stops here, even when a late success callback arrives.
        if (cancelSend) {
            return;
        }

        if (!uploadPhotoIterator.hasNext()) {
            sendForm();
            return;
        }

        dialog.setMessage(getString(R.string.messageSendPhotos));

        final String path = uploadPhotoIterator.next().getValue();

        Log.v(TAG, "sendOneOrEnd. path: " + path);
        // The config and element ids identify the upload target, and the file itself is sent under
        // the field name "qqfile".
        Multimap<String, String> param = ArrayListMultimap.create();
        param.put("formConfigId", getString(R.string.formConfigId));
        param.put("elementId", getString(R.string.formElementId));

        HashMap<String, File> fileList = new HashMap<>();
        fileList.put("qqfile", new File(path));

        final BackendPhoto task = new BackendPhoto(getContext());
        currentRequest = task.call(getString(R.string.urlBase) + getString(R.string.dcupUploadEndpoint), "POST", param, fileList, new Backend.BackendCallback() {

            public void onResponse(Call call, Response rawResponse, Object analyzedResponse) {
                Log.v(TAG, "onResponse. rawResponse: " + rawResponse + ", fileId: " + analyzedResponse);
                // The analyzed response is cast to String and treated as the server's id for this
                // file.
                uploadedPhoto.add((String) analyzedResponse);
                // The task's cached files are cleaned before continuing, on both the success and
                // the failure path.
                task.cleanCachedFiles();
                sendPhotoOrEnd();
            }

            public void onFailure(Call call, Exception e) {
                Log.v(TAG, "onFailure. Exception: " + e);
                task.cleanCachedFiles();
                // A single failed upload aborts the whole send, and the form is not posted.
                sendError();
            }
        });
    }

    /**
     * Posts the text fields, the terms flag and the collected photo ids as one request; success
     * resets the form and failure shows an alert.
     */
    private void sendForm() {
        if (cancelSend) {
            return;
        }

        dialog.setMessage(getString(R.string.messageSendForm));

        Multimap<String, String> param = ArrayListMultimap.create();
        param.put("formid", getString(R.string.formConfigId));
        // A new random token is generated for each submission.
        param.put("tkn", UUID.randomUUID().toString());
        param.put(getString(R.string.formKeyName), getTextFromInput(inputName));

        // The author is optional: an empty entry is replaced by a default text from resources.
        if (getTextFromInput(inputAuthor).equals("")) {
            param.put(getResources().getString(R.string.formKeyAuthor), getString(R.string.formDefaultAuthor));
        } else {
            param.put(getResources().getString(R.string.formKeyAuthor), getTextFromInput(inputAuthor));
        }

        param.put(getResources().getString(R.string.formKeyEmail), getTextFromInput(inputEmail));
        param.put(getResources().getString(R.string.formKeyPhone), getTextFromInput(inputPhone));
        param.put(getResources().getString(R.string.formKeyDesc), getTextFromInput(inputDesc));
        // validateForm required the box before the send started, so this normally sends "true".
        param.put(getResources().getString(R.string.formKeyTerms), checkboxTerms.isChecked() ? "true" : "false");


        // Every photo id goes under the same key, built from the file token and the element id;
        // the multimap keeps repeated keys, so two uploads produce two entries with one name.
        if (uploadedPhoto.size() > 0) {
            Log.v(TAG, "sendForm. uploadedPhoto: " + uploadedPhoto);

            for (int i = 0; i < uploadedPhoto.size(); ++i) {
                param.put(getString(R.string.formFileToken).concat(getResources().getString(R.string.formElementId)), uploadedPhoto.get(i));
            }
        }

        Log.v(TAG, "sendForm. param: " + param);

        BackendForm task = new BackendForm(getContext());
        // Stored so that cancel can abort the form post as well.
        currentRequest = task.call(getString(R.string.urlBase) + getString(R.string.dcupFormEndpoint), "POST", param, new Backend.BackendCallback() {

            public void onResponse(Call call, Response rawResponse, Object analyzedResponse) {
                Log.v(TAG, "onResponse. rawResponse: " + rawResponse + ", fileId: " + analyzedResponse);
                sendSuccess();
            }

            public void onFailure(Call call, Exception e) {
                Log.v(TAG, "onFailure. Exception: " + e);
                sendError();
            }
        });
    }

    /**
     * Closes the progress dialog and clears the form, then sets a tag through the push library.
     * The confirmation is shown only if the activity still exists and is not finishing, because
     * the callback may arrive after it has gone.
     */
    private void sendSuccess() {
        if (dialog != null) {
            dialog.dismiss();
        }

        resetForm();

        Pushwoosh.getInstance().setTags(Tags.stringTag("Leserreporter", "Submitted Story"));

        if (getActivity() != null && !getActivity().isFinishing()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.titleFormSuccess)
                    .setMessage(R.string.messageFormSuccess)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Dismisses the dialog before checking the cancel flag, so it closes in either case; a
     * cancelled send returns without an alert.
     */
    private void sendError() {
        if (dialog != null) {
            dialog.dismiss();
        }

        if (cancelSend) {
            return;
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.titleFormError)
                    .setMessage(R.string.messageFormError)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Clears only the description, the terms and the photos; name, author, email and phone stay
     * filled, matching what saveFormData keeps in settings.
     */
    private void resetForm() {
        inputDesc.setText(null);
        holderDesc.setErrorEnabled(false);

        checkboxTerms.setChecked(false);
        checkboxTerms.setError(null);

        // holderPhoto
        for (Integer viewId : photoList.keySet()) {
            View photo = holderPhoto.findViewById(viewId);
            holderPhoto.removeView(photo);
        }
        // The map is cleared only after its keys have been used to remove the thumbnail views.
        photoList.clear();
        uploadedPhoto.clear();
        // The add button is shown again, since it may have been hidden when the photo limit was
        // reached.
        btnAddPhoto.setVisibility(View.VISIBLE);
    }

    private void loadFormData() {
        loadFormDataField(NAME_KEY, inputName);
        loadFormDataField(AUTHOR_KEY, inputAuthor);
        loadFormDataField(PHONE_KEY, inputPhone);
        loadFormDataField(EMAIL_KEY, inputEmail);
    }

    /**
     * An empty or missing saved value leaves the field's current text unchanged.
     */
    private void loadFormDataField(String key, AppCompatEditText input) {
        String value = HSettings.getString(key, "");

        if (!TextUtils.isEmpty(value)) {
            input.setText(value);
        }
    }

    /**
     * Stores trimmed values; an empty field saves an empty string, which loadFormDataField later
     * skips.
     */
    private void saveFormData() {
        HSettings.putString(NAME_KEY, getTextFromInput(inputName));
        HSettings.putString(AUTHOR_KEY, getTextFromInput(inputAuthor));
        HSettings.putString(PHONE_KEY, getTextFromInput(inputPhone));
        HSettings.putString(EMAIL_KEY, getTextFromInput(inputEmail));
    }

    /**
     * Does nothing once four photos are attached or when no chooser intent can be built.
     */
    private void showPhotoDialog() {
        Log.v(TAG, "showPhotoDialog");

        if (photoList.size() >= MAX_PHOTOS) {
            return;
        }

        Intent chooserIntent = formPhoto.createChoserIntent();
        if (chooserIntent == null) {
            return;
        }
        startActivityForResult(chooserIntent, SELECT_PHOTO_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results that formPhoto does not accept go to the default handling; accepted ones add a
        // thumbnail.
        if (!formPhoto.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        addPhoto();
    }

    /**
     * Creates a thumbnail view with a fresh id, records the id-to-path pair, shows the bitmap,
     * adds the view to the holder and re-lays out the thumbnails. Tapping a thumbnail asks whether
     * to remove it, and the fourth photo hides the add button.
     */
    private void addPhoto() {
        Log.v(TAG, "addPhoto");
        final int id = Utils.generateViewId();

        // create new photo
        final View photo = View.inflate(getContext(), R.layout.photo, null);
        photo.setId(id);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removePhotoDialog(id);
            }
        });

        photoList.put(id, formPhoto.getSelectedPhotoPath());

        final AppCompatImageView photoImage = photo.findViewById(R.id.photo);
        formPhoto.setBitmap(photoImage);
        // end photo

        holderPhoto.addView(photo);

        if (photoList.size() >= MAX_PHOTOS) {
            btnAddPhoto.setVisibility(View.GONE);
        }

        Log.v(TAG, "addPhoto. list: " + photoList);

        refreshPhotosView();
    }

    private void refreshPhotosView() {
        // Lays the photos out in two columns, alternating left and right
        Log.v(TAG, "refreshPhotosView.");

        if (getContext() == null) {
            return;
        }

        // position counts from 1: odd positions go in the left column and even ones in the right.
        // verticalTopL and verticalTopR hold the id of the last photo in each column, and 0 equals
        // ConstraintSet.PARENT_ID, so the first photo in each column pins to the holder's top.
        int position = 1;
        int verticalTopL = 0;
        int verticalTopR = 0;
        float density = getContext().getResources().getDisplayMetrics().density;
        // 4dp converted to pixels; at density 2.0 this is 8px to the guideline side and a 16px
        // vertical gap between rows.
        int margin = (int) (4 * density);

        // sort photo ids
        TreeSet<Integer> sortedList = new TreeSet<>(photoList.keySet());

        // Example with ids 5, 9 and 12: 5 goes left at the top, 9 goes right at the top, and 12
        // goes left below 5 with a 2*margin gap.
        for (Integer viewId : sortedList) {
            View photo = holderPhoto.findViewById(viewId);

            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout) photo);

            if (position % 2 == 1) {
                // Left align
                if (verticalTopL == 0) {
                    set.connect(photo.getId(), ConstraintSet.TOP, verticalTopL, ConstraintSet.TOP, 0);
                } else {
                    set.connect(photo.getId(), ConstraintSet.TOP, verticalTopL, ConstraintSet.BOTTOM, 2 * margin);
                }

                set.connect(photo.getId(), ConstraintSet.RIGHT, R.id.guideline, ConstraintSet.RIGHT, margin);
                set.connect(photo.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
                verticalTopL = viewId;
            } else {
                // Right align
                if (verticalTopR == 0) {
                    set.connect(photo.getId(), ConstraintSet.TOP, verticalTopR, ConstraintSet.TOP, 0);
                } else {
                    set.connect(photo.getId(), ConstraintSet.TOP, verticalTopR, ConstraintSet.BOTTOM, 2 * margin);
                }

                set.connect(photo.getId(), ConstraintSet.LEFT, R.id.guideline, ConstraintSet.LEFT, margin);
                set.connect(photo.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
                verticalTopR = viewId;
            }

            // Keeps each thumbnail at a 9:16 ratio, with the width given as the side derived from
            // it.
            set.setDimensionRatio(photo.getId(), "W,9:16");
            // Applied once per photo, so each iteration's constraints are written to the holder
            // before the next photo is handled.
            set.applyTo((ConstraintLayout) holderPhoto);

            position++;
        }
    }

    /**
     * Asks the user to confirm the removal; nothing happens when the activity is missing or
     * finishing.
     */
    private void removePhotoDialog(final int viewId) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.titleDeletePhoto)
                    .setMessage(R.string.messageDeletePhoto)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removePhoto(viewId);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Removes the map entry and the view, shows the add button again when below the limit, and
     * re-lays out the photos so the remaining thumbnails close the gap in their columns.
     */
    private void removePhoto(int viewId) {
        photoList.remove(viewId);
        View photo = layout.findViewById(viewId);
        ((ViewGroup) photo.getParent()).removeView(photo);
        Log.v(TAG, "removePhoto. list: " + photoList);

        if (photoList.size() < MAX_PHOTOS) {
            btnAddPhoto.setVisibility(View.VISIBLE);
        }

        refreshPhotosView();

        // Remove from photoList, judge if Add btn needs to be shown
    }

    /**
     * Without a context this reports no permission, so the click falls through to
     * requestPermissions, which itself returns when there is no live activity.
     */
    private boolean checkStoragePermissions() {
        if (getContext() == null) {
            return false;
        }

        int permissionState = ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        Log.i(TAG, "requestPermissions");

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Both branches send the same request; the rationale result only changes which line is
        // logged.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST);
        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");

        // Empty results mean the permission dialog was interrupted, so nothing happens; a grant
        // opens the chooser directly, and a denial offers the app's settings screen.
        if (requestCode == PERMISSIONS_REQUEST) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted, updates requested, starting location updates");
                showPhotoDialog();
            } else {
                showSettingsDialog();
            }
        }
    }

    /**
     * The positive button opens the system app-details page for this package, so the user can
     * grant storage access there; FLAG_ACTIVITY_NEW_TASK starts that page in its own task.
     */
    private void showSettingsDialog() {
        // Photo Permissions
        if (getActivity() != null && !getActivity().isFinishing()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.titlePermissionsDialog)
                    .setMessage(R.string.messagePermissionDialog)
                    .setPositiveButton(R.string.showSettingsButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Build intent that displays the App settings screen.
                            Intent intent = new Intent();
                            intent.setAction(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    BuildConfig.APPLICATION_ID, null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }
}
