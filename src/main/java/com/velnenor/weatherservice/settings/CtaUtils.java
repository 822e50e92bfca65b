/*
 * Answers two questions about the CTA setting: whether the package named by mCtaPkgName is
 * installed, and whether one client's stored preferences permit data use. Both are stateless
 * static checks, and the second reads Settings keys from that client's shared preferences.
 */
package com.velnenor.weatherservice.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.velnenor.weatherservice.utils.ServiceUtils;

import java.util.UUID;

public class CtaUtils {
    private static final boolean TEST_CTA = false;
    public static final String mCtaPkgName = "com.velnenor.cta";

    /**
     * Check if Cta is installed
     */
    public static boolean isCtaPackageInstalled(Context context) {
        boolean isCtaInstalled = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // getPackageInfo throws NameNotFoundException when the package is absent, so
                // reaching the next line means it is installed; a null PackageManager also yields
                // false.
                packageManager.getPackageInfo(mCtaPkgName, 0);
                isCtaInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return isCtaInstalled;
    }

    /**
     * Check if data is allowed
     */
    public static boolean isDataAllowed(Context context, UUID clientId) {
        final SharedPreferences settings = ServiceUtils.getSettingsSharedPreference(context,
                clientId);

        // Data is allowed unless the client is marked as CTA: a ctaState of 0 (unset) or 1 gives
        // true, while 2 gives true only when dataAllowed is 2.
        return settings.getInt(Settings.KEY_CTA, Settings.VALUE_NOT_SET)
                != Settings.VALUE_CTA_IS_CTA
                || (settings.getInt(Settings.KEY_DATA_ALLOWED, Settings.VALUE_NOT_SET)
                        == Settings.VALUE_DATA_ALLOWED);
    }
}
