/*
 * Runs the autofill screens of FESDKMainActivity under Robolectric against a MappingServer and an
 * AutofillVendorServer. Their URLs are set as system properties before any screen starts, and the
 * profile holds a first name and an email. Each test drives one flow end to end: approving or
 * cancelling a fill, the no-form error, and creating, asking for and changing the PIN. Others
 * cover the chip-tapped analytics, the tour and more-info dialogs, and the schema download with
 * its ETag. Helpers find views by type and poll until the approve screen shows.
 */
package com.quatalor.embedded.browsersdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.service.DownloadSchemaService;
import com.solrinix.solrinix.FillrViewModule;
import com.solrinix.solrinix.Js;
import com.solrinix.solrinix.MainApplication;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.SchemaDownloader;
import net.nordedex.preferences.AuthenticationStore_;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.AutofillVendorServer;
import standin.MappingServer;

@RunWith(RobolectricTestRunner.class)
public class AutofillScreensTest {
    /**
     * Both fields carry autocomplete hints, given-name and email, that match the two profile
     * values stored in start; the ids first and mail become the keys of the fill result.
     */
    static final String FIELDS = "[{\"id\":\"first\",\"name\":\"firstName\",\"type\":\"text\",\"autocomplete\":\"given-name\",\"placeholder\":\"\"},"
        + "{\"id\":\"mail\",\"name\":\"email\",\"type\":\"email\",\"autocomplete\":\"email\",\"placeholder\":\"\"}]";
    /**
     * A single coupon field with no hint, which the tests expect to yield no fillable field and
     * the field detection error.
     */
    static final String NO_FIELDS = "[{\"id\":\"coupon\",\"name\":\"coupon\",\"type\":\"text\",\"autocomplete\":\"\",\"placeholder\":\"\"}]";

    Application app;
    MappingServer mapping;
    AutofillVendorServer vendor;

    @Before
    public void start() throws Exception {
        // The screens' layout listener resizes the card on every layout, so each frame asks for the next: frames
        // run only as the clock moves, as on a device, not all at once.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so the screens' network access is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        mapping = new MappingServer(0);
        vendor = new AutofillVendorServer(0);
        // Set before any screen is built, so the mapping, analytics and schema requests go to the
        // test servers.
        System.setProperty("quatalor.mapping.endpoint", mapping.url());
        System.setProperty("quatalor.analytics.endpoint", vendor.analyticsUrl());
        System.setProperty(DownloadSchemaService.ENDPOINT_PROPERTY, vendor.schemaUrl());
        // setValue writes the preferences even while the profile is locked, so these values are
        // present when a screen unlocks it.
        ProfileStore_ profile = ProfileStore_.getInstance_(app);
        profile.setValue("PersonalDetails.FirstName", "Ada");
        profile.setValue("ContactDetails.Emails.Email.Address", "ada@example.com");
    }

    @After
    public void stop() {
        mapping.stop();
        vendor.stop();
    }

    /** The intent another app (or the SDK) starts the screens with. */
    Intent fill(String fields) {
        // Carries the fields as JSON, plus the dev key, secret key, calling package and SDK
        // version extras.
        return new Intent(app, FESDKMainActivity.class).putExtra("com.quatalor.jsonfields", fields)
            .putExtra("com.quatalor.devkey", "dev-key").putExtra("com.quatalor.secretkey", "secret-key")
            .putExtra("com.quatalor.sdkpackage", "com.example.shop").putExtra("com.quatalor.sdkversion", "10.5.0");
    }

    /**
     * Collects matching views depth first, the root before its children, so indexes follow layout
     * order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The approve screen's values, once the mapping service has answered (10 s at most). */
    static List<EditText> approvedFields(FESDKMainActivity screen) throws InterruptedException {
        // Gives up after 500 rounds, calling Js.settle(20) between them, and throws if no EditText
        // has appeared.
        for (int i = 0; i < 500; i++, Js.settle(20)) {
            FillrFormApproveFragment approve = (FillrFormApproveFragment) screen.getSupportFragmentManager().findFragmentByTag("fillrApproveTag");
            // The fragment can exist before its view or its fields do, so all three are checked.
            if (approve != null && approve.getView() != null && !views(approve.getView(), EditText.class).isEmpty()) {
                return views(approve.getView(), EditText.class);
            }
        }
        throw new AssertionError("no approve screen");
    }

    /** Types into the PIN step on the screen and confirms; returns its message. */
    static String enterPin(FESDKMainActivity screen, String pin) throws InterruptedException {
        View front = screen.findViewById(R.id.frontViewFrame);
        // The PIN step is read by position: the first EditText, the first Button, and the second
        // TextView for the message.
        views(front, EditText.class).get(0).setText(pin);
        views(front, Button.class).get(0).performClick();
        Js.settle(50);
        return views(front, TextView.class).get(1).getText().toString();
    }

    static void usesGeneratedPin(Application app) {
        AppPreferenceStore preferences = new AppPreferenceStore(app);
        // With a generated PIN and sign-up marked done, the tests that call this reach the approve
        // step with no PIN prompt.
        preferences.setUseGeneratedPin(true);
        preferences.markSignUpCompleted(true);
    }

    @Test
    public void mappedFieldsAreApprovedWithTheProfilesValuesOrTheFillIsCancelled() throws Exception {
        usesGeneratedPin(app);
        FESDKMainActivity screen = Robolectric.buildActivity(FESDKMainActivity.class, fill(FIELDS)).setup().get();
        List<EditText> values = approvedFields(screen);
        assertEquals("Ada", values.get(0).getText().toString());
        assertEquals("ada@example.com", values.get(1).getText().toString());
        // Filling finishes the screen with RESULT_OK and a JSON object keyed by field id, not by
        // field name.
        screen.findViewById(R.id.fill_view_fill_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject filled = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra(FillrFormApproveFragment.EXTRA_FILL_VALUES));
        assertEquals("Ada", filled.getString("first"));
        assertEquals("ada@example.com", filled.getString("mail"));

        // A second screen with the same fields is cancelled instead and finishes with
        // RESULT_CANCELED.
        FESDKMainActivity cancelled = Robolectric.buildActivity(FESDKMainActivity.class, fill(FIELDS)).setup().get();
        approvedFields(cancelled);
        cancelled.findViewById(R.id.f_cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        FESDKMainActivity nothing = Robolectric.buildActivity(FESDKMainActivity.class, fill(NO_FIELDS)).setup().get();
        // Polls for up to 500 rounds until the latest dialog is an AlertDialog.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) Js.settle(20);
        AlertDialog noForm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.field_detection_error_title), shadowOf(noForm).getTitle().toString());
        // The error dialog's positive button ends the screen.
        noForm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Js.settle(50);
        assertTrue(nothing.isFinishing());
    }

    @Test
    public void firstUseCreatesAPinThatLaterFillsAskForAndThatCanBeChanged() throws Exception {
        // EXTRA_CREATE_PASSWORD opens the sign-up dialog, and its create-PIN button leads to the
        // PIN step.
        FESDKMainActivity first = Robolectric.buildActivity(FESDKMainActivity.class,
            fill(FIELDS).putExtra(FESDKMainActivity.EXTRA_CREATE_PASSWORD, true)).setup().get();
        Dialog signUp = ShadowDialog.getLatestDialog();
        signUp.findViewById(R.id.btn_sign_up_dialog_create_pin).performClick();
        Js.settle(50);
        // A two-digit PIN is refused with a message containing "at least 4"; 2468 is accepted and
        // the profile loads.
        assertTrue(enterPin(first, "12").contains("at least 4"));
        enterPin(first, "2468");
        assertEquals("Ada", approvedFields(first).get(0).getText().toString());

        // EXTRA_LOAD_PROFILE asks for the PIN created above; 0000 is refused and 2468 unlocks.
        FESDKMainActivity again = Robolectric.buildActivity(FESDKMainActivity.class,
            fill(FIELDS).putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE, true)).setup().get();
        assertEquals("Wrong PIN", enterPin(again, "0000"));
        enterPin(again, "2468");
        assertEquals("Ada", approvedFields(again).get(0).getText().toString());

        // EXTRA_CHANGE_PASSWORD asks for the current PIN first, then takes the new one.
        FESDKMainActivity change = Robolectric.buildActivity(FESDKMainActivity.class,
            fill(FIELDS).putExtra(FESDKMainActivity.EXTRA_CHANGE_PASSWORD, true)).setup().get();
        assertEquals("Wrong PIN", enterPin(change, "1111"));
        enterPin(change, "2468");
        enterPin(change, "1357");
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // A fresh AuthenticationStore_ reads the same preferences, so it sees the digest of 1357
        // that the screen stored.
        assertTrue(AuthenticationStore_.getInstance_(app).matchesPin("1357"));
    }

    @Test
    public void aTappedChipIsReportedOnlyWithADevKey() throws Exception {
        // Without com.quatalor.devkey the tapped chip must send no analytics.
        Robolectric.buildActivity(FESDKMainActivity.class, new Intent(FESDKMainActivity.AUTOFILL_CHIP_TAPPED_ACTION)
            .setClass(app, FESDKMainActivity.class).putExtra("com.quatalor.integratorpackage", "com.example.shop")).setup();
        Js.settle(500);
        assertTrue(vendor.analytics.isEmpty());

        Robolectric.buildActivity(FESDKMainActivity.class, new Intent(FESDKMainActivity.AUTOFILL_CHIP_TAPPED_ACTION)
            .setClass(app, FESDKMainActivity.class).putExtra("com.quatalor.devkey", "dev-key")
            .putExtra("com.quatalor.integratorpackage", "com.example.shop")).setup();
        // With a dev key, a batch arrives carrying that key, with Chip Tapped as its first event.
        for (int i = 0; i < 500 && vendor.analytics.isEmpty(); i++) Js.settle(20);
        JSONObject batch = vendor.analytics.get(0);
        assertEquals("dev-key", batch.getString("devKey"));
        assertEquals("Chip Tapped", batch.getJSONArray("events").getJSONObject(0).getString("action"));
    }

    @Test
    public void theTourAndTheMoreInfoFooterOpenAndClose() throws Exception {
        // The FillrView module is taken from the app's React instance manager so it can be
        // initialised with the keys below.
        FillrViewModule bridge = (FillrViewModule) ((MainApplication) app).getReactNativeHost().getReactInstanceManager()
            .getNativeModules().get("FillrView");
        org.robolectric.android.controller.ActivityController<com.solrinix.solrinix.MainActivity> main =
            Robolectric.buildActivity(com.solrinix.solrinix.MainActivity.class).setup();
        bridge.initialize("dev-key", "secret-key");
        main.pause().stop().destroy();
        usesGeneratedPin(app);
        FESDKMainActivity screen = Robolectric.buildActivity(FESDKMainActivity.class, fill(FIELDS)).setup().get();
        approvedFields(screen);
        // The tour shows once the approve screen is up, and its three steps are clicked through in
        // order.
        Dialog tour = ShadowDialog.getLatestDialog();
        assertTrue(tour.isShowing());
        tour.findViewById(R.id.btn_tour_one_next).performClick();
        tour.findViewById(R.id.btn_tour_two_next).performClick();
        Js.settle(100);
        tour.findViewById(R.id.btn_tour_three_done).performClick();
        Js.settle(1500);
        assertFalse(tour.isShowing());

        FillrFormApproveFragment approve = (FillrFormApproveFragment) screen.getSupportFragmentManager().findFragmentByTag("fillrApproveTag");
        // The footer is found by its text among the approve view's TextViews; findFirst().get()
        // throws if none matches.
        TextView footer = views(approve.getView(), TextView.class).stream()
            .filter(view -> view.getText().toString().equals(app.getString(R.string.com_quatalor_more_info_footer))).findFirst().get();
        footer.performClick();
        Dialog moreInfo = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) moreInfo.findViewById(R.id.txtFooterInfoBody)).getText().toString().contains("SampleBrowser"));
        moreInfo.findViewById(R.id.btn_close).performClick();
        assertFalse(moreInfo.isShowing());
    }

    @Test
    public void theSchemaDownloadStoresTheSchemaAndItsETagAndReloadsTheFill() throws Exception {
        usesGeneratedPin(app);
        FESDKMainActivity screen = Robolectric.buildActivity(FESDKMainActivity.class, fill(FIELDS)).setup().get();
        approvedFields(screen);
        Object before = screen.getSupportFragmentManager().findFragmentByTag("fillrApproveTag");
        // Robolectric records started services without running them, so the screen's download
        // request is read back and run by hand.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadSchemaService.class.getName(), download.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(DownloadSchemaService.class, download).create().startCommand(0, 1);
        // Polls for up to 500 rounds until an ETag is stored.
        for (int i = 0; i < 500 && AuthenticationStore_.getInstance_(app).xsdETag() == null; i++) Js.settle(20);
        assertEquals(AutofillVendorServer.SCHEMA_ETAG, AuthenticationStore_.getInstance_(app).xsdETag());
        try (FileInputStream schema = app.openFileInput("fillr-schema.xsd")) {
            assertEquals(AutofillVendorServer.SCHEMA, new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        Js.settle(300);
        // A new approve fragment after the download shows the fill was reloaded.
        assertNotSame(before, screen.getSupportFragmentManager().findFragmentByTag("fillrApproveTag"));
    }

    @Test
    public void aTruncatedSchemaKeepsNoETagSoItIsDownloadedAgain() throws Exception {
        // getInstance_ builds a new store on each call, so this store and the screens share only
        // the preferences.
        AuthenticationStore_ store = AuthenticationStore_.getInstance_(app);
        // Dropping the closing schema tag leaves a truncated document.
        vendor.schema = AutofillVendorServer.SCHEMA.replace("</xs:schema>\n", "");
        // The truncated download returns true yet keeps no ETag.
        assertTrue(SchemaDownloader.performDownload(app, store, vendor.schemaUrl(), "fillr-schema.xsd", 5000));
        assertNull(store.xsdETag());
        vendor.schema = AutofillVendorServer.SCHEMA;
        // With no ETag stored, the full schema is fetched again; this call returns false, and the
        // file then holds the complete schema.
        assertFalse(SchemaDownloader.performDownload(app, store, vendor.schemaUrl(), "fillr-schema.xsd", 5000));
        try (FileInputStream schema = app.openFileInput("fillr-schema.xsd")) {
            assertEquals(AutofillVendorServer.SCHEMA, new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
