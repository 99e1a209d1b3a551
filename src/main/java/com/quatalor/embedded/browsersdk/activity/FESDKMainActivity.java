/*
 * Decides which PIN screen or fill flow to show, based on extras read from the launching intent in
 * onCreate. The extras are kept in fields that showStartingView later reads to choose a
 * change-PIN, create-PIN, enter-PIN or standard route. Routes that cannot go ahead open a
 * skip-or-create dialog. The dialog's buttons change the same fields and re-enter the routing
 * methods, and dismissing it finishes the activity unless a button cleared shouldFinish. Each PIN
 * fragment is configured through Bundle keys, placed in the front frame, and followed by
 * setGlobalListener.
 */
package com.quatalor.embedded.browsersdk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.browsersdk.analytics.FillrAnalyticsEvents;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.core.FEDefaultFlow;
import com.quatalor.core.FEFlow;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.customviews.LinkClickableSpan;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.RichTextUtils;
import com.quatalor.embedded.browsersdk.fragment.FESDKPinFragment;
import com.quatalor.embedded.core.analytics.sdk.MainScreenAnalytics;
import com.quatalor.embedded.settings.FESettingsFragment;
import com.quatalor.service.DownloadSchemaService;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.HelperFunctions;

/**
 * Implements SpanConverter so the dialog's terms text can have each URLSpan swapped for a
 * LinkClickableSpan built by convert.
 */
public class FESDKMainActivity extends FillrBaseFormApproveActivity implements RichTextUtils.SpanConverter<URLSpan, LinkClickableSpan> {

    /**
     * Analytics codes passed to MainScreenAnalytics.sendEvent: the skip button sends REQUEST_PIN
     * and the create-PIN button sends DO_NOT_REQUEST_PIN.
     */
    public static final String EXTRA_ORIGINATING_CODE = "FESDKMainActivity_EXTRA_ORIGINATING_CODE";
    public static final int DO_NOT_REQUEST_PIN = 0;
    public static final int REQUEST_PIN = 1;

    /**
     * Intent extra keys read once in onCreate into the mode fields below.
     */
    public static final String EXTRA_ORIGINATING_VIEW = "FESDKMainActivity_EXTRA_ORIGINATING_VIEW";
    public static final String EXTRA_CHANGE_PASSWORD = "FESDKMainActivity_EXTRA_CHANGE_PASSWORD";
    public static final String EXTRA_LOAD_PROFILE = "FESDKMainActivity_EXTRA_LOAD_PROFILE";
    public static final String EXTRA_CREATE_PASSWORD = "FESDKMainActivity_EXTRA_CREATE_PASSWORD";
    public static final String EXTRA_LOAD_PROFILE_TOGGLE_PIN = "FESDKMainActivity_EXTRA_TOGGLE_PASSWORD";
    /**
     * When the launching intent has this action, onCreate may send a chip-tap analytics event.
     */
    public static final String AUTOFILL_CHIP_TAPPED_ACTION         = "com.quatalor.action.chip.tapped";
    /**
     * Set to true whenever the skip dialog opens. The dismiss listener finishes the activity while
     * it is still true, so a dialog button must clear it to keep the activity open.
     */
    private boolean shouldFinish = false;
    /**
     * Set to true only by the create-PIN button when no generated PIN is in use; it is forwarded
     * to the create fragment.
     */
    private boolean shouldLoadFillScreen;
    private boolean isChangePIN = false;
    private boolean isLoadPin = false;
    private boolean isCreatePassword = false;
    /**
     * Defaults to -1 when the extra is absent and is forwarded to every PIN fragment. The
     * create-PIN button forces it to 1.
     */
    private int togglePassoword = -1;
    private String originatingView = null;
    /**
     * Only the value 2, combined with the pin-settings origin, changes behaviour: it selects the
     * subtitle text.
     */
    private int originatingCode=-1;

    /**
     * Coming from the pin settings screen goes straight to the create fragment; any other origin
     * gets the skip dialog first.
     */
    private void createPinFlow() {
        if(this.isOriginatingViewPin()){
            showCreatePinFragment();
        }else{
            showSkipSignUpDialog();
        }
    }

    /**
     * Returns null unless both conditions hold, so the PIN fragments receive a null subtitle in
     * the common case.
     */
    private String getSubTitleText(){
        if(originatingView!= null &&
                originatingView.equals("FEPinSettingsFragment") &&
                originatingCode==2){

            return getString(R.string.enter_pin_settings);
        }else{
            return null;
        }
    }

    /**
     * A change needs an existing, non-default PIN. Otherwise the user is sent to the skip dialog
     * instead.
     */
    private void showChangePinFragment() {
        if(!preferenceStore.isDefaultPin() && preferenceStore.hasPinSetup()){
            FESDKPinFragment pinFragment = new FESDKPinFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("FE_SDK_PIN_CHANGE", true);
            bundle.putInt("FE_SDK_TOGGLE_PASSWORD", togglePassoword);
            pinFragment.setArguments(bundle);

            replaceFragment(pinFragment,"FillrPinFragment",R.id.frontViewFrame);
            setGlobalListener();
        }else{
            this.showSkipSignUpDialog();
        }
    }

    private void showCreatePinFragment() {
        FESDKPinFragment pinFragment = new FESDKPinFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("FE_SDK_PIN_CREATE", true);
        bundle.putString("FE_SDK_SUB_TITLE_TEXT",getSubTitleText());
        bundle.putInt("FE_SDK_TOGGLE_PASSWORD", togglePassoword);
        bundle.putBoolean("FE_SDK_LOAD_FILL_VIEW",shouldLoadFillScreen);
        pinFragment.setArguments(bundle);

        replaceFragment(pinFragment,"FillrPinFragment",R.id.frontViewFrame);
        setGlobalListener();
    }

    private void showEnterPinFragment() {
        FESDKPinFragment pinFragment = new FESDKPinFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("FE_SDK_PIN_ENTRY", true);
        bundle.putInt("FE_SDK_TOGGLE_PASSWORD", togglePassoword);
        bundle.putString("FE_SDK_SUB_TITLE_TEXT",getSubTitleText());
        pinFragment.setArguments(bundle);
        replaceFragment(pinFragment,"FillrPinFragment",R.id.frontViewFrame);
        setGlobalListener();
    }

    /**
     * Only a set-up generated PIN allows filling straight away; every other state goes through the
     * skip dialog.
     */
    private void standardFlow() {
        if (preferenceStore.hasPinSetup() &&
                preferenceStore.isGeneratedPin()) {

            showPinAndDoFill();
        } else {
            showSkipSignUpDialog();
        }
    }

    /**
     * In change-PIN mode, cancelling returns RESULT_CANCELED to the caller instead of running the
     * inherited cancel behaviour.
     */
    @Override
    public void cancelAndCloseProcess() {
        if(isChangePIN){
            setResult(RESULT_CANCELED);
            finish();
        }else{
            super.cancelAndCloseProcess();
        }
    }

    /**
     * Builds a new fragment on each call and stores it in the inherited approveFragment field,
     * marked as running in embedded mode.
     */
    @Override
    public FillrFormApproveFragment getApproveFragment(boolean startFillrProcess) {
        approveFragment = new FillrFormApproveFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.quatalor.startfillrprocess", startFillrProcess);
        bundle.putBoolean("com.quatalor.fillrembedded", true);
        approveFragment.setArguments(bundle);
        return approveFragment;
    }

    /**
     * Exact string match; a null origin counts as false.
     */
    public boolean isOriginatingViewPin(){
        return  (originatingView!=null && originatingView.equals("FEPinSettingsFragment"));
    }

    public boolean isOriginatingViewSettingsFrag(){
        return  (originatingView!=null && originatingView.equals("FESettingsFragment"));
    }

    /**
     * The mode fields and the fragment manager are set before super.onCreate, so they are already
     * in place if the base creation path reaches the routing methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mbIsActive = true;
        fragmentManager = this.getSupportFragmentManager();

        Intent intent = getIntent();
        if (intent != null) {
            isChangePIN = intent.getBooleanExtra(EXTRA_CHANGE_PASSWORD, false);
            isLoadPin = intent.getBooleanExtra(EXTRA_LOAD_PROFILE, false);
            isCreatePassword = intent.getBooleanExtra(EXTRA_CREATE_PASSWORD, false);
            togglePassoword = intent.getIntExtra(EXTRA_LOAD_PROFILE_TOGGLE_PIN, -1);
            originatingView = intent.getStringExtra(EXTRA_ORIGINATING_VIEW);
            originatingCode = intent.getIntExtra(EXTRA_ORIGINATING_CODE,-1);

            // The chip-tap event is sent only when the intent carries a non-empty
            // "com.quatalor.devkey"; a missing integrator package is passed on as null.
            if(AUTOFILL_CHIP_TAPPED_ACTION.equals(intent.getAction())){
                String customerId = intent.getStringExtra("com.quatalor.devkey");
                if(customerId != null && !"".equals(customerId)) {
                    String integrator = intent.getStringExtra("com.quatalor.integratorpackage");
                    FillrAnalyticsEvents type = FillrAnalyticsEvents.FillrChipTapped;
                    AnalyticsEvent event = new AnalyticsEvent(type.getScreen(), type.getCategory(), type.getAction());
                    event.setEmbeddedSdkVersion("10.5.0");
                    FillrAnalyticsServiceBuilder.build(customerId, integrator).sendEvent(getApplicationContext(), event);
                }
            }
        }

       super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * If the stored PIN loads, the fill view opens and the schema download service starts.
     * Otherwise the approve fragment is placed underneath and a default PIN fragment on top of it.
     * A null profileStore takes the second path.
     */
    @Override
    public void showPinAndDoFill(){
        this.handler = new Handler(getMainLooper());

        if (this.profileStore != null && this.profileStore.loadStoredPin()) {
            loadFillView(true);
            startService(new Intent(this, DownloadSchemaService.class));
        } else {
            replaceFragment(getApproveFragment(), "fillrApproveTag", R.id.fragment_container);
            replaceFragment(new FESDKPinFragment(),"FillrPinFragment",R.id.frontViewFrame);
        }
        setGlobalListener();
    }

    /**
     * Returns the shown dialog. Dismissing it ends the activity unless a button set shouldFinish
     * to false first.
     */
    public Dialog showSkipSignUpDialog() {
        shouldFinish = true;

        /* Setup Dialog */
        final Dialog dialog = new Dialog(FESDKMainActivity.this, android.R.style.Theme_Black_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        // getWindow can return null, so the transparent background is applied only when a window
        // exists.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.skip_pin_dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (shouldFinish) {
                    FESDKMainActivity.this.finish();
                }
            }
        });

        Button mSkipButton = (Button) dialog.findViewById(R.id.btn_sign_up_dialog_skip);
        Button mCreatePinButton = (Button) dialog.findViewById(R.id.btn_sign_up_dialog_create_pin);
        TextView mTermsConditions = (TextView) dialog.findViewById(R.id.fe_terms_conditions);
        mCreatePinButton.setText(this.getString(R.string.fillr_create_pin).toUpperCase());
        /* replace fillrweb with http */
        mTermsConditions.setText(Html.fromHtml(this.getString(R.string.fe_terms_conditions).replace("fillrweb", "http")));
        mTermsConditions.setLinkTextColor(getResources().getColor(android.R.color.white));
        mTermsConditions.setMovementMethod(LinkMovementMethod.getInstance());
        // Passing this as the converter makes replaceAll call convert for each URLSpan in the
        // parsed HTML.
        mTermsConditions.setText(RichTextUtils.replaceAll((Spanned) mTermsConditions.getText(),
                URLSpan.class, this));

        mSkipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skip always switches to the generated PIN. Create-password mode then loads that
                // PIN, returns RESULT_OK and finishes. Normal mode clears shouldFinish and
                // continues to the fill. Change-PIN mode leaves shouldFinish true, so the dismiss
                // below closes the activity.
                FESettingsFragment.isPinModelShown(FESDKMainActivity.this, true);
                preferenceStore.setUseGeneratedPin(true);
                if(isCreatePassword){
                    ProfileStore profileStore = ProfileStore_.getInstance_(FESDKMainActivity.this);
                    profileStore.loadStoredPin();
                    setResult(RESULT_OK);
                    finish();
                }else if(!isChangePIN){
                    shouldFinish = false;
                    showPinAndDoFill();
                }
                // The analytics event is sent after the chosen branch has run and before the
                // dialog is dismissed.
                new MainScreenAnalytics(FESDKMainActivity.this, originatingView).sendEvent(FESDKMainActivity.REQUEST_PIN);
                dialog.dismiss();
            }
        });

        mCreatePinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Launch the pin dialog
                if(!preferenceStore.isGeneratedPin()){
                    togglePassoword = 1;
                    isCreatePassword = true;
                    shouldLoadFillScreen = true;
                }
                FESettingsFragment.isPinModelShown(FESDKMainActivity.this, true);
                // Cleared before dismiss so that the dismiss listener does not finish the activity
                // while a new screen is opening.
                shouldFinish = false;
                new MainScreenAnalytics(FESDKMainActivity.this, originatingView).sendEvent(FESDKMainActivity.DO_NOT_REQUEST_PIN);

                // Priority is create, then change, then straight to the fill. For example, if a
                // generated PIN exists and isChangePIN is true, the change fragment is shown.
                if(isCreatePassword){
                    showCreatePinFragment();
                }else if(isChangePIN){
                    showChangePinFragment();
                }else{
                    showPinAndDoFill();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Marks sign-up as completed before routing. Flags are checked in the order change, create,
     * load, standard. For example, an intent with both EXTRA_CHANGE_PASSWORD and
     * EXTRA_CREATE_PASSWORD opens the change flow.
     */
    @Override
    public void showStartingView(){
        preferenceStore.markSignUpCompleted(true);
        if(isChangePIN){
            showChangePinFragment();
        }else if(isCreatePassword){
            createPinFlow();
        }else if (isLoadPin){
            showEnterPinFragment();
        }else{
            standardFlow();
        }
    }

    @Override
    public void showTourDialog(final DialogInterface.OnDismissListener onDismissListener) {
        // hasTourShown limits the tour to one showing while the flag stays true; later calls do
        // nothing and never call the dismiss listener.
        if (!hasTourShown) {

            FEFlow feFlow = new FEFlow(new FEDefaultFlow());

            /* Show Fillr Tour */
            feFlow.showTour(this, onDismissListener);
            hasTourShown = true;
        }
    }

    /**
     * Each converted link hides the keyboard and then passes its URL to a download dialog instead
     * of opening it directly.
     */
    @Override
    public LinkClickableSpan convert(URLSpan source) {
        return new LinkClickableSpan(source.getURL(), new LinkClickableSpan.OnClickListener() {
            @Override
            public void onClick(String url) {
                HelperFunctions.hideKeyboard(FESDKMainActivity.this);
                GeneralUtilities.showDownloadDialog(FESDKMainActivity.this, url);
            }
        });
    }

    @Override
    public void setMenuProfileImage() {

    }

    /**
     * Always answers false, so this activity never asks for the sign-up screen.
     */
    @Override
    public boolean shouldShowSignUp() {
        return false;
    }

}
