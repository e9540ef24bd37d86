package com.oblarex.arduinoupgrade;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import portal.PortalServer;
import yun.YunBoard;

/** Starts the stand-ins of stubs/ once, and gives the Robolectric host a WiFi on loopback. */
public class StandIns {
    static {
        try {
            System.setProperty("portal.base", new PortalServer(0, new File("stubs/portal")).base());
            new YunBoard();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** An active WiFi network whose DHCP address and netmask make the broadcast address 127.0.0.1. */
    public static void wifi() {
        wifi(0x0100007F);
    }

    /** The same with another DHCP address (little-endian, as Android gives it), netmask 255.255.255.255. */
    public static void wifi(int ipAddress) {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipAddress;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Runs the main looper until done() holds, for up to ten seconds. */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                return false;
            }
        }
        return false;
    }

    /** Signs in through LoginActivity and opens the MainActivity that it starts. */
    public static MainActivity signedIn(String username, String password) {
        LoginActivity login = signIn(username, password);
        waitFor(login::isFinishing);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Signs in through LoginActivity, which then finishes, or stays with the portal's message. */
    public static LoginActivity signIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }
}
