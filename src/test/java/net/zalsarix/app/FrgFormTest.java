/*
 * Drives the form fragment hosted by MainActivity under Robolectric against a local FormServer on
 * the port of urlBase, so sends go over real HTTP. setUp only builds the activity controller, and
 * each test starts it itself, which lets a test save settings or stop the server first. Helpers
 * type into fields, read TextInputLayout errors and the latest dialog's message, and simulate
 * picking a photo through the chooser. Backend posts network results to the main looper from
 * OkHttp threads, so waitFor polls a condition while idling that looper.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.io.Files;
import com.pushwoosh.Pushwoosh;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.zalsarix.app.util.HSettings;

import okhttp3.Call;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import publisher.FormServer;

@RunWith(RobolectricTestRunner.class)
public class FrgFormTest {
    /**
     * Created fresh for each test; its reports and files show what the app actually sent.
     */
    private FormServer server;
    /**
     * Built in setUp but not moved through its lifecycle until start() calls setup().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Binds to the port in the urlBase string so the app's requests reach it; tearDown stops
        // it so the next test can bind the same port.
        server = new FormServer(Uri.parse(string(R.string.urlBase)).getPort());
        controller = Robolectric.buildActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity start() {
        // Also stores the activity in the field, which view() and the other helpers read.
        return activity = controller.setup().get();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Searches the whole activity window, which includes the fragment's views; the generic return
     * type spares callers a cast.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Returns the field so a test can chain another setText: typing "x" and then "" makes the
     * watcher see an emptied field.
     */
    private TextView type(int id, String text) {
        TextView input = view(id);
        input.setText(text);
        return input;
    }

    /**
     * Takes the id of a TextInputLayout holder, not of the input inside it; null means no error is
     * shown.
     */
    private CharSequence error(int id) {
        return ((TextInputLayout) view(id)).getError();
    }

    /**
     * Fills every required field with a valid value and ticks the terms box; an empty author is
     * allowed, and sentReportReachesServerAndClearsForm expects formDefaultAuthor to be sent in
     * its place.
     */
    private void fill(String author) {
        type(R.id.inputName, "Erika Muster");
        type(R.id.inputAuthor, author);
        type(R.id.inputEmail, "erika@example.org");
        type(R.id.inputPhone, "+49 711 123456");
        type(R.id.inputDesc, "Ein Baum liegt auf der Straße.");
        ((CheckBox) view(R.id.checkboxTerm)).setChecked(true);
    }

    /**
     * Polls every 10 ms and idles the main looper on each pass so posted callbacks and dialogs
     * run. A condition that is already true returns at once; one still false after ten seconds
     * fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The message of the dialog on screen, or null. */
    private static String shownMessage() {
        // Only the most recent dialog counts, and only while it shows, so a dismissed dialog reads
        // as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private View addPhoto(String content) throws Exception {
        // Callers grant the storage permission first; without it the click requests that
        // permission, as deniedPermissionOffersAppSettings shows.
        view(R.id.btnAddPhoto).performClick();
        // The click must start the chooser for a result, and the shadow activity records that
        // intent instead of launching it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The picked "photo" holds only the given text, so the file the server stores can be
        // matched back to this content.
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(content.getBytes(StandardCharsets.UTF_8), picked);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Runs the posted work so the new photo view exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ConstraintLayout holderPhoto = view(R.id.holderPhoto);
        // The newest photo view is the last child of holderPhoto.
        return holderPhoto.getChildAt(holderPhoto.getChildCount() - 1);
    }

    @Test
    public void startFillsSavedContactFieldsOnFirstResumeOnly() {
        // Saved before start so the first onResume finds them under the keys the form reads.
        HSettings.putString("nameKey", "Erika Muster");
        HSettings.putString("autorKey", "E. M.");
        HSettings.putString("phoneKey", "0711 123456");
        HSettings.putString("emailKey", "erika@example.org");
        start();

        assertEquals("Erika Muster", ((TextView) view(R.id.inputName)).getText().toString());
        assertEquals("E. M.", ((TextView) view(R.id.inputAuthor)).getText().toString());
        assertEquals("0711 123456", ((TextView) view(R.id.inputPhone)).getText().toString());
        assertEquals("erika@example.org", ((TextView) view(R.id.inputEmail)).getText().toString());

        // After a pause and resume the typed name stays, so saved values are filled in only on the
        // first resume.
        type(R.id.inputName, "Max");
        controller.pause().resume();
        assertEquals("Max", ((TextView) view(R.id.inputName)).getText().toString());
    }

    @Test
    public void typingChecksRequiredFieldsAndFocusLossChecksFormat() {
        start();
        // Typing and then clearing sends the watcher an empty text, which sets the required error.
        type(R.id.inputName, "x").setText("");
        assertEquals(string(R.string.errorNameRequired), error(R.id.holderName));
        type(R.id.inputName, "Erika");
        assertNull(error(R.id.holderName));

        type(R.id.inputDesc, "x").setText("");
        assertEquals(string(R.string.errorDescRequired), error(R.id.holderDesc));

        // Format errors wait for focus loss: an incomplete address shows none while typing, and
        // the focus listener is called directly to simulate leaving the field.
        TextView email = type(R.id.inputEmail, "erika@");
        assertNull(error(R.id.holderEmail));
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertEquals(string(R.string.errorEmailIncorrect), error(R.id.holderEmail));
        // Emptying the field switches to the required error without any focus change.
        email.setText("");
        assertEquals(string(R.string.errorEmailRequired), error(R.id.holderEmail));

        TextView phone = type(R.id.inputPhone, "abc");
        assertNull(error(R.id.holderPhone));
        phone.getOnFocusChangeListener().onFocusChange(phone, false);
        assertEquals(string(R.string.errorPhoneIncorrect), error(R.id.holderPhone));
        // A valid number clears the format error on the next focus loss.
        phone.setText("0711 123456");
        phone.getOnFocusChangeListener().onFocusChange(phone, false);
        assertNull(error(R.id.holderPhone));
    }

    @Test
    public void sendRunsEveryCheckAndShowsMainErrorUntilAllPass() throws Exception {
        start();
        // An empty form shows every field's error plus the main error at once, not just the first
        // failing one.
        view(R.id.btnSend).performClick();

        assertEquals(View.VISIBLE, view(R.id.mainError).getVisibility());
        assertEquals(string(R.string.errorNameRequired), error(R.id.holderName));
        assertEquals(string(R.string.errorEmailRequired), error(R.id.holderEmail));
        assertEquals(string(R.string.errorPhoneRequired), error(R.id.holderPhone));
        assertEquals(string(R.string.errorDescRequired), error(R.id.holderDesc));
        assertEquals(string(R.string.errorTermsRequired), ((CheckBox) view(R.id.checkboxTerm)).getError());

        fill("");
        // A single bad field keeps the main error visible.
        type(R.id.inputEmail, "erika.example.org");
        view(R.id.btnSend).performClick();
        assertEquals(string(R.string.errorEmailIncorrect), error(R.id.holderEmail));
        assertEquals(View.VISIBLE, view(R.id.mainError).getVisibility());

        type(R.id.inputEmail, "erika@example.org");
        view(R.id.btnSend).performClick();
        // Once all checks pass, the main error hides and the server's success answer leads to the
        // success dialog.
        assertEquals(View.GONE, view(R.id.mainError).getVisibility());
        waitFor(() -> string(R.string.messageFormSuccess).equals(shownMessage()));
    }

    @Test
    public void sentReportReachesServerAndClearsForm() throws Exception {
        start();
        fill("");
        view(R.id.btnSend).performClick();
        waitFor(() -> string(R.string.messageFormSuccess).equals(shownMessage()));

        // Parsed from the form body, so each key maps to a list; each field here must hold exactly
        // one value.
        Map<String, List<String>> report = server.reports.get(0);
        assertEquals(Collections.singletonList("Erika Muster"), report.get("name"));
        // The empty author was replaced by formDefaultAuthor before sending.
        assertEquals(Collections.singletonList(string(R.string.formDefaultAuthor)), report.get("autor"));
        assertEquals(Collections.singletonList("+49 711 123456"), report.get("telefon"));
        assertEquals(Collections.singletonList("Ein Baum liegt auf der Straße."), report.get("beschreibung"));
        // A successful send saves the e-mail in the settings and sets the push tag kept by
        // Pushwoosh.getInstance().
        assertEquals("erika@example.org", HSettings.getString("emailKey", ""));
        assertEquals("Submitted Story", Pushwoosh.getInstance().getTags().get("Leserreporter"));

        // The description and the terms box are reset, while contact fields such as the name are
        // kept.
        assertEquals("", ((TextView) view(R.id.inputDesc)).getText().toString());
        assertFalse(((CheckBox) view(R.id.checkboxTerm)).isChecked());
        assertEquals("Erika Muster", ((TextView) view(R.id.inputName)).getText().toString());
    }

    @Test
    public void sendUploadsEachPhotoAndNamesTheirIdsInTheForm() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPhoto("erstes Foto");
        addPhoto("zweites Foto");
        fill("Erika");
        view(R.id.btnSend).performClick();
        waitFor(() -> string(R.string.messageFormSuccess).equals(shownMessage()));

        // Photo ids arrive under one repeated key, formFileToken followed by formElementId, and
        // each must name a file the server stored.
        List<String> ids = server.reports.get(0).get(string(R.string.formFileToken) + string(R.string.formElementId));
        List<String> contents = new ArrayList<>();
        for (String id : ids) {
            contents.add(new String(server.files.get(id), StandardCharsets.UTF_8));
        }
        // Sorted so the check doesn't depend on the order in which the ids arrive.
        Collections.sort(contents);
        assertEquals(Arrays.asList("erstes Foto", "zweites Foto"), contents);
        assertEquals(Collections.singletonList("Erika"), server.reports.get(0).get("autor"));
        // A single child is left in holderPhoto, so the views of the sent photos were removed.
        assertEquals(1, ((ConstraintLayout) view(R.id.holderPhoto)).getChildCount());
        // No "upload" files, BackendPhoto's cache names, are left after the send.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("upload")).length);
    }

    @Test
    public void sendWithoutServerShowsErrorAlert() throws Exception {
        // With the server stopped before start, the connection fails, and that must end in the
        // messageFormError dialog.
        server.stop();
        start();
        fill("");
        view(R.id.btnSend).performClick();
        waitFor(() -> string(R.string.messageFormError).equals(shownMessage()));
    }

    @Test
    public void errorAnswerEndsInFailure() throws Exception {
        start();
        // A one-element array lets the anonymous callback store the failure, which waitFor reads
        // once the main looper has run the posted callback.
        final Exception[] failure = new Exception[1];
        ArrayListMultimap<String, String> params = ArrayListMultimap.create();
        params.put("formid", string(R.string.formConfigId));
        // Only formid is posted, so FormServer rejects the form with 400 and success false;
        // Backend must turn that into onFailure, and no report may be stored.
        new BackendForm(activity).call(string(R.string.urlBase) + string(R.string.dcupFormEndpoint), "POST", params,
                new Backend.BackendCallback() {
                    public void onResponse(Call call, Response rawResponse, Object analyzedResponse) {
                    }

                    public void onFailure(Call call, Exception e) {
                        failure[0] = e;
                    }
                });
        waitFor(() -> failure[0] != null);
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void cancelDuringSendShowsNoErrorAlert() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPhoto("Foto");
        fill("");
        // Pressing the positive button of the dialog shown while sending cancels the send.
        view(R.id.btnSend).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Gives the cancelled call time to fail; a cancelled send must show neither the success
        // nor the error alert, and the server keeps no report.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownMessage());
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void photosFillTwoColumnsUpToFourAndRemoveAfterConfirm() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View first = addPhoto("1");
        View second = addPhoto("2");
        // Photos alternate around the guideline: the first is aligned right to it (left column),
        // the second left to it (right column).
        assertEquals(R.id.guideline, ((ConstraintLayout.LayoutParams) first.getLayoutParams()).rightToRight);
        assertEquals(R.id.guideline, ((ConstraintLayout.LayoutParams) second.getLayoutParams()).leftToLeft);
        addPhoto("3");
        addPhoto("4");
        // With four photos the add button is hidden.
        assertEquals(View.GONE, view(R.id.btnAddPhoto).getVisibility());

        // Clicking a photo asks for confirmation before it is removed.
        first.performClick();
        assertEquals(string(R.string.messageDeletePhoto), shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(first.getParent());
        // The holder has one child before any photo is added (see
        // onlyAPhotoPickedForItsOwnRequestIsAdded), so four children means three photos remain.
        assertEquals(4, ((ConstraintLayout) view(R.id.holderPhoto)).getChildCount());
        // The remaining photos move up a place, so the former second photo now sits in the left
        // column, and the add button shows again.
        assertEquals(R.id.guideline, ((ConstraintLayout.LayoutParams) second.getLayoutParams()).rightToRight);
        assertEquals(View.VISIBLE, view(R.id.btnAddPhoto).getVisibility());
    }

    @Test
    public void onlyAPhotoPickedForItsOwnRequestIsAdded() throws Exception {
        start();
        Fragment form = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Intent picked = new Intent().setData(Uri.fromFile(File.createTempFile("picked", ".jpg")));
        // 1001 is FormPhoto's request code; a cancelled result, another request code, or null data
        // is each ignored, leaving only the holder's initial child.
        form.onActivityResult(1001, Activity.RESULT_CANCELED, picked);
        form.onActivityResult(1003, Activity.RESULT_OK, picked);
        form.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals(1, ((ConstraintLayout) view(R.id.holderPhoto)).getChildCount());

        form.onActivityResult(1001, Activity.RESULT_OK, picked);
        assertEquals(2, ((ConstraintLayout) view(R.id.holderPhoto)).getChildCount());
    }

    @Test
    public void deniedPermissionOffersAppSettings() {
        start();
        view(R.id.btnAddPhoto).performClick();
        // Clicking without a granted permission requests WRITE_EXTERNAL_STORAGE first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Takes out any activity started so far, so the later getNextStartedActivity returns the
        // settings intent.
        shadowOf(activity).getNextStartedActivity();

        // The denial is reported through the activity; the explaining dialog's positive button
        // must open this app's details page in the system settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.messagePermissionDialog), shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + BuildConfig.APPLICATION_ID), settings.getData());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        start();
        int[] links = {R.id.agb, R.id.datenschutz};
        int[] paths = {R.string.urlAgb, R.string.urlDatenschutz};
        for (int i = 0; i < links.length; i++) {
            view(links[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Each link's intent is started in a real BrowserActivity, whose WebView is the only
            // child of the content view; the loaded URL must be urlBase plus that page's path.
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
            WebView webView = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(string(R.string.urlBase) + string(paths[i]), shadowOf(webView).getLastLoadedUrl());
        }
    }
}
