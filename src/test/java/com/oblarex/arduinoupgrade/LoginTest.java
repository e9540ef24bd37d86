/*
 * End-to-end checks of sign-in against the portal, using StandIns to fill and submit
 * LoginActivity. They cover four cases: a signed-out start is sent to LoginActivity; a right
 * password stores the profile and opens MainActivity; a wrong password leaves the login screen
 * open with the portal's message; and MainActivity keeps its log, console text and console
 * visibility when recreated.
 */
package com.oblarex.arduinoupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void signedOutUserIsSentToLogin() {
        // As on a device, an activity that finishes in onCreate goes no further.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Only create is run; MainActivity finishes there when no logged_in flag is stored.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rightPasswordStoresProfileAndOpensMain() {
        LoginActivity login = StandIns.signIn("admin", "yun-admin");
        // doLogin answers from its own thread, so the test polls until the activity finishes.
        assertTrue(StandIns.waitFor(login::isFinishing));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences shp = login.getSharedPreferences("login", Context.MODE_PRIVATE);
        assertTrue(shp.getBoolean("logged_in", false));
        assertEquals("Ada", shp.getString("firstname", null));
        assertEquals(9, shp.getInt("level", 0));
        // The intent that LoginActivity started is handed to MainActivity, as the system would do.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Status: Disconnected", ((TextView) main.findViewById(R.id.txtYunStatus)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsPortalMessage() {
        LoginActivity login = StandIns.signIn("admin", "wrong");
        // The toast is posted through runOnUiThread, so the test waits for it to appear.
        assertTrue(StandIns.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        // Nothing is stored and the screen stays open for another try.
        assertTrue(!login.isFinishing());
        assertTrue(!login.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("logged_in", false));
    }

    @Test
    public void stateIsKeptAcrossRecreate() {
        // A full sign-in first, so that the MainActivity built next passes its logged_in check.
        assertTrue(StandIns.waitFor(StandIns.signIn("user", "yun-user")::isFinishing));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((TextView) main.findViewById(R.id.txtLastLog)).setText("Server not found");
        main.addLogText("hello\n");
        main.toggleConsole(null);
        // recreate destroys and rebuilds the activity through saved instance state; each assertion
        // checks that one piece survived.
        main = controller.recreate().get();
        assertEquals("Server not found", ((TextView) main.findViewById(R.id.txtLastLog)).getText().toString());
        assertEquals("hello\n", ((EditText) main.findViewById(R.id.editConsole)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlConsole).getVisibility());
    }
}
