/*
 * Interactive driver that runs as one Robolectric test, started from main through JUnit. After
 * each command it settles: it idles the main looper, serves pending DownloadManager requests and
 * follows any activity started by the current one. It then prints the current window and its
 * dialogs. Commands act on the newest showing dialog if there is one, otherwise on the activity,
 * and views are found by resource name or by shown text. dialogsBefore limits the dialogs to those
 * of the current activity, while lastToast and lastAsked keep each toast and permission request
 * from being printed twice.
 */
package com.oblarex.arduinoupgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): starts the stand-ins of stubs/, opens the launcher activity under Robolectric
 * on a WiFi on loopback, prints its screen, then takes one command a line from standard input:
 * type ID TEXT, done ID (the keyboard's Done), click TEXT|ID (a button, list row or spinner item),
 * menu TITLE, back, wait, quit. The screen is printed again after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Replaced by open whenever settle finds an activity that the current one started.
     */
    private Activity current;
    /**
     * Compared with the newest toast so each toast is printed once.
     */
    private Toast lastToast;
    private ShadowActivity.PermissionsRequest lastAsked;
    /**
     * downloads is the index of the next request to serve and also its broadcast id; dialogsBefore
     * is the count of shown dialogs when the current activity was opened.
     */
    private int downloads = 0, dialogsBefore = 0;

    public static void main(String[] args) {
        // Running through JUnit gives the test the Robolectric environment; the exit code is 1 if
        // it fails.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        StandIns.wifi();
        open(new Intent(Intent.ACTION_MAIN).setClassName("com.oblarex.arduinoupgrade", "com.oblarex.arduinoupgrade.MainActivity"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        print();
        // End of input or "quit" ends the session.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            System.out.println("> " + line);
            try {
                // A bad command prints its message and the session goes on; exceptions from settle
                // end the test.
                command(line.trim());
            } catch (RuntimeException ex) {
                System.out.println(ex.getMessage());
            }
            settle();
            print();
        }
    }

    private void command(String line) {
        // "type editMac 11:22:33:44:55:66" splits into "type" and "editMac 11:22:33:44:55:66",
        // which is split again into id and text, so the text may hold spaces.
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        if (words[0].equals("type")) {
            String[] idText = arg.split(" ", 2);
            ((TextView) find(idText[0])).setText(idText.length > 1 ? idText[1] : "");
        } else if (words[0].equals("done")) {
            ((TextView) find(arg)).onEditorAction(6);
        } else if (words[0].equals("click")) {
            click(arg);
        } else if (words[0].equals("menu")) {
            MenuItem item = menuItem(arg);
            if (item == null) {
                throw new IllegalArgumentException("No menu item " + arg);
            }
            // The item id comes from a freshly built menu, and the click goes through the
            // activity's menu handler.
            shadowOf(current).clickMenuItem(item.getItemId());
        } else if (words[0].equals("back")) {
            // Back closes the newest dialog first, as on a device.
            Dialog top = topDialog();
            if (top != null) {
                top.onBackPressed();
            } else {
                current.onBackPressed();
            }
        } else if (!words[0].equals("wait")) {
            throw new IllegalArgumentException("Commands: type ID TEXT, done ID, click TEXT|ID, menu TITLE, back, wait, quit");
        }
    }

    private void open(Intent intent) throws Exception {
        // Taken before create, so dialogs shown while the activity is created count as its own.
        dialogsBefore = ShadowDialog.getShownDialogs().size();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // An activity that finishes in onCreate is taken no further.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // Kept even when finishing, so settle can read the activity it started.
        current = controller.get();
        settle();
    }

    /** Lets the app's threads and the main looper run for a while, and follows the activities it starts. */
    private void settle() throws Exception {
        // Sixteen rounds of 100 ms, about 1.6 seconds, give background threads time to post their
        // results to the looper.
        for (int i = 0; i < 16; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Downloads are served before a started activity is followed, while the current activity
        // still receives the broadcast.
        download();
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // open settles again, so a chain of started activities is followed to its end.
            open(next);
        }
    }

    /** Plays the part of Android's download service, which Robolectric's DownloadManager leaves out. */
    private void download() throws Exception {
        ShadowDownloadManager dm = shadowOf((DownloadManager) current.getSystemService(Context.DOWNLOAD_SERVICE));
        // Each request is served once and in order, by copying its URI's content to its
        // destination.
        while (downloads < dm.getRequestCount()) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(downloads));
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                // Files.copy fails if the file already exists, and then the request is marked
                // failed.
                Files.copy(in, file.toPath());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException ex) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            // The id sent is the request's index, and the post-increment moves on to the next
            // request.
            current.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloads++));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Dialog topDialog() {
        // The last showing dialog in the list is the newest one.
        Dialog top = null;
        for (Dialog dialog : dialogs()) {
            top = dialog;
        }
        return top;
    }

    /** The dialogs that the present activity shows. */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        // Dialogs shown before the current activity opened are skipped, as are dismissed ones.
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogsBefore, ShadowDialog.getShownDialogs().size())) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private View root() {
        Dialog top = topDialog();
        // Commands address the newest dialog if one is showing, otherwise the activity's window.
        return top != null ? top.getWindow().getDecorView() : current.getWindow().getDecorView();
    }

    private View find(String name) {
        // The name is looked up as an id resource in the app's package.
        View found = root().findViewById(current.getResources().getIdentifier(name, "id", current.getPackageName()));
        if (found == null) {
            throw new IllegalArgumentException("No view " + name + " on this screen");
        }
        return found;
    }

    private MenuItem menuItem(String title) {
        RoboMenu menu = new RoboMenu(current);
        current.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void click(String target) {
        if (!click(root(), target)) {
            throw new IllegalArgumentException("Nothing to click: " + target);
        }
    }

    /**
     * Depth-first search. Lists are matched by row text, and group children are tried from the
     * last, which draws on top. Otherwise the view itself matches by id name or by exact text.
     */
    private boolean click(View view, String target) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int pos = 0; pos < list.getCount(); pos++) {
                View row = list.getAdapter().getView(pos, null, list);
                // A row showing "Pump controller" and a MAC yields "|Pump
                // controller|90:A2:DA:F0:01:01|", which contains "|pump controller|"; the bars
                // stop "Pump" alone from matching.
                if (text(row).toLowerCase().contains(("|" + target + "|").toLowerCase())) {
                    // A spinner item is selected rather than clicked.
                    if (list instanceof Spinner) {
                        list.setSelection(pos);
                    } else if (((ListAdapter) list.getAdapter()).isEnabled(pos)) {
                        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
                    } else {
                        // A disabled row is searched for a clickable child that matches instead.
                        return click(row, target);
                    }
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                if (click(((ViewGroup) view).getChildAt(i), target)) {
                    return true;
                }
            }
        }
        // A view's own match needs its id name or its whole text to be the target, and the view
        // must be clickable.
        if (view.isClickable() && (target.equalsIgnoreCase(name(view)) || text(view).equalsIgnoreCase("|" + target + "|"))) {
            return view.performClick();
        }
        return false;
    }

    /** The texts shown in a view, each between bars. */
    private static String text(View view) {
        // A group with "Status:" and "Add" yields "|Status:|Add|".
        StringBuilder sb = new StringBuilder("|");
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and lists are not entered, so row texts are not counted in the
        // parent's text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append("|");
        } else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private String name(View view) {
        try {
            // Views without a positive id, or with an id that is not a resource, have no name.
            return view.getId() > 0 ? current.getResources().getResourceEntryName(view.getId()) : "";
        } catch (Exception ex) {
            return "";
        }
    }

    private void print() {
        System.out.println("==== " + current.getClass().getSimpleName() + ": " + current.getTitle()
                + (current.isFinishing() ? " (closed)" : ""));
        RoboMenu menu = new RoboMenu(current);
        // The menu is shown only for an open activity whose onCreateOptionsMenu returns true with
        // items; hidden items print nothing.
        if (!current.isFinishing() && current.onCreateOptionsMenu(menu) && menu.size() > 0) {
            StringBuilder sb = new StringBuilder("Menu:");
            for (int i = 0; i < menu.size(); i++) {
                sb.append(menu.getItem(i).isVisible() ? " [" + menu.getItem(i).getTitle() + "]" : "");
            }
            System.out.println(sb);
        }
        print(current.getWindow().getDecorView(), "");
        for (Dialog dialog : dialogs()) {
            System.out.println("---- Dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
        // A permission request is printed only when it is a new request object.
        if (asked != null && asked != lastAsked) {
            lastAsked = asked;
            System.out.println("Permission asked: " + String.join(", ", asked.requestedPermissions));
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = name(view).isEmpty() ? "" : "[" + name(view) + "] ";
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            boolean empty = tv.getText().length() == 0;
            if (!empty || !id.isEmpty()) {
                // An empty field that has an id shows its hint in parentheses.
                System.out.println(indent + id + (empty && tv.getHint() != null ? "(" + tv.getHint() + ")" : tv.getText()));
            }
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // A spinner prints its selected item only; a list prints each row one indent deeper.
            System.out.println(indent + id + (list instanceof Spinner ? "spinner: " + list.getSelectedItem() : "list:"));
            for (int pos = 0; !(list instanceof Spinner) && pos < list.getCount(); pos++) {
                print(list.getAdapter().getView(pos, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (!id.isEmpty() && view.isClickable()) {
            System.out.println(indent + id + "(button: " + view.getContentDescription() + ")");
        }
    }
}
