// Stand-in for the Qt/C++ side of the app (not here): it implements MainActivity's native methods
// that the Java code calls, recording each call in order in `calls`.
package com.dravovo.nativeside;

import android.util.Log;

import com.dravovo.crp.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = MainActivity.class, isInAndroidSdk = false)
public class ShadowMainActivity extends ShadowActivity {
    // Every native call, as name(arg1, arg2, ...).
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static int logLevel = Log.INFO;
    public static int distanceFilter = 0;
    private static int appState = 0;

    public static void reset() {
        calls.clear();
        logLevel = Log.INFO;
        distanceFilter = 0;
        appState = 0;
    }

    public static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    @Implementation
    protected static void setAppProperty(String key, String value) {
        record("setAppProperty", key, value);
    }

    @Implementation
    protected static void setAppState(int state) {
        record("setAppState", state);
        appState = state;
    }

    @Implementation
    protected static int getAppState() {
        record("getAppState");
        return appState;
    }

    @Implementation
    protected static int getLogLevel() {
        record("getLogLevel");
        return logLevel;
    }

    @Implementation
    protected static void backPressed() {
        record("backPressed");
    }

    @Implementation
    protected static void errorReceived(String error) {
        record("errorReceived", error);
    }

    @Implementation
    protected static void notificationReceived(String id, String type, String url, String msg) {
        record("notificationReceived", id, type, url, msg);
    }

    @Implementation
    protected static void contactsProgress(int progress) {
        record("contactsProgress", progress);
    }

    @Implementation
    protected static void imagePickerChanged(String imageUrl, int rotate) {
        record("imagePickerChanged", imageUrl, rotate);
    }

    @Implementation
    protected static void permissionChanged(String name, int status) {
        record("permissionChanged", name, status);
    }

    @Implementation
    protected static void locationChanged(double latitude, double longitude) {
        record("locationChanged", latitude, longitude);
    }

    @Implementation
    protected static int getDistanceFilter() {
        record("getDistanceFilter");
        return distanceFilter;
    }

    @Implementation
    protected static void contactsFinished(String error, String warning) {
        record("contactsFinished", error, warning);
    }

    @Implementation
    protected static void addContact(String id, String name, String iconUrl, String accountType, String phoneList, String emailList) {
        record("addContact", id, name, iconUrl, accountType, phoneList, emailList);
    }

    @Implementation
    protected static void finalizeContacts() {
        record("finalizeContacts");
    }

    @Implementation
    protected static void invitesSent(String type, String whom) {
        record("invitesSent", type, whom);
    }

    @Implementation
    protected static void messagePosted(String type, String whom, String msg) {
        record("messagePosted", type, whom, msg);
    }

    @Implementation
    protected static void eventCreated(String id) {
        record("eventCreated", id);
    }

    // The great-circle (haversine) distance in metres.
    @Implementation
    protected static double geoDistance(double lat1, double lng1, double lat2, double lng2) {
        record("geoDistance", lat1, lng1, lat2, lng2);
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
