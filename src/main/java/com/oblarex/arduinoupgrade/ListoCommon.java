/*
 * Holds the portal address and request paths, plus a MAC address format check.
 */
package com.oblarex.arduinoupgrade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListoCommon {
    // The portal's address; the system property "portal.base" points it elsewhere (e.g. a stand-in).
    public static final String serverBase = System.getProperty("portal.base", "https://www.portal.example/arduino/");
    public static final String loginURL = "login.php?action=login";
    /**
     * A MAC is appended to this path.
     */
    public static final String getURL = "interface.php?action=get&mac=";
    /**
     * String.format with 1 and 2 gives "update.1.2.tar.gz".
     */
    public static final String updateFileName = "update.%d.%d.tar.gz";
    public static final String downloadURL = "apps/" + updateFileName;

    public static boolean isValidMac(String mac) {
        // Six hex pairs joined by ':' or '-', and each separator is chosen on its own, so mixed
        // separators pass.
        Pattern pattern = Pattern.compile("([0-9A-F]{2}[:-]){5}([0-9A-F]{2})", Pattern.CASE_INSENSITIVE);
        // matches() needs the whole string to fit, and mac must not be null.
        Matcher m = pattern.matcher(mac.toUpperCase());
        return m.matches();
    }
}
