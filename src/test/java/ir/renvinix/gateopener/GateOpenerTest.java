/*
 * Robolectric tests drive MainActivity and SettingsActivity and check what reaches a fake gate,
 * which is a loopback ServerSocket on port 4416 that each test opens fresh and closes afterwards.
 * Helpers fake a Wi-Fi connection, read the bytes of one connection, and fill the settings form
 * and hand its result back to the main screen. Each test then checks the bytes received, the
 * latest toast, the log or the switch state. A null from received means no connection was accepted
 * within the timeout, while an empty array means one was made but carried no bytes.
 */
package ir.renvinix.gateopener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GateOpenerTest {
    private MainActivity main;
    private ServerSocket gate;

    @Before
    public void setUp() throws IOException {
        // setup takes the activity through its start-up lifecycle, so its switches exist before
        // any test touches them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        gate = new ServerSocket(4416, 50, InetAddress.getLoopbackAddress());
        // 500 ms bounds how long received waits for the app to connect, so a test that expects no
        // traffic takes that long to get its null.
        gate.setSoTimeout(500);
    }

    @After
    public void tearDown() throws IOException {
        // Closing frees port 4416 for the next setUp. Closing a socket that a test already closed
        // does nothing.
        gate.close();
    }

    private void connectWifi() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // These tests mark Wi-Fi as connected by setting a network id. Without this call the app
        // shows the not-connected toast, as gatesNotConnectedWithoutWifiOrListener checks.
        shadowOf(wifiInfo).setNetworkId(1);
        shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /** What the gate received over one connection, or null when nothing connected. */
    private byte[] received() throws IOException {
        Socket socket;
        try {
            socket = gate.accept();
        } catch (SocketTimeoutException e) {
            return null;
        }
        // try-with-resources on the existing variable closes the accepted socket once its bytes
        // are read.
        try (socket) {
            // readAllBytes returns when the app closes its side, and the 1 s timeout turns a read
            // that never ends into an exception.
            socket.setSoTimeout(1000);
            return socket.getInputStream().readAllBytes();
        }
    }

    /**
     * Checks one slide to off: the switch springs back to on, the app connects and closes without
     * writing, and the named toast shows.
     */
    private void slideOffSpringsBack(MySwitch sw, String toast) throws IOException {
        connectWifi();
        // setChecked is the path a drag takes, and MySwitch does not block it as it blocks a tap.
        sw.setChecked(false);
        assertTrue(sw.isChecked());
        // An empty array, not null, means a connection was made and closed with nothing written.
        assertArrayEquals(new byte[0], received());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startShowsToolbarAndBothGatesOn() {
        assertEquals("Gate Opener", main.getSupportActionBar().getTitle());
        assertTrue(main.sw1.isChecked());
        assertTrue(main.sw2.isChecked());
        assertTrue(((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
    }

    @Test
    public void slidingGate1OffOpensIt() throws IOException {
        slideOffSpringsBack(main.sw1, "Open Gate 1");
        // A busy gate: while its accept queue is full the app's connect waits about a second.
        gate.close();
        // Backlog 1 plus the two sockets below fill the accept queue before the app tries to
        // connect.
        gate = new ServerSocket(4416, 1, InetAddress.getLoopbackAddress());
        gate.setSoTimeout(500);
        try (Socket busy1 = new Socket(gate.getInetAddress(), 4416); Socket busy2 = new Socket(gate.getInetAddress(), 4416)) {
            // After 300 ms this thread accepts and closes the two occupying connections, so the
            // app's waiting connect goes through and is the next one received accepts.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    gate.accept().close();
                    gate.accept().close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            slideOffSpringsBack(main.sw1, "Open Gate 1");
        }
    }

    @Test
    public void slidingGate2OffOpensIt() throws IOException {
        slideOffSpringsBack(main.sw2, "Open Gate 2");
    }

    @Test
    public void tapDoesNotToggleButReportsTheAttempt() throws IOException {
        connectWifi();
        // The asserts below show that taps are disabled on this switch: it stays checked, nothing
        // connects, and the attempt is logged.
        main.sw1.performClick();
        assertTrue(main.sw1.isChecked());
        assertNull(received());
        // The text must match the app's log line character for character.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("onChangeAttemped(checked = false)")));
    }

    @Test
    public void gatesNotConnectedWithoutWifiOrListener() throws IOException {
        // With no connectWifi yet, this case lacks Wi-Fi, and the second case has Wi-Fi but
        // nothing listening on the port.
        main.sw1.setChecked(false);
        assertTrue(main.sw1.isChecked());
        assertEquals("Gates not connected!", ShadowToast.getTextOfLatestToast());
        // Clearing makes the second assertion depend on a new toast rather than the first one.
        ShadowToast.reset();
        gate.close();
        connectWifi();
        main.sw2.setChecked(false);
        assertEquals("Gates not connected!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsMenuStartsSettingsForResult() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(170, started.requestCode);
    }

    /** Opens the settings screen from the menu, as the app does. */
    private SettingsActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    private void type(Activity settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    /** Fills the form, presses the button named and hands the result back to the main screen. */
    private void submit(String currPass, String newPass, String wifiPass, String button) {
        SettingsActivity settings = openSettings();
        type(settings, R.id.etCurrPass, currPass);
        type(settings, R.id.etNewPass, newPass);
        type(settings, R.id.etWifiPass, wifiPass);
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its visible text and the first match is clicked, so the label
        // must be unique on the form.
        settings.getWindow().getDecorView().findViewsWithText(buttons, button, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        assertTrue(settings.isFinishing());
        // receiveResult matches the settings intent to the request code it was started with, then
        // calls the main screen's onActivityResult with the code and data the form set.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    @Test
    public void settingsFormRules() {
        SettingsActivity settings = openSettings();
        // In the traced cases, an 8-character current password enables these and a 9-character one
        // disables them again. Once they are enabled, OK needs an 8-character new password rather
        // than 3, and a Wi-Fi password that is empty rather than 9 characters.
        int[] gated = {R.id.etNewPass, R.id.etWifiPass, R.id.tvNewPass, R.id.tvWifiPass, R.id.btnOK};
        for (int id : gated) assertFalse(settings.findViewById(id).isEnabled());
        type(settings, R.id.etCurrPass, "12345678");
        for (int id : gated) assertTrue(settings.findViewById(id).isEnabled());
        View ok = settings.findViewById(R.id.btnOK);
        type(settings, R.id.etNewPass, "abc");
        assertFalse(ok.isEnabled());
        type(settings, R.id.etNewPass, "abcdefgh");
        assertTrue(ok.isEnabled());
        type(settings, R.id.etWifiPass, "123456789");
        assertFalse(ok.isEnabled());
        type(settings, R.id.etWifiPass, "");
        assertTrue(ok.isEnabled());
        type(settings, R.id.etCurrPass, "123456789");
        for (int id : gated) assertFalse(settings.findViewById(id).isEnabled());
    }

    @Test
    public void okSendsPasswordsToTheGate() throws IOException {
        connectWifi();
        submit("12345678", "abcdefgh", "", "OK");
        // The frame is 26 bytes: 0xAA, three 8-byte fields for the current, new and Wi-Fi
        // passwords, then 0xAA, and an empty field goes out as eight zero bytes.
        assertArrayEquals(new byte[]{(byte) 0xAA, '1', '2', '3', '4', '5', '6', '7', '8',
                'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xAA}, received());
        assertEquals("Password sent, check status LED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendBranches() throws IOException {
        connectWifi();
        // Here only the Wi-Fi password is set, so the new-password field is all zeros.
        submit("12345678", "", "wifipass", "OK");
        assertArrayEquals(new byte[]{(byte) 0xAA, '1', '2', '3', '4', '5', '6', '7', '8',
                0, 0, 0, 0, 0, 0, 0, 0, 'w', 'i', 'f', 'i', 'p', 'a', 's', 's', (byte) 0xAA}, received());
        submit("12345678", "", "", "OK");
        // With both the new and Wi-Fi fields empty nothing connects, so received waits its 500 ms
        // and returns null.
        assertNull(received());
        gate.close();
        // With the gate closed the connect fails, and the main screen shows the not-connected
        // toast.
        submit("12345678", "abcdefgh", "", "OK");
        assertEquals("Gates not connected!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelSendsNothing() throws IOException {
        connectWifi();
        submit("12345678", "abcdefgh", "", "Cancel");
        // Cancel finishes the form without sending, even though every field is valid.
        assertNull(received());
    }
}
