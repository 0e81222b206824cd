/*
 * Follows an external view link through the app's chain of activities. Robolectric records started
 * intents instead of launching them, so each activity is built by hand with the intent the one
 * before it started. The chain runs from OutSideToMainActivityTranslatorActivity through
 * ToMainActivityAndOtherTranslatorActivity to MainActivity, which then starts the game activity
 * once main-looper time passes.
 */
package com.selletor.ebook.reader.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.common.StoreBackend;
import com.selletor.ebook.reader.game.StandInGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OutSideToMainActivityTranslatorActivityTest {
    @Test
    public void wrappedGameLinkReachesTheGameThroughMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // The inner game link sits percent-encoded in the uri query parameter of the outer link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com-tsba-tsba01a://?uri=com-access-game%3A%2F%2F0"));
        Robolectric.buildActivity(OutSideToMainActivityTranslatorActivity.class, link).setup();
        // getNextStartedActivity takes the next recorded intent off the queue, so it is read
        // before the next activity in the chain is built.
        Intent toMain = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, toMain).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, main).setup();
        // The game is started only after time has passed, so the paused main looper is run through
        // three seconds of queued tasks first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(StandInGameActivity.class.getName(), game.getComponent().getClassName());
        // with an account stored by an earlier test, the start runs the list update: it must not run on
        StoreBackend.awaitIdle((PBApplication) app);
    }
}
