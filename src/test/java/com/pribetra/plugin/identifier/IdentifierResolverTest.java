/*
 * Checks IdentifierResolver.getIdentifier under Robolectric. The first source with a value wins
 * and is kept. When no source has a value it throws, and the next call is still free to try again.
 */
package com.pribetra.plugin.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pribetra.plugin.exception.IdentifierException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class IdentifierResolverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The resolver keeps its result in a static cachedId; clearing it by reflection stops one test
     * from seeing another test's value.
     */
    @Before
    public void clearCache() throws Exception {
        Field cachedId = IdentifierResolver.class.getDeclaredField("cachedId");
        cachedId.setAccessible(true);
        cachedId.set(null, null);
    }

    @Test
    public void firstSourceWithValueWinsAndIsCached() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("imei-1");
        assertEquals("imei-1", IdentifierResolver.getIdentifier(context, false));
        // A new device id changes nothing, because the first answer is cached.
        shadowOf(tm).setDeviceId("imei-2");
        assertEquals("imei-1", IdentifierResolver.getIdentifier(context, false));
    }

    @Test
    public void noSourceWithValueThrowsAndNextCallRetries() throws Exception {
        // With no phone permission, no MAC and ANDROID_ID set empty, no source has a value.
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(noMac);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertThrows(IdentifierException.class, () -> IdentifierResolver.getIdentifier(context, false));

        // The failure was not cached, so once ANDROID_ID has a value the next call returns it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        assertEquals("android-id", IdentifierResolver.getIdentifier(context, false));
    }
}
