package com.rentadex.sdk.fragment;

import android.app.Fragment;

/**
 * The screen that the login view's forgot-password link puts in the container.
 */
public class ResetPasswordViewFragment extends Fragment {
}
