/*
 * Runs the card-style screen that takes a user from PIN entry or sign-up to approving and filling
 * a form, with the host's keys and field JSON read from the launch intent or saved state.
 * onInitView reads those extras, sets up analytics and buttons, then shows either the PIN flow or
 * the sign-up flow. The mappings request goes out through getMappedFieds; the server's reply
 * arrives in onConsumerAPIData, which builds a FillrMappingProcessor and passes it to the waiting
 * listener. Fragments are found by string tags, and the back-stack callback and the cancel button
 * use those tags to decide what the nav bar shows. Fragment transactions run only while mIsActive
 * is true, which onInitView and onResume set and onPause clears.
 */
package com.quatalor.browsersdk.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.browsersdk.fragments.FillrSignUpFragment;
import com.quatalor.browsersdk.model.FillrMappedField;
import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappingPayloadBuilder;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.browsersdk.model.FillrMappingsHelper;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.service.DownloadSchemaService;
import com.quatalor.service.PerformanceStatsService;
import com.fullstory.FS;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.helper.HelperFunctions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for the form approve flow (PIN / sign-up and fill).
 */
public abstract class FillrBaseFormApproveActivity extends BaseActionbarActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Marker stored as the mapping elapsed time when the server reply came from cache; because it
     * is negative, sendPerformance leaves the elapsed-time extra out for such replies.
     */
    public static final int CACHED_MAPPING_REQUEST = -1;
    /**
     * These keys serve both as intent extra names and as saved-state bundle keys, so
     * extractSDKData and onSaveInstanceState must keep using the same ones.
     */
    private final static String EXTRA_KEY_DEV_KEY = "com.quatalor.devkey";
    private final static String EXTRA_KEY_SECRET_KEY = "com.quatalor.secretkey";
    private final static String EXTRA_KEY_ADDITONAL_INFO = "com.quatalor.additionalinfo";
    private final static String EXTRA_KEY_FIELDS = "com.quatalor.jsonfields";
    private final static String EXTRA_KEY_SDK_PACKAGE = "com.quatalor.sdkpackage";
    private final static String EXTRA_KEY_VERSION = "com.quatalor.sdkversion";
    private final static String EXTRA_KEY_NATIVE_AUTOFILL = "com.quatalor.native.autofill";
    /**
     * Request code for the mappings call; onConsumerAPIData and onConsumerAPIError act on mapping
     * results only when this code comes back.
     */
    private final static int REQUEST_MAPPINGS_CODE = 1;
    protected boolean hasTourShown = false;
    protected ProfileStore profileStore;
    protected boolean nativeAutofill = false;//false by default
    protected FillrFormApproveFragment approveFragment;
    protected Handler handler;
    protected boolean mbFirstTimeUser = false;
    private FillrMappingProcessor mappingProcessor;
    private String mFields;
    private String mDevKey;
    private String mSecretKey;
    private String mPackageName;
    private String mSDKVersion;
    private String mAdditionalInfo;
    private double mMappingRequestElapsedTime;
    private TextView fillViewTitle;
    private ViewFlipper titleViewFlipper;
    /**
     * Set true in onInitView and onResume and false in onPause; replaceFragment and
     * animateFragments skip their transactions while it is false.
     */
    private boolean mIsActive = false;
    private PrivacyPolicyDialog privacyPolicyDialog;
    private Intent mReplyIntent;
    private RelativeLayout mNavBar;
    private Button cancelButton;
    private Button nextButton;
    private ImageButton fillButton;
    /**
     * Last fragment handed to replaceFragment or animateFragments; the Next button forwards its
     * press to this fragment.
     */
    private FillrBSDKBaseFragment currentFragment = null;
    private boolean initiated = false;
    private View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Presses are ignored when the current fragment does not implement the navigation
            // listener, or when no fragment has been shown yet and the field is null.
            if (currentFragment instanceof FillrSDKNavigationListener) {
                FillrSDKNavigationListener listener = (FillrSDKNavigationListener) currentFragment;
                listener.onNextPressed();
            }
        }
    };
    private FillrPinFragment pinFragment;
    private View.OnClickListener onFillClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing, not even send analytics, until the protected approveFragment field has
            // been set.
            if (approveFragment != null) {
                AnalyticsEvent event = new AnalyticsEvent();
                event.setScreen("Approve Screen");
                event.setCategory("Populate");
                event.setAction("Submit");
                event.setLabel("Fill Button");
                event.setEmbeddedSdkVersion("10.5.0");
                FillrAnalyticsServiceBuilder.build(mDevKey).sendEvent(FillrBaseFormApproveActivity.this, event);
                approveFragment.showFillPrompt();
            }
        }
    };
    private View.OnClickListener onCancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectAndShowFillView();
        }
    };
    /**
     * Listener kept from the latest getMappedFieds call; the mappings reply goes only to this most
     * recent listener.
     */
    private FieldsRequestedListener mFieldDownloadListner;
    private RelativeLayout mSecondaryRootView;
    private LinearLayout frontView, backView;
    /**
     * System.nanoTime() taken just before the mappings request is sent, used to work out the
     * request's duration in milliseconds.
     */
    private long startTime;
    private ProgressBar mProgressIndicator;
    /**
     * Slides the front card out with the bottom_down animation. When the animation ends, the card
     * is removed from the layout and the window switches to resize mode for the soft keyboard.
     */
    private Runnable slideUpAnimation = new Runnable() {
        @Override
        public void run() {
            Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
            frontView.startAnimation(slide);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Sets the flag once; later runs find it already true and leave it as is.
                    if (!initiated) {
                        initiated = true;
                    }
                    frontView.setVisibility(View.GONE);
                    Window win = getWindow();
                    if (win != null) {
                        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            });

        }
    };

    /**
     * Adds the fragment on top of fragment_container instead of replacing it, so the fragment
     * beneath stays in place. The back-stack entry takes the same name as the fragment tag, which
     * lets onBackStackChanged look the fragment up from the entry. The call is skipped while the
     * activity is paused or before initActivity has set the fragment manager.
     */
    public void animateFragments(FillrBSDKBaseFragment replaceFragment, boolean addToBackStack, String tag) {
        if (mIsActive && fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (replaceFragment != null) {
                fragmentTransaction.setCustomAnimations(R.anim.com_quatalor_in_from_right_frag, R.anim.com_quatalor_out_to_right, R.anim.com_quatalor_in_from_right_frag, R.anim.com_quatalor_out_to_right);
                fragmentTransaction.add(R.id.fragment_container, replaceFragment, tag);
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(tag);
                }
                currentFragment = replaceFragment;
                fragmentTransaction.commit();
            }
        }
    }

    private void logSignUpAnalytics() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("SDK SignUp Screen");
        event.setCategory("SIGN_UP");
        event.setAction("LOGIN");
        event.setLabel("SDK SignUp Screen");
        event.setEmbeddedSdkVersion("10.5.0");
        FillrAnalyticsServiceBuilder.build(mDevKey).sendEvent(this, event);
    }


    /**
     * Registers this activity for back-stack changes so that onBackStackChanged can switch the
     * Fill and Next buttons when fragments are popped.
     */
    protected void initActivity() {
        fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.addOnBackStackChangedListener(this);
        }
    }



    @Override
    public void onInitView(Bundle savedInstanceState) {
        // mIsActive is set at once so the fragments shown later in this method are not refused by
        // replaceFragment.
        setContentView(R.layout.com_quatalor_form_approve_activity);
        mIsActive = true;
        preferenceStore = new AppPreferenceStore(this);
        privacyPolicyDialog = new PrivacyPolicyDialog();
        mNavBar = findViewById(R.id.nav_bar);
        mSecondaryRootView = findViewById(R.id.secondaryRootView);
        mProgressIndicator = findViewById(R.id.device_check_spinner);
        titleViewFlipper = findViewById(R.id.fillview_view_flipper);
        fillViewTitle = findViewById(R.id.fill_title);
        frontView = findViewById(R.id.frontView);
        backView = findViewById(R.id.backView);
        View outsideView = findViewById(R.id.topContainer);
        cancelButton = findViewById(R.id.f_cancel_button);
        nextButton = findViewById(R.id.f_next_button);

        //exit activity when touched outside of the card
        outsideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        profileStore = ProfileStore_.getInstance_(this);
        // Order matters: profileStore must exist before extractSDKData, which reads the dev key the
        // analytics below need, and initActivity must set fragmentManager before showStartingView,
        // because replaceFragment does nothing while fragmentManager is null.
        extractSDKData(savedInstanceState);
        // With the GDPR resource flag on, analytics stays disabled until the privacy policy has
        // been marked as read.
        if (getResources().getBoolean(R.bool.gdpr_dialog)) {
            FillrAnalyticsServiceBuilder.build(mDevKey).setTrackingDisabled(!PrivacyPolicyDialog.isPrivacyPolicyAsRead(this));
        }
        initActivity();
        setupActionButtons();
        showStartingView();// shows pin or signup
        handler = new Handler(getMainLooper());
        clearClipBoardData();
    }

    /**
     * Looks only at the first clip item. If getText returns null, String.valueOf produces the text
     * "null", which never matches the trigger value, so the clipboard is left alone.
     */
    private void clearClipBoardData() {
        String clipBoardData = null;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        //get data from clip board
        if (clipboard != null) {
            if (clipboard.hasPrimaryClip()) {
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    clipBoardData = String.valueOf(item.getText());
                }
            }
        }

        //clear data from clip board if have autofill trigger key
        if ("com.quatalor.load.yes".equals(clipBoardData)) {
            // Replaces the primary clip with an empty plain-text clip, so the trigger value is not
            // read again.
            setClipboardData("com.quatalor.triggerautofill", "");
        }
    }

    public boolean isNativeAutofill() {
        return this.nativeAutofill;
    }

    /**
     * Saved-state values are read first, and then any non-null intent overwrites every string
     * field. An extra missing from the intent therefore becomes null even if it was saved. Native
     * autofill is changed only when its key is actually present. On a fresh start with no saved
     * state, the profile store is soft-cleared first.
     */
    private void extractSDKData(Bundle savedInstanceState) {
        //get extra data
        Intent intent = getIntent();
        //Getting Data form Bundle
        if (savedInstanceState != null) {
            mFields = savedInstanceState.getString(EXTRA_KEY_FIELDS);
            mDevKey = savedInstanceState.getString(EXTRA_KEY_DEV_KEY);
            mSecretKey = savedInstanceState.getString(EXTRA_KEY_SECRET_KEY);
            mPackageName = savedInstanceState.getString(EXTRA_KEY_SDK_PACKAGE);
            mSDKVersion = savedInstanceState.getString(EXTRA_KEY_VERSION);
            mAdditionalInfo = savedInstanceState.getString(EXTRA_KEY_ADDITONAL_INFO);
            if (savedInstanceState.containsKey(EXTRA_KEY_NATIVE_AUTOFILL)) {
                this.nativeAutofill = savedInstanceState.getBoolean(EXTRA_KEY_NATIVE_AUTOFILL, false);
            }
        } else {
            profileStore.softClear();//for first time visit we reset the old data
        }
        //Getting Data form Intent
        if (null != intent) {
            mFields = intent.getStringExtra(EXTRA_KEY_FIELDS);
            mDevKey = intent.getStringExtra(EXTRA_KEY_DEV_KEY);
            mSecretKey = intent.getStringExtra(EXTRA_KEY_SECRET_KEY);
            mPackageName = intent.getStringExtra(EXTRA_KEY_SDK_PACKAGE);
            mSDKVersion = intent.getStringExtra(EXTRA_KEY_VERSION);
            mAdditionalInfo = intent.getStringExtra(EXTRA_KEY_ADDITONAL_INFO);
            if (intent.hasExtra(EXTRA_KEY_NATIVE_AUTOFILL)) {
                this.nativeAutofill = intent.getBooleanExtra(EXTRA_KEY_NATIVE_AUTOFILL, false);
            }
        }
        //initialize analytics service with correct package
        if (mDevKey != null) {
            // The package name is given both to the builder and to the service instance it
            // returns.
            FillrAnalyticsService service = FillrAnalyticsServiceBuilder.build(mDevKey, mPackageName);
            service.setPackageName(mPackageName);
            try {
                // getString throws JSONException when "sdk_analytics_user_id" is absent; that is
                // reported and the client ID is left unchanged. An empty ID is never applied, nor
                // is any without additional info.
                String clientId = mAdditionalInfo != null ? new JSONObject(mAdditionalInfo).getString("sdk_analytics_user_id") : "";
                if (!clientId.equals("")) {
                    service.setClientID(clientId);
                }
            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
            }
        }
    }

    public abstract void showTourDialog(DialogInterface.OnDismissListener listener);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEY_FIELDS, mFields);
        outState.putString(EXTRA_KEY_DEV_KEY, mDevKey);
        outState.putString(EXTRA_KEY_SECRET_KEY, mSecretKey);
        outState.putString(EXTRA_KEY_SDK_PACKAGE, mPackageName);
        outState.putString(EXTRA_KEY_VERSION, mSDKVersion);
        outState.putString(EXTRA_KEY_ADDITONAL_INFO, mAdditionalInfo);
        outState.putBoolean(EXTRA_KEY_NATIVE_AUTOFILL, nativeAutofill);
    }

    public String getSDKPackageReferrerName() {
        return mPackageName;
    }

    @Override
    public void onMenuToggled() {

    }

    /**
     * Mirrors the first branch of onBackStackChanged. When the approve fragment is visible, it
     * redraws its processed elements, and with an empty back stack it also brings back the Fill
     * button and the default approve screen.
     */
    private void refreshViewOnActivityResult() {
        Fragment fragment = fragmentManager.findFragmentByTag("fillrApproveTag");
        if (fragment instanceof FillrFormApproveFragment)
            if (fragment.isVisible()) {
                FillrFormApproveFragment approveFragment = (FillrFormApproveFragment) fragment;
                approveFragment.showProcessedElements();
                int backStackCount = fragmentManager.getBackStackEntryCount();
                if (backStackCount == 0) {
                    showFillButton();
                    approveFragment.setDefaultApproveScreen();
                }
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        // Applies the bottom_up/bottom_down transition pair each time the activity resumes.
        overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
        showGDPRDialog();
    }

    /**
     * The dialog appears only while the policy is unread and the resource flag is on. The 600 ms
     * delay lets the screen finish appearing before the dialog is shown.
     */
    private void showGDPRDialog() {
        if (!PrivacyPolicyDialog.isPrivacyPolicyAsRead(this)) {
            if (getResources().getBoolean(R.bool.gdpr_dialog)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        privacyPolicyDialog.showDialogForPrivacyPolicy(FillrBaseFormApproveActivity.this, dialogClickListener);
                    }
                }, 600);
            }
        }
    }

    /**
     * Accepting turns tracking on and records the policy as read, so showGDPRDialog will not show
     * it again. Declining closes the activity, and any other button does nothing.
     */
    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,
                            int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    FillrAnalyticsServiceBuilder.build(mDevKey).setTrackingDisabled(false);
                    PrivacyPolicyDialog.markedPrivacyPolicyAsRead(FillrBaseFormApproveActivity.this);
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
            }
        }
    };

    /**
     * Next starts disabled and invisible until showNextButton reveals it, and Fill starts disabled
     * until enableActionButtons(true). Clearing the transformation method makes the labels appear
     * exactly as set, with no case change.
     */
    private void setupActionButtons() {
        cancelButton.setOnClickListener(onCancel);
        cancelButton.setTransformationMethod(null);
        nextButton.setOnClickListener(onNext);
        nextButton.setEnabled(false);
        nextButton.setTransformationMethod(null);
        nextButton.setVisibility(View.INVISIBLE);
        fillButton = findViewById(R.id.fill_view_fill_button);
        fillButton.setOnClickListener(onFillClicked);
        fillButton.setEnabled(false);
    }

    /*
     * Starts the sign-up process: hides the spinner and cancel button,
     * marks the user as first time user and shows the PIN fragment.
     * */
    private void startSignUpFlow() {
        mProgressIndicator.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        mbFirstTimeUser = true;
        signUpAndFillFlow();

    }

    /**
     * Signup flow and fill flow share the PIN fragment
     */
    private void signUpAndFillFlow() {
        // frontView is hidden first; replaceFragment makes it visible again because the target
        // container is frontViewFrame. If the transaction is skipped, for example while paused,
        // the card stays hidden.
        frontView.setVisibility(View.GONE);
        this.replaceFragment(new FillrPinFragment(), "FillrPinFragment", R.id.frontViewFrame);
    }

    /**
     * The dialog cannot be cancelled, so its single button, which cancels and closes the process,
     * is the only way out.
     */
    private void showFailedRequestDialog() {
        DialogUtil.showGenericDialogNonCancellable(this, getString(R.string.failed_fill_dialog_title),
                getString(R.string.failed_fill_dialog_body), getString(R.string.failed_fill_dialog_pos), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAndCloseProcess();
                    }
                });
    }

    /**
     * Sends the cancel analytics event and the cancel performance report, then finishes with
     * RESULT_CANCELED. In native autofill mode, the overridden finish sets the result again.
     */
    public void cancelAndCloseProcess() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        event.setCategory("Populate");
        event.setAction("Fill Cancelled");
        event.setEmbeddedSdkVersion("10.5.0");
        FillrAnalyticsServiceBuilder.build(mDevKey).sendEvent(this, event);

        setResult(RESULT_CANCELED);
        sendCancelPerformance();
        finish();
    }


    public void setFirstTimeUser(boolean isFirstTime) {
        mbFirstTimeUser = isFirstTime;
    }

    public boolean isFirstTimeUser() {
        return mbFirstTimeUser;
    }

    /**
     * Adds one more global layout listener on each call. showPinAndDoFill calls this, so every
     * time it runs the number of listeners resizing the card grows by one.
     */
    protected void setGlobalListener() {

        //monitor layout changes
        final View activityRootView = findViewById(R.id.act_layout_container);

        if (activityRootView != null) {
            ViewTreeObserver treeObserver = activityRootView.getViewTreeObserver();
            //Listener for global layout and also act on different screen size orientation as well

            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        if (activityRootView.getRootView() != null) {
                            // Measures how much of the root view is covered, using its height
                            // minus the visible display frame. For example, with a 2000 px root
                            // and a visible frame from 0 to 1100, the difference is 900, which is
                            // above 2000/4 = 500, so the card is centred.
                            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                            /*
                             * if more than a quarter of the screen, its probably a keyboard...
                             */
                            if (heightDiff > activityRootView.getRootView().getHeight() / 4) {
                                // Both branches give the card the same 512 by 780 dp size,
                                // converted to pixels; only its placement changes, centred while
                                // the keyboard is up and bottom-aligned otherwise.
                                RelativeLayout.LayoutParams params = new
                                        RelativeLayout.LayoutParams((int) HelperFunctions.dp2px(getResources(), 512), (int) HelperFunctions.dp2px(getResources(), 780));
                                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                if (mSecondaryRootView != null) {
                                    mSecondaryRootView.setLayoutParams(params);
                                }
                            } else {
                                RelativeLayout.LayoutParams params = new
                                        RelativeLayout.LayoutParams((int) HelperFunctions.dp2px(getResources(), 512), (int) HelperFunctions.dp2px(getResources(), 780));
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                params.setMargins(0, 0, 0, 0);
                                if (mSecondaryRootView != null) {
                                    mSecondaryRootView.setLayoutParams(params);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorReportHandler.reportException(e);
                    }
                }

            });
        }
    }

    /**
     * Updates the approve screen header with new title text
     *
     * @param message
     */
    public void setHeaderTitle(String message) {
        fillViewTitle.setText(message);
        // Flips the ViewFlipper forward only when the title is not already showing, so repeated
        // calls leave the title visible.
        if (titleViewFlipper.getCurrentView() != fillViewTitle) {
            titleViewFlipper.showNext();
        }
    }

    /**
     * Does nothing until the profile store exists. Otherwise it loads the profile, places the
     * approve fragment with the tag that sendRequestProcessFields searches for, and then asks that
     * fragment to start processing. With auto-load, the front card is hidden directly instead of
     * animated.
     */
    public void loadFillView(boolean isAutoLoad) {
        if (profileStore != null) {
            profileStore.load();
            //make cancel button visible
            cancelButton.setVisibility(View.VISIBLE);
            if (isAutoLoad) {
                frontView.setVisibility(View.GONE);
            }
            replaceFragment(getApproveFragment(true), "fillrApproveTag",
                    R.id.fragment_container);
            sendRequestProcessFields();
        }
    }


    @Override
    public boolean isActive() {
        return mIsActive;
    }

    public String getFields() {
        return mFields;
    }

    public String getDevKey() {
        return this.mDevKey;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
    }

    @Override
    protected void setActionbarColor(BaseFragment fragment) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check prevents a second registration, which EventBus would reject; onStop
        // unregisters, so events arrive only between onStart and onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handled on the main thread because it changes views and fragments. Only the exact string
     * "SchemaDownloaded" opens the fill view; any other string posted to the bus is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(String event) {
        if (event.equals("SchemaDownloaded")) {
            this.loadFillView(true);
        }
    }

    @Override
    public boolean shouldShowSignUp() {
        return true;
    }

    @Override
    public void onConsumerAPIError(int requestCode, APIEndpoint apiEndpoint, ConsumerClientException error) {
        super.onConsumerAPIError(requestCode, apiEndpoint, error);
        // A mappings error with response code 450 shows the field-detection dialog with the
        // server's message. A 401 shows the unauthorised dialog. Every other case, including other
        // request codes and a null error, shows the generic failure dialog. All three dialogs end
        // by cancelling and closing.
        if (requestCode == REQUEST_MAPPINGS_CODE && null != error && error.getResponseCode() == 450) {
            errorDialog(FillrMappingsHelper.getErrorMessage(Arrays.asList(error.getMessage()), this));
        } else if (requestCode == REQUEST_MAPPINGS_CODE && null != error && error.getResponseCode() == 401) {
            showUnauthorisedError();
        } else {
            // show the error dialog
            showFailedRequestDialog();
        }
    }

    public void errorDialog(String errorMessage) {
        DialogUtil.showGenericDialog(this, getString(R.string.field_detection_error_title), errorMessage,
                getString(R.string.no_form_detected_btn_text), onNoFieldsDetectedClicked, false);
    }
    DialogInterface.OnClickListener onNoFieldsDetectedClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelAndCloseProcess();
        }
    };

    private void showUnauthorisedError() {
        DialogUtil.showFillDialog(this, getString(R.string.unauth_dialog_title),
                getString(R.string.unauth_dialog_body),
                getString(R.string.unauth_dialog_pos),
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAndCloseProcess();
                    }
                }, null, null);
    }

    /**
     * Mapping replies with any other type or request code are left to the superclass.
     */
    @Override
    public void onConsumerAPIData(int requestCode, APIEndpoint apiEndpoint, ModelBase response) {
        super.onConsumerAPIData(requestCode, apiEndpoint, response);
        if (REQUEST_MAPPINGS_CODE == requestCode && response instanceof FillrMappedFields) {
            FillrMappedFields mappedFields = (FillrMappedFields) response;
            mappingProcessor = new FillrMappingProcessor(this, mappedFields);
            // Nanoseconds are converted to milliseconds; for example, a start 250,000,000 ns
            // before the reply gives 250.0. A cached reply replaces this with
            // CACHED_MAPPING_REQUEST.
            mMappingRequestElapsedTime = (System.nanoTime() - startTime) / 1E6;
            if (mappedFields.isCachedResponse()) {
                mMappingRequestElapsedTime = CACHED_MAPPING_REQUEST;
            }
            // The listener is called only when the processor has fields with data, so an empty
            // mapping result never reaches it.
            if (mFieldDownloadListner != null && mappingProcessor.getFieldsWithData() != null) {
                mFieldDownloadListner.onFieldsReceived(mappingProcessor);
            }

        }
    }

    /**
     * Requests the field mappings from the server
     *
     * @param fieldDownloadListener notified with the mapping processor once the mappings are received
     */
    public void getMappedFieds(FieldsRequestedListener fieldDownloadListener) {
        //get the data from the server
        sendRequesToGetFields(getFields(), fieldDownloadListener);
    }

    /**
     * Gets mapped fields
     *
     * @return map with field information
     */
    public Map<String, FillrMappedField> getMappedFields() {
        // Needs a mapping reply first; before onConsumerAPIData sets the processor, this call and
        // getMappingInfo fail with a NullPointerException.
        return mappingProcessor.getFieldNamespaces();
    }

    public JSONObject getMappingInfo() {
        return mappingProcessor.getMappingInfo();
    }

    public FillrFormApproveFragment getApproveFragment() {
        return getApproveFragment(false);
    }

    public abstract FillrFormApproveFragment getApproveFragment(boolean fillViewIntialized);

    /**
     * With a stored PIN, the fill view opens straight away and the schema download service starts;
     * the fill view is loaded again when the SchemaDownloaded event arrives. Without one, the
     * approve fragment is placed underneath and the PIN fragment is shown on the front card over
     * it.
     */
    public void showPinAndDoFill() {
        if (null != profileStore && profileStore.loadStoredPin()) {
            loadFillView(true);
            Intent dataIntent = new Intent(this, DownloadSchemaService.class);
            this.startService(dataIntent);
        } else {
            FillrFormApproveFragment fillrFormApproveFragment = getApproveFragment();
            replaceFragment(fillrFormApproveFragment, "fillrApproveTag",
                    R.id.fragment_container);
            pinFragment = new FillrPinFragment();
            this.replaceFragment(pinFragment, "FillrPinFragment", R.id.frontViewFrame);
        }
        setGlobalListener();
    }

    /**
     * Asks the PIN fragment to show the fill view and makes the cancel button visible
     */
    public void showFillrFormApproveFragment() {
        // Falls back to the support fragment manager in case this runs before initActivity has set
        // the field.
        if (null == fragmentManager) {
            fragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = fragmentManager.findFragmentByTag("FillrPinFragment");
        if (fragment instanceof FillrPinFragment) {
            ((FillrPinFragment) fragment).showFillView();
        }
        if (null != cancelButton) {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    public void showStartingView() {
        // The PIN flow needs both a PIN and a completed sign-up; if either is missing, the sign-up
        // flow starts and its analytics event is sent.
        if (preferenceStore.hasPinSetup() && preferenceStore.isSignUpCompleted()) {
            showPinAndDoFill();
        } else {
            logSignUpAnalytics();
            startSignUpFlow();
        }
    }

    public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int containerId) {
        replaceFragment(fragment, tag, containerId, false);
    }

    public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int containerId, boolean animated) {
        // Skipped, with only a log message, while paused, before initActivity, or when the
        // fragment or tag is null; in that case currentFragment keeps its old value.
        if (isActive() && null != fragment && tag != null && fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Custom animations apply only to operations added after them.
            if (animated) {
                // The custom animations are set before replace, because they apply only to
                // operations added to the transaction after them.
                fragmentTransaction.setCustomAnimations(R.anim.com_quatalor_in_from_left_frag, R.anim.com_quatalor_out_to_right_frag);
            }
            fragmentTransaction.replace(containerId, fragment, tag);
            currentFragment = fragment;
            // Showing anything in the front card's frame makes the card visible again, undoing an
            // earlier GONE.
            if (containerId == R.id.frontViewFrame) {
                frontView.setVisibility(View.VISIBLE);
            }
            fragmentTransaction.commit();
        } else {
            FS.log_e(FillrBaseFormApproveActivity.class.getName(), "Could not load fragment");
        }
    }

    @Override
    public void finish() {
        // The result is set here only in native autofill mode: RESULT_OK with the reply intent
        // when one exists, otherwise RESULT_CANCELED. Outside that mode, any result set before the
        // call is kept.
        if (isNativeAutofill()) {
            if (mReplyIntent != null) {
                setResult(RESULT_OK, mReplyIntent);
            } else {
                setResult(RESULT_CANCELED);
            }
        }
        super.finish();
    }

    private boolean isFragmentVisible(Fragment fragment) {
        return fragment != null && fragment.isVisible();
    }

    /**
     * When the approve fragment is visible, its processed elements are redrawn, and an empty back
     * stack also restores the Fill button and the default screen. Otherwise, if the top entry's
     * name is the tag of a sign-up fragment, the nav bar and Next button are shown. The entry-name
     * lookup works because animateFragments names entries after their tags.
     */
    @Override
    public void onBackStackChanged() {
        Fragment fragment = fragmentManager.findFragmentByTag("fillrApproveTag");
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (fragment != null && fragment.isVisible()) {
            if (fragment instanceof FillrFormApproveFragment) {
                FillrFormApproveFragment approveFragment = (FillrFormApproveFragment) fragment;
                approveFragment.showProcessedElements();
                int backStackCount2 = fragmentManager.getBackStackEntryCount();
                if (backStackCount2 == 0) {
                    showFillButton();
                    approveFragment.setDefaultApproveScreen();
                }
            }
        } else {
            if (backStackCount > 0) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backStackCount - 1);
                if (entry != null) {
                    String entryTag = entry.getName();
                    if (fragmentManager.findFragmentByTag(entryTag) instanceof FillrSignUpFragment) {
                        showNavBar();
                        showNextButton();
                    }
                }
            }
        }
    }

    /**
     * Without a listener or fields JSON nothing is sent, and the stored listener stays unchanged.
     * startTime is recorded just before the call, so the measured time covers only the request
     * itself.
     */
    private void sendRequesToGetFields(String fields, FieldsRequestedListener fieldDownloadListener) {
        try {
            if (null != fieldDownloadListener && null != fields) {
                mFieldDownloadListner = fieldDownloadListener;
                JSONObject requestPayload = new FillrMappingPayloadBuilder(this, fields)
                        .setSchemaVersion(HelperFunctions.getSchemaVersion(this))
                        .setDevKey(mDevKey).setSecretKey(mSecretKey)
                        .setWhitelistDisabled(false)
                        .setMappingFlow(FillrMappedFields.MappingsFlow.FILL)
                        .buildJson();
                startTime = System.nanoTime();
                repository.getMappingFields("getting mapping data", REQUEST_MAPPINGS_CODE, requestPayload, this);
            }
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }
    }

    public void sendRequestProcessFields() {
        if (null == fragmentManager) {
            fragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = fragmentManager.findFragmentByTag("fillrApproveTag");
        if (fragment instanceof FillrFormApproveFragment) {
            ((FillrFormApproveFragment) fragment).startProcess();
        }
    }

    public void sendCancelPerformance() {
        sendPerformance(false, null);
    }

    public void sendFillPerformance(Map<String, String> payload) {
        sendPerformance(true, payload);

    }

    /**
     * Reports only after a mappings reply that carries a fill ID. The elapsed time is attached
     * only when positive, so cached replies (-1) and replies never timed (0) send no time. A
     * cancel sends a null payload.
     */
    private void sendPerformance(boolean filled, Map<String, String> payload) {
        if (mappingProcessor != null && mappingProcessor.getFillId() != null) {
            Intent intent = new Intent(this, PerformanceStatsService.class);
            if (mMappingRequestElapsedTime > 0) {
                intent.putExtra("PerformanceStatsServiceElapsedTime", mMappingRequestElapsedTime);
            }
            intent.putExtra("PerformanceStatsServiceFillID", mappingProcessor.getFillId());
            intent.putExtra("PerformanceStatsServiceFilled", filled);
            intent.putExtra("PerformanceStatsServicePayload", (Serializable) payload);
            startService(intent);
        }
    }

    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * We need to enable or disable button through out the flow of signup to fill.
     *
     * @param enabled
     */
    public void enableActionButtons(boolean enabled) {
        // Each button is null-checked because this may be called before the views are looked up in
        // onInitView and setupActionButtons.
        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }
        if (fillButton != null) {
            fillButton.setEnabled(enabled);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enabled);
        }
    }

    public void setLeftButtonText(String buttonText) {
        if (cancelButton != null) {
            cancelButton.setText(buttonText);
        }

    }

    public void showNavBar() {
        mNavBar.setVisibility(View.VISIBLE);
    }

    public void showNextButton() {
        // Fill and Next swap places: this hides Fill and shows an enabled Next, while
        // showFillButton does the reverse.
        fillButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);

    }

    public void hideFillButton() {
        fillButton.setVisibility(View.INVISIBLE);
    }

    public void showFillButton() {
        fillButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        // The opposite of setHeaderTitle: if the title is showing, the flipper moves on to its
        // next child, and any leftover child still animating out is cleared.
        if (titleViewFlipper.getCurrentView() == fillViewTitle) {
            titleViewFlipper.showNext();
            titleViewFlipper.clearDisappearingChildren();
        }
    }

    private void setClipboardData(String key, String value) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The key is used as the clip's label and the value as its text.
        ClipData autofilTrigger = ClipData.newPlainText(key, value);
        if (clipboard != null) {
            clipboard.setPrimaryClip(autofilTrigger);
        }

    }

    public String getDomain() {
        // Returns an empty string until a mappings reply has created the processor.
        return mappingProcessor != null ? mappingProcessor.getDomain() : "";
    }

    /**
     * Check if at least one fragment is visible
     */
    private boolean checkFragmentVisibility(Fragment... fragments) {
        // Returns true at the first visible fragment; a null array, an empty array or only null
        // entries give false.
        boolean isVisible = false;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                isVisible = isFragmentVisible(fragment);
                if (isVisible) {
                    break;
                }
            }
        }
        return isVisible;
    }

    /**
     * Either Select and show fill View or Cancel and close process
     * 1. If the array selection is visible, go back to the default approve screen
     * 2. Otherwise move to the previous step, or cancel if there is no approve fragment
     */
    public void selectAndShowFillView() {
        Fragment selectionFragment = fragmentManager.findFragmentByTag("ArraySelection2FragmentTag");
        Fragment approveFragment = fragmentManager.findFragmentByTag("fillrApproveTag");
        // With the array selection visible, a null selection is passed to the approve fragment,
        // which is then reset to its default screen, and Fill is shown again.
        if (checkFragmentVisibility(selectionFragment) && approveFragment instanceof FillrFormApproveFragment) {
            FillrFormApproveFragment fragment = (FillrFormApproveFragment) approveFragment;
            fragment.userSelectedArray(null);
            fragment.showProcessedElements();
            fragment.setDefaultApproveScreen();
            showFillButton();
        } else {
            // This checks the protected field, not the fragment found by tag, so the fallback is
            // cancelling the whole process whenever that field has not been set.
            if (this.approveFragment != null) {
                this.approveFragment.movePrevious();
            } else {
                cancelAndCloseProcess();
            }
        }
    }

    /**
     * Called once the mapping processor has been built from a server reply that has fields with
     * data.
     */
    public interface FieldsRequestedListener {
        void onFieldsReceived(FillrMappingProcessor processor);
    }
}
