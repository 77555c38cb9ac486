/*
 * Reports the device's visible mobile cells and Wi-Fi access points to JavaScript as one JSON
 * object with "cells" and "wifi_networks" arrays. execute either builds a single snapshot through
 * getData or starts and stops a watch. While watching, a Wi-Fi scan broadcast receiver and a
 * cell-info listener each call infoUpdated, which sends a fresh getData snapshot to the saved
 * watch callback and keeps that callback open. watchStarted, watchCallback and cellInfoListener
 * are shared between startWatch and stopWatch, and stopWatch undoes only what startWatch
 * registered. Each CellInfo is turned into JSON by CellData, and getData drops any cell without a
 * usable id.
 */
package ru.valdetix.easymerch2.emtriangulation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMTriangulation extends CordovaPlugin {
    public static final String TAG = "EMTriangulation";
    /**
     * Callback passed to "watch". Every update is sent to it with keepCallback set, so JavaScript
     * receives repeated results until stopWatch sends a final success and clears it.
     */
    private CallbackContext watchCallback = null;
    /**
     * Guards both startWatch and stopWatch. A second "watch" while one is running returns at once
     * and leaves the first callback in place.
     */
    public boolean watchStarted = false;
    /**
     * Reacts only when the broadcast says the scan results were updated. Broadcasts for scans that
     * produced no new results do not push a snapshot.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false))
                infoUpdated();
        }
    };
    /**
     * Holds a TelephonyCallback subclass on API 31+ and a PhoneStateListener below that. stopWatch
     * casts it using the same SDK check. On API 31+ it stays null when the permissions were
     * missing.
     */
    Object cellInfoListener = null;

    public void startWatch (CallbackContext callback) {
        if (this.watchStarted)
            return;
        // Set before registering, because the cell-info listener may report at once.
        this.watchCallback = callback;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered on the application context, and stopWatch unregisters it from that same
        // context.
        cordova.getContext().getApplicationContext().registerReceiver(wifiScanReceiver, intentFilter);
        TelephonyManager telephonyManager = (TelephonyManager) cordova.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // On API 31+ the cell listener is registered only when both permissions are granted.
        // Otherwise the watch is driven by Wi-Fi scan broadcasts alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (
                ActivityCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                this.cellInfoListener = new CellInfoListener();
                Binder.clearCallingIdentity();
                // Callbacks are delivered on Cordova's thread pool, so infoUpdated and getData run
                // off the main thread here.
                telephonyManager.registerTelephonyCallback(cordova.getThreadPool(), (CellInfoListener) this.cellInfoListener);
            }
        }
        else {
            // Below API 31 the listener is always registered. Each callback rechecks both
            // permissions and drops the update if either has been revoked.
            this.cellInfoListener = new PhoneStateListener() {
                @Override
                public void onCellInfoChanged(List<CellInfo> cellInfo) {
                    if (
                        ActivityCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    )
                        return;
                    super.onCellInfoChanged(cellInfo);
                    infoUpdated();
                }
            };
            telephonyManager.listen((PhoneStateListener) this.cellInfoListener, PhoneStateListener.LISTEN_CELL_INFO);
        }
        // Set only after every registration, so a failure part-way leaves the watch marked as not
        // started.
        this.watchStarted = true;
    }

    public void stopWatch () {
        if (!this.watchStarted)
            return;
        cordova.getContext().getApplicationContext().unregisterReceiver(this.wifiScanReceiver);
        this.watchStarted = false;
        TelephonyManager telephonyManager = (TelephonyManager) cordova.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // On API 31+ a watch started without the phone permissions registered no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (this.cellInfoListener != null)
                telephonyManager.unregisterTelephonyCallback((CellInfoListener) this.cellInfoListener);
        }
        else {
            telephonyManager.listen((PhoneStateListener) this.cellInfoListener, PhoneStateListener.LISTEN_NONE);
        }
        // success() without keepCallback ends the watch callback on the JavaScript side.
        if (this.watchCallback != null) {
            this.watchCallback.success();
            this.watchCallback = null;
        }
    }

    /**
     * Builds a full snapshot whichever source fired. Errors are only logged, so JavaScript gets no
     * result for a failed update.
     */
    private void infoUpdated () {
        try {
            PluginResult result = new PluginResult(PluginResult.Status.OK, this.getData());
            result.setKeepCallback(true);
            this.watchCallback.sendPluginResult(result);
        }
        catch (Exception e) {
            Log.e(TAG, "getData error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        switch (action) {
            case "getData":
                // The snapshot is built on the thread pool, and the result or the JSON error
                // message is delivered to callbackContext afterwards.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            callbackContext.success(getData());
                        } catch (JSONException e) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
                break;
            // Sends nothing now. Results arrive later through infoUpdated on the same callback.
            case "watch":
                this.startWatch(callbackContext);
                break;
            // Closes the watch callback first, if there is one, and then answers the unwatch call
            // with its own success.
            case "unwatch":
                this.stopWatch();
                callbackContext.success();
                break;
            // false tells Cordova the action is not handled by this plugin.
            default:
                return false;
        }

        return true;
    }

    /**
     * Cells are read only with fine location granted, otherwise "cells" is an empty array. Wi-Fi
     * results are always read.
     */
    public JSONObject getData() throws JSONException {
        JSONArray cells = new JSONArray();
        if (ActivityCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Cell and scan timestamps both count from boot, so ages are taken against
            // elapsedRealtime and come out in milliseconds.
            long currentTime = SystemClock.elapsedRealtime();
            TelephonyManager telephonyManager = (TelephonyManager) cordova.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getAllCellInfo can return null, which leaves "cells" empty.
            List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
            if (allCellInfo != null) {
                for (CellInfo cellInfo : allCellInfo) {
                    CellData cellData = new CellData(cellInfo, currentTime);
                    if (!cellData.isAvailable()) {
                        continue;
                    }

                    cells.put(cellData.toJSON());
                }
            }
        }
        JSONArray wifiNetworks = new JSONArray();
        long currentTime = SystemClock.elapsedRealtime();
        WifiManager wifiManager = (WifiManager) cordova.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        @SuppressLint("MissingPermission")
        List<ScanResult> wifiScanResults = wifiManager.getScanResults();
        if (wifiScanResults != null) {
            for (ScanResult result : wifiScanResults) {
                JSONObject wifiNetwork = new JSONObject();
                // Normalises the BSSID, for example "aa:bb:cc:01:02:03" becomes "AABBCC010203".
                wifiNetwork.put("mac", result.BSSID.toUpperCase().replace(":", ""));
                wifiNetwork.put("signal_strength", result.level);
                // ScanResult.timestamp is in microseconds since boot. For example, timestamp
                // 5000000000 becomes 5000000 ms, and with elapsedRealtime at 5003000 the age is
                // 3000.
                wifiNetwork.put("age", currentTime - (result.timestamp / 1000));
                wifiNetworks.put(wifiNetwork);
            }
        }
        JSONObject result = new JSONObject();
        result.put("cells", cells);
        result.put("wifi_networks", wifiNetworks);
        return result;
    }

    /**
     * Flattens one CellInfo. The constructor computes the age and dispatches on the concrete
     * subtype. For an unrecognised subtype every field except age keeps its default, and
     * isAvailable then rejects it.
     */
    private static class CellData {
        private final CellInfo cellInfo;
        private final long age;
        private Integer countrycode = null;
        private Integer operatorid = null;
        /**
         * Integer.MAX_VALUE marks "no id". It remains for cell types none of the parsers handle,
         * and it is also the platform's value for an unknown int id; an unknown NR id is
         * CellInfo.UNAVAILABLE_LONG. isAvailable() drops such cells.
         */
        private long cellid = Integer.MAX_VALUE;
        /**
         * Holds the LAC for GSM, WCDMA and TDSCDMA, and the TAC for LTE and NR.
         */
        private int lac;
        private int signal_strength;
        private String type;

        public CellData (CellInfo cellInfo, long currentTime) {
            this.cellInfo = cellInfo;
            // Before API 30 only the nanosecond timestamp exists. Dividing 7000000000 ns by
            // 1000000 gives 7000 ms.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                age = currentTime - (cellInfo.getTimeStamp() / 1000000);
            }
            else {
                age = currentTime - (cellInfo.getTimestampMillis());
            }
            // The subtypes are distinct classes, so at most one parser runs and returns.
            if (cellInfo instanceof CellInfoGsm) {
                parseGsm();
                return;
            }
            if (cellInfo instanceof CellInfoLte) {
                parseLte();
                return;
            }
            if (cellInfo instanceof CellInfoWcdma) {
                parseWcdma();
                return;
            }
            if (cellInfo instanceof CellInfoTdscdma) {
                parseTdscdma();
                return;
            }
            if (cellInfo instanceof CellInfoNr) {
                parseNr();
                return;
            }
        }

        /**
         * Yields null for a null or non-numeric string. "250" gives 250, and a leading zero is
         * lost, so "01" gives 1.
         */
        private Integer parseInt (String str) {
            try {
                return Integer.parseInt(str);
            }
            catch (NullPointerException | NumberFormatException e) {
                return null;
            }
        }

        /**
         * Below API 30 the int getters give Integer.MAX_VALUE for an unknown value, which becomes
         * null, as parseInt gives for an unknown string.
         */
        private Integer known (int value) {
            return value == Integer.MAX_VALUE ? null : value;
        }

        private void parseGsm () {
            CellInfoGsm cell = (CellInfoGsm) cellInfo;
            CellIdentityGsm cellIdentity = cell.getCellIdentity();
            signal_strength = cell.getCellSignalStrength().getDbm();
            // Before API 30 the int getters are used, from API 30 the string getters. In both
            // cases an unknown value ends up null.
            countrycode = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? known(cellIdentity.getMcc()) : parseInt(cellIdentity.getMccString());
            operatorid = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? known(cellIdentity.getMnc()) : parseInt(cellIdentity.getMncString());
            cellid = cellIdentity.getCid();
            lac = cellIdentity.getLac();
            type = "GSM";
        }

        private void parseLte () {
            CellInfoLte cell = (CellInfoLte) cellInfo;
            CellIdentityLte cellIdentity = cell.getCellIdentity();
            signal_strength = cell.getCellSignalStrength().getDbm();
            countrycode = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? known(cellIdentity.getMcc()) : parseInt(cellIdentity.getMccString());
            operatorid = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? known(cellIdentity.getMnc()) : parseInt(cellIdentity.getMncString());
            cellid = cellIdentity.getCi();
            lac = cellIdentity.getTac();
            type = "LTE";
        }

        private void parseWcdma () {
            CellInfoWcdma cell = (CellInfoWcdma) cellInfo;
            CellIdentityWcdma cellIdentity = cell.getCellIdentity();
            signal_strength = cell.getCellSignalStrength().getDbm();
            countrycode = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? known(cellIdentity.getMcc()) : parseInt(cellIdentity.getMccString());
            operatorid = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? known(cellIdentity.getMnc()) : parseInt(cellIdentity.getMncString());
            cellid = cellIdentity.getCid();
            lac = cellIdentity.getLac();
            type = "WCDMA";
        }

        private void parseNr () {
            CellInfoNr cell = (CellInfoNr) cellInfo;
            // CellInfoNr returns the base CellIdentity type, hence the cast. The NCI is a long,
            // which is why cellid is long.
            CellIdentityNr cellIdentity = (CellIdentityNr) cell.getCellIdentity();
            signal_strength = cell.getCellSignalStrength().getDbm();
            countrycode = parseInt(cellIdentity.getMccString());
            operatorid = parseInt(cellIdentity.getMncString());
            cellid = cellIdentity.getNci();
            lac = cellIdentity.getTac();
            type = "NR";
        }

        /**
         * TDSCDMA uses the string getters on every API level.
         */
        private void parseTdscdma () {
            CellInfoTdscdma cell = (CellInfoTdscdma) cellInfo;
            CellIdentityTdscdma cellIdentity = cell.getCellIdentity();
            signal_strength = cell.getCellSignalStrength().getDbm();
            countrycode = parseInt(cellIdentity.getMccString());
            operatorid = parseInt(cellIdentity.getMncString());
            cellid = cellIdentity.getCid();
            lac = cellIdentity.getLac();
            type = "TDSCDMA";
        }

        /**
         * JSONObject.put with a null value removes the key, so an unknown countrycode or
         * operatorid is left out of the JSON.
         */
        public JSONObject toJSON () throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("countrycode", countrycode);
            obj.put("operatorid", operatorid);
            obj.put("cellid", cellid);
            obj.put("lac", lac);
            obj.put("signal_strength", signal_strength);
            obj.put("age", age);
            obj.put("type", type);
            return obj;
        }

        /**
         * Rejects both the int sentinel and the NR long sentinel.
         */
        public boolean isAvailable () {
            return cellid != Integer.MAX_VALUE && cellid != CellInfo.UNAVAILABLE_LONG;
        }

    }

    /**
     * Non-static so it can call the enclosing plugin's infoUpdated. It is created only on API 31+.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private class CellInfoListener extends TelephonyCallback implements TelephonyCallback.CellInfoListener {
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            infoUpdated();
        }

    }

}
