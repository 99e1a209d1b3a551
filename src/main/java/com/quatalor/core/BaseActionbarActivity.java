package com.quatalor.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.apiclientv2.Repository;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.fullstory.FS;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Serves as the base activity for all actionbar activies
 * This also implements a clickable action bar
 */
public abstract class BaseActionbarActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, ConsumerAPIClientListener {

    private static final String TAG = "com.quatalor";

    protected AppPreferenceStore preferenceStore = null;

    protected GoogleApiClient mGoogleApiClient = null;
    /**
     * True from onCreate, onResume and onActivityResult, false after onPause. onBeforeAPICallback
     * and FETutorialDefault.showTour read this flag.
     */
    protected boolean mbIsActive = false;
    protected FragmentManager fragmentManager = null;
    protected ActionBar mActionbar = null;
    protected TextView txtTitle = null;
    protected ImageView imgLogo = null;
    protected ImageButton imbButton = null;
    protected Repository repository = null;
    protected FillrAnalyticsService mAnalytics = null;

    public AppPreferenceStore getAppPreferenceStore() {
        return preferenceStore;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public boolean isActive() {
        return mbIsActive;
    }

    public abstract void onInitView(final Bundle savedInstanceState);

    protected abstract void setActionbarColor(BaseFragment _fragment);

    /**
     * This mechanism is to set the email and profile image in the action menu
     */
    public abstract void setMenuProfileImage();

    public void setMenuSubTitle() {}

    /**
     * This mechanism is launch the correct interface when tapping on the menu button
     */
    public abstract void onMenuToggled();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, so the flag is set here too. Callbacks arriving
        // in that gap are then still accepted.
        mbIsActive = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onInitView, so API calls made during view setup see an active activity.
        mbIsActive = true;
        preferenceStore = new AppPreferenceStore(this);
        // This activity is both the context and the connection-failure listener. onDestroy
        // unregisters it.
        mGoogleApiClient = new FillrGoogleAPIClient().getClient(this, this);
        fragmentManager = getSupportFragmentManager();

        //Register the repository listener
        repository = new Repository(new ConsumerAPIClientImp(this));
        mAnalytics = FillrAnalyticsServiceBuilder.build();

        // Called last, so subclasses can use preferenceStore, fragmentManager, repository and
        // mAnalytics inside onInitView.
        onInitView(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The client is nulled after disconnecting, so getGoogleApiClient returns null after
        // destruction and a second pass skips this block.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending analytics events are flushed on every pause, not only on destroy.
        mbIsActive = false;
        if (mAnalytics != null) {
            // Flush any pending analytics events.
            mAnalytics.flushEvents(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mbIsActive = true;
    }


    @Override
    public boolean onBeforeAPICallback() {
        return mbIsActive;
    }

    @Override
    public void onConsumerAPIData(int requestID, APIEndpoint endpoint, ModelBase model) {

    }

    @Override
    public void onConsumerAPIError(int requestID, APIEndpoint endpoint, ConsumerClientException error) {
    }

    @Override
    public void onConsumerAPICallProgressStart(int requestID, String srtagename) {
        FS.log_d(TAG, srtagename);
    }

    @Override
    public void onConsumerAPICallProgressEnd(int requestID, ConsumerAPIResponse response) {
    }

    @Override
    public void onConsumerAPILog(int logLevel, String logMessage) {
        FS.log_d(TAG, logMessage);
    }

    /**
     * Convenience overload that always adds the fragment to the back stack.
     */
    public void pushFragmentOntoStack(final BaseFragment baseFragment, final String _title) {
        pushFragmentOntoStack(baseFragment, true, _title);
    }

    /**
     * Replaces the current fragment with the new fragment passed to this method.
     *
     * @param baseFragment The new fragment to be pushed onto the stack.
     * @param _title       The string used to identify the fragment.
     */
    public void replaceFragment(final BaseFragment baseFragment, final String _title) {

        // A null fragment or title is ignored: no swap and no action bar change.
        if (baseFragment == null) {
            return;
        }

        if (_title == null) {
            return;
        }

        // A missing fragmentManager silently does nothing here, whereas pushFragmentOntoStack
        // finishes the activity instead.
        if (fragmentManager != null) {
            final FragmentTransaction _transaction = fragmentManager
                    .beginTransaction();
            _transaction.replace(R.id.fragment_container, baseFragment, _title);

            // commit() is scheduled asynchronously, so the action bar colour changes before the
            // new fragment is attached.
            setActionbarColor(baseFragment);

            _transaction.commit();
        }
    }

    /**
     * Uses add rather than replace, so earlier fragments stay in the container underneath. The
     * title serves as both the fragment tag and the back-stack name.
     */
    public void pushFragmentOntoStack(final Fragment baseFragment, boolean addToBackStack, final String _title) {
        if ((baseFragment == null) || (_title == null) || (fragmentManager == null)) {

            // Something isn't getting passed through correctly.
            if (fragmentManager == null) {
                // Something bad happened! Restart
                this.finish();
                return;
            }
            return;
        }
        else {
            final FragmentTransaction _transaction = fragmentManager
                    .beginTransaction();

            _transaction.add(R.id.fragment_container, baseFragment, _title);

            if(addToBackStack) {
                _transaction.addToBackStack(_title);
            }
            _transaction.commit();
        }

    }

    /**
     * Toggles the menu when an element of the custom header is tapped
     */
    protected View.OnClickListener onMenuToggleClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onMenuToggled();
        }
    };

    /**
     * This method is called by teh child activity if the activity has been launched via an interapp
     */
    public void setLaunchedInAppActivity() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * customHeadere must contain f_menu_burger, f_txt_title, f_logo and f_menu_burger_image, and
     * the activity layout must contain fillr_settings_toolbar. Otherwise the findViewById results
     * are null and the calls below throw.
     */
    protected void setCustomActionBar(View customHeadere) {

        // set the custom layout on click listener
        RelativeLayout menu_button = (RelativeLayout) customHeadere.findViewById(R.id.f_menu_burger);
        menu_button.setOnClickListener(onMenuToggleClicked);

        txtTitle = (TextView) customHeadere.findViewById(R.id.f_txt_title);
        imgLogo = (ImageView) customHeadere.findViewById(R.id.f_logo);
        imbButton = (ImageButton) customHeadere.findViewById(R.id.f_menu_burger_image);

        imgLogo.setOnClickListener(onMenuToggleClicked);
        imbButton.setOnClickListener(onMenuToggleClicked);

        Toolbar localToolbar = (Toolbar) findViewById(com.quatalor.core.R.id.fillr_settings_toolbar);
        // The toolbar must be installed before getSupportActionBar() can return it.
        setSupportActionBar(localToolbar);

        // -- Setup the custom actionbar
        mActionbar = getSupportActionBar();

        if (mActionbar != null) {
            mActionbar.setCustomView(customHeadere);
            mActionbar.setDisplayShowCustomEnabled(true);
            mActionbar.setDisplayShowHomeEnabled(true);
            // The title is cleared so only the custom header view shows text.
            mActionbar.setTitle("");
        }
    }

    public abstract boolean shouldShowSignUp();

    /**
     * Show the logo and not the title
     */
    public void showLogo() {
    }

    /**
     * This is to make it easy to change the _title of the actionbar based on the fragment we are currently on.
     *
     * @param _title the new title; null or blank titles are ignored
     */
    public void setTitle(String _title) {
        // Null or blank titles keep the previous title.
        if (_title == null || _title.trim().isEmpty()) {
            return;
        }

        // imgLogo and txtTitle are both set in setCustomActionBar, so a null imgLogo means the
        // header has not been set up yet.
        if (imgLogo == null) {
            return;
        }

        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(_title);
        imgLogo.setVisibility(View.GONE);
    }
}
