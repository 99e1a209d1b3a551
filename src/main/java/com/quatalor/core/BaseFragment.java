package com.quatalor.core;

import androidx.fragment.app.Fragment;

/**
 * A fragment shown by the SDK's activities.
 */
public class BaseFragment extends Fragment {
}
