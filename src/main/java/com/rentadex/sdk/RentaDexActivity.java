/*
 * Started by RentaDexManager.login; it puts a LoginViewFragment in the container, where the other
 * screens later replace it.
 */
package com.rentadex.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.rentadex.sdk.fragment.LoginViewFragment;

// The SDK's login screen: the container R.id.rentadex_activity, opened on LoginViewFragment.
public class RentaDexActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentadex_activity_layout);
        // On re-creation the fragment manager restores the fragment itself, so adding it again
        // would stack a second login view.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.rentadex_activity, new LoginViewFragment()).commit();
    }
}
