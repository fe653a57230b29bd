/*
 * Connects a Qt application's native code to Android. The activity passes lifecycle changes, back
 * presses, permission results and picker results to native callbacks. It also offers static
 * helpers that native code calls for sharing, SMS, email, maps, contacts, location, calendar
 * events, notifications and image files. Nearly all state lives in static fields, and mActivity
 * points at the live instance, so the helpers need no instance reference. Actions that need a
 * permission first store their arguments in mParams or mOptions, then check the permission on the
 * UI thread, and run either at once or later from onRequestPermissionsResult with those stored
 * arguments. Launch data from intents and notifications is collected in mMsg and reaches native
 * code through checkMessages only after initMain has set mInit.
 */
package com.dravovo.crp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every static helper below dereferences mActivity, so none of them may run before onCreate has
 * assigned it.
 */
public class MainActivity extends org.qtproject.qt5.android.bindings.QtActivity
{
    /**
     * The 1230xx codes are passed to requestPermissions and come back in
     * onRequestPermissionsResult, where each code selects the action to resume after a grant.
     */
    private static final int WRITE_CALENDAR = 123009;
    private static final int SHOW_EMAIL = 123008;
    private static final int SHOW_SMS = 123007;
    private static final int SHOW_SHARE = 123006;
    private static final int SHOW_PHOTOS = 123005;
    private static final int SHOW_CAMERA = 123004;
    private static final int ACCESS_FINE_LOCATION = 123001;
    private static final int READ_CONTACTS = 123002;
    /**
     * FROM_* codes are startActivityForResult request codes matched in
     * onImagePickerActivityResult; only FROM_FILE and FROM_CAMERA have a branch there.
     */
    private static final int FROM_CAMERA = 123123;
    private static final int FROM_SMS = 123125;
    private static final int FROM_EMAIL = 124126;
    private static final int FROM_PHOTOS = 124127;
    private static final int FROM_FILE = 124124;
    /**
     * Used as the log tag throughout the class.
     */
    public static final String mName = "com.dravovo.crp";
    /**
     * Set by initMain once native code is ready; until then lifecycle states, permission changes,
     * locations and back presses are not forwarded, and launch messages wait in mMsg.
     */
    public static boolean mInit = false;
    public static MainActivity mActivity = null;
    public static String deviceId = null;
    /**
     * mContactsTask is the import in progress, or null. mContactsRunning is set inside the task
     * and cleared only in onPostExecute, which AsyncTask skips for a cancelled task. It therefore
     * stays true after onStop cancels an import, and onResume uses that to start a new one.
     */
    private static AsyncTask mContactsTask = null;
    private static boolean mContactsRunning = false;
    private static LocationManager mLocationManager = null;
    private static LocationListener mLocationListener = null;
    /**
     * Best fix accepted so far; every new fix is compared against it by isBetterLocation.
     */
    private static Location mLastLocation = null;
    private static Object mTracking = null;
    /**
     * Holds the arguments of the latest SMS, email, share or calendar request between the
     * permission check and the action; each new request replaces it.
     */
    private static Bundle mParams = null;
    /**
     * Pending launch message built by parseIntent and consumed by checkMessages.
     */
    private static Bundle mMsg = null;
    /**
     * Picker options kept so onRequestPermissionsResult can call the picker again with the same
     * value after a grant.
     */
    private static String mOptions = null;
    /**
     * Incremented once per notification, so each one gets its own notification id and
     * PendingIntent request code and none replaces an earlier one.
     */
    private static final AtomicInteger nID = new AtomicInteger(0);
    /**
     * True while the window lacks FLAG_KEEP_SCREEN_ON; resynced in onResume and setSleepable.
     */
    private static boolean mSleepable = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so that any static helper reached while the Qt base class
        // starts up already finds the instance.
        mActivity = this;
        super.onCreate(savedInstanceState);

        Facebook.onCreate(this, savedInstanceState);

        // The launch intent is parsed with event=false, so notification extras it carries are
        // later applied as app properties instead of a live notificationReceived call.
        parseIntent(getIntent(), false);
        trackerCmd("init", null, null, null, 0);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        Log.i(mName, "onNewIntent: " + mInit);

        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent);
        // event=true marks the message as arriving while the app runs, which selects the
        // notificationReceived branch in checkMessages.
        parseIntent(intent, true);
    }

    @Override
    protected void onResume()
    {
        Log.i(mName, "onResume: " + mInit);

        // Native state 0 is set before the base resume; the contacts loop keeps working only while
        // getAppState returns 0.
        if (mInit) setAppState(0);
        super.onResume();

        // Rereads the keep-screen-on flag so isSleepable matches the window after the activity
        // returns.
        mSleepable = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;

        Facebook.onResume();
        trackerCmd("resume", null, null, null, 0);

        // Restarts an import that onStop cancelled: the flag is still true, but the task field was
        // cleared.
        if (mInit && mContactsRunning && mContactsTask == null)
            getContacts();

        // Refreshes the token and delivers any message queued by parseIntent while the activity
        // was away.
        getFcmToken();
        checkMessages();
    }

    @Override
    protected void onPause()
    {
        Log.i(mName, "onPause: " + mInit);

        // States sent to native code: 0 resume, 1 pause, 2 stop, 3 destroy, and only after init.
        if (mInit) setAppState(1);
        Facebook.onPause();
        super.onPause();
        trackerCmd("pause", null, null, null, 0);
    }

    @Override
    protected void onStop()
    {
        Log.i(mName, "onStop: " + mInit);

        if (mInit) setAppState(2);
        // Cancelling makes the background loop stop at its next isCancelled check. Clearing the
        // field lets getContacts start a new task later.
        if (mContactsTask != null) {
            mContactsTask.cancel(true);
            mContactsTask = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        Log.i(mName, "onDestroy: " + mInit);

        if (mInit) setAppState(3);
        Facebook.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        Log.i(mName, "onBackPressed: " + mInit);
        // super.onBackPressed is never called, so the activity never finishes on back by itself;
        // native code decides, and before init the press does nothing.
        if (mInit) backPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.i("onResult", "result=" + resultCode + ", request=" + requestCode + ", intent=" + (intent != null ? intent.toString() : ""));
        super.onActivityResult(requestCode, resultCode, intent);
        // Facebook handles its own request codes first; the picker handler then ignores any code
        // and any non-OK result it does not know.
        Facebook.onActivityResult(requestCode, resultCode, intent);

        onImagePickerActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        boolean granted = false;

        // An empty result array, as happens when a request is interrupted, is ignored. Only the
        // first entry matters, because checkPermission always asks for a single permission.
        if (results.length == 0) return;
        granted = results[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
        case ACCESS_FINE_LOCATION:
            if (granted) startLocationManager();
            if (mInit) permissionChanged("gps", granted ? 1 : 0);
            break;

        case READ_CONTACTS:
            // A denial is reported through contactsFinished as a warning code, so native code can
            // end its wait for the import.
            if (granted) getContacts();
            else contactsFinished("", "error-no-permission");
            if (mInit) permissionChanged("contacts", granted ? 1 : 0);
            break;

        case SHOW_CAMERA:
            // The camera picker checks CAMERA and then storage under the same code, so after
            // CAMERA is granted this call runs the picker again, which then asks for storage if it
            // is still missing.
            if (granted) showCameraPicker(mOptions);
            if (mInit) permissionChanged("camera", granted ? 1 : 0);
            break;

        case SHOW_PHOTOS:
            if (granted) showImagePicker(mOptions);
            if (mInit) permissionChanged("photos", granted ? 1 : 0);
            break;

        // The share, SMS, email and calendar branches run the stored action on a grant but send no
        // permissionChanged notice.
        case SHOW_SHARE:
            if (granted) showShare();
            break;

        case SHOW_SMS:
            if (granted) _showSMS();
            break;

        case SHOW_EMAIL:
            if (granted) _showEmail();
            break;

        case WRITE_CALENDAR:
            if (granted) _createEvent();
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        // Landscape and portrait configurations both request portrait; any other orientation value
        // leaves the request unchanged.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void initMain()
    {
        // Once set, native callbacks are allowed and queued launch messages can be delivered.
        mInit = true;
        Log.i(mName, "initMain");
        // Delivers a message that parseIntent stored before native code was ready.
        checkMessages();
    }

    public static void showMain()
    {
        Log.i(mName, "showMain");
        // Refreshes the push token and flushes a pending launch message.
        getFcmToken();
        checkMessages();
    }

    public static void checkMessages()
    {
        Log.i(mName, "checkMessages: " + mInit + ", " + (mMsg == null ? "null " : mMsg.toString()));
        // Both branches end by clearing mMsg, so each launch message is delivered at most once.
        if (mInit && mMsg != null) {
            // msg:running is set only for intents that reached onNewIntent with extras.
            if (mMsg.getBoolean("msg:running")) {
                notificationReceived(mMsg.getString("msg:id"),
                                     mMsg.getString("msg:type"),
                                     mMsg.getString("launch:url"),
                                     mMsg.getString("msg:body"));
            }
            else {
                // Each key becomes an app property, for example launch:url with value
                // /share?&text=hi for a shared text.
                for (String key: mMsg.keySet())
                    setAppProperty(key, mMsg.getString(key));
            }
            mMsg = null;
        }
    }

    public static void showImagePicker(String options)
    {
        // Stored before the thread switch so a later permission grant can repeat the call with the
        // same options.
        mOptions = options;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // When storage access is missing, checkPermission starts the request and returns
                // false; the SHOW_PHOTOS branch of onRequestPermissionsResult then calls this
                // picker again.
                if (mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_PHOTOS)) {
                    Intent intent = new Intent();
                    // An openable image GET_CONTENT request returns a content URI, either in clip
                    // data or in the data field, which the FROM_FILE branch reads.
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                        mActivity.startActivityForResult(Intent.createChooser(intent, "Complete action using"), FROM_FILE);
                    } else {
                        Log.e("showImagePicker", "cannot resolve activity");
                    }
                }
            }
        });
    }

    public static void showCameraPicker(String options)
    {
        mOptions = options;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The && short-circuits, so storage is requested only after CAMERA is granted.
                // Each grant comes back under SHOW_CAMERA and calls the picker again.
                if (mActivity.checkPermission(Manifest.permission.CAMERA, SHOW_CAMERA) &&
                    mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_CAMERA)) {
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        // The output file has a fixed name in the app's external files directory,
                        // for example crp.jpg. It is deleted first so the camera writes a new file
                        // at that path.
                        Uri imageUri = mActivity.getImageUri(null, null, null);
                        new File(imageUri.getPath()).delete();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        intent.putExtra("return-data", true);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                            mActivity.startActivityForResult(intent, FROM_CAMERA);
                            Log.i("showCameraPicker:", imageUri.toString());
                        } else {
                            Log.e("showCameraPicker", "cannot resolve activity");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    protected void onImagePickerActivityResult(int request, int result, Intent intent)
    {
        // Cancelled or failed results report nothing to native code.
        if (result == RESULT_OK) {
            if (request == FROM_FILE) {
                Uri contentUri = null;
                if (intent != null) {
                    // The first clip item takes priority; the data URI is the fallback when there
                    // is no clip or its item has no URI.
                    ClipData clip = intent.getClipData();
                    if (clip != null && clip.getItemCount() > 0)
                        contentUri = clip.getItemAt(0).getUri();
                    if (contentUri == null)
                        contentUri = intent.getData();
                }
                if (contentUri == null) {
                    errorReceived("error");
                } else {
                    String imageUrl = "image://content/" + contentUri.toString() + "?" + System.currentTimeMillis();
                    // Never null here because contentUri is non-null. Element 0 is the file path
                    // or null, element 1 is the orientation column as text.
                    String[] imageParams = resolveUri(contentUri);
                    int orientation = Integer.parseInt(imageParams[1]);
                    if (imageParams[0] != null) {
                        // get file
                        if (orientation == 0) orientation = getImageOrientation(imageParams[0]);
                        String ext = null;
                        // For /storage/a/pic.png the extension is png. A path without a dot gives
                        // null, and getImageUri then falls back to jpg.
                        int del = imageParams[0].lastIndexOf(".");
                        if (del > 0) ext = imageParams[0].substring(del + 1);
                        try {
                            Uri outputUri = mActivity.getImageUri(ext, null, null);
                            new File(outputUri.getPath()).delete();
                            if (copyFile(new File(imageParams[0]), new File(outputUri.getPath())))
                                imageUrl = "file://" + outputUri.getPath() + "?" + System.currentTimeMillis();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // get content
                        try {
                            // Without a file path the content is streamed into crp.jpg. Its real
                            // format and orientation are then read from the copy itself.
                            Uri outputUri = mActivity.getImageUri(null, null, null);
                            new File(outputUri.getPath()).delete();
                            if (copyContent(contentUri, new File(outputUri.getPath()))) {
                                String ext = mActivity.getImageExt(outputUri.getPath());
                                orientation = mActivity.getImageOrientation(outputUri.getPath());
                                // When the header says png, crp.jpg is renamed to crp.png. An
                                // unknown header (null) or jpg keeps the .jpg name.
                                if (ext != null && !ext.equals("jpg")) {
                                    // adjust file extension
                                    int del = outputUri.getPath().lastIndexOf(".");
                                    String newUrl = (del > 0 ? outputUri.getPath().substring(0, del) : outputUri.getPath()) + "." + ext;
                                    new File(outputUri.getPath()).renameTo(new File(newUrl));
                                    imageUrl = "file://" + newUrl + "?" + System.currentTimeMillis();
                                } else {
                                    imageUrl = "file://" + outputUri.getPath() + "?" + System.currentTimeMillis();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    Log.i("onImageResult", imageUrl + ", rotate=" + orientation);
                    // The properties are set before the callback, so the callback can read them
                    // through getAppProperty.
                    setAppProperty("image:picker:url", imageUrl);
                    setAppProperty("image:picker:rotate", Integer.toString(orientation));

                    imagePickerChanged(imageUrl, orientation);
                }
            } else if (request == FROM_CAMERA) {
                Uri outputUri = null;
                // With EXTRA_OUTPUT set the camera may return no data URI, so the same fixed path
                // used when launching is rebuilt here.
                if (intent != null) outputUri = intent.getData();
                if (outputUri == null) outputUri = mActivity.getImageUri(null, null, null);
                if (outputUri == null) {
                    errorReceived("error");
                } else {
                    String outputUrl = outputUri.toString();
                    int orientation = getImageOrientation(outputUrl);

                    String imageUrl = outputUrl + "?" + System.currentTimeMillis();
                    Log.i("onImageResult", imageUrl + ", rotate=" + orientation);
                    setAppProperty("image:picker:url", imageUrl);
                    setAppProperty("image:picker:rotate", Integer.toString(orientation));
                    imagePickerChanged(imageUrl, orientation);

                    // Asks the media scanner to index the new photo so it shows up in the gallery.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(outputUri);
                    sendBroadcast(mediaScanIntent);
                }
            }
        }
    }

    /**
     * Turns an intent into a launch message in mMsg. An ACTION_SEND share becomes a /share URL. A
     * data URI becomes launch:url. Extras may add an applink parameter and notification fields,
     * and only that last path delivers the message at once.
     */
    protected void parseIntent(Intent intent, boolean event)
    {
        // check if another app shared
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_SEND)) {
            String text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
            Uri icon = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
            String from = intent.getStringExtra(android.content.Intent.EXTRA_ORIGINATING_URI);
            // URLEncoder uses form encoding, so text "hi there" gives /share?&text=hi+there. The
            // early return skips the data and extras handling, and the message waits for onResume
            // or initMain.
            if (text != null || icon != null) {
                try {
                    StringBuilder url = new StringBuilder();
                    url.append("/share?");
                    if (text != null)
                        url.append("&text=" + URLEncoder.encode(text, "UTF-8"));
                    if (icon != null)
                        url.append("&icon=" + URLEncoder.encode(icon.toString(), "UTF-8"));
                    if (from != null)
                        url.append("&link=" + URLEncoder.encode(from, "UTF-8"));
                    mMsg = new Bundle();
                    mMsg.putString("launch:url", url.toString());
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }

        // A data URI starts a new message, replacing anything pending.
        Uri url = intent.getData();
        if (url != null) {
            mMsg = new Bundle();
            mMsg.putString("launch:url", url.toString());
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // handle facebook applinks
            Bundle bl = bundle.getBundle("al_applink_data");
            if (bl != null) {
                try {
                    JSONObject jl = getJSONForBundle(bl);
                    StringBuilder url2 = new StringBuilder();
                    url2.append(url.toString());
                    if (url2.indexOf("?") == -1) url2.append("?");
                    // The applink bundle is turned into JSON by getJSONForBundle and URL-encoded
                    // as one parameter value.
                    url2.append("&al_applink_data=" + URLEncoder.encode(jl.toString(), "UTF-8"));
                    if (mMsg == null) mMsg = new Bundle();
                    mMsg.putString("launch:url", url2.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // parse notification
            if (mMsg == null) mMsg = new Bundle();
            if (event) mMsg.putBoolean("msg:running", true);

            String s = bundle.getString("id");
            if (s != null) mMsg.putString("msg:id", s);

            s = bundle.getString("type");
            if (s != null) mMsg.putString("msg:type", s);

            s = bundle.getString("msg");
            if (s != null) mMsg.putString("msg:body", s);

            s = bundle.getString("launch:url");
            // The launch:url extra set by showNotification replaces a URL taken from the data
            // field.
            if (s != null) mMsg.putString("launch:url", s);

            // The only path in parseIntent that tries to deliver at once; before init the message
            // stays queued.
            checkMessages();
        }
    }

    /**
     * Queries the DATA and ORIENTATION media columns of a content URI. Any failure, such as an
     * empty cursor or missing columns, is caught and gives [null, "0"]. The result is null only
     * for a null URI.
     */
    protected String[] resolveUri(Uri contentUri)
    {
        String[] result = null;
        if (contentUri != null) {
            int rotate = 0;
            String data = null;
            Cursor c = null;
            try {
                String[] proj = {android.provider.MediaStore.Images.ImageColumns.DATA, android.provider.MediaStore.Images.ImageColumns.ORIENTATION};
                c = mActivity.getContentResolver().query(contentUri, proj, null, null, null);
                if (c != null) {
                    c.moveToFirst();
                    data = c.getString(c.getColumnIndex(proj[0]));
                    rotate = c.getInt(c.getColumnIndex(proj[1]));
                    c.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (c != null) c.close();
            }
            Log.i("resolveUri", contentUri.toString() + ", file=" + data + ", rotate=" + rotate);
            result = new String[] {data, Integer.toString(rotate)};
        }
        return result;
    }

    protected Uri getImageUri(String ext, String name, String dir)
    {
        String[] parts = getPackageName().split("\\.");
        // With package com.dravovo.crp, null name and null ext the file is crp.jpg. Name "001" and
        // ext "png" give 001crp.png. dir is passed to getExternalFilesDir, where null means the
        // app's base external directory.
        name = (name == null ? "" : name) + (parts.length > 0 ? parts[parts.length-1] : "image") + "." + (ext == null || "".equals(ext) ? "jpg" : ext);
        return Uri.fromFile(new File(getExternalFilesDir(dir), name));
    }

    protected int getImageOrientation(String path)
    {
        int rotate = 0;
        if (path != null && !path.startsWith("content:")) {
            try {
                ExifInterface exif = new ExifInterface(path.replaceFirst("file://", ""));
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three pure rotations map to degrees; every other tag value, including
                // mirrored ones, leaves 0.
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270; break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rotate;
    }

    // detects the image type from the first bytes of the file (two for BMP, four for the others)
    public static String getImageExt(String path)
    {
        DataInputStream input = null;
        try {
            input = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(path))));
            // readInt reads the first four bytes big-endian. A file shorter than four bytes
            // throws, and the method returns null.
            int value = input.readInt();
            if (value == 0xffd8ffe0) return "jpg";
            else if (value == 0x89504e47) return "png";
            else if ((value >>> 16) == 0x424d) return "bmp";
            else if (value == 0x47494638) return "gif";
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception ignore) {}
            }
        }
        return null;
    }

    //===============================================================================
    //=== Common
    //===============================================================================

    public static void showSettings(String name)
    {
        // The type "settings-app" opens this app's details page; any other value opens the general
        // settings screen.
        final Bundle params = new Bundle();
        params.putString("type", name);
        mActivity.runOnUiThread(new ParamsRunnable(params) {
            public void run() {
                Intent intent;
                if (params.getString("type", "").equals("settings-app")) {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                } else {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                }
                Log.i("showSettings:", params.toString() + ", " + intent.toString());
                // NEW_TASK lets the settings screen start in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            }
        });
    }

    //===============================================================================
    //=== Messages
    //===============================================================================

    public static void showSMS(String action, String receivers, String message, String icon_data, String icon_ext)
    {
        // Arguments are kept in mParams so _showSMS can run later from onRequestPermissionsResult.
        mParams = new Bundle();
        mParams.putString("action", action);
        mParams.putString("phone", receivers);
        mParams.putString("text", message);
        mParams.putString("icon_data", icon_data);
        mParams.putString("icon_ext", icon_ext);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Storage permission is needed because an attached image is written to the
                // external files directory first.
                if (mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_SMS))
                    _showSMS();
            }
        });
    }

    public static void _showSMS()
    {
        if (mParams != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // getPhones turns "+1 555-0100, 22" into "15550100;22;" for the smsto URI.
            Uri number = Uri.parse("smsto:" + getPhones(mParams.getString("phone", "")));
            intent.setData(number);
            intent.putExtra("sms_body", mParams.getString("text", ""));

            // The icon is written as 001crp.<ext>. saveIconData returns null when there is no icon
            // data, and the plain SMS path is used.
            final Uri imgUri = mActivity.saveIconData(mParams.getString("icon_data"),
                                                      mActivity.getImageUri(mParams.getString("icon_ext"), "001", null));
            if (imgUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imgUri);
                // With an attachment the data URI keeps the recipients but gains an image type.
                intent.setDataAndType(number, "image/*");
            }

            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                try {
                    mActivity.startActivity(intent);
                    // invitesSent is reported once the messaging app starts, not when the message
                    // is actually sent.
                    invitesSent(mParams.getString("action", ""), mParams.getString("phone", ""));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorReceived("Unable to send SMS");
                }
            } else if (imgUri != null) {
                // When no app accepts the image intent, the request is repeated without the image.
                // This goes through the permission check again and replaces mParams.
                mActivity.showSMS(mParams.getString("action"),
                                  mParams.getString("phone"),
                                  mParams.getString("text"),
                                  null, null);
            } else {
                errorReceived("Unable to send " + (imgUri != null ? "MMS" : "SMS"));
            }
        }
    }

    public static void showEmail(String action, String contact, String subject,
                                 String message, String bcc, String icon_data, String icon_ext)
    {
        mParams = new Bundle();
        mParams.putString("action", action);
        mParams.putString("email", contact);
        mParams.putString("subject", subject);
        mParams.putString("text", message);
        mParams.putString("bcc", bcc);
        mParams.putString("icon_data", icon_data);
        mParams.putString("icon_ext", icon_ext);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_EMAIL))
                    _showEmail();
            }
        });
    }

    /**
     * Recipient lists are split on commas; an empty string yields an array with one empty entry.
     */
    public static void _showEmail()
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, mParams.getString("email", "").split(","));
        intent.putExtra(Intent.EXTRA_SUBJECT, mParams.getString("subject", ""));
        intent.putExtra(Intent.EXTRA_TEXT, mParams.getString("text", ""));
        intent.putExtra(Intent.EXTRA_BCC, mParams.getString("bcc", "").split(","));
        Uri imgUri = mActivity.saveIconData(mParams.getString("icon_data"),
                                            mActivity.getImageUri(mParams.getString("icon_ext"), "002", null));
        if (imgUri != null) intent.putExtra(android.content.Intent.EXTRA_STREAM, imgUri);

        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            try {
                mActivity.startActivity(intent);
                // whom joins the to and bcc lists, for example "p1,p2" and "p3" give "p1,p2,p3".
                invitesSent(mParams.getString("action", ""), mParams.getString("email", "") + "," + mParams.getString("bcc", ""));
            } catch (Exception ex) {
                ex.printStackTrace();
                errorReceived("Unable to send email");
            }
        } else if (imgUri != null) {
            // When no mail app resolves the attachment intent, the request is repeated without an
            // attachment.
            mActivity.showEmail(mParams.getString("action"),
                                mParams.getString("email"),
                                mParams.getString("subject"),
                                mParams.getString("text"),
                                mParams.getString("bcc"),
                                null, null);
        } else {
            errorReceived("Unable to send email");
        }
    }

    //===============================================================================
    //=== Map
    //===============================================================================

    public static void showMaps(String location, double lat1, double lng1, double lat2, double lng2, String city)
    {
        // Only the four coordinates go into the route URL, as saddr for the start and daddr for
        // the destination.
        Uri navigation = Uri.parse("http://maps.google.com/maps?saddr=" + lat1 + "," + lng1 + "&daddr=" + lat2 + "," + lng2);
        Intent intent = new Intent(Intent.ACTION_VIEW, navigation);
        // The explicit maps activity is tried first. If it cannot start, an implicit VIEW intent
        // lets any handler open the URL, and only if that also fails is an error reported.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
            mActivity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, navigation);
                mActivity.startActivity(intent2);
            } catch (Exception ex2) {
                ex2.printStackTrace();
                errorReceived("Unable to find maps application");
            }
        }
    }

    //===============================================================================
    //=== Share
    //===============================================================================

    public static void showShareApp(String action, String app, String msg, String url, String icon_data, String icon_ext)
    {
        Log.d(mName, "showShare: " + action + ":" + app + ":" + msg + ":" + url + ":" + (icon_data != null ? icon_data.length() : "") + ":" + icon_ext);
        // The share arguments wait in mParams until the storage permission is known.
        mParams = new Bundle();
        mParams.putString("action", action);
        mParams.putString("msg", msg);
        mParams.putString("link", url);
        mParams.putString("icon_data", icon_data);
        mParams.putString("icon_ext", icon_ext);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_SHARE))
                    showShare();
            }
        });
    }

    /**
     * Builds an ACTION_SEND chooser from mParams, attaching the decoded icon when there is one. It
     * clears mParams before starting, so a repeated permission result finds nothing and does
     * nothing.
     */
    public static void showShare()
    {
        if (mParams != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri imgUri = mActivity.saveIconData(mParams.getString("icon_data"),
                                                mActivity.getImageUri(mParams.getString("icon_ext"), "003", null));
            if (imgUri != null) {
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, imgUri);
            } else {
                intent.setType("text/plain");
            }
            String action = mParams.getString("action");
            intent.putExtra(Intent.EXTRA_TEXT, mParams.getString("msg"));
            intent.putExtra(android.content.Intent.EXTRA_ORIGINATING_URI, mParams.getString("link"));
            mParams = null;

            Log.i(mName, "showShare: " + intent.toString());
            try {
                mActivity.startActivity(Intent.createChooser(intent, "Share to"));
                // messagePosted is reported when the chooser opens, with the stored action as its
                // message.
                mActivity.messagePosted("otherapp", "", action);
            } catch (Exception ex) {
                ex.printStackTrace();
                mActivity.errorReceived("Unable to start other app");
            }
        }
    }

    public static void saveToPhotos(String path, String fileName)
    {
        if (path != null && !path.equals("")) {
	        try {
                // insertImage copies the file at path into the device gallery under the given
                // title.
                MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), path, fileName, null);
	        } catch (Exception ex) {
                ex.printStackTrace();
                mActivity.errorReceived("Unable to save to photo gallery");
            }
        }
    }

    public static Uri saveIconData(String icon_data, Uri iconUri)
    {
        // Decodes the base64 icon and overwrites the file behind iconUri. The URI is returned on
        // success; empty data or any failure returns null, which callers treat as "no attachment".
        if (icon_data != null && icon_data.length() != 0) {
            FileOutputStream output = null;
            try {
                byte[] bytes = Base64.decode(icon_data, Base64.DEFAULT);
                new File(iconUri.getPath()).delete();
                // write to file
                output = new FileOutputStream(iconUri.getPath());
                output.write(bytes);
                output.flush();
                output.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                iconUri = null;
                if (output != null) { try { output.close(); } catch (Exception e) {} }
            }
        } else iconUri = null;

        return iconUri;
    }

    public static void getFcmToken()
    {
        // The token can be null before registration completes; in that case deviceId keeps its
        // previous value.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !"".equals(token))
            deviceId = "fcm://" + token;
    }

    public static String getDeviceToken()
    {
        getFcmToken();

        return deviceId;
    }

    public static String getAdvertisingId()
    {
        // Returns the same identifier as getDeviceUUID.
        return getDeviceUUID();
    }

    public static String getDeviceUUID()
    {
        String uuid = null;
        try {
            uuid = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // When ANDROID_ID equals one specific fixed value or has fewer than 15 characters, the
            // build serial is returned instead.
            if (uuid != null && (uuid.equals("9774d56d682e549c") || uuid.length() < 15))
                uuid = Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuid;
    }

    public static String getPhones(String phones)
    {
        String list = "";
        if (phones != null && !phones.equals("")) {
            StringBuilder sb = new StringBuilder();
            for (String phone: phones.split(",")) {
                // Every non-digit is removed and empty results are dropped, so "+1 (555) 0100,
                // ,22" gives "15550100;22;" with a trailing semicolon.
                String phone2 = phone.replaceAll("[^0-9]+", "");
                if (phone2.length() != 0)
                    sb.append(phone2).append(";");
            }
            list = sb.toString();
        }
        return list;
    }

    public static void setRotatable(boolean rotatable)
    {
        try {
            // Unspecified lets the sensor choose; otherwise the activity is locked to portrait.
            mActivity.setRequestedOrientation(rotatable ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isContacts()
    {
        // Only reads the current grant and never prompts, unlike checkPermission.
        return mActivity.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, mActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static void getContacts()
    {
        // Runs on the UI thread because it may request a permission and starts the AsyncTask
        // there. At most one import runs at a time; a denial is reported from
        // onRequestPermissionsResult.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("getContacts", mContactsTask != null ? "running" : "idle");
                if (mContactsTask == null) {
                    if (mActivity.checkPermission(Manifest.permission.READ_CONTACTS, READ_CONTACTS))
                        mContactsTask = new ContactsAsyncTask().execute();
                }
            }
        });
    }

    /**
     * Returns the six-field array from getContactData, or the one-element array {id} when no
     * contact has that id, so callers must check the length.
     */
    public static String[] getContact(String id)
    {
        String[] contact = null;

        ContentResolver resolver = mActivity.getContentResolver();
        String where = ContactsContract.Contacts._ID + "=?";
        String args[] = new String[] {id};
        Cursor cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, where, args, null);
        if (cur != null && cur.moveToNext()) {
            contact = getContactData(cur);
            cur.close();
        } else {
            if (cur != null) cur.close();
            contact = new String[] {id};
        }

        return contact;
    }

    /**
     * Reads the current cursor row, which must hold _ID, DISPLAY_NAME, PHOTO_THUMBNAIL_URI and
     * HAS_PHONE_NUMBER. It then runs separate queries for phone numbers (only when the flag is
     * set), emails and the account type.
     */
    public static String[] getContactData(Cursor cur)
    {
        ContentResolver resolver = mActivity.getContentResolver();
        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String icon = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
        String type = null;
        StringBuilder phone = new StringBuilder();
        StringBuilder email = new StringBuilder();

        if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
            // get phone
            String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
            String args[] = new String[] {id};
            Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, args, null);
            if (phones != null) {
                while (phones.moveToNext()) {
                    String no = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (no != null && !no.equals("")) {
                        // Numbers are comma-joined, for example "555 0100,555 0101"; empty entries
                        // are skipped.
                        if (phone.length() > 0) phone.append(",");
                        phone.append(no);
                    }
                }
                phones.close();
            }
        }
        // get email
        String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
        String args[] = new String[] {id};
        Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, where, args, null);
        if (emails != null) {
            while (emails.moveToNext()) {
                String em = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if (em != null && !em.equals("")) {
                    if (email.length() > 0) email.append(",");
                    email.append(em);
                }
            }
            emails.close();
        }
        // get account type
        Cursor raw_cur = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"account_type"}, "contact_id=?", new String[] {id}, null);
        if (raw_cur != null) {
            if (raw_cur.moveToFirst())
                type = raw_cur.getString(raw_cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
            raw_cur.close();
            raw_cur = null;
        }
        return new String[] {id, name, icon != null ? "image://content/" + icon : null, type,
                                phone.length() > 0 ? phone.toString() : null,
                                email.length() > 0 ? email.toString() : null};
    }

    public static String Q(String str)
    {
        // Quotes a value for SQL by doubling single quotes, so O'Neil becomes 'O''Neil'; null or
        // empty gives the bare word NULL.
        if (str != null && !str.equals(""))
            return "'" + str.replace("'", "''") + "'";
        return "NULL";
    }

    /**
     * Decodes an image at a reduced power-of-two size and compresses it again. Returns null on any
     * failure or for a null URL.
     */
    public static byte[] getImageDataScaled(String imgUrl, int size_x, int size_y)
    {
        byte[] data = null;
        if (imgUrl != null) {
            InputStream input = null;
            try {
                Uri imgUri = Uri.parse(imgUrl);
                input = mActivity.getContentResolver().openInputStream(imgUri);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the dimensions. The stream is then reopened, because
                // the decoder has consumed it.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, opts);
                input.close();

                opts.inSampleSize = 1;
                opts.inJustDecodeBounds = false;
                // A 4000x3000 image with a 500x500 limit: the halves are 2000 and 1500. Sampling
                // goes 1 to 2 (1000, 750, both at least 500), then to 4 (500 and 375, and 375 is
                // below 500). So inSampleSize is 4 and the decode gives 1000x750.
                if (opts.outHeight > size_y || opts.outWidth > size_x) {
                    final int halfHeight = opts.outHeight / 2;
                    final int halfWidth = opts.outWidth / 2;
                    while ((halfHeight / opts.inSampleSize) >= size_y &&
                           (halfWidth / opts.inSampleSize) >= size_x) {
                        opts.inSampleSize *= 2;
                    }
                }
                input = mActivity.getContentResolver().openInputStream(imgUri);
                Bitmap bitmap = BitmapFactory.decodeStream(input, null, opts);
                input.close();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The format follows the URI path: .png stays PNG and everything else becomes JPEG
                // at quality 100.
                bitmap.compress(imgUri.getPath().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);
                data = stream.toByteArray();
            } catch (Exception ex) {
                ex.printStackTrace();
                try { if (input != null) input.close(); } catch (Exception ignore) {}
            }
        }
        return data;
    }

    /**
     * Reads the whole stream behind a URL into memory in 16 KB chunks. An empty stream or any
     * failure gives null.
     */
    public static byte[] getImageData(String iconUrl)
    {
        byte[] data = null;
        if (iconUrl != null) {
            InputStream input = null;
            try {
                Uri iconUri = Uri.parse(iconUrl);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                input = mActivity.getContentResolver().openInputStream(iconUri);

                byte[] b = new byte[16384];
                int bytes = 0;
                while ((bytes = input.read(b)) != -1)
                    baos.write(b, 0, bytes);
                input.close();
                if (baos.size() > 0)
                    data = baos.toByteArray();
            } catch (Exception ex) {
                ex.printStackTrace();
                try { if (input != null) input.close(); } catch (Exception ignore) {}
            }
        }
        return data;
    }

    public static String getImageBase64(String iconUrl)
    {
        byte[] data = getImageData(iconUrl);
        if (data == null) return null;
        // The result has no padding or line breaks, so four bytes encode to 6 characters instead
        // of 8.
        return Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Copies a content URI into dst, creating missing parent directories. The whole source size is
     * transferred in one call; any exception returns false.
     */
    public static boolean copyContent(Uri content, File dst)
    {
        FileChannel inFC = null;
        FileChannel outFC = null;
        boolean result = true;
        try {
            if (!dst.getParentFile().exists()) dst.getParentFile().mkdirs();
            if (!dst.exists()) dst.createNewFile();
            // input and output file channels
            inFC = new ParcelFileDescriptor.AutoCloseInputStream(mActivity.getContentResolver().openFileDescriptor(content, "r")).getChannel();
            outFC = new FileOutputStream(dst).getChannel();
            outFC.transferFrom(inFC, 0, inFC.size());
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (inFC != null) { try { inFC.close(); } catch (Exception e) {} }
            if (outFC != null) { try { outFC.close(); } catch (Exception e) {} }
        }
        return result;
    }

    /**
     * Same channel copy as copyContent, with a plain file as the source.
     */
    public static boolean copyFile(File src, File dst)
    {
        FileChannel inFC = null;
        FileChannel outFC = null;
        boolean result = true;
        try {
            if (!dst.getParentFile().exists()) dst.getParentFile().mkdirs();
            if (!dst.exists()) dst.createNewFile();
            // input and output file channels
            inFC = new FileInputStream(src).getChannel();
            outFC = new FileOutputStream(dst).getChannel();
            outFC.transferFrom(inFC, 0, inFC.size());
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (inFC != null) { try { inFC.close(); } catch (Exception e) {} }
            if (outFC != null) { try { outFC.close(); } catch (Exception e) {} }
        }
        return result;
    }

    public static String stripControls(String s)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters outside 33..126 become spaces, so tabs, newlines, ordinary spaces and
            // non-ASCII letters are all turned into spaces. A null input throws.
            if (c > 32 && c < 127) b.append(c); else b.append(' ');
        }
        return b.toString();
    }

    public static String getStringResourceByName(String aString)
    {
        String packageName = mActivity.getPackageName();
        int resId = mActivity.getResources().getIdentifier(aString, "string", packageName);
        // getIdentifier returns 0 when no string resource has that name, and the method then
        // returns null.
        return resId > 0 ? mActivity.getString(resId) : null;
    }

    public static String getBuild()
    {
        String build = "";
        try {
            // The version code as text, or an empty string when the package lookup fails.
            build = "" + mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return build;
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts an
     * asynchronous request under id and returns false, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    protected boolean checkPermission(String permission, int id)
    {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[] {permission}, id);
            Log.i(mName, "checkPermission: " + permission + ", " + id);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Builds and posts a notification from push data. The message and sound fall back to the
     * gcm.notification.* keys.
     */
    public static void showNotification(Context context, Bundle bundle)
    {
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String msg = bundle.getString("msg");
        if (isEmpty(msg)) msg = bundle.getString("gcm.notification.body");
        String sound = bundle.getString("sound");
        if (isEmpty(sound)) sound = bundle.getString("gcm.notification.sound");

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("id", bundle.getString("id"));
        intent.putExtra("type", bundle.getString("type"));
        // The url key is stored as launch:url so parseIntent passes it on like a deep link.
        intent.putExtra("launch:url", bundle.getString("url"));
        intent.putExtra("msg", msg);
        // SINGLE_TOP with CLEAR_TOP hands the intent to onNewIntent when the activity is on top,
        // which takes the live notificationReceived path.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int id = nID.incrementAndGet();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // From Lollipop on, the small icon comes from a separate drawable and the app icon is
        // shown as the large icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.messenger_bubble_large_white);
            Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            builder.setLargeIcon(image);
        }
        else builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        int flags = 0;
        // Any non-empty sound value selects the default notification sound; the named sound itself
        // is not used.
        if (!isEmpty(sound)) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            flags |= Notification.DEFAULT_SOUND;
        }
        // Any non-empty vibrate value turns on a vibration pattern plus the default vibration
        // flag.
        if (!isEmpty(bundle.getString("vibrate"))) {
            builder.setVibrate(new long[] {1000, 1000, 1000});
            flags |= Notification.DEFAULT_VIBRATE;
        }

        Log.d("showNotification:", flags + ", s=" + sound);

        builder.setDefaults(flags);

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, builder.build());
    }

    /**
     * Flattens a JSON object string into string values; nested objects and arrays become their
     * JSON text. Invalid JSON yields whatever keys were read before the error, often none.
     */
    private HashMap<String, String> getMapFromString(String str)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        if (str != null && !str.isEmpty()) {
            try {
                JSONObject jo = new JSONObject(str);
                Iterator<String> keys = jo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = jo.get(key);
                    if (value != null)
                        map.put(key, value.toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return map;
    }

    /**
     * A key whose value cannot be converted is skipped without failing the whole object.
     */
    private JSONObject getJSONForBundle(Bundle params)
    {
        JSONObject options = new JSONObject();
        for (String key: params.keySet()) {
            try {
                options.put(key, getJSONValue(params.get(key)));
            } catch (Exception e) {
            }
        }
        return options;
    }

    /**
     * Converts Bundle values into JSON types. Floating numbers become Double and other numbers
     * Long, so an Integer 5 becomes 5L. Bundles, lists and arrays are converted recursively. Any
     * other type, including null, becomes an empty string.
     */
    private Object getJSONValue(Object value) throws Exception
    {
        if (value instanceof CharSequence) {
            return value.toString();
        } else if (value instanceof Character) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return value;
        } else if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float)
                return Double.valueOf(((Number)value).doubleValue());
            return Long.valueOf(((Number)value).longValue());
        } else if (value instanceof Bundle) {
            return getJSONForBundle((Bundle)value);
        } else if (value instanceof List) {
            JSONArray arr = new JSONArray();
            for (Object obj: (List<?>)value)
                arr.put(getJSONValue(obj));
            return arr;
        } else if (value instanceof SparseArray) {
            JSONArray arr = new JSONArray();
            SparseArray<?> sarr = (SparseArray<?>)value;
            for (int i = 0; i < sarr.size(); i++)
                arr.put(sarr.keyAt(i), getJSONValue(sarr.valueAt(i)));
            return arr;
        } else if (value instanceof boolean[]) {
            JSONArray arr = new JSONArray();
            for (boolean obj: (boolean[])value)
                arr.put(getJSONValue(obj));
            return arr;
        } else if (value instanceof double[]) {
            JSONArray arr = new JSONArray();
            for (double obj: (double[])value)
                arr.put(getJSONValue(obj));
            return arr;
        } else if (value instanceof float[]) {
            JSONArray arr = new JSONArray();
            for (float obj: (float[])value)
                arr.put(getJSONValue(obj));
            return arr;
        } else if (value instanceof char[]) {
            JSONArray arr = new JSONArray();
            for (char obj: (char[])value)
                arr.put(getJSONValue(obj));
            return arr;
        } else if (value instanceof int[]) {
            JSONArray arr = new JSONArray();
            for (int obj: (int[])value)
                arr.put(getJSONValue(obj));
            return arr;
        } else if (value instanceof long[]) {
            JSONArray arr = new JSONArray();
            for (long obj: (long[])value)
                arr.put(getJSONValue(obj));
            return arr;
        } else if (value instanceof short[]) {
            JSONArray arr = new JSONArray();
            for (short obj: (short[])value)
                arr.put(getJSONValue(obj));
            return arr;
        } else if (value instanceof String[]) {
            JSONArray arr = new JSONArray();
            for (String obj: (String[])value)
                arr.put(getJSONValue(obj));
            return arr;
        } else if (value instanceof CharSequence[]) {
            JSONArray arr = new JSONArray();
            for (CharSequence obj: (CharSequence[])value)
                arr.put(getJSONValue(obj));
            return arr;
        }
        return "";
    }

    private boolean checkPlayServices()
    {
        boolean result = true;
        // Any status other than SUCCESS returns false; recoverable errors also show the library's
        // resolution dialog.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, this, 9000).show();
            } else {
                Log.e(mName, "checkPlayServices: This device is not supported.");
            }
            result = false;
        }
        return result;
    }

    public static void trackEvent(String event, String name, String type, double count)
    {
        // The event name goes in as the category, the name as the action and the type as the
        // label.
        mActivity.trackerCmd("event", event, name, type, count);
    }

    private void trackerCmd(String cmd, String category, String action, String label, double value)
    {
        // no tracker is attached, so the commands have no effect
        if (!cmd.equals("init")) {
            if (cmd.equals("resume")) {
                if (mTracking == null) {}
            } else if (cmd.equals("pause")) {
                if (mTracking == null) {}
            } else if (cmd.equals("event")) {
                if (mTracking != null) {}
                if (category.equals("search")) {
                    if (isEmpty(action)) {}
                } else if (category.equals("points")) {
                    if (!isEmpty(action) && value == 0.0) {}
                } else if (isEmpty(action) && isEmpty(label)) {}
            }
        }
    }

    /**
     * Treats null and the empty string alike.
     */
    public static boolean isEmpty(String s)
    {
        return s == null || "".equals(s);
    }

    //===============================================================================
    //=== Location Manager
    //===============================================================================

    public static void startLocationManager()
    {
        // Creates the manager and listener once and registers both GPS and network providers. A
        // call made while already running does nothing.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(mName, "startLocationManager: " + (mLocationManager != null ? "running" : "idle"));
                if (mLocationManager == null) {
                    if (mActivity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION)) {
                        try {
                            mLocationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
                            mLocationListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    mActivity.updateLocation(location);
                                }

                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                    Log.i(mName, "onStatusChanged: " + provider + "," + status);
                                    // On a status change the provider's last known fix is offered
                                    // to updateLocation, which ignores null.
                                    Location location = mLocationManager.getLastKnownLocation(provider);
                                    mActivity.updateLocation(location);
                                }

                                @Override
                                public void onProviderEnabled(String provider) {
                                    Location location = mLocationManager.getLastKnownLocation(provider);
                                    mActivity.updateLocation(location);
                                    Log.i(mName, "onProviderEnabled: " + provider + " " + location);
                                }

                                @Override
                                public void onProviderDisabled(String provider) {
                                    Log.i(mName, "onProviderDisabled: " + provider);
                                    // Only losing GPS is reported to native code; disabling the
                                    // network provider is just logged.
                                    if (provider != null && provider.equals(LocationManager.GPS_PROVIDER))
                                        mActivity.errorReceived("error-no-gps");
                                }
                            };
                            // Providers that do not exist on the device are skipped inside
                            // startLocationProvider.
                            mActivity.startLocationProvider(LocationManager.GPS_PROVIDER);
                            mActivity.startLocationProvider(LocationManager.NETWORK_PROVIDER);
                        } catch (Exception e) {
                            // Clearing the manager on failure lets a later start call try again
                            // from scratch.
                            mLocationManager = null;
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public static void stopLocationManager()
    {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(mName, "stopLocationManager: " + (mLocationManager != null ? "running" : "idle"));
                if (mLocationManager != null) {
                    // Unregisters and drops the listener, so the next start builds new ones.
                    mLocationManager.removeUpdates(mLocationListener);
                    mLocationManager = null;
                    mLocationListener = null;
                }
            }
        });
    }

    public static void pauseLocationManager()
    {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(mName, "pauseLocationManager: " + (mLocationManager != null ? "running" : "idle"));
                // Pausing keeps the manager and listener, so resumeLocationManager can register
                // them again.
                if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
            }
        });
    }

    public static void resumeLocationManager()
    {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(mName, "resumeLocationManager: " + (mLocationManager != null ? "running" : "idle"));
                // Does nothing unless startLocationManager succeeded and stop has not been called
                // since.
                if (mLocationManager != null) {
                    mActivity.startLocationProvider(LocationManager.GPS_PROVIDER);
                    mActivity.startLocationProvider(LocationManager.NETWORK_PROVIDER);
                }
            }
        });
    }

    /**
     * Registers with no minimum time and the native distance filter as the minimum distance in
     * metres. The last known fix is applied at once, so a location is available before the first
     * update. Callers must ensure mLocationManager is set.
     */
    public static void startLocationProvider(String name)
    {
        try {
            if (mLocationManager.getProvider(name) != null) {
                mLocationManager.requestLocationUpdates(name, 0, getDistanceFilter(), mLocationListener);
                Location location = mLocationManager.getLastKnownLocation(name);
                mActivity.updateLocation(location);
                Log.i(mName, "startLocationProvider: started " + name + " " + location);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateLocation(Location location)
    {
        // Only fixes that beat the stored one are kept and sent to native code, and the native
        // call happens only after init.
        if (isBetterLocation(location, mLastLocation)) {
            Log.d(mName, "updateLocation: " + location.toString() + ", old=" + (mLastLocation != null ? mLastLocation : ""));
            mLastLocation = location;
            if (mInit) locationChanged(location.getLatitude(), location.getLongitude());
        }
    }

    protected static boolean isBetterLocation(Location location, Location prevLocation)
    {
        boolean result = true;

        if (location == null) return false;
        if (prevLocation == null) return true;

        // 1000 * 60 * 2 = 120000 ms.
        final int TWO_MINUTES = 1000 * 60 * 2;
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - prevLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        double lat1 = location.getLatitude();
        double lng1 = location.getLongitude();
        double lat2 = prevLocation.getLatitude();
        double lng2 = prevLocation.getLongitude();

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) return true;
        // If the new location is more than two minutes older, it must be worse
        if (isSignificantlyOlder) return false;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int)(location.getAccuracy() - prevLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isNotAccurate = accuracyDelta > 200; // 200m
        boolean isFromSameProvider = location.getProvider() != null && prevLocation.getProvider() != null && location.getProvider().equals(prevLocation.getProvider());

        // The distance is computed only for debug logging and does not affect the result.
        if (getLogLevel() >= Log.DEBUG) {
            double distance = geoDistance(lat1, lng1, lat2, lng2);
            Log.d(mName, "isBetterLocation: ad=" + accuracyDelta + ", td=" + timeDelta + ", d=" + distance + ", new=" + location.getLatitude() + "," + location.getLongitude() + ", old=" + prevLocation.getLatitude() + "," + prevLocation.getLongitude());
        }

        // Previous accuracy 20 m, new 150 m, same provider, 30 s newer: the delta of 130 is less
        // accurate but within 200, so the fix is accepted. From another provider it is rejected. A
        // new accuracy of 300 m gives a delta of 280, which is over 200, and is rejected.
        if (isMoreAccurate) result = true;
        else if (isNewer && !isLessAccurate) result = true;
        else if (isNewer && !isNotAccurate && isFromSameProvider) result = true;
        else result = false;

        return result;
    }

    public static void setBadgeCounter(int count)
    {
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = mActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String currentHomePackage = resolveInfo.activityInfo.packageName;
            ComponentName launcher = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName()).getComponent();

            Log.i(mName, "setBadgeCounter: " + currentHomePackage + ": " + count);
            // One manufacturer, or a home package with that prefix, gets a reflective
            // message-count field; if that fails, an application message update broadcast is sent.
            // Other launchers get a generic badge-count broadcast naming this app's launcher
            // component.
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || currentHomePackage.indexOf("com.miui.") > -1) {
                try {
                    Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                    Object miuiNotification = miuiNotificationClass.newInstance();
                    Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                    field.setAccessible(true);
                    // A count of 0 is sent as an empty string, which clears the badge text.
                    field.set(miuiNotification, String.valueOf(count == 0 ? "" : count));
                } catch (Exception e) {
                    // fall back to the MIUI message update broadcast
                    Intent localIntent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
                    localIntent.putExtra("android.intent.extra.update_application_component_name", launcher.getPackageName() + "/" + launcher.getClassName());
                    localIntent.putExtra("android.intent.extra.update_application_message_text", String.valueOf(count == 0 ? "" : count));
                    mActivity.sendBroadcast(localIntent);
                }
            } else {
                Intent intent2 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent2.putExtra("badge_count", count);
                intent2.putExtra("badge_count_package_name", launcher.getPackageName());
                intent2.putExtra("badge_count_class_name",  launcher.getClassName());
                mActivity.sendBroadcast(intent2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int isAppInstalled(String url, String packageName)
    {
        // Returns how many activities answer the package's launch intent, or 0 when the package
        // has none.
        int count = 0;
        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            List list = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            count = list.size();
        }
        return count;
    }

    public static boolean isSleepable()
    {
        return mSleepable;
    }

    /**
     * A true value clears FLAG_KEEP_SCREEN_ON and false sets it; mSleepable is then reread from
     * the window so it matches the flags actually in effect.
     */
    public static void setSleepable(boolean sleepable)
    {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (sleepable) mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mSleepable = (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
            }
        });
    }

    public static void createEvent(String name, String message, String location, long startStamp, long endStamp)
    {
        // Times are epoch milliseconds. The arguments wait in mParams until the calendar
        // permission is known.
        mParams = new Bundle();
        mParams.putString("name", name);
        mParams.putString("msg", message);
        mParams.putString("location", location);
        mParams.putLong("start", startStamp);
        mParams.putLong("end", endStamp);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mActivity.checkPermission(Manifest.permission.WRITE_CALENDAR, WRITE_CALENDAR))
                    _createEvent();
            }
        });
    }

    public static void _createEvent()
    {
        if (mParams != null) {
            try {
                // getCalendarId falls back to 1 when no calendar matches.
                long calendarId = mActivity.getCalendarId();
                ContentValues values = new ContentValues();
                values.put(Events.CALENDAR_ID, calendarId);
                values.put(Events.TITLE, mParams.getString("name"));
                values.put(Events.DESCRIPTION, mParams.getString("msg"));
                values.put(Events.EVENT_LOCATION, mParams.getString("location"));
                long startStamp = mParams.getLong("start");
                long endStamp = mParams.getLong("end");
                values.put(Events.DTSTART, startStamp);
                // An end at or before the start is replaced by start plus one hour, so start=end
                // gives end = start + 3600000.
                values.put(Events.DTEND, endStamp > startStamp ? endStamp : startStamp + DateUtils.HOUR_IN_MILLIS);
                values.put(Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
                values.put(Events.HAS_ALARM, 1);
                Uri uri = mActivity.getApplicationContext().getContentResolver().insert(Events.CONTENT_URI, values);
                // The new event id is the last path segment of the inserted row's URI. If the
                // insert fails and returns null, this throws and is reported as error-no-event.
                final String eventId = uri.getLastPathSegment();

                ContentValues reminder = new ContentValues();
                reminder.put(Reminders.EVENT_ID, eventId);
                // A start more than a day away gets a reminder 24*60 = 1440 minutes before;
                // otherwise 60 minutes before.
                reminder.put(Reminders.MINUTES, startStamp - System.currentTimeMillis() > DateUtils.DAY_IN_MILLIS ? 24*60 : 1*60);
                reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                Log.i(mName, "createEvent: " + calendarId + ", " + startStamp + ", " + endStamp + ", " + eventId);
                mActivity.getApplicationContext().getContentResolver().insert(Reminders.CONTENT_URI, reminder);

                eventCreated(eventId);
            } catch (Exception e) {
                e.printStackTrace();
                errorReceived("error-no-event");
            }
        }
    }

    /**
     * Returns the first visible calendar whose account name equals its owner account, or 1 when
     * none matches or the query fails.
     */
    private long getCalendarId()
    {
        long activeId = 0;
        try {
            Cursor cursor = this.getContentResolver().query(Calendars.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(Calendars._ID));
                    String name = cursor.getString(cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));
                    String account = cursor.getString(cursor.getColumnIndex(Calendars.ACCOUNT_NAME));
                    String email = cursor.getString(cursor.getColumnIndex(Calendars.OWNER_ACCOUNT));
                    int visible = cursor.getInt(cursor.getColumnIndex(Calendars.VISIBLE));
                    Log.i(mName, "getCalendarId: " + id + ", " + name + ", " + visible + ", " + account + ", " + email);
                    if (activeId == 0 && visible > 0 && account != null && email != null && account.equals(email))
                        activeId = id;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activeId > 0 ? activeId : 1;
    }

    /**
     * Reads all contacts on a background thread and sends them one by one to native addContact. It
     * stops early when the app leaves the resumed state or the task is cancelled.
     */
    private static class ContactsAsyncTask extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            Cursor cur = null;
            try {
                ContentResolver resolver = mActivity.getContentResolver();
                String[] proj = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                                              ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
                cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, proj, null, null, ContactsContract.Contacts._ID);
                if (cur != null) {
                    int pos = 0;
                    int count = cur.getCount();
                    Log.i("getContacts", count + " contacts");
                    // Set only after the cursor opened, so a failed query never triggers the
                    // restart in onResume.
                    mContactsRunning = true;
                    // getAppState()==0 means resumed; any pause or stop state ends the loop at the
                    // next contact.
                    while (getAppState() == 0 && !isCancelled() && cur.moveToNext()) {
                        pos ++;
                        // Progress is reported every tenth contact, for example pos 10 of 250
                        // gives 4.
                        if (pos % 10 == 0) contactsProgress((int)((float)pos / count * 100));
                        String[] contact = MainActivity.getContactData(cur);
                        addContact(contact[0], contact[1], contact[2], contact[3], contact[4], contact[5]);
                        // The 50 ms pause per contact means 250 contacts take at least 12.5
                        // seconds.
                        try { Thread.sleep(50, 0); } catch (Exception e) {}
                    }
                    cur.close();
                    // finalizeContacts is called only when the whole list was read without
                    // interruption.
                    if (getAppState() == 0 && !isCancelled())
                        finalizeContacts();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (cur != null) cur.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs only for a task that was not cancelled; clearing both fields marks the import
            // as complete so onResume does not restart it.
            mContactsTask = null;
            mContactsRunning = false;
            // Sends a final 100 even when the loop ended early because the app left the resumed
            // state.
            if (mInit) contactsProgress(100);

            Log.i("getContacts", "done");
        }
    }

    //===============================================================================
    //=== Native methods
    //===============================================================================

    public static native void setAppProperty(String key, String value);
    public static native String getAppProperty(String key);
    public static native void setAppState(int state);
    /**
     * Read by the contacts loop, which continues only while the state last set by the lifecycle
     * methods is 0.
     */
    public static native int getAppState();
    public static native String getAppName();
    public static native void setAppConfig(String name, String value);
    public static native String getAppConfig(String name, String def);
    public static native long getAppConfig64(String name, long def);
    public static native int getLogLevel();
    public static native void logger(int level, String func, String str);
    public static native byte[] getFileData(String url);
    public static native void execSql(String sql);
    public static native void backPressed();
    public static native void errorReceived(String error);
    public static native void alertReceived(String msg1, String msg2);
    public static native void alertClose();
    public static native void notificationReceived(String id, String type, String url, String msg);
    public static native void contactsProgress(int progress);
    public static native void imagePickerChanged(String imageUrl, int rotate);
    public static native void permissionChanged(String name, int status); // 0/1: denied, granted
    public static native void locationChanged(double latitude, double longitude);
    public static native int getDistanceFilter();
    public static native void contactsFinished(String error, String warning);
    public static native void addContact(String id, String name, String iconUrl, String accountType, String phoneList, String emailList);
    public static native void makeContact(String id, String name, String iconUrl, String accountType, String phoneList, String emailList, String accountName);
    public static native void finalizeContacts();
    public static native void invitesSent(String type, String whom);
    public static native void messagePosted(String type, String whom, String msg);
    public static native void eventCreated(String id);
    public static native double geoDistance(double lat1, double lng1, double lat2, double lng2);


    /**
     * Base runnable that carries a Bundle. Its run does nothing, so callers supply the behaviour
     * by overriding run.
     */
    public static class ParamsRunnable implements java.lang.Runnable
    {
        public Bundle params;

        public ParamsRunnable(Bundle params)
        {
            this.params = params;
        }

        public void run() {}
    }
}
