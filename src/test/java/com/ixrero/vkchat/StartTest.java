/*
 * Builds the launcher activity without signing in first and checks that it hands off at once: the
 * next started activity is SignupActivity, and the launcher itself is finishing.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixrero.vkchat.activity.DialogListActivity;
import com.ixrero.vkchat.activity.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutAccountOpensSignup() throws Exception {
        Screens.preload();
        // setup() runs the launcher's lifecycle up to resume, and the hand-off to sign-up has
        // already happened by then.
        DialogListActivity launcher = Robolectric.buildActivity(DialogListActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
