/*
 * The screen that the login view's register link puts in the container.
 */
package com.rentadex.sdk.fragment;

import android.app.Fragment;

public class RegisterViewFragment extends Fragment {
}
