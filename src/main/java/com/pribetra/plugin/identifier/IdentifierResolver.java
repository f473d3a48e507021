/*
 * Resolves one device identifier per process and caches it in a static field, trying the telephony
 * device ID, then the Wi-Fi MAC address, then the secure Android ID setting. Each source's readId
 * turns a refused permission or a null or empty value into IdentifierException, which
 * getIdentifier catches to move on to the next source. If every source fails, getIdentifier throws
 * and nothing is cached, so a later call tries all sources again.
 */
package com.pribetra.plugin.identifier;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pribetra.plugin.exception.IdentifierException;

public class IdentifierResolver {
    /**
     * Volatile so the unlocked first read in getIdentifier sees a value fully published by another
     * thread.
     */
    private static volatile String cachedId;

    // Lazily resolves the identifier once, trying each source in turn until one yields a value.
    public static String getIdentifier(Context context, boolean middleware) throws IdentifierException {
        String id = cachedId;
        if (id == null) {
            synchronized (IdentifierResolver.class) {
                // Re-read under the lock so two threads that both saw null do not both run the
                // sources.
                id = cachedId;
                if (id == null) {
                    for (IdSource source : IdSource.all()) {
                        try {
                            // readId either returns a non-empty string or throws, so a successful
                            // read caches a usable value.
                            id = source.readId(context);
                            cachedId = id;
                        } catch (IdentifierException ex) {
                            id = null;
                        }
                        if (id != null) {
                            return id;
                        }
                    }
                    // Reached only when all three sources threw; cachedId stays null.
                    throw new IdentifierException();
                }
            }
        }
        return id;
    }

    private static void requirePermission(Context context, String permission) {
        // Checks the app's own package grant before touching the service, so a denial surfaces as
        // SecurityException, which readId catches.
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission " + permission + " is required");
    }

    // The sources of a device identifier, in the order they are tried.
    enum IdSource {
        TELEPHONY {
            String read(Context context) {
                requirePermission(context, Manifest.permission.READ_PHONE_STATE);
                return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        },
        WIFI_MAC {
            String read(Context context) {
                requirePermission(context, Manifest.permission.ACCESS_WIFI_STATE);
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                return wifi.getConnectionInfo().getMacAddress();
            }
        },
        ANDROID_ID {
            String read(Context context) {
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        };

        abstract String read(Context context);

        static IdSource[] all() {
            // values() keeps declaration order, which is the order getIdentifier tries the
            // sources.
            return values();
        }

        // A refused permission or a null or empty value yields nothing.
        String readId(Context context) throws IdentifierException {
            try {
                String id = read(context);
                // Both null and "" count as no value and fall through to IdentifierException.
                if (id != null && !id.isEmpty())
                    return id;
            } catch (SecurityException ignored) {
            }
            throw new IdentifierException();
        }
    }
}
