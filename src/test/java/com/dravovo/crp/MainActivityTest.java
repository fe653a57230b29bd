/*
 * Drives MainActivity's static entry points the way the native side does, then checks two things:
 * the native calls recorded in calls, and the intents, broadcasts, window flags and provider
 * writes seen through Robolectric shadows. A fake ContentProvider is registered under several
 * authorities and stands in for the gallery, contacts, calendar and media store. Its static
 * tables, files and insert log are shared by every test and are reset in providers(). Helpers
 * write cache files, build intent filters for AppTest.installHandler and read a property back from
 * the recorded setAppProperty calls. Many tests rely on call order: a permission request is
 * answered with answer() only after the call that asks for it, and a result is delivered only
 * after the started activity has been taken from the shadow.
 */
package com.dravovo.crp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

    // Content providers of other apps (gallery, contacts, calendar, media): rows by URI.
    public static class Provider extends ContentProvider {
        /**
         * Keyed by the full URI string. Row 0 of each table holds the column names and the rows
         * after it hold cells in the same order. A URI that is not in the map makes query return
         * null.
         */
        static final Map<String, Object[][]> tables = new HashMap<String, Object[][]>();
        /**
         * Maps a URI string to the file that backs it for openFile and delete. Tests fill it
         * directly, and insert adds one entry per inserted row.
         */
        static final Map<String, File> files = new HashMap<String, File>();
        /**
         * Holds a copy of every inserted row, in order. Its size after an insert is that row's id,
         * counting from 1.
         */
        static final List<ContentValues> inserted = new ArrayList<ContentValues>();
        /**
         * When set, insert still records the values and the file but returns null, the way a
         * provider does when an insert fails.
         */
        static boolean refuseInserts;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Lookup is by exact string, so a query URI must match a key character for character.
            Object[][] table = tables.get(uri.toString());
            if (table == null) return null;
            List<Object> columns = asList(table[0]);
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            // Only the text before the first '=' of the selection is used, as a column name; a row
            // is kept when String.valueOf of that cell equals args[0]. For example, "contact_id=?"
            // with {"1"} on the phone table yields 555-1 and 555-2. A column name that is not in
            // the header gives -1, and then every row is returned.
            int key = selection == null ? -1 : columns.indexOf(selection.substring(0, selection.indexOf('=')));
            for (int i = 1; i < table.length; i++)
                if (key < 0 || String.valueOf(table[i][key]).equals(args[0])) cursor.addRow(table[i]);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy so that later changes the caller makes to its values object do not
            // change the recorded row.
            inserted.add(new ContentValues(values));
            // Each insert gets a fresh cache file keyed as uri + "/" + n, which is the same string
            // as the URI returned below. Content the app then writes through openFile therefore
            // lands in a file the test can read back, for example EXTERNAL_CONTENT_URI + "/1"
            // after the first insert.
            files.put(uri + "/" + inserted.size(), new File(getContext().getCacheDir(), "insert" + inserted.size()));
            return refuseInserts ? null : ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is turned into ParcelFileDescriptor flags, so "r" and "w" opens both
            // work on the mapped file.
            return ParcelFileDescriptor.open(files.get(uri.toString()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only the map entry is removed; the file on disk stays. The result is 1 when the URI
            // was mapped and 0 otherwise.
            return files.remove(uri.toString()) == null ? 0 : 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void providers() {
        Provider.tables.clear();
        Provider.files.clear();
        Provider.inserted.clear();
        Provider.refuseInserts = false;
        // "picked" is the authority of content the gallery hands back. The three platform
        // authorities make contacts, calendar and media-store URIs resolve to this same Provider.
        for (String authority : asList("picked", ContactsContract.AUTHORITY, CalendarContract.AUTHORITY, MediaStore.AUTHORITY))
            Robolectric.setupContentProvider(Provider.class, authority);
    }

    private File file(String name, byte[] bytes) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Writes a blank size-by-size ARGB image as a PNG. The file name is fixed, so a second call
     * overwrites the first.
     */
    private File png(int size) throws IOException {
        File image = new File(activity.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    /**
     * installHandler adds the DEFAULT category to the filter afterwards. addDataType can throw a
     * checked malformed-type exception, hence the throws clause.
     */
    private static IntentFilter filter(String action, String scheme, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        return filter;
    }

    /**
     * Returns the value of the first setAppProperty call for the key by cutting off the prefix and
     * the closing parenthesis. For example, "setAppProperty(launch:url, /x)" gives "/x". It
     * returns null when the key was never set.
     */
    private String property(String key) {
        String prefix = "setAppProperty(" + key + ", ";
        for (String call : calls(prefix))
            return call.substring(prefix.length(), call.length() - 1);
        return null;
    }

    @Test
    public void lifecycleReachesNativeSide() {
        // The expected list fixes the state codes: pause reports 1, resume 0, stop 2 and destroy
        // 3, with backPressed() recorded in between.
        controller.pause().resume();
        activity.onBackPressed();
        // The activity is now destroyed, so AppTest.stopApp skips its own teardown.
        controller.pause().stop().destroy();
        assertEquals(asList("setAppState(1)", "setAppState(0)", "backPressed()", "setAppState(1)",
                "setAppState(2)", "setAppState(3)"), calls("setAppState", "backPressed"));
    }

    @Test
    public void launchUrlAndNotificationExtrasReachNativeSideAfterInit() {
        // launch() destroys the running activity and starts a new one with this intent. The id,
        // type and msg extras are expected to arrive as msg:* properties, and the calls are sorted
        // so that their order does not matter.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dravovo.crp://open?id=7"))
                .putExtra("id", "5").putExtra("type", "chat").putExtra("msg", "Hi"));
        assertEquals(asList("setAppProperty(launch:url, com.dravovo.crp://open?id=7)", "setAppProperty(msg:body, Hi)",
                "setAppProperty(msg:id, 5)", "setAppProperty(msg:type, chat)"), sorted(calls("setAppProperty")));
    }

    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void sharedTextAndImageBecomeShareUrl() {
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "a b")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://x/1"))
                .putExtra(Intent.EXTRA_ORIGINATING_URI, "http://o"));
        assertEquals("/share?&text=a+b&icon=content%3A%2F%2Fx%2F1&link=http%3A%2F%2Fo", property("launch:url"));
    }

    @Test
    public void facebookAppLinkIsAddedToLaunchUrl() {
        Bundle link = new Bundle();
        link.putString("ref", "ad");
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dravovo.crp://open")).putExtra("al_applink_data", link));
        // The bundle is expected as the JSON object {"ref":"ad"}, URL-encoded and appended after
        // "?&".
        assertEquals("com.dravovo.crp://open?&al_applink_data=%7B%22ref%22%3A%22ad%22%7D", property("launch:url"));
    }

    @Test
    public void deviceIdIsAndroidIdOrSerialWhenBadOrShort() {
        // A well-formed ANDROID_ID is returned as it is. For the second value, and for the
        // five-character one, getDeviceUUID is expected to fall back to Build.SERIAL.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("0123456789abcdef", MainActivity.getAdvertisingId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(Build.SERIAL, MainActivity.getDeviceUUID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "12345");
        assertEquals(Build.SERIAL, MainActivity.getDeviceUUID());
    }

    // Shows the gallery picker as the user allows it and picks the given content.
    private void pick(Uri content) throws Exception {
        // The handler accepts GET_CONTENT for image types with the OPENABLE category;
        // installHandler adds DEFAULT on top.
        IntentFilter gallery = filter(Intent.ACTION_GET_CONTENT, null, "image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        installHandler(gallery);
        // The picker first asks for a permission. answer(true) grants it, and only then is a
        // chooser started for result, wrapping GET_CONTENT in EXTRA_INTENT.
        MainActivity.showImagePicker(null);
        answer(true);
        IntentForResult chooser = shadow().getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A null content URI sends a result with no data intent, which the second gallery test
        // expects to be reported as an error.
        shadow().receiveResult(chooser.intent, Activity.RESULT_OK, content == null ? null : new Intent().setData(content));
    }

    @Test
    public void galleryPickCopiesTheFileWithItsRotation() throws Exception {
        File photo = file("photo.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2});
        // The _data column points at a real file and the orientation is 90. The picked image is
        // expected to be copied as crp.png into the external files dir, byte for byte.
        Provider.tables.put("content://picked/1", new Object[][] {{"_data", "orientation"}, {photo.getPath(), 90}});
        pick(Uri.parse("content://picked/1"));
        File copy = new File(activity.getExternalFilesDir(null), "crp.png");
        String url = property("image:picker:url");
        // The URL is the copy's file URL followed by a query part. It is passed as the message so
        // that a failure shows its value.
        assertTrue(url, url.startsWith("file://" + copy.getPath() + "?"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        // The whole list is compared: the permission change, the URL property, the rotate
        // property, and finally imagePickerChanged carrying both.
        assertEquals(asList("permissionChanged(photos, 1)", "setAppProperty(image:picker:url, " + url + ")",
                "setAppProperty(image:picker:rotate, 90)", "imagePickerChanged(" + url + ", 90)"), calls);
    }

    @Test
    public void galleryContentGetsExtensionFromItsFirstBytesAndNoDataIsAnError() throws Exception {
        // The row has no _data path, so the bytes must be read through openFile from
        // Provider.files. The expected copy is crp.bmp with all six bytes.
        Provider.tables.put("content://picked/2", new Object[][] {{"_data", "orientation"}, {null, 0}});
        Provider.files.put("content://picked/2", file("blob", new byte[] {'B', 'M', 6, 0, 0, 0}));
        pick(Uri.parse("content://picked/2"));
        File copy = new File(activity.getExternalFilesDir(null), "crp.bmp");
        assertTrue(property("image:picker:url").startsWith("file://" + copy.getPath() + "?"));
        assertEquals(6, copy.length());
        // Clearing the log here lets the second pick's calls be compared on their own.
        calls.clear();
        pick(null);
        assertEquals(asList("permissionChanged(photos, 1)", "errorReceived(error)"), calls);
    }

    @Test
    public void cameraPhotoIsReportedAndScannedAndThePreviousOneDeleted() throws Exception {
        installHandler(filter(MediaStore.ACTION_IMAGE_CAPTURE, null, null));
        File previous = new File(activity.getExternalFilesDir(null), "crp.jpg");
        // An old crp.jpg of three bytes is expected to be emptied when the capture starts, and its
        // file URI to be passed as EXTRA_OUTPUT.
        Files.write(previous.toPath(), new byte[] {1, 2, 3});
        MainActivity.showCameraPicker(null);
        // Two permission requests follow one another, and each grant is reported as
        // permissionChanged(camera, 1).
        answer(true);
        answer(true);
        IntentForResult capture = shadow().getNextStartedActivityForResult();
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Uri.fromFile(previous), photo);
        assertEquals(0, previous.length());
        // RESULT_OK with no data intent. The URL is then built from the output URI with rotation
        // 0, and a media-scanner broadcast is expected for that same URI.
        shadow().receiveResult(capture.intent, Activity.RESULT_OK, null);
        String url = property("image:picker:url");
        assertTrue(url, url.startsWith(photo + "?"));
        assertEquals(asList("permissionChanged(camera, 1)", "permissionChanged(camera, 1)",
                "imagePickerChanged(" + url + ", 0)"), calls("permissionChanged", "imagePickerChanged"));
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(photo, scan.getData());
    }

    @Test
    public void settingsOpenAppDetailsOrSystemSettings() {
        // "settings-app" opens the app-details screen for this package; the other key tried,
        // "gps", opens the general settings.
        MainActivity.showSettings("settings-app");
        Intent details = shadow().getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.dravovo.crp", details.getDataString());
        MainActivity.showSettings("gps");
        assertEquals(Settings.ACTION_SETTINGS, shadow().getNextStartedActivity().getAction());
    }

    @Test
    public void smsInviteGoesAsMmsWithImageElseToSmsAppWithoutIt() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installHandler(filter(Intent.ACTION_SENDTO, "smsto", null));
        // The recipients "+1 (555) 100, 555-200" become "smsto:1555100;555200;": entries are split
        // at commas, non-digits are dropped and each entry ends with ';'. No image is attached,
        // because the only handler takes smsto without a type.
        MainActivity.showSMS("invite", "+1 (555) 100, 555-200", "Join", Base64.encodeToString(new byte[] {1}, 0), "png");
        Intent sms = shadow().getNextStartedActivity();
        assertEquals("smsto:1555100;555200;", sms.getDataString());
        assertEquals("Join", sms.getStringExtra("sms_body"));
        assertNull(sms.getParcelableExtra(Intent.EXTRA_STREAM));
        installHandler(new ComponentName("org.example.mms", "org.example.mms.Compose"),
                filter(Intent.ACTION_SENDTO, "smsto", "image/*"));
        MainActivity.showSMS("invite", "555", "Join", Base64.encodeToString(new byte[] {1}, 0), "png");
        Intent mms = shadow().getNextStartedActivity();
        assertEquals("smsto:555;", mms.getDataString());
        assertEquals(1, new File(((Uri) mms.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());
        // invitesSent is expected to carry the recipient string exactly as it was passed in.
        assertEquals(asList("invitesSent(invite, +1 (555) 100, 555-200)", "invitesSent(invite, 555)"), calls);
    }

    @Test
    public void emailInviteGoesToMailApp() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installHandler(filter(Intent.ACTION_SENDTO, "mailto", null));
        // The to-list is split at commas into EXTRA_EMAIL and the bcc into EXTRA_BCC. invitesSent
        // reports all addresses joined with commas.
        MainActivity.showEmail("invite", "a@x.org,b@x.org", "Subject", "Text", "c@x.org", null, null);
        Intent mail = shadow().getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(asList("invitesSent(invite, a@x.org,b@x.org,c@x.org)"), calls);
    }

    @Test
    public void invitesWithoutAppReportErrors() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No handler is installed, so each call is expected to report its own error instead of
        // starting an activity.
        MainActivity.showSMS("invite", "555", "Join", Base64.encodeToString(new byte[] {1}, 0), "png");
        MainActivity.showEmail("invite", "a@x.org", "Subject", "Text", "", null, null);
        assertEquals(asList("errorReceived(Unable to send SMS)", "errorReceived(Unable to send email)"), calls);
    }

    @Test
    public void mapsUseGoogleMapsElseAnyViewerElseReportError() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves throws. That is
        // the case expected to report the maps error.
        shadowOf(activity.getApplication()).checkActivities(true);
        MainActivity.showMaps("", 1.5, 2.5, 3.5, 4.5, "");
        assertEquals(asList("errorReceived(Unable to find maps application)"), calls);
        installHandler(filter(Intent.ACTION_VIEW, "http", null));
        // Start (1.5, 2.5) and destination (3.5, 4.5) go into saddr and daddr. With only a generic
        // http viewer installed, the intent has no component set.
        MainActivity.showMaps("", 1.5, 2.5, 3.5, 4.5, "");
        Intent viewer = shadow().getNextStartedActivity();
        assertNull(viewer.getComponent());
        assertEquals("http://maps.google.com/maps?saddr=1.5,2.5&daddr=3.5,4.5", viewer.getDataString());
        // Once the maps package handles the same filter, the intent is expected to target that
        // package.
        installHandler(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"),
                filter(Intent.ACTION_VIEW, "http", null));
        MainActivity.showMaps("", 1.5, 2.5, 3.5, 4.5, "");
        assertEquals("com.google.android.apps.maps", shadow().getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void shareGoesToChooserAsTextOrImage() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.showShareApp("share", "", "Look", "http://l", null, null);
        Intent text = shadow().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("Look", text.getStringExtra(Intent.EXTRA_TEXT));
        MainActivity.showShareApp("share", "", "Look", "http://l", Base64.encodeToString(new byte[] {7}, 0), "png");
        Intent image = shadow().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        assertEquals(1, new File(((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());
        assertEquals(asList("messagePosted(otherapp, , share)", "messagePosted(otherapp, , share)"), calls);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveToPhotosWritesIntoTheGalleryOrReportsError() throws Exception {
        // Native graphics mode makes the PNG real. The test expects a row named "Party" and the
        // image written into the file behind uri/1, whose decoded width of 4 shows actual image
        // bytes arrived.
        MainActivity.saveToPhotos(png(4).getPath(), "Party");
        assertEquals("Party", Provider.inserted.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        byte[] saved = Files.readAllBytes(Provider.files.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1").toPath());
        assertEquals(4, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
        // A path with no file behind it is expected to report the gallery error.
        MainActivity.saveToPhotos("/no/such.png", "Party");
        assertEquals(asList("errorReceived(Unable to save to photo gallery)"), calls);
    }

    private static final String CONTACTS = ContactsContract.Contacts.CONTENT_URI.toString();

    private void contacts() {
        // Ann has two phones, one email and one raw-contact account. Bob has has_phone_number 0,
        // and the expected output lists no phone for him even though a phone row exists.
        Provider.tables.put(CONTACTS, new Object[][] {
                {"_id", "display_name", "has_phone_number", "photo_thumb_uri"},
                {"1", "Ann", 1, "content://photo/1"}, {"2", "Bob", 0, null}});
        Provider.tables.put(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(),
                new Object[][] {{"contact_id", "data1"}, {"1", "555-1"}, {"1", "555-2"}, {"2", "555-9"}});
        Provider.tables.put(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString(),
                new Object[][] {{"contact_id", "data1"}, {"1", "ann@x.org"}});
        Provider.tables.put(ContactsContract.RawContacts.CONTENT_URI.toString(),
                new Object[][] {{"contact_id", "account_type"}, {"1", "com.google"}});
    }

    @Test
    public void contactsAreReadInBackgroundOnceAllowed() throws Exception {
        contacts();
        // Runs AsyncTask work on the calling thread, so that after answer() and idle() the
        // background read has finished before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity.getContacts();
        answer(true);
        idle();
        assertTrue(MainActivity.isContacts());
        assertEquals(asList("addContact(1, Ann, image://content/content://photo/1, com.google, 555-1,555-2, ann@x.org)",
                "addContact(2, Bob, null, null, null, null)", "finalizeContacts()", "permissionChanged(contacts, 1)",
                "contactsProgress(100)"), calls("addContact", "finalize", "contactsProgress", "permission"));
        assertArrayEquals(new String[] {"2", "Bob", null, null, null, null}, MainActivity.getContact("2"));
        // A cached contact comes back as its full row. An unknown id comes back as a one-element
        // array holding just that id.
        assertArrayEquals(new String[] {"9"}, MainActivity.getContact("9"));
    }

    @Test
    public void contactsRefusedReportNoPermission() {
        MainActivity.getContacts();
        answer(false);
        // Refusal is expected to end the read with error-no-permission and to report the
        // permission as 0.
        assertEquals(asList("contactsFinished(, error-no-permission)", "permissionChanged(contacts, 0)"), calls);
    }

    @Test
    public void calendarEventIsInsertedWithReminderOrReportsError() {
        // Two visible calendars share one account. The expected choice is 4, the row whose
        // ownerAccount equals its account_name.
        Provider.tables.put(CalendarContract.Calendars.CONTENT_URI.toString(), new Object[][] {
                {"_id", "calendar_displayName", "account_name", "ownerAccount", "visible"},
                {3L, "Holidays", "me@x.org", "holidays", 1}, {4L, "Me", "me@x.org", "me@x.org", 1}});
        long start = System.currentTimeMillis() + 2 * 86400000L;
        // Start and end are passed equal. DTEND is then expected at start plus one hour (3600000
        // ms), and the second inserted row is expected to be a reminder of 24 * 60 = 1440 minutes.
        MainActivity.createEvent("Party", "Fun", "Home", start, start);
        answer(true);
        ContentValues event = Provider.inserted.get(0);
        assertEquals(4L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(start + 3600000L, (long) event.getAsLong(CalendarContract.Events.DTEND));
        assertEquals(24 * 60, (int) Provider.inserted.get(1).getAsInteger(CalendarContract.Reminders.MINUTES));
        // The permission was already granted by answer(true), so the second call runs at once. The
        // null insert result is expected as error-no-event.
        Provider.refuseInserts = true;
        MainActivity.createEvent("Party", "Fun", "Home", start, start);
        assertEquals(asList("eventCreated(1)", "errorReceived(error-no-event)"), calls("event", "error"));
    }

    /**
     * Longitude is fixed at 13.4, so only latitude, time and accuracy vary between test readings.
     */
    private static Location location(String provider, double lat, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(13.4);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterFixesReachNativeSideWhileLocationManagerRuns() {
        // These static fields would otherwise carry the manager and last reading from earlier
        // tests.
        ReflectionHelpers.setStaticField(MainActivity.class, "mLocationManager", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mLastLocation", null);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        long now = System.currentTimeMillis();
        MainActivity.startLocationManager();
        answer(true);
        shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 52.5, now, 10));
        MainActivity.pauseLocationManager();
        // The 52.6 reading arrives while the manager is paused. After idle() only 52.5 has been
        // reported, and 52.6 is expected only after resumeLocationManager.
        shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 52.6, now + 1000, 10));
        idle();
        assertEquals(asList("permissionChanged(gps, 1)", "locationChanged(52.5, 13.4)"), calls("permission", "location"));
        MainActivity.resumeLocationManager();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity.stopLocationManager();
        shadowOf(manager).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 52.7, now + 9000, 1));
        idle();
        // subList(1, 3) skips the 52.5 entry already checked. Turning GPS off while running is
        // expected to report error-no-gps.
        assertEquals(asList("locationChanged(52.6, 13.4)", "errorReceived(error-no-gps)"), calls("location", "error").subList(1, 3));
    }

    @Test
    public void isBetterLocationRules() {
        // The old reading is gps at t = 1000000 ms with accuracy 50. Expected results: 60 s older
        // but accuracy 10 is better; 121 s newer wins even at accuracy 900; 121 s older loses even
        // at accuracy 1; 1 s newer at accuracy 200 wins from gps but not from network; at accuracy
        // 300 it loses.
        Location old = location("gps", 1, 1000000, 50);
        assertTrue(MainActivity.isBetterLocation(location("network", 1, 1000000 - 60000, 10), old));
        assertTrue(MainActivity.isBetterLocation(location("network", 1, 1000000 + 121000, 900), old));
        assertFalse(MainActivity.isBetterLocation(location("gps", 1, 1000000 - 121000, 1), old));
        assertTrue(MainActivity.isBetterLocation(location("gps", 1, 1000000 + 1000, 200), old));
        assertFalse(MainActivity.isBetterLocation(location("network", 1, 1000000 + 1000, 200), old));
        assertFalse(MainActivity.isBetterLocation(location("gps", 1, 1000000 + 1000, 300), old));
        assertFalse(MainActivity.isBetterLocation(null, old));
    }

    @Test
    public void badgeCounterIsBroadcastForTheLauncher() throws Exception {
        IntentFilter home = filter(Intent.ACTION_MAIN, null, null);
        home.addCategory(Intent.CATEGORY_HOME);
        installHandler(home);
        // With a HOME activity installed, the count is expected as a BADGE_COUNT_UPDATE broadcast
        // carrying badge_count 5 and the activity class name.
        MainActivity.setBadgeCounter(5);
        // After the build manufacturer changes, the next count is expected as an
        // APPLICATION_MESSAGE_UPDATE broadcast naming the component instead.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity.setBadgeCounter(0);
        List<Intent> broadcasts = shadowOf(activity).getBroadcastIntents();
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", broadcasts.get(0).getAction());
        assertEquals(5, broadcasts.get(0).getIntExtra("badge_count", 0));
        assertEquals("com.dravovo.crp.MainActivity", broadcasts.get(0).getStringExtra("badge_count_class_name"));
        assertEquals("android.intent.action.APPLICATION_MESSAGE_UPDATE", broadcasts.get(1).getAction());
        assertEquals("com.dravovo.crp/com.dravovo.crp.MainActivity",
                broadcasts.get(1).getStringExtra("android.intent.extra.update_application_component_name"));
    }

    @Test
    public void appInstalledCountsLauncherActivities() throws Exception {
        IntentFilter launcher = filter(Intent.ACTION_MAIN, null, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        installHandler(launcher);
        // The package is installed with a LAUNCHER activity, so it counts as 1; a package without
        // one gives 0.
        assertEquals(1, MainActivity.isAppInstalled("app://", "org.example.app"));
        assertEquals(0, MainActivity.isAppInstalled("app://", "org.example.none"));
    }

    @Test
    public void sleepableClearsOrKeepsScreenOn() {
        MainActivity.setSleepable(false);
        // setSleepable(false) is expected to set FLAG_KEEP_SCREEN_ON, and isSleepable reports the
        // last value set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(MainActivity.isSleepable());
        MainActivity.setSleepable(true);
        assertTrue(MainActivity.isSleepable());
    }

    @Test
    public void rotationIsFreedOrKeptPortrait() {
        MainActivity.setRotatable(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        MainActivity.setRotatable(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        MainActivity.setRotatable(true);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After a change to landscape, the requested orientation is expected to be portrait even
        // though rotation was last freed, and the same activity instance is expected to remain.
        controller.configurationChange(landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        assertEquals(activity, controller.get());
        MainActivity.setRotatable(true);
        MainActivity.setRotatable(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageDataIsReadWholeOrDownsampled() throws Exception {
        File image = png(40);
        String url = Uri.fromFile(image).toString();
        byte[] bytes = Files.readAllBytes(image.toPath());
        assertArrayEquals(bytes, MainActivity.getImageData(url));
        Provider.files.put("content://picked/3", image);
        // The same bytes are expected whether the image is read through a file URL or through a
        // content URI served by Provider.files.
        assertArrayEquals(bytes, MainActivity.getImageData("content://picked/3"));
        assertEquals(Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP), MainActivity.getImageBase64(url));
        // A 40-pixel image asked for at 10 by 10 is expected to decode 10 pixels wide.
        byte[] scaled = MainActivity.getImageDataScaled(url, 10, 10);
        assertEquals(10, BitmapFactory.decodeByteArray(scaled, 0, scaled.length).getWidth());
        assertEquals("png", MainActivity.getImageExt(image.getPath()));
    }

    @Test
    public void imageExtComesFromFirstBytes() throws Exception {
        // Each file's leading bytes are expected to yield the asserted extension, and plain text
        // yields null.
        assertEquals("jpg", MainActivity.getImageExt(file("a", new byte[] {-1, -40, -1, -32, 0}).getPath()));
        assertEquals("gif", MainActivity.getImageExt(file("b", "GIF89a".getBytes()).getPath()));
        assertEquals("bmp", MainActivity.getImageExt(file("c", new byte[] {'B', 'M', 58, 0, 0, 0}).getPath()));
        assertNull(MainActivity.getImageExt(file("d", "text".getBytes()).getPath()));
    }

    @Test
    public void helpersForNativeSide() throws Exception {
        assertEquals("NULL", MainActivity.Q(null));
        // new String("") is a different object from the literal, so this passes only if emptiness
        // is checked by content.
        assertEquals("NULL", MainActivity.Q(new String("")));
        assertEquals("'it''s'", MainActivity.Q("it's"));
        // The tab and the accented letter are each expected to become a space.
        assertEquals("a b c", MainActivity.stripControls("a\tb\u00e9c"));
        // An entry with no digits, such as "none", is dropped entirely.
        assertEquals("1555100;555200;", MainActivity.getPhones("+1 (555) 100, none, 555-200"));
        assertEquals("CRP", MainActivity.getStringResourceByName("app_name"));
        assertNull(MainActivity.getStringResourceByName("no_such_string"));
        assertEquals("1", MainActivity.getBuild());
        // No result to check; the call must simply return without throwing.
        MainActivity.trackEvent("search", "", null, 0);
    }
}
