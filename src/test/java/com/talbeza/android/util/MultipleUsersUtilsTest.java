/*
 * Checks that MultipleUsersUtils.isOwnerUser is true for Robolectric's default user. It must turn
 * false once the shadow UserManager reports that the current user is not the system user.
 */
package com.talbeza.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultipleUsersUtilsTest {
    @Test
    public void onlyTheOwnerUserIsTheOwner() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(MultipleUsersUtils.isOwnerUser(context));

        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE)).setIsSystemUser(false);
        assertFalse(MultipleUsersUtils.isOwnerUser(context));
    }
}
