package com.zenvetra.dalsatra_lib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import sensor.StringResources;

/**
 * The SensorUtils class defines various utility functions used by the library.
 */
public class SensorUtils {

    private static String getAppUuid(Context context) {
        // The app UUID comes from a string resource and prefixes both the cache key and the server
        // query.
        return context.getString(StringResources.appUuid);
    }

    // MD5Hex calculator for use with authorization process.
    private static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the cache key can differ for
            // non-ASCII input across charsets.
            byte[] digested = md.digest(message.getBytes());
            StringBuilder md5hex = new StringBuilder();
            for (byte digest : digested) {
                // OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the last
                // two, so each byte becomes two digits with a leading zero, for example 0x0A gives
                // "0a".
                md5hex.append(Integer.toHexString((digest & 0xFF) | 0x0100).substring(1, 3));
            }
            return md5hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    // Sends a device connected analytics hit.
    static void sendDeviceConnected(Context context, Tracker analyticsTracker, SensorConnection connection) {
        String sUuid = SensorUtils.getAppUuid(context);
        String fwVersion = String.format(Locale.CANADA, "%s,%s,%s", connection.getModelKey(), connection.getFirmwareRevision(), connection.getStatusMessage());
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("device_connected").setAction(sUuid).setLabel(fwVersion).build());
    }


    // Sends a color scan analytics hit.
    static void sendColorScanned(Context context, Tracker analyticsTracker, ColorMeasurement measureBlock, DalsaTra sensorConnection) {
        String sUuid = SensorUtils.getAppUuid(context);
        double[] lab = measureBlock.getColorLab();
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s", lab[0], lab[1], lab[2], measureBlock.sensorId, sensorConnection.getModelKey());
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("color_scanned").setAction(sUuid).setLabel(label).setValue(measureBlock.sensorId).build());
    }

    // Check if device serial number is known to be approved.
    private static boolean isSerialCached(Context context, String deviceSerial) {

        // The key hashes the app UUID plus the serial, so each app has its own approval per
        // device. md5Hex may return null, which would make every serial share one key.
        String keyName = md5Hex(SensorUtils.getAppUuid(context) + deviceSerial);
        long dateApproved = context.getSharedPreferences("com.zenvetra.dalsatra_lib.devices", Context.MODE_PRIVATE).getLong(keyName, 0);

        // Approval is valid for 30 days (2,592,000,000 ms). A timestamp in the future or a missing
        // key (0 is far past) fails the check.
        return (System.currentTimeMillis() > dateApproved) && (System.currentTimeMillis() - dateApproved < 30L * 24L * 60L * 60L * 1000L);
    }

    // Check if device serial number is cached or approved by the server. Process called in notifyAuthorization(ResultCallback).
    static boolean isSerialApproved(Context context, String deviceSerial) {

        // Check if serial number is known to be cached.
        if(SensorUtils.isSerialCached(context, deviceSerial)) return true;

        // Device serial number is not cached, so proceed to authorize device with the server.
        String sUuid = SensorUtils.getAppUuid(context);

        // Create connection url to the server.
        String serialUrl = "https://sensor-registry.example/check/SerialCheck.php?UUID=" + sUuid + "&SERIAL=" + deviceSerial;

        HttpsURLConnection httpUrlConnection = null;

        try {

            // Create a URL object
            URL url = new URL(serialUrl);

            // Create a URL connection
            httpUrlConnection = (HttpsURLConnection) url.openConnection();

            // Set a timeout limit of 10 seconds.
            httpUrlConnection.setConnectTimeout(10*1000);
            httpUrlConnection.setReadTimeout(10*1000);

            // Connect to the server
            httpUrlConnection.connect();

            // Open a stream to read in data from the server
            BufferedReader responseData = new BufferedReader(new InputStreamReader(url.openStream()));
            String serverResponse;

            // Read the response data and check if the device serial is approved.
            while ((serverResponse = responseData.readLine()) != null) {

                // Serial number approved response found in the received data. Cache the serial and return true.
                if (serverResponse.contains("APPROVED: True")) {
                    SensorUtils.cacheSerial(context, deviceSerial);
                    return true;
                }
            }

            // Close the stream
            responseData.close();

        } catch (SocketTimeoutException error) {
            // Handle connection timeout
            error.printStackTrace();
            Log.e("Utils", "URL authentication timeout");
            return false;

        } catch (Exception error) {
            // Handle other exceptions.
            error.printStackTrace();
            return false;

        } finally {
            // Check if a connection was really made
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }

        }

        // Serial number not approved and return false.
        return false;
    }

    // Cache device serial number to SharedPreferences.
    private static void cacheSerial(Context context, String serialNumber) {
        String keyName = md5Hex(SensorUtils.getAppUuid(context) + serialNumber);
        // apply() writes asynchronously, so the approval becomes visible in memory immediately but
        // is persisted to disk later.
        context.getSharedPreferences("com.zenvetra.dalsatra_lib.devices", Context.MODE_PRIVATE).edit().putLong(keyName, System.currentTimeMillis()).apply();
    }

    // Always returns false.
    static boolean checkSerialStub(Context context, String deviceSerial) {
        return false;
    }
}
