/*
 * The screen that the login view's modify-password link puts in the container.
 */
package com.rentadex.sdk.fragment;

import android.app.Fragment;

public class ModifyPasswordViewFragment extends Fragment {
}
