package com.quatalor.browsersdk.fragments;

/**
 * The sign-up step; in the embedded screens sign-up is the skip / create-PIN dialog, so this step adds nothing.
 */
public class FillrSignUpFragment extends FillrBSDKBaseFragment {
}
