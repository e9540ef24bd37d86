/*
 * Keeps a list of registered interface units, fetches their details and firmware files from a web
 * server, and relays files and commands to a board on the local Wi-Fi. onCreate sends users who
 * are not logged in to LoginActivity, then rebuilds the list from InterfaceSharedPref and wires a
 * dialog of actions for each row. Connecting runs YunConnectTask, which finds the board by UDP
 * broadcast, opens the TCP control socket held in yunSocket, and streams the board's replies to
 * the status line and the console. sendMessageToServer and the upload thread need that socket
 * connected first. Firmware downloads go through DownloadManager into Downloads/apps, which is
 * where the upload step looks for them.
 */
package com.oblarex.arduinoupgrade;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Keys under which onSaveInstanceState stores the status line, the console text and the
     * console visibility, so that onCreate can restore them after the activity is recreated.
     */
    final static String IS_LOADED = "IS_LOADED", LAST_LOG = "LAST_LOG", LAST_CONSOLE = "LAST_CONSOLE";
    final static String CONSOLE_OPEN = "CONSOLE_OPEN";
    /**
     * Holds the last thread started by checkInterface; each new check replaces it.
     */
    Thread interfaceThread = null;
    SharedPreferences loginshp =null;
    InterfaceSharedPref isp = null;
    DownloadManager dm = null;
    BroadcastReceiver br = null;
    /**
     * Default host name for the board. YunConnectTask overwrites it with the address that answered
     * the broadcast, and the upload thread connects to that value.
     */
    String yunserver = "arduino.local";
    /**
     * Control port of the board. Discovery broadcasts to yunport - 1 and firmware uploads go to
     * yunport + 1, so with 54786 these are 54785 and 54787.
     */
    int yunport = 54786;
    boolean isConnected = false;
    /**
     * Control connection, read from SocketSingleton when the activity is built. Code that ends the
     * link sets this field to null and calls closeSocket on the singleton, and YunConnectTask asks
     * the singleton again when the field is null. Every send and menu check tests it for both
     * non-null and connected.
     */
    Socket yunSocket = SocketSingleton.getInstance().getSocket();
    ListView lvInterfaces;
    TextView tvYunStatus, tvLastLog = null;

    /**
     * Backing list for ad. Its rows are the JSON objects stored for each MAC address, and edits go
     * into this list before notifyDataSetChanged is called.
     */
    ArrayList<JSONObject> lvLists;
    ArrayAdapter<JSONObject> ad;
    FloatingActionButton fabConsole = null;
    EditText editConsole=null;
    EditText editTextSender = null;
    RelativeLayout rlConsole =null;
    // Storage Permissions
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for storage write access, which the update files in Downloads/apps rely on; the
        // boolean result is not used here.
        mayRequestWritePermission();

        loginshp = getSharedPreferences("login", MODE_PRIVATE);
        // The login check runs only on a fresh start, so a recreation after rotation keeps the
        // user on this screen without reading logged_in.
        if (savedInstanceState == null) {
            if (!loginshp.getBoolean("logged_in", false)) {
                Intent i = new Intent(MainActivity.this, LoginActivity.class);
                // finish is overridden to close the board socket and unregister br. br is still
                // null at this point, so that unregister fails inside its own catch. The return
                // skips setContentView and every view lookup.
                finish();
                startActivity(i);
                return;
            }
        }
        setContentView(R.layout.activity_main);

        isp = new InterfaceSharedPref(MainActivity.this);
        fabConsole = findViewById(R.id.fabConsole);
        editTextSender = findViewById(R.id.editTextSender);
        editConsole = findViewById(R.id.editConsole);
        // A null key listener makes the console read-only, while its text can still be selected
        // and scrolled.
        editConsole.setKeyListener(null);
        rlConsole = findViewById(R.id.rlConsole);

        lvLists = new ArrayList<JSONObject>();
        ad = new InterfaceAdapter(MainActivity.this, R.layout.individual_interface, lvLists);
        lvInterfaces = findViewById(R.id.interfaces); 
        // The header is added as not selectable, and parent.getAdapter() in the row click listener
        // returns the header-aware wrapper adapter, so click positions map to list rows without a
        // manual offset.
        lvInterfaces.addHeaderView(getLayoutInflater().inflate(R.layout.main_header,null),null,false);
        lvInterfaces.setAdapter(ad);
        tvYunStatus = findViewById(R.id.txtYunStatus);
        tvLastLog = findViewById(R.id.txtLastLog);

        // Reports the outcome of a download queued by the Request Program action. It queries dm,
        // which is assigned only when that action runs, by the id carried in the broadcast. It
        // shows one toast for success and another for any other status.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                    long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query dq = new DownloadManager.Query();
                    dq.setFilterById(downloadID);
                    Cursor c = dm.query(dq);
                    // A download the manager no longer knows yields an empty cursor, so no toast
                    // appears; the cursor is closed either way.
                    if(c.moveToFirst()){
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)){
                            Toast.makeText(context,"Update download completed",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context,"Download failed!!",Toast.LENGTH_SHORT).show();
                        }
                    }
                    c.close();
                }else if(action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)){
                    long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query dq = new DownloadManager.Query();
                    dq.setFilterById(downloadID);
                    Cursor c = dm.query(dq);
                    if(c.moveToFirst()){
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)){
                        }
                    }
                    c.close();
                }
            }
        };

        try {
            // A failed registration is swallowed, which leaves the screen usable without download
            // toasts.
            registerReceiver(br, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception ex) {

        }

        // Restores what onSaveInstanceState stored. The connection status is not restored here; it
        // is recomputed below from yunSocket, and the list is reloaded from storage.
        if(savedInstanceState != null ){
            if(savedInstanceState.getBoolean(IS_LOADED,false)) {
                tvLastLog.setText(savedInstanceState.getString(LAST_LOG));
                editConsole.setText(savedInstanceState.getString(LAST_CONSOLE));
                // Visibility was saved as its int constant, so only an open console is reopened;
                // otherwise the layout default stays.
                if(savedInstanceState.getInt(CONSOLE_OPEN) == View.VISIBLE){
                    rlConsole.setVisibility(View.VISIBLE);
                }
            }
        }

        final EditText etMac = findViewById(R.id.editMac);
        // Pressing the keyboard's done key runs the same check as the button. Returning false lets
        // the keyboard handle the action as usual too.
        etMac.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkOnline(etMac);
                }
                return false;
            }
        });

        // Each row opens a dialog of five actions for that interface. All of them use the row's
        // JSON object and the update file path computed once here.
        lvInterfaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    final JSONObject jot = (JSONObject) parent.getAdapter().getItem(position);
                    // Update files live in Downloads/apps, under a name built from the interface's
                    // id and versioncode. This is the same path the Request Program download
                    // writes to, so the existence checks below match downloaded files.
                    final File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/apps");
                    final File updateFile = new File(downloadFolder,String.format(ListoCommon.updateFileName,jot.getInt("id"),jot.getInt("versioncode")));
                    Log.i("EXIST",downloadFolder.exists()?"Yes":"No");
                    final String[] actions = {"Update details","Request Program","Clear update","Download update to board","Remove"};
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    View convertView = getLayoutInflater().inflate(R.layout.interface_actions, null);
                    dialog.setView(convertView);
                    ListView lv = convertView.findViewById(R.id.ifaceaction);
                    ArrayAdapter<String> actionsAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_text, actions);
                    lv.setAdapter(actionsAdapter);
                    final AlertDialog optionDg = dialog.create();
                    optionDg.show();
                    // Positions follow the order of the actions array, and the dialog is dismissed
                    // after whichever action runs.
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case 0: //Update details
                                    try {
                                        checkInterface(jot.getString("mac_address"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 1: //Request program
                                    try {
                                        // An existing file blocks a new download, so a stale copy
                                        // for the same version code must be removed with Clear
                                        // update before fetching again.
                                        if (!updateFile.exists()) {
                                            Uri uri = Uri.parse(ListoCommon.serverBase + String.format(ListoCommon.downloadURL, jot.getInt("id"), jot.getInt("versioncode")));
                                            DownloadManager.Request r = new DownloadManager.Request(uri);
                                            r.setTitle("Update: " + jot.getString("unit_name"));
                                            r.setDescription(String.format("Version: %s", jot.getString("version")));
                                            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "apps/" + String.format(ListoCommon.updateFileName, jot.getInt("id"), jot.getInt("versioncode")));
                                            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                            // dm is set here and read by br when the download
                                            // completes.
                                            dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                            dm.enqueue(r);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Update file already exists.", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 2: //Clear downloaded program
                                    try {
                                        // delete returns false when the file is missing, and that
                                        // case is reported as not found.
                                        if (updateFile.delete()) {
                                            Toast.makeText(getApplicationContext(), "Update deleted", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Update not found for this interface!!", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 3: //Download program to board
                                    try {
                                        // The upload needs both an open control connection, to
                                        // announce the file, and a downloaded file; each missing
                                        // condition gets its own toast.
                                        if (yunSocket != null && yunSocket.isConnected()) {
                                            if (updateFile.exists()) {
                                                //Confirm dialog
                                                AlertDialog.Builder adg = new AlertDialog.Builder(MainActivity.this);
                                                adg.setTitle("Confirm download?");
                                                View alertView = getLayoutInflater().inflate(R.layout.interface_info, null);
                                                ((TextView) alertView.findViewById(R.id.txtInterfaceName)).setText(jot.getString("unit_name"));
                                                ((TextView) alertView.findViewById(R.id.txtMac)).setText(jot.getString("mac_address"));
                                                ((TextView) alertView.findViewById(R.id.txtVersion)).setText(jot.getString("version"));
                                                adg.setView(alertView);
                                                adg.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try{
                                                            // Announces the upload on the control socket as an
                                                            // update action that names the file, so the board
                                                            // knows what is coming before the data arrives on
                                                            // the upload port.
                                                            sendMessageToServer(String.format("{\"action\":\"update\",\"filename\":\"%s\"}",String.format(ListoCommon.updateFileName, jot.getInt("id"), jot.getInt("versioncode"))));
                                                            final Thread uploadThread = new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try (Socket uploadSocket = new Socket(); FileInputStream fis = new FileInputStream(updateFile); BufferedInputStream bis = new BufferedInputStream(fis)) {
                                                                        // The one-second pause gives the announcement, which
                                                                        // is sent on its own thread, time to reach the
                                                                        // board. The thread then connects to port yunport +
                                                                        // 1 with a three-second timeout. The whole file is
                                                                        // read into one array sized by its length and
                                                                        // written in a single call. try-with-resources
                                                                        // closes the socket and streams, so the receiver
                                                                        // sees the stream end.
                                                                        Thread.sleep(1000);
                                                                        uploadSocket.connect(new InetSocketAddress(InetAddress.getByName(yunserver), yunport + 1), 3000);
                                                                        byte[] myByteArray = new byte[(int) updateFile.length()];
                                                                        bis.read(myByteArray, 0, myByteArray.length);
                                                                        OutputStream os = uploadSocket.getOutputStream();
                                                                        os.write(myByteArray, 0, myByteArray.length);
                                                                        os.flush();
                                                                    } catch (Exception ex) {
                                                                        ex.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                            uploadThread.start();
                                                        }catch(Exception ex){
                                                            ex.printStackTrace();
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                });
                                                adg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                adg.show();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "Update not found for this interface!!", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Please connect to Yun before downloading program to board!!", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 4: //Remove interface
                                    try {
                                        // Removes the row from the adapter and removes the stored
                                        // interface under its MAC address, so it does not return
                                        // on the next start.
                                        ad.remove(jot);
                                        ad.notifyDataSetChanged();
                                        isp.removeInterface(jot.getString("mac_address"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                            }
                            optionDg.dismiss();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Stored interfaces are JSON strings keyed by MAC address, and any that fail to parse are
        // skipped. Rows appear in the map's iteration order, not in the order they were added.
        HashMap<String, String> interfaces = isp.getSavedInterfaces();
        for (String key_interface : interfaces.keySet()) {
            try {
                JSONObject jot = new JSONObject(interfaces.get(key_interface));
                lvLists.add(jot);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The status reflects whatever socket the field picked up when the activity was built.
        if(yunSocket !=null && yunSocket.isConnected()){
            tvYunStatus.setText("Status: Connected");
        }else{
            tvYunStatus.setText("Status: Disconnected");
        }
        // The profile dialog appears once per login, because the welcomed flag lives in the same
        // preferences that doLogout clears.
        if(!loginshp.getBoolean("welcomed",false)){
            welcomeProfile();
            SharedPreferences.Editor editor = loginshp.edit();
            editor.putBoolean("welcomed",true);
            editor.commit();
        }
    }
    /**
     * Returns true when no request is needed: either below Android M, where the permission comes
     * with installation, or when it is already granted. Otherwise it starts the asynchronous
     * system request and returns false.
     */
    private boolean mayRequestWritePermission() {
        Log.i("INFO","Heer0");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("INFO","Heer1");
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO","Heer2");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                Log.i("INFO","Heer3");
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the stored profile in a dialog that cannot be cancelled and is closed with OK. The
     * first three rows are display-only, and only the Logout row reacts to taps.
     */
    private void welcomeProfile(){
            LayoutInflater lf = getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            View v = lf.inflate(R.layout.user_profile,null);
            ListView lv = v.findViewById(R.id.listViewProfile);
            final String[] values = {"Username","First Name","Last Name","Logout"};
            // Uses the two-line list layout. Line one shows the field label and line two the
            // stored value, with a placeholder when the key is missing.
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, values) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    TextView text1 = row.findViewById(android.R.id.text1);
                    TextView text2 = row.findViewById(android.R.id.text2);
                    text1.setTextColor(Color.WHITE);
                    text2.setTextColor(Color.WHITE);
                    if(values[position].equals("Username")){
                        text2.setText(loginshp.getString("username","johndoe@example.com"));
                    } else if(values[position].equals("First Name")){
                        text2.setText(loginshp.getString("firstname","A user"));
                    } else if(values[position].equals("Last Name")){
                        text2.setText(loginshp.getString("lastname","A user"));
                    }
                    return row;
                }

                @Override
                public boolean isEnabled(int position) {
                    if(values[position].equals("Logout") ){
                        return super.isEnabled(position);
                    }else{
                        return false;
                    }
                }
            };
            // Assign adapter to ListView
            lv.setAdapter(adapter);
            // ListView Item Click Listener
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Logout clears the login preferences and restarts this activity, which then sends
                // the user to LoginActivity.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(values[position] == "Logout"){
                        doLogout();
                    }
                }
            });

            builder.setView(v).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog adg = builder.create();
            adg.setCancelable(false);
            adg.show();
            // The dialog button exists only after show, so styling happens after that call and
            // behind a null check.
            Button b = adg.getButton(AlertDialog.BUTTON_NEUTRAL);
            if(b!= null) {
                b.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.redbg));
                b.setTextColor(Color.WHITE);
            }
    }

    /**
     * Shows the info layout in a dialog that cannot be cancelled, with its button styled like the
     * one in the profile dialog.
     */
    private void showInfo(){
        LayoutInflater lf = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(lf.inflate(R.layout.info_dialog,null))
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog adg = builder.create();
        adg.setCancelable(false);
        adg.show();
        Button b = adg.getButton(AlertDialog.BUTTON_NEUTRAL);
        if(b!= null) {
            b.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.redbg));
            b.setTextColor(Color.WHITE);
        }
    }
    /**
     * Appends without adding a newline. onProgressUpdate adds one for typed and debug messages,
     * and appends console messages as they arrive.
     */
    public void addLogText(String message){
        editConsole.getText().append(message);
    }

    public void clearLog(View v){
        editConsole.getText().clear();
    }

    /**
     * Builds the command that stores a setting on the board. Picking a key fills etKey with its
     * name; only manual shows etKey for a custom key, and the last two presets set the key to apn
     * and fill in a ready value. On OK the pair is sent as a sendraw action whose message is
     * "$+key,value;", so speed and 9600 give "$+speed,9600;". Nothing is sent when the board is
     * not connected or when either field is empty after trimming.
     */
    public void openSettingDialog(View v){
        final String[] keys = new String[]{"speed","debug","apn","username","password","mac","manual","O2","EE"};
        AlertDialog.Builder adgb = new AlertDialog.Builder(this);
        View sv = getLayoutInflater().inflate(R.layout.setting_dialog,null);
        adgb.setView(sv);

        final Spinner spKey = sv.findViewById(R.id.spinnerKey);
        final EditText etKey = sv.findViewById(R.id.editKey);
        final EditText etVal = sv.findViewById(R.id.editValue);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, keys);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spKey.setAdapter(adapter);
        spKey.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                etKey.setText(keys[position]);
                if(keys[position].equals("manual")) {
                    etKey.setVisibility(View.VISIBLE);
                }else{
                    etKey.setVisibility(View.GONE);
                }
                if(keys[position].equals("O2")) {
                    etKey.setText("apn");
                    etVal.setVisibility(View.VISIBLE);
                    etVal.setText("m2m.barclaytelecom.co.uk,,");
                }else if(keys[position].equals("EE")){
                    etVal.setVisibility(View.VISIBLE);
                    etKey.setText("apn");
                    etVal.setText("everywhere,eesecure,secure");
                }else{
                    etVal.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        adgb.setTitle("EEPROM value save dialog");
        adgb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //LOGIC TO SEND MESSAGE TO yun
                if (yunSocket != null && yunSocket.isConnected()) {
                    String key = etKey.getText().toString().trim();
                    String value = etVal.getText().toString().trim();
                    if (!key.equals("") && !value.equals("")) {
                        try {
                            JSONObject jotS = new JSONObject();
                            jotS.put("action", "sendraw");
                            jotS.put("message", "$+" + key + "," + value + ";");
                            sendMessageToServer(jotS.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                dialog.dismiss();
            }
        });
        adgb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Seeds the key field with the first key, matching the spinner's starting position.
        etKey.setText(keys[0]);
        AlertDialog adg = adgb.create();
        adg.show();
    }
    /**
     * Moves the cursor to the end of the console so that it scrolls to the newest text.
     */
    public void stickToBottom(View v){
        editConsole.setSelection(editConsole.getText().length(), editConsole.getText().length());
    }
    /**
     * Accepts only non-empty input that ListoCommon.isValidMac passes; anything else is dropped
     * without a message. The finally block clears the field in every case.
     */
    public void checkOnline(View v) {
        EditText etMac = findViewById(R.id.editMac);
        try {
            final String input = etMac.getText().toString().trim();
            if (!input.equals("")) {
                if(ListoCommon.isValidMac(input)) {
                    checkInterface(input);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            etMac.setText("");
        }
    }

    /**
     * Looks up an interface on the web server by MAC address, off the UI thread, while a progress
     * dialog that cannot be cancelled blocks input. The response must be a JSON object with an
     * error field. An error of 1 shows the server's message; any other value shows the data object
     * with a button to add or update the interface.
     */
    public void checkInterface(final String iface){
        final ProgressDialog pdg = new ProgressDialog(MainActivity.this);
        final AlertDialog.Builder adg = new AlertDialog.Builder(MainActivity.this);
        pdg.setMessage("Checking interface...");
        pdg.setCancelable(false);
        pdg.show();
        interfaceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                try {
                    // The MAC is upper-cased and URL-encoded before it is appended, so lower-case
                    // input looks up the same unit.
                    final String finalURL = ListoCommon.serverBase + ListoCommon.getURL + URLEncoder.encode(iface.toUpperCase(), "utf-8");
                    URL getInterfaceURL = new URL(finalURL);
                    HttpURLConnection con = (HttpURLConnection) getInterfaceURL.openConnection();
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    // Lines are joined with newlines into the full body before parsing. An HTTP
                    // error status makes getInputStream throw, which lands in the outer catch and
                    // shows no dialog.
                    String wholeResponse = "", line = "";
                    while ((line = reader.readLine()) != null) {
                        wholeResponse += line + "\n";
                    }
                    final JSONObject jot = new JSONObject(wholeResponse);
                    if (jot.getInt("error") == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adg.setTitle("Error!!!");
                                adg.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                adg.setIcon(android.R.drawable.ic_dialog_alert);
                                try {
                                    adg.setMessage(jot.getString("message"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                adg.show();
                            }
                        });
                    } else {
                        final JSONObject data = jot.getJSONObject("data");
                        adg.setTitle("Interface info");
                        String addUpdate = "Add";
                        // The button label is chosen when the dialog is built, but the click
                        // handler checks storage again.
                        if (isp.getInterface(data.getString("mac_address")) != null) {
                            addUpdate = "Update";
                        }
                        adg.setPositiveButton(addUpdate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // A new MAC appends a row, and a known MAC replaces every row
                                    // whose mac_address matches. Either way, the interface is then
                                    // saved under its MAC.
                                    if (isp.getInterface(data.getString("mac_address")) == null) {
                                        lvLists.add(data);
                                    } else {
                                        for (int i = 0; i < lvLists.size(); i++) {
                                            if (lvLists.get(i).optString("mac_address").equals(data.getString("mac_address"))) {
                                                lvLists.set(i, data);
                                            }
                                        }
                                    }
                                    ad.notifyDataSetChanged();
                                    isp.saveInterface(data.getString("mac_address"), data.toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        adg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        adg.setIcon(android.R.drawable.ic_dialog_info);
                        View alertView = getLayoutInflater().inflate(R.layout.interface_info, null);
                        ((TextView) alertView.findViewById(R.id.txtInterfaceName)).setText(data.getString("unit_name"));
                        ((TextView) alertView.findViewById(R.id.txtMac)).setText(data.getString("mac_address"));
                        ((TextView) alertView.findViewById(R.id.txtVersion)).setText(data.getString("version"));
                        adg.setView(alertView);
                        // Only showing the dialog is posted to the UI thread; the builder is
                        // filled on the worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adg.show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success and after any failure, so the progress dialog is always
                    // dismissed.
                    try {
                        if (reader != null) reader.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    pdg.dismiss();
                }
            }
        });
        interfaceThread.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Returns true only for an active or connecting Wi-Fi network, because discovery relies on a
     * local broadcast.
     */
    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // The lowest byte of the int goes first in the array, so the first octet is taken from
            // the low end of the DHCP fields.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * Sends one line over the control socket from a new thread, because Android does not allow
     * network writes on the main thread. Each call gets its own thread, so two quick calls may not
     * arrive in call order. It does nothing when the board is not connected, and PrintWriter does
     * not throw write errors.
     */
    public void sendMessageToServer(String message) {
        if(yunSocket!= null && yunSocket.isConnected()){
            try {
                final PrintWriter pwr = new PrintWriter(yunSocket.getOutputStream(), true);
                Thread pwThr = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pwr.println(message);
                        pwr.flush();
                    }
                });
                pwThr.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * When closing, the line after the animation setup and the animation's end listener both hide
     * the panel. Opening sets the slide-in animation and shows the panel. A panel in any other
     * visibility state is left alone.
     */
    public void  toggleConsole(View v){
        if(rlConsole.getVisibility() == View.VISIBLE) {
            Animation closeAnimation = AnimationUtils.loadAnimation(this,R.anim.console_close);
            closeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rlConsole.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rlConsole.setAnimation(closeAnimation);
            rlConsole.setVisibility(View.GONE);
        }else if(rlConsole.getVisibility() == View.GONE){
            Animation openAnimation = AnimationUtils.loadAnimation(this,R.anim.console_open);
            rlConsole.setAnimation(openAnimation);
            rlConsole.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the typed text as a sendraw action and then clears the field. Blank text, or no
     * connection, leaves the field untouched.
     */
    public void sendDataToYun(View v){
        if(yunSocket!=null && yunSocket.isConnected()) {
            String message = editTextSender.getText().toString().trim();
            if (!message.equals("")) {
                try {
                    JSONObject jotS = new JSONObject();
                    jotS.put("action", "sendraw");
                    jotS.put("message", message);
                    sendMessageToServer(jotS.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                editTextSender.setText("");
            }
        }
    }

    @Override
    public void finish() {
        try {
            if(yunSocket !=null && yunSocket.isConnected()){
                yunSocket.close();
            }
            yunSocket = null;
            SocketSingleton.getInstance().closeSocket();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        try{unregisterReceiver(br);}catch(Exception ex){}
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem connectMenu = menu.findItem(R.id.action_connect);
        MenuItem disconnectMenu = menu.findItem(R.id.action_diconnect);
        if(yunSocket !=null && yunSocket.isConnected()){
            disconnectMenu.setEnabled(true);
            connectMenu.setVisible(false);
            disconnectMenu.setVisible(true);
            if(loginshp.getInt("level",0) > 8) {
                fabConsole.setVisibility(View.VISIBLE);
            }
        }else{
            connectMenu.setEnabled(true);
            connectMenu.setVisible(true);
            disconnectMenu.setVisible(false);
            fabConsole.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The item stays disabled until the menu is rebuilt, which each outcome of connect_yun and
        // YunConnectTask triggers, so repeated taps do not start a second task.
        if (id == R.id.action_connect) {
            item.setEnabled(false);
            connect_yun();
            return true;
        }else if (id == R.id.action_diconnect){
            item.setEnabled(false);
            connect_yun();
            invalidateOptionsMenu();
            return true;
        }else if(id == R.id.action_showinfo){
            //Show app credits
            showInfo();
            return true;
        }else if (id == R.id.action_logout){
            doLogout();
        }else if(id == R.id.action_profile){
            welcomeProfile();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Clears every login preference, including logged_in and welcomed, then restarts this activity
     * with its own intent. The fresh start has no saved state, so onCreate sends the user to
     * LoginActivity.
     */
    private void doLogout(){
        SharedPreferences.Editor editor = loginshp.edit();
        editor.clear();
        editor.commit();
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open console. Otherwise the default handling runs, and finish also
        // tears down the socket.
        if(rlConsole.getVisibility() == View.VISIBLE){
            toggleConsole(rlConsole);
        }else{
            super.onBackPressed();
            finish();
        }

    }

    /**
     * Toggles the link: when connected it closes and nulls the socket; otherwise it starts
     * discovery. Without Wi-Fi it only reports the problem and rebuilds the menu, which re-enables
     * the connect item.
     */
    public void connect_yun(){
        if(isOnline()) {
            if (yunSocket != null && yunSocket.isConnected()) {
                try {
                    yunSocket.close();
                    yunSocket = null;
                    SocketSingleton.getInstance().closeSocket();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                tvLastLog.setText("Finding server");
                new YunConnectTask(yunserver, yunport).execute("");
            }
        }else{
            tvLastLog.setText("No active WiFi connection found");
            invalidateOptionsMenu();
        }
    }

    /**
     * Finds the board and then holds the control connection for as long as the link lasts, on the
     * AsyncTask background thread. Each received chunk goes through publishProgress to
     * onProgressUpdate on the UI thread.
     */
    class YunConnectTask extends AsyncTask<String,String,String>{
        String yunServerAddress = null;
        int yunServerPort = 0;
        /**
         * Discovery socket, closed in the finally block after the first phase, whatever its
         * result.
         */
        DatagramSocket dgsck = null;
        public YunConnectTask(String yunServer,int yunPort){
            yunServerAddress = yunServer;
            yunServerPort = yunPort;
        }

        @Override
        protected String doInBackground(String... params) {
            /* Send broadcast to find yun & wait 5 seconds for an ACK from server */
            try{
                dgsck = new DatagramSocket();
                // Waits at most five seconds for a reply; a timeout takes the "Server not found"
                // path.
                dgsck.setSoTimeout(5000);
                dgsck.setBroadcast(true);
                String message = "HI";
                // Sends "HI" to the broadcast address on yunServerPort - 1. The length passed is
                // the string length, which equals its byte count for this ASCII text.
                DatagramPacket dp = new DatagramPacket(message.getBytes(),message.length(),getBroadcastAddress(),yunServerPort-1);
                dgsck.send(dp);
                Log.i("INFO",dp.getAddress() + ":" + dp.getPort());
                byte[] buffer = new byte[1024];
                DatagramPacket reply = new DatagramPacket(buffer,buffer.length);
                dgsck.receive(reply);
                // The buffer is zero past the reply, and trim removes those zero characters, so
                // only the exact text HELLO counts. The sender's address becomes the server for
                // the TCP link and, through yunserver, for later uploads.
                String resp = new String(buffer);
                if(resp.trim().equals("HELLO")) {
                    yunServerAddress = reply.getAddress().getHostAddress();
                    yunserver = yunServerAddress;
                }else{
                    throw new Exception("Invalid message");
                }
            }catch(Exception ex){
                ex.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLastLog.setText("Server not found");
                        invalidateOptionsMenu();
                    }
                });
                return null;
            }finally{
                if(dgsck != null) dgsck.close();
            }
            // This phase runs only after a valid reply, since every failure above returns early.
            try {
                // A null field means an earlier disconnect, so a socket is taken from the
                // singleton again.
                if(yunSocket == null) {
                    yunSocket = SocketSingleton.getInstance().getSocket();
                }
                // Connects with a three-second timeout; a failure falls to the outer catch.
                yunSocket.connect(new InetSocketAddress(InetAddress.getByName(yunServerAddress), yunServerPort),3000);
                final DataInputStream dis = new DataInputStream(yunSocket.getInputStream());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvYunStatus.setText("Status: Connected");
                        tvLastLog.setText(String.format("Server connected at: %s",yunServerAddress));
                        invalidateOptionsMenu();
                    }
                });
                //Send initial messages
                sendMessageToServer("{\"action\":\"OK\"}");
                // Each send starts its own thread, and the pause gives the OK message a head start
                // over verify.
                Thread.sleep(100);
                sendMessageToServer("{\"action\":\"verify\"}");
                try {
                    // Each read fills a fresh 1024-byte buffer that is published as one chunk, so
                    // a reply is handled only when it arrives as a whole JSON object within one
                    // chunk. A read that delivers nothing, such as end of stream, leaves the
                    // buffer zero; that is turned into a SocketException so the disconnect cleanup
                    // below runs.
                    while (yunSocket != null && yunSocket.isConnected()) {
                        byte[] buffer = new byte[1024];
                        dis.read(buffer);
                        if (new String(buffer).trim().equals("")) {
                            throw new SocketException("Disconnected");
                        }
                        publishProgress(new String(buffer));
                    }
                }catch(SocketException ex){
                    ex.printStackTrace();
                    dis.close();
                    yunSocket = null;
                    SocketSingleton.getInstance().closeSocket();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvLastLog.setText("Disconnected from server");
                            tvYunStatus.setText("Status: Disconnected");
                            invalidateOptionsMenu();
                        }
                    });
                }
            }catch(Exception ex){
                ex.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvYunStatus.setText("Status: Disconnected");
                        invalidateOptionsMenu();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                String current = values[0];
                if(current.trim().equals("")) {
                    throw new Exception("BLANK");
                }
                JSONObject jot = new JSONObject(current.trim());
                if (jot.has("response") && jot.getString("response").equals("OK")) {
                    if( jot.has("message") && jot.has("type")  && !jot.getString("type").equals("console")){
                        tvLastLog.setText(jot.getString("message"));
                    }
                    if(jot.has("message") && jot.has("type") && jot.getString("type").equals("console")){
                        addLogText(jot.getString("message"));
                    }else if(jot.has("message") && jot.has("type")){
                        addLogText("[" + jot.getString("type") + "]: " + jot.getString("message") + "\n");
                    }else if(jot.has("message")){
                        //DEBUG
                        addLogText("[DEBUG]: " + jot.getString("message") + "\n");
                    }
                }
            }catch(Exception ex){
                // Text that fails to parse is only logged, while a blank chunk marks the link as
                // down and refreshes the menu.
                ex.printStackTrace();
                if(ex.getMessage() == "BLANK") {
                    yunSocket = null;
                    tvYunStatus.setText("Status: Disconnected");
                    invalidateOptionsMenu();
                }
            }

        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate; the console visibility is stored as its int
        // constant.
        outState.putBoolean(IS_LOADED, true);
        outState.putString(LAST_LOG, tvLastLog.getText().toString());
        outState.putString(LAST_CONSOLE,editConsole.getText().toString());
        outState.putInt(CONSOLE_OPEN,rlConsole.getVisibility());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Unregisters again in case finish did not run first. When finish did run, this second
        // unregister throws and the exception is ignored.
        try{
            unregisterReceiver(br);
        }catch(Exception ex){}
        super.onDestroy();
    }

}
