/*
 * Plays a game's part end to end. It starts the account server and opens a plain Activity as the
 * game, then calls RentaDexManager.login and builds the SDK's login screen from the Intent that
 * call started. It clicks one-tap register and waits for the listener to report. Last it prints
 * the device identifier and stops the server.
 */
package com.rentadex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pribetra.plugin.identifier.IdentifierResolver;
import com.rentadex.sdk.R;
import com.rentadex.sdk.RentaDexActivity;
import com.rentadex.sdk.RentaDexManager;
import com.rentadex.stubs.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// A game's use of the SDK, run under Robolectric (the Android host here): mvn -B -q test -Dtest=GameExample
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Set by the login listener and read by the wait loop, which stops as soon as it turns true.
     */
    private volatile boolean loggedIn = false;

    @Test
    public void run() throws Exception {
        AccountServer server = new AccountServer();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        RentaDexManager.login(game, server.getUrl(), (code, msg, data) -> {
            System.out.println("login result " + code + " " + msg + ": user id " + data.userId + ", session id " + data.sessionId);
            loggedIn = true;
        });
        // The SDK's login Activity, as the game's call started it; the player taps one-tap register.
        Activity login = Robolectric.buildActivity(RentaDexActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.rentadex_login_text_fast_register).performClick();
        // Waits up to about five seconds, idling the main looper each round so the HTTP result
        // posted there can reach the listener.
        for (int i = 0; i < 500 && !loggedIn; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("device identifier: " + IdentifierResolver.getIdentifier(game, false));
        server.stop();
    }
}
