package com.oblarex.arduinoupgrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Shows each JSON object as one row, read from its "unit_name" and "mac_address" keys.
 */
public class InterfaceAdapter extends ArrayAdapter<JSONObject> {

    private final LayoutInflater inflater;

    public InterfaceAdapter(Context context, int resource) {
        super(context, resource);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public InterfaceAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public InterfaceAdapter(Context context, int resource, List<JSONObject> objects) {
        super(context, resource, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.individual_interface, null);
        }
        // Lookup view for data population
        TextView tvInterfaceName = convertView.findViewById(R.id.txtInterfaceName);
        TextView tvMac = convertView.findViewById(R.id.txtMac);
        // Populate the data into the template view using the data object
        JSONObject jot = getItem(pos);
        // If a key is missing, getString throws and the row's text is left unchanged. On a reused
        // view that means the previous item's text.
        try {
            // The name is set before the MAC, so a missing "unit_name" leaves both fields
            // untouched.
            tvInterfaceName.setText(jot.getString("unit_name"));
            tvMac.setText(jot.getString("mac_address"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
