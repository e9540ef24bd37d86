/*
 * Robolectric tests of MainActivity's interface list, with each test signed in through StandIns
 * against the portal. A MAC is typed into the header and confirmed with the keyboard's Done
 * action. The lookup dialog's positive button adds or refreshes the interface. Rows are then
 * driven through their actions dialog by index. Each check covers both the ListView adapter and
 * InterfaceSharedPref, so an interface must appear in the list and be stored in preferences. The
 * download tests share one update file in the public Downloads folder.
 */
package com.oblarex.arduinoupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InterfacesTest {
    /**
     * withInterface types this in lower case, yet the preference checks look it up in this
     * upper-case form and the saved row shows it upper-case.
     */
    static final String MAC = "90:A2:DA:F0:01:01";
    /**
     * Where the update download is expected to land; the "1.3" in the name matches the version
     * that the lookup dialog reports.
     */
    final File update = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "apps/update.1.3.tar.gz");

    static AlertDialog dialogTitled(String title) {
        // Lookup replies arrive from a background thread, so this polls until the newest alert
        // dialog has the title; if StandIns.waitFor gives up, the assertion fails.
        assertTrue(StandIns.waitFor(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads a text field inside a dialog's content by view id.
     */
    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Looks the MAC up and adds it, as a user does from the header. */
    static MainActivity withInterface(String user, String password) {
        MainActivity main = StandIns.signedIn(user, password);
        EditText mac = main.findViewById(R.id.editMac);
        mac.setText(MAC.toLowerCase());
        // Action code 6 is the IME Done action, the same event the keyboard sends.
        mac.onEditorAction(6);
        AlertDialog info = dialogTitled("Interface info");
        assertEquals("Pump controller", text(info, R.id.txtInterfaceName));
        assertEquals("1.3", text(info, R.id.txtVersion));
        // "Add" is shown for a MAC that is not saved yet; for a saved one the button reads
        // "Update" instead.
        assertEquals("Add", info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a condition that is already true, waitFor idles the main looper once and returns,
        // running what the click posted.
        StandIns.waitFor(() -> true);
        return main;
    }

    /** Opens the row's actions dialog and picks one (0 Update details ... 4 Remove). */
    static void action(MainActivity main, int action) {
        ListView list = main.findViewById(R.id.interfaces);
        // Position 1 is the first interface: the adapter holds one more row than there are
        // interfaces (2 with one interface, 1 after removal).
        list.performItemClick(null, 1, 0);
        ListView actions = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ifaceaction);
        // The action index is passed as both position and id.
        actions.performItemClick(null, action, action);
        StandIns.waitFor(() -> true);
    }

    @Test
    public void lookUpAddsInterfaceToListAndPreferences() {
        MainActivity main = withInterface("user", "yun-user");
        ListView list = main.findViewById(R.id.interfaces);
        // One fixed row plus the added interface.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(new InterfaceSharedPref(main).getInterface(MAC).contains("Pump controller"));
    }

    @Test
    public void savedInterfacesAreListedAtStart() {
        // Saved before sign-in so that MainActivity finds it when it builds the list.
        new InterfaceSharedPref(org.robolectric.RuntimeEnvironment.getApplication())
                .saveInterface(MAC, "{\"unit_name\":\"Pump controller\",\"mac_address\":\"" + MAC + "\"}");
        MainActivity main = StandIns.signedIn("user", "yun-user");
        ListView list = main.findViewById(R.id.interfaces);
        // getView builds the row straight from the adapter, without a layout pass.
        TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.txtMac);
        assertEquals(MAC, row.getText().toString());
    }

    @Test
    public void unknownMacShowsPortalErrorAndInvalidMacOnlyClears() {
        MainActivity main = StandIns.signedIn("user", "yun-user");
        EditText mac = main.findViewById(R.id.editMac);
        // The dialog count is taken first so the test can prove that an invalid MAC opens no
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        mac.setText("not-a-mac");
        // checkOnline is called directly with the field, as the Done action does.
        main.checkOnline(mac);
        assertEquals("", mac.getText().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        mac.setText("11:22:33:44:55:66");
        main.checkOnline(mac);
        // A well-formed MAC that the portal does not know gives the portal's message in an error
        // dialog.
        assertEquals("No interface found with MAC 11:22:33:44:55:66", shadowOf(dialogTitled("Error!!!")).getMessage().toString());
    }

    @Test
    public void updateDetailsLooksTheMacUpAgainAndRefreshesTheRow() {
        // The stored entry carries an old name; after Update the row and the preferences must show
        // the portal's name, and the count stays 2, so the entry is replaced, not added.
        new InterfaceSharedPref(org.robolectric.RuntimeEnvironment.getApplication())
                .saveInterface(MAC, "{\"id\":1,\"versioncode\":2,\"unit_name\":\"Old name\",\"mac_address\":\"" + MAC + "\"}");
        MainActivity main = StandIns.signedIn("user", "yun-user");
        action(main, 0);
        AlertDialog info = dialogTitled("Interface info");
        assertEquals("Update", info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> true);
        ListView list = main.findViewById(R.id.interfaces);
        assertEquals(2, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.txtInterfaceName);
        assertEquals("Pump controller", row.getText().toString());
        assertTrue(new InterfaceSharedPref(main).getInterface(MAC).contains("Pump controller"));
    }

    @Test
    public void requestProgramAsksDownloadManagerAndToastsItsResult() throws Exception {
        MainActivity main = withInterface("user", "yun-user");
        // Writing to public storage needs the user's leave, asked for on the first launch.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        action(main, 1);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Index 0 is the first request made during this test.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(ListoCommon.serverBase + "apps/update.1.3.tar.gz", request.getUri().toString());
        assertEquals(update.getAbsolutePath(), request.getDestination().getPath());
        // The download service's part: the file and the broadcast.
        update.getParentFile().mkdirs();
        // Robolectric's DownloadManager neither writes files nor broadcasts. The test does both,
        // using download id 0L to match request index 0.
        Files.write(update.toPath(), new byte[] {1, 2, 3});
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        StandIns.waitFor(() -> true);
        assertEquals("Update download completed", ShadowToast.getTextOfLatestToast());
        // With the file present, a second request only toasts, and the request count stays at 1.
        action(main, 1);
        assertEquals("Update file already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void clearUpdateDeletesTheFileOrSaysItIsMissing() throws Exception {
        MainActivity main = withInterface("user", "yun-user");
        update.getParentFile().mkdirs();
        // Only the file's existence matters to the clear action.
        Files.write(update.toPath(), new byte[] {1});
        action(main, 2);
        assertEquals("Update deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(update.exists());
        // Clearing again after the delete reports the file as missing.
        action(main, 2);
        assertEquals("Update not found for this interface!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeTakesTheRowOutOfListAndPreferences() {
        MainActivity main = withInterface("user", "yun-user");
        // Action 4 leaves only the fixed row and drops the preference entry.
        action(main, 4);
        assertEquals(1, ((ListView) main.findViewById(R.id.interfaces)).getAdapter().getCount());
        assertNull(new InterfaceSharedPref(main).getInterface(MAC));
    }

    @Test
    public void profileShowsUserAndItsLogoutRowSignsOut() {
        MainActivity main = StandIns.signedIn("admin", "yun-admin");
        // After sign-in the newest alert dialog is the profile. Its row 0 holds the username, row
        // 2 the last name and row 3 the logout entry.
        ListView profile = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listViewProfile);
        assertEquals("admin", ((TextView) profile.getAdapter().getView(0, null, profile).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Lovelace", ((TextView) profile.getAdapter().getView(2, null, profile).findViewById(android.R.id.text2)).getText().toString());
        // The logout row clears logged_in, finishes the activity and starts MainActivity again.
        profile.performItemClick(null, 3, 3);
        assertFalse(main.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("logged_in", false));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuLogoutSignsOutAndMenuInfoShowsCredits() {
        MainActivity main = StandIns.signedIn("admin", "yun-admin");
        shadowOf(main).clickMenuItem(R.id.action_showinfo);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The info dialog is told apart from the profile dialog by having no profile list.
        assertTrue(info.isShowing() && info.findViewById(R.id.listViewProfile) == null);
        assertEquals("OK", info.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertFalse(main.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("logged_in", false));
        assertTrue(main.isFinishing());
    }
}
