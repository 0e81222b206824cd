package com.talbeza.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.UserManager;

import com.selletor.ebook.reader.common.SLIM;

public final class MultipleUsersUtils {
    /**
     * From SDK 23 the platform tells whether the process runs as the system (owner) user; below
     * that, the match is exact, so dataDir plus "/" must equal the constant character for character.
     */
    public static boolean isOwnerUser(Context c) {
        ApplicationInfo dataInfo = c.getApplicationInfo();
        // The expected data directory of the main user differs depending on the Android version.
        String dataPath = dataInfo.dataDir + "/"; // ** must end with "/" **
        // SDK 23 is Android 6.0; from that level on, the user manager answers for the process's user.
        if (Build.VERSION.SDK_INT >= 23) {
            return ((UserManager) c.getSystemService(Context.USER_SERVICE)).isSystemUser();
        } else {
            return dataPath.equals(SLIM.APPLICATION_DATA_DIR);
        }
    }

}
