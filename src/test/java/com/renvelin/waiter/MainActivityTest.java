/*
 * Robolectric tests that build MainActivity, take the BluetoothBridge it registered on the WebView
 * and call it the way page scripts would. Results come back through the last JavaScript the bridge
 * evaluated in the WebView. setUp grants BLUETOOTH_CONNECT and turns on the shadow adapter before
 * the activity is built, so each test starts with working Bluetooth, and single tests deny
 * permission or turn the adapter off. awaitResult runs the main looper until a result script
 * appears, and sent reads the bytes that the shadow socket for PRINTER received. Blocking that
 * socket's connect holds a print mid-connect.
 */
package com.renvelin.waiter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Each job as the page runs it: through the bridge that MainActivity hands the WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Printer address for the print tests; printerSocket() fetches the socket for this same
     * address so tests can block it or read what was written to it.
     */
    private static final String PRINTER = "00:11:22:AA:BB:CC";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private BluetoothBridge bridge;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so onCreate finds the permission present and does
        // not request it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // setup() drives create, start and resume, so bridge.onResume has already run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The object under test is the one registered under the name pages use, not a new
        // BluetoothBridge.
        bridge = (BluetoothBridge) shadowOf(webView).getJavascriptInterface("BluetoothBridge");
    }

    @Test
    public void startShowsWebAppWithBridgeAndAsksForPermission() {
        // Denied before a second activity is built, so its onCreate finds the permission missing
        // and requests it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);

        // This is the web_app_url resource as built for the tests.
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("BluetoothBridge") instanceof BluetoothBridge);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);

        // Progress bar while loading, pull to refresh reloads and stops spinning when the page is in.
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        swipeRefresh.setRefreshing(true);
        // The listener that onCreate set is read from the layout's mListener field and called
        // directly, in place of a pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipeRefresh, "mListener").onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Progress 100 hides the bar, and onPageFinished clears the spinner switched on above.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8080/");
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(swipeRefresh.isRefreshing());
    }

    @Test
    public void pairedDevicesListedOnlyWithPermission() throws Exception {
        BluetoothDevice kitchen = pairedDevice("00:11:22:33:44:55", "Kitchen");
        BluetoothDevice bar = pairedDevice("66:77:88:99:AA:BB", "Bar");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(kitchen, bar)));

        JSONArray devices = new JSONArray(bridge.getPairedDevices());
        assertEquals(2, devices.length());
        // A HashSet gives no fixed order, so the two objects are joined and searched instead of
        // checked by index.
        String seen = devices.getJSONObject(0).toString() + devices.getJSONObject(1).toString();
        assertTrue(seen, seen.contains("\"name\":\"Kitchen\"") && seen.contains("\"address\":\"00:11:22:33:44:55\""));
        assertTrue(seen, seen.contains("\"name\":\"Bar\"") && seen.contains("\"address\":\"66:77:88:99:AA:BB\""));

        // Denying after the first call shows the bridge checks the permission on every call and
        // returns an empty array without it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("[]", bridge.getPairedDevices());
    }

    @Test
    public void savedPrinterIsRemembered() {
        // Returns an empty string before anything is saved.
        assertEquals("", bridge.getSavedPrinter());
        bridge.savePrinter(PRINTER, "Kitchen");
        // Compared as an exact string, so the JSON key order, name before address, is part of the
        // expected result.
        assertEquals("{\"name\":\"Kitchen\",\"address\":\"" + PRINTER + "\"}", bridge.getSavedPrinter());
    }

    @Test
    public void printSendsDecodedBytesAndReportsOk() throws Exception {
        // Raw bytes, including non-text ones, to show they survive Base64 encoding and decoding
        // unchanged.
        byte[] receipt = {0x1B, 0x40, 'T', 'a', 'b', 'l', 'e', ' ', '4', '\n', 0x1D, 0x56, 0x00};
        bridge.print(PRINTER, Base64.encodeToString(receipt, Base64.DEFAULT));

        // The exact script pages get on success; the if guard keeps it from throwing in a page
        // that defines no callback.
        assertEquals("if(window.__btPrintResult) window.__btPrintResult({ok:true});", awaitResult());
        // Exactly 13 bytes must have arrived, so anything extra written would fail the check.
        assertArrayEquals(receipt, sent(receipt.length));
    }

    @Test
    public void aSecondPrintWaitsForTheFirstInsteadOfClosingIt() throws Exception {
        byte[] receipt = {0x1B, 0x40, 'T', 'a', 'b', 'l', 'e', ' ', '7', '\n'};
        // Holds the first job inside connect so the second can be started while the first is still
        // in flight.
        shadowOf(printerSocket()).blockConnect();
        bridge.print(PRINTER, Base64.encodeToString(receipt, Base64.DEFAULT));
        while (ReflectionHelpers.getField(bridge, "activeSocket") == null) Thread.sleep(10);
        bridge.testPrint(PRINTER);
        // Gives the second job time to act; had it closed or replaced the first socket, the
        // receipt would not arrive intact below.
        Thread.sleep(300);
        shadowOf(printerSocket()).unblockConnect();

        awaitResult();
        // When the first result is in, the socket holds only the receipt's 10 bytes.
        assertArrayEquals(receipt, sent(receipt.length));
    }

    @Test
    public void testPageIsSentAndReportsOk() throws Exception {
        bridge.testPrint(PRINTER);

        assertEquals("if(window.__btPrintResult) window.__btPrintResult({ok:true});", awaitResult());
        // The test page is 60 bytes: the first two and the last three, at indexes 57 to 59, are
        // checked as byte sequences.
        byte[] page = sent(60);
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOfRange(page, 0, 2));
        assertArrayEquals(new byte[]{0x1D, 0x56, 0x00}, Arrays.copyOfRange(page, 57, 60));
        assertTrue(new String(page, "UTF-8").contains("-- Bluetooth Test --"));
    }

    @Test
    public void bluetoothOffReachesThePage() {
        shadowOf(adapter).setEnabled(false);
        bridge.print(PRINTER, "AAE=");
        // The error text reaches the page as a quoted string inside the result object.
        assertEquals("if(window.__btPrintResult) window.__btPrintResult({ok:false,error:\"Bluetooth is off\"});",
                awaitResult());
    }

    @Test
    public void missingPermissionReachesThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        bridge.testPrint(PRINTER);
        // Checked with contains, so only the result object is pinned, not the script around it.
        assertTrue(awaitResult().contains("{ok:false,error:\"Bluetooth permission denied\"}"));
    }

    @Test
    public void pausingTheAppEndsAPrintStillConnecting() throws Exception {
        shadowOf(printerSocket()).blockConnect();
        bridge.print(PRINTER, "AAE=");
        while (ReflectionHelpers.getField(bridge, "activeSocket") == null) Thread.sleep(10);

        // controller.pause reaches bridge.onPause; the blocked connect must end with an error
        // result, or awaitResult fails after 10 seconds.
        controller.pause();
        assertTrue(awaitResult().contains("window.__btPrintResult({ok:false,error:"));
    }

    @Test
    public void malformedAddressReachesThePage() {
        bridge.print("not-an-address", "AAE=");
        // Only ok:false is checked; the error text is not pinned.
        assertTrue(awaitResult().contains("window.__btPrintResult({ok:false,error:"));
    }

    private static BluetoothDevice pairedDevice(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Sets the name on the shadow device, which is the name getPairedDevices reports.
        shadowOf(device).setName(name);
        return device;
    }

    /** Runs the UI thread until the worker thread's result has been evaluated in the page. */
    private String awaitResult() {
        // Ten-second limit so that a job that never reports fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, so a result posted from another thread
            // gets evaluated.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Each test produces at most one result, so the first non-null script is that result.
            if (js != null) return js;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no print result reached the page");
    }

    /** The socket Robolectric hands out for the printer, the one the bridge writes to. */
    private BluetoothSocket printerSocket() throws Exception {
        // Called afresh each time; blocking or reading here only affects the bridge if these calls
        // yield the same socket the bridge uses.
        return adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(null);
    }

    /** What the printer's socket received: exactly {@code length} bytes once the result is in. */
    private byte[] sent(int length) throws Exception {
        InputStream sink = shadowOf(printerSocket()).getOutputStreamSink();
        // available() must equal length exactly, so missing or extra bytes fail before anything is
        // read.
        assertEquals(length, sink.available());
        byte[] data = new byte[length];
        int n = 0;
        while (n < length) n += sink.read(data, n, length - n);
        return data;
    }
}
