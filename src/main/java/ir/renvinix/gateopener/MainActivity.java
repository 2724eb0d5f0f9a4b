/*
 * Shows two switches that each send an empty packet to a fixed host on TCP port 4416, and relays
 * passwords entered in SettingsActivity to the same host. onCreate turns Wi-Fi on and leaves both
 * switches checked with clicks disabled. When code unchecks a switch, onCheckedChanged re-checks
 * it and, if Wi-Fi is connected, runs a ClientThread. The settings menu starts SettingsActivity
 * with request code 170, and onActivityResult packs its three passwords into a 26-byte frame sent
 * the same way. The socket field is shared: ClientThread assigns it on a worker thread, and the UI
 * thread reads and closes it only after join() returns.
 */
package ir.renvinix.gateopener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class MainActivity extends AppCompatActivity implements MySwitch.OnChangeAttemptListener, CompoundButton.OnCheckedChangeListener {

    public final static String TAG = "";
    MySwitch sw1, sw2;
    private Socket socket;
    private Toast fastToast;
    /**
     * Never read; onActivityResult uses locals of the same names.
     */
    private String WifiPass, CurrPass, NewPass;

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // A failure to switch Wi-Fi on is swallowed, so the activity still opens;
            // checkWifiOnAndConnected guards every send later.
            final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        } catch (Exception e) {

        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // One Toast kept for toastFast, so quick repeated messages replace each other instead of
        // queueing.
        fastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        getPreferences(MODE_PRIVATE);
        sw1 = findViewById(R.id.sw1);
        sw2 = findViewById(R.id.sw2);

        // Both switches start unchecked and end up checked here, before the listeners are
        // attached, so this does not start a send.
        sw1.toggle();
        sw2.toggle();
        sw1.disableClick(); // disables user from clicking on the switch
        sw2.disableClick(); // the only way it can be un-checked is programmatically
        sw1.setOnCheckedChangeListener(this);
        sw2.setOnCheckedChangeListener(this);
        sw1.setOnChangeAttemptListener(this);
        sw2.setOnChangeAttemptListener(this);

    }
    /**
     * True only when the adapter is on and associated with an access point; it does not test
     * whether the target host can be reached.
     */
    private boolean checkWifiOnAndConnected() {
        boolean stat = false;
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo.getNetworkId() == -1) {
                stat = false; // Not connected to an access point
            } else {
                stat = true; // Connected to an access point
            }
        } else {
            stat = false; // Wi-Fi adapter is OFF
        }
        return stat;
    }

    public void appendToConsole(String text) {

    }

    void toastFast(String str) {
        fastToast.setText(str);
        fastToast.show();
    }

    public void setStatus(String str) {
    }

    /**
     * Only logs and shows a toast; the send runs in onCheckedChanged.
     */
    @Override
    public void onChangeAttempted(boolean newChecked) {
        Log.d(TAG, "onChangeAttemped(checked = " + newChecked + ")");
        if (newChecked == true) {
            Toast.makeText(this, "Open gate 1", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean newChecked) {
        Log.d(TAG, "onChechedChanged(checked = " + newChecked + ")");

        // Re-checking first means the nested onCheckedChanged call that setChecked triggers sees
        // sw1 checked and skips this block, so each uncheck leads to one send.
        if (sw1.isChecked() == false) {
            sw1.setChecked(true);
            if (checkWifiOnAndConnected() == true) {
                try {

                    // The empty array makes the thread open a connection and write zero bytes, so
                    // the connection itself is the signal.
                    Thread clientThread = new Thread(new ClientThread(new byte[]{}));
                    clientThread.start();
                    try {
                        // Blocks the UI thread until connect and write finish; the join also makes
                        // the socket assigned on the worker thread visible here.
                        clientThread.join();
                        SystemClock.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                    // The socket is closed and cleared after each send, so every switch event
                    // opens a fresh connection.
                    if (socket.isConnected() == true) {
                        socket.close();
                        socket = null;
                    }
                    Toast.makeText(this, "Open Gate 1", Toast.LENGTH_SHORT).show();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    toastFast("Gates not connected!");
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    toastFast("Gates not connected!");
                    socket = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    toastFast("Gates not connected!");
                    socket = null;
                }
            } else {
                toastFast("Gates not connected!");
            }
        }

        // Same sequence as the sw1 block. Both blocks run in one call, so if both switches are
        // unchecked each sends in turn.
        if (sw2.isChecked() == false) {
            sw2.setChecked(true);
            if (checkWifiOnAndConnected() == true) {
                try {
                    Thread clientThread = new Thread(new ClientThread(new byte[]{}));
                    clientThread.start();
                    try {
                        clientThread.join();
                        SystemClock.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                    if (socket.isConnected() == true) {
                        socket.close();
                        socket = null;
                    }
                    Toast.makeText(this, "Open Gate 2", Toast.LENGTH_SHORT).show();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    toastFast("Gates not connected!");
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    toastFast("Gates not connected!");
                    socket = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    toastFast("Gates not connected!");
                    socket = null;
                }
            } else {
                toastFast("Gates not connected!");
            }
        }
    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                // The request code 170 must match the check in onActivityResult, or the result is
                // ignored.
                startActivityForResult(intent, 170);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 170) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Only the OK path of SettingsActivity is acted on, and it always puts all three
                // extras, so the strings are non-null here.
                TextView tvLog = findViewById(R.id.tvLog);
                getIntent();

                String CurrPass = data.getStringExtra("CurrPass");
                String NewPass = data.getStringExtra("NewPass");
                String WifiPass = data.getStringExtra("WifiPass");
                // Nothing is sent unless the current password is exactly 8 characters.
                if (CurrPass.length() == 8) {
                    // Packet: 0xAA, current password, new password, Wi-Fi password, 0xAA
                    byte[] arrPass = new byte[]{(byte) 0xAA, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xAA};
                    for (int x = 1; x <= 8; x++) {
                        arrPass[x] = (byte) CurrPass.charAt(x - 1);
                    }
                    if (NewPass.length() == 8) {
                        for (int x = 9; x <= 16; x++) {
                            arrPass[x] = (byte) NewPass.charAt(x - 9);
                        }
                    }
                    if (WifiPass.length() == 8) {
                        for (int x = 17; x <= 24; x++) {
                            arrPass[x] = (byte) WifiPass.charAt(x - 17);
                        }
                    }
                    try {
                        // With neither new password nor Wi-Fi password present there is nothing to
                        // change, so nothing is sent.
                        if ((NewPass.length() != 8) && (WifiPass.length() != 8)) {
                            return;
                        }

                        if (checkWifiOnAndConnected() == true) {
                            try {
                                // Sends the whole 26-byte frame over one connection, then waits
                                // and closes as the switch path does.
                                Thread clientThread = new Thread(new ClientThread(arrPass));
                                clientThread.start();
                                try {
                                    clientThread.join();
                                    SystemClock.sleep(50);
                                } catch (InterruptedException ignored) {
                                }
                                if (socket.isConnected() == true) {
                                    socket.close();
                                    socket = null;
                                }
                                Toast.makeText(this, "Open Gate 2", Toast.LENGTH_SHORT).show();
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                                toastFast("Gates not connected!");
                                socket = null;
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                toastFast("Gates not connected!");
                                socket = null;
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                toastFast("Gates not connected!");
                                socket = null;
                                return;
                            }
                        } else {
                            toastFast("Gates not connected!");
                            return;
                        }
                        // Reached only after a send without exceptions. Each failure branch above
                        // returns early, so this message and the error toasts never both appear.
                        Toast.makeText(this, "Password sent, check status LED", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        toastFast("Connection Error!!");
                        return;
                    }
                }
            }
        }
    }

    @Override

    public void onStart() {
        super.onStart();

    }

    @Override

    public void onStop() {
        super.onStop();
    }

    /**
     * A Runnable that connects and writes its packet once. It runs on its own thread because
     * network I/O is not allowed on the main thread.
     */
    class ClientThread implements Runnable {
        private final byte[] packet;

        ClientThread(byte[] packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            try {
                // If the connection fails, the exception is printed and the socket field keeps its
                // previous value. After earlier cleanup that value is null.
                socket = new Socket("", 4416);
                socket.getOutputStream().write(packet);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
