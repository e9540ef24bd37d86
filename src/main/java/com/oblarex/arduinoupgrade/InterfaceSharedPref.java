/*
 * Keeps one JSON string per interface in the private "interface_lists" preferences file, keyed by
 * its MAC address in upper case. Each method reopens that file, so instances share no state beyond
 * the file itself.
 */
package com.oblarex.arduinoupgrade;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class InterfaceSharedPref {

    private Context ctx;

    public InterfaceSharedPref(Context ctx) {
        this.ctx = ctx;
    }

    public HashMap<String, String> getSavedInterfaces() {
        SharedPreferences keyValues = this.ctx.getSharedPreferences("interface_lists", Context.MODE_PRIVATE);
        // Returns every saved entry, one per MAC key.
        return (HashMap) keyValues.getAll();
    }
    public void saveInterface(String mac, String interface_json) {
        SharedPreferences keyValues = this.ctx.getSharedPreferences("interface_lists", Context.MODE_PRIVATE);
        SharedPreferences.Editor keyValuesEditor = keyValues.edit();
        // Upper-casing the key makes "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" the same entry,
        // so saving either again overwrites it.
        keyValuesEditor.putString(mac.toUpperCase(), interface_json);
        // commit writes synchronously, so a getInterface call right after sees the new value.
        keyValuesEditor.commit();
    }
    public String getInterface(String mac) {
        SharedPreferences keyValues = this.ctx.getSharedPreferences("interface_lists", Context.MODE_PRIVATE);
        // Null means no interface is saved under that MAC.
        return keyValues.getString(mac.toUpperCase(), null);
    }
    public void removeInterface(String mac) {
        SharedPreferences keyValues = this.ctx.getSharedPreferences("interface_lists", Context.MODE_PRIVATE);
        SharedPreferences.Editor keyValuesEditor = keyValues.edit();
        keyValuesEditor.remove(mac.toUpperCase());
        keyValuesEditor.commit();
    }
}
