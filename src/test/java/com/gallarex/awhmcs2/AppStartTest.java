/*
 * Checks that the running application is the class from the manifest, that LoginActivity launches,
 * and that its screen shows a profile named "Demo".
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gallarex.awhmcs2.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A1: the application from the manifest and LoginActivity start, and the profile list shows. */
public class AppStartTest extends AppTest {

    @Test
    public void a1_startShowsTheDemoProfile() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof aGALLAREX);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The main looper is idled so work posted during start-up runs before the screen's text is
        // read.
        idle();
        String screen = texts(login.getWindow().getDecorView());
        System.out.println("LoginActivity shows:\n" + screen);
        assertTrue(screen.contains("Demo"));
    }
}
