/*
 * Robolectric tests that drive MainActivity's connect, disconnect, console, setting-dialog and
 * update-download paths and check the results through view text and visibility, the options menu,
 * toasts and dialogs. Each test sets up its sign-in (and, in all but one, WiFi) through StandIns
 * or InterfacesTest. Checks that depend on answers from the board poll with StandIns.waitFor
 * instead of asserting at once. The shared connection is closed after every test so the next one
 * starts unconnected.
 */
package com.oblarex.arduinoupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YunTest {
    /**
     * JUnit runs this after every test, pass or fail, so a socket opened by one test is never
     * still open when the next one connects.
     */
    @After
    public void disconnect() {
        SocketSingleton.getInstance().closeSocket();
    }

    /**
     * The cast requires the id to name a TextView or a subclass such as EditText; any other view
     * type throws ClassCastException.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Fails the test if waitFor reports that both lines never appeared in the console.
     */
    static void connect(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_connect);
        // The app writes "OK" and "verify" from two threads, so the board may answer them in either order.
        assertTrue(StandIns.waitFor(() -> text(main, R.id.editConsole).contains("[status]: Board ready\n")
                && text(main, R.id.editConsole).contains("[verify]: Yun board verified\n")));
    }

    /**
     * A fresh menu is built and filled by onCreateOptionsMenu on each call, so the visibility
     * reflects the activity's state at that moment.
     */
    static boolean menuShows(MainActivity main, int id) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void connectWithoutWifiSaysSo() {
        // WiFi is never set up here, and the message is expected as soon as the click returns,
        // without waiting.
        MainActivity main = StandIns.signedIn("user", "yun-user");
        shadowOf(main).clickMenuItem(R.id.action_connect);
        assertEquals("No active WiFi connection found", text(main, R.id.txtLastLog));
    }

    @Test
    public void connectWithNoBoardAnsweringSaysServerNotFound() {
        // WiFi is given an explicit argument here, unlike the no-argument form in the other tests,
        // and no board is expected to answer.
        StandIns.wifi(0x0200007F);
        MainActivity main = StandIns.signedIn("user", "yun-user");
        shadowOf(main).clickMenuItem(R.id.action_connect);
        assertTrue(StandIns.waitFor(() -> text(main, R.id.txtLastLog).equals("Server not found")));
        assertTrue(menuShows(main, R.id.action_connect));
    }

    @Test
    public void connectShowsBoardAnswersAndDisconnectCloses() {
        StandIns.wifi();
        MainActivity main = StandIns.signedIn("user", "yun-user");
        connect(main);
        assertEquals("Status: Connected", text(main, R.id.txtYunStatus));
        assertTrue(menuShows(main, R.id.action_diconnect) && !menuShows(main, R.id.action_connect));
        // With this sign-in the console button stays hidden; the admin test below expects it to be
        // shown.
        assertEquals(View.GONE, main.findViewById(R.id.fabConsole).getVisibility());
        shadowOf(main).clickMenuItem(R.id.action_diconnect);
        assertTrue(StandIns.waitFor(() -> text(main, R.id.txtYunStatus).equals("Status: Disconnected")));
        assertTrue(menuShows(main, R.id.action_connect));
    }

    @Test
    public void consoleSendsClearsAndScrollsForLevelAboveEight() {
        StandIns.wifi();
        MainActivity main = StandIns.signedIn("admin", "yun-admin");
        connect(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fabConsole).getVisibility());
        main.findViewById(R.id.fabConsole).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlConsole).getVisibility());
        EditText sender = main.findViewById(R.id.editTextSender);
        sender.setText("hello board");
        main.sendDataToYun(sender);
        assertEquals("", sender.getText().toString());
        assertTrue(StandIns.waitFor(() -> text(main, R.id.editConsole).endsWith("hello board\n")));
        EditText console = main.findViewById(R.id.editConsole);
        // Afterwards the caret should sit at the end of the console text, so the selection start
        // equals the text length.
        main.stickToBottom(console);
        assertEquals(console.getText().length(), console.getSelectionStart());
        main.clearLog(console);
        assertEquals("", text(main, R.id.editConsole));
        // With the console open, back only hides the panel; isFinishing staying false shows the
        // activity itself was not closed.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.rlConsole).getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingDialogSendsKeyAndValueButNotAnEmptyValue() {
        StandIns.wifi();
        MainActivity main = StandIns.signedIn("admin", "yun-admin");
        connect(main);
        main.openSettingDialog(null);
        // The first dialog is confirmed exactly as it opens; the final assertion checks that this
        // sent no "$+speed" line.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main.openSettingDialog(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerKey)).setSelection(8);
        // The result is ignored; the call comes before the value field is read, since that field
        // should by then hold the default for the key at index 8.
        StandIns.waitFor(() -> true);
        assertEquals("everywhere,eesecure,secure", ((EditText) dialog.findViewById(R.id.editValue)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sent line has the form "$+" key "," value ";", so the key at index 8 with its
        // default value gives "$+apn,everywhere,eesecure,secure;".
        assertTrue(StandIns.waitFor(() -> text(main, R.id.editConsole).endsWith("$+apn,everywhere,eesecure,secure;\n")));
        assertFalse(text(main, R.id.editConsole).contains("$+speed"));
    }

    @Test
    public void downloadUpdateToBoardUploadsTheFile() throws Exception {
        StandIns.wifi();
        MainActivity main = InterfacesTest.withInterface("admin", "yun-admin");
        // The same action is tried three times: before connecting, after connecting with no update
        // file present, and once the file exists.
        InterfacesTest.action(main, 3);
        assertEquals("Please connect to Yun before downloading program to board!!", ShadowToast.getTextOfLatestToast());
        connect(main);
        InterfacesTest.action(main, 3);
        assertEquals("Update not found for this interface!!", ShadowToast.getTextOfLatestToast());
        File update = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "apps/update.1.3.tar.gz");
        update.getParentFile().mkdirs();
        // The contents are 147 zero bytes; only the length matters, since the final log line must
        // report exactly 147 bytes received.
        Files.write(update.toPath(), new byte[147]);
        InterfacesTest.action(main, 3);
        InterfacesTest.dialogTitled("Confirm download?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIns.waitFor(() -> text(main, R.id.txtLastLog).equals("Received update.1.3.tar.gz: 147 bytes")));
    }
}
