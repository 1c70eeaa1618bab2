package com.renvelin.waiter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript bridge for Bluetooth thermal printing from the WebView.
 *
 * Decodes base64 ESC/POS bytes passed from JS, opens an SPP/RFCOMM socket to the
 * paired printer, writes them, and reports back via
 * window.__btPrintResult({ok:true}) / ({ok:false, error}).
 */
public class BluetoothBridge {

    private final Context context;
    private BluetoothAdapter btAdapter;
    private BluetoothSocket activeSocket;

    /**
     * Standard Bluetooth Serial Port Profile UUID; the printer must expose an SPP service for the
     * RFCOMM connect to succeed.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    BluetoothBridge(Context ctx) {
        this.context = ctx;
        BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr != null) btAdapter = mgr.getAdapter();
    }

    void onResume() {
    }

    void onPause() {
        // Closing the socket here can make a print still running on its worker thread fail and
        // report an error.
        disconnectQuietly();
    }

    // ── @JavascriptInterface — called from WebView JS ────────────────────────

    /** Returns a JSON array of paired (bonded) devices: [{name, address}, ...] */
    @JavascriptInterface
    public String getPairedDevices() {
        JSONArray arr = new JSONArray();
        // Returns "[]" when there is no adapter or, on Android 12+, no connect permission.
        if (btAdapter == null) return arr.toString();
        // getName()/getBondedDevices() need BLUETOOTH_CONNECT on Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasConnectPermission()) return arr.toString();
        try {
            Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    JSONObject o = new JSONObject();
                    o.put("name", safeName(d));
                    o.put("address", d.getAddress());
                    arr.put(o);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return arr.toString();
    }

    /** Returns the saved printer as JSON {name, address}, or "" if none is saved. */
    @JavascriptInterface
    public String getSavedPrinter() {
        SharedPreferences sp = prefs();
        String addr = sp.getString(PREF_ADDR, "");
        String name = sp.getString(PREF_NAME, "");
        // Only the address decides whether a printer is saved; a name stored alone is ignored.
        if (addr.isEmpty()) return "";
        try {
            JSONObject o = new JSONObject();
            o.put("name", name);
            o.put("address", addr);
            return o.toString();
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public void savePrinter(String address, String name) {
        prefs().edit()
                .putString(PREF_ADDR, address)
                .putString(PREF_NAME, name)
                .apply();
    }

    /**
     * Print raw ESC/POS bytes (base64) to the printer at `address`.
     * Runs on a worker thread; result is delivered to JS via window.__btPrintResult.
     */
    @JavascriptInterface
    public void print(String address, String base64Data) {
        // connect() and the write block, so they run on a new thread rather than the JS bridge
        // thread.
        new Thread(() -> {
            try {
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                printBytes(address, data);
                fireResult(true, null);
            } catch (Exception e) {
                // getMessage() can be null; fireResult then sends "Unknown error".
                fireResult(false, e.getMessage());
            }
        }).start();
    }

    /** Print a tiny test page so the user can verify the printer responds. */
    @JavascriptInterface
    public void testPrint(String address) {
        new Thread(() -> {
            try {
                byte[] data = buildTestPage();
                printBytes(address, data);
                fireResult(true, null);
            } catch (Exception e) {
                fireResult(false, e.getMessage());
            }
        }).start();
    }

    // ── internals ─────────────────────────────────────────────────────────────

    // One job at a time: a print that starts while another runs waits for it rather than closing
    // its socket.
    private synchronized void printBytes(String address, byte[] data) throws IOException {
        // Drops any socket left from an earlier job so a new connection never stacks on top of an
        // old one.
        disconnectQuietly();
        if (btAdapter == null) throw new IOException("Bluetooth not available");
        if (!btAdapter.isEnabled()) throw new IOException("Bluetooth is off");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasConnectPermission()) {
            throw new IOException("Bluetooth permission denied");
        }

        // A malformed address makes this throw; print() catches it and reports it to JS as a
        // failure.
        BluetoothDevice device = btAdapter.getRemoteDevice(address);
        // Discovery slows an RFCOMM connect, so it is cancelled first; on Android 12+ that call
        // itself needs BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasConnectPermission()) {
            btAdapter.cancelDiscovery();
        }

        activeSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            activeSocket.connect();
        } catch (SecurityException e) {
            throw new IOException("Security Exception: Missing Permission", e);
        }

        OutputStream out = activeSocket.getOutputStream();
        out.write(data);
        out.flush();

        // Give the printer time to finish receiving before the socket is closed.
        try { Thread.sleep(600); } catch (InterruptedException ignored) {}

        // The socket is closed after every job, so each print opens a fresh connection.
        disconnectQuietly();
    }

    private void disconnectQuietly() {
        if (activeSocket != null) {
            try { activeSocket.close(); } catch (IOException ignored) {}
            activeSocket = null;
        }
    }

    /** Call window.__btPrintResult({ok:bool, error?}) on the page */
    private void fireResult(boolean ok, String error) {
        Activity activity = getActivity();
        // Without an Activity context the result is dropped and JS never hears back.
        if (activity == null) return;
        final String js;
        if (ok) {
            js = "if(window.__btPrintResult) window.__btPrintResult({ok:true});";
        } else {
            // Quoted as a JS string literal so the message cannot break out of it
            String safeErr = JSONObject.quote(error != null ? error : "Unknown error");
            js = "if(window.__btPrintResult) window.__btPrintResult({ok:false,error:" + safeErr + "});";
        }
        // evaluateJavascript must be called on the UI thread.
        activity.runOnUiThread(() -> {
            View root = activity.findViewById(android.R.id.content);
            // Looked up by tag first, then by a resource id named "webView"; if neither finds a
            // WebView the result is dropped.
            View webView = root.findViewWithTag("webView");
            if (webView == null) {
                // find webview by id used in activity_main.xml
                int id = activity.getResources().getIdentifier("webView", "id", activity.getPackageName());
                // getIdentifier returns 0 when no such resource exists.
                if (id != 0) webView = activity.findViewById(id);
            }
            if (webView instanceof WebView) {
                ((WebView) webView).evaluateJavascript(js, null);
            }
        });
    }

    private byte[] buildTestPage() {
        // ESC @ init · center bold text · bold off · GS V cut
        byte[] init = new byte[]{0x1B, 0x40};
        byte[] center = new byte[]{0x1B, 0x61, 0x01};
        byte[] bold = new byte[]{0x1B, 0x45, 0x01};
        byte[] boldOff = new byte[]{0x1B, 0x45, 0x00};
        byte[] cut = new byte[]{0x1D, 0x56, 0x00};

        // The trailing blank lines advance the paper before the cut command.
        String text = "NAS RESTRO\n-- Bluetooth Test --\nPrinter OK\n\n\n\n";
        byte[] body;
        // UTF-8 is always supported in Java; the empty fallback would still send the control codes
        // alone.
        try { body = text.getBytes("UTF-8"); } catch (Exception e) { body = new byte[0]; }

        // Sum of all parts: 2+3+3+3+3 control bytes plus a 46-byte ASCII body gives 60 bytes.
        byte[] out = new byte[init.length + center.length + bold.length + body.length + boldOff.length + cut.length];
        int o = 0;
        System.arraycopy(init, 0, out, o, init.length); o += init.length;
        System.arraycopy(center, 0, out, o, center.length); o += center.length;
        System.arraycopy(bold, 0, out, o, bold.length); o += bold.length;
        System.arraycopy(body, 0, out, o, body.length); o += body.length;
        System.arraycopy(boldOff, 0, out, o, boldOff.length); o += boldOff.length;
        System.arraycopy(cut, 0, out, o, cut.length);
        return out;
    }

    // ── prefs / helpers ───────────────────────────────────────────────────────

    private static final String PREFS_NAME = "renvelin_printer";
    private static final String PREF_ADDR = "printer_address";
    private static final String PREF_NAME = "printer_name";

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String safeName(BluetoothDevice d) {
        try {
            // Without the permission the address stands in for the name so the list still has a
            // label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasConnectPermission()) return d.getAddress();
            return d.getName() != null ? d.getName() : d.getAddress();
        } catch (Exception e) { return d.getAddress(); }
    }

    boolean hasConnectPermission() {
        // BLUETOOTH_CONNECT only exists from Android 12, so older versions count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private Activity getActivity() {
        if (context instanceof Activity) return (Activity) context;
        return null;
    }
}
