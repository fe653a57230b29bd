/*
 * Checks push-notification handling and the Facebook sign-in, posting, email and app-event paths
 * against recorded native calls. Before each test, and after AppTest has started the app,
 * signedOut logs out and clears the static lists GraphRequest.posts and AppEventsLogger.events,
 * which collect the requests made. Sign-in is played by taking the login activity the app started
 * for result and returning an intent with access_token and email, or with error. Tests that post
 * or fetch call idle() so work posted to the main looper runs before the assertions.
 */
package com.dravovo.crp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PushAndFacebookTest extends AppTest {

    @Before
    public void signedOut() {
        LoginManager.getInstance().logOut();
        GraphRequest.posts.clear();
        AppEventsLogger.events.clear();
    }

    @Test
    public void pushMessageIsPostedAndItsTapReachesRunningApp() throws Exception {
        Bundle message = new Bundle();
        // A data message with id, type, url and msg, plus sound and vibrate flags set to "1".
        for (String[] entry : new String[][] {{"id", "5"}, {"type", "chat"}, {"url", "/chat/5"}, {"msg", "Hello"},
                {"sound", "1"}, {"vibrate", "1"}, {"google.sent_time", "1"}})
            message.putString(entry[0], entry[1]);
        // The service is built directly, so messages are handed to onMessageReceived by the test
        // rather than by the platform.
        FcmReceiver receiver = Robolectric.buildService(FcmReceiver.class).create().get();
        receiver.onMessageReceived(new RemoteMessage(message));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Bundle body = new Bundle();
        body.putString("gcm.notification.body", "Hi");
        // This second message carries only a notification body, with no flags.
        receiver.onMessageReceived(new RemoteMessage(body));
        Notification first = shadowOf(notifications).getAllNotifications().get(0);
        first.contentIntent.send();
        // Sending the tap's PendingIntent starts an activity. newIntent passes it to the running
        // activity, which is expected to report the message's id, type, url and text.
        controller.newIntent(shadow().getNextStartedActivity());
        assertEquals(asList("notificationReceived(5, chat, /chat/5, Hello)"), calls);
        assertEquals("CRP", shadowOf(first).getContentTitle());
        assertEquals("Hello", shadowOf(first).getContentText());
        // Both flags were "1", so sound and vibrate defaults are expected. The second message had
        // neither and is expected to have defaults 0.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, first.defaults);
        assertEquals(R.drawable.messenger_bubble_large_white, first.getSmallIcon().getResId());
        Notification second = shadowOf(notifications).getAllNotifications().get(1);
        assertEquals("Hi", shadowOf(second).getContentText());
        assertEquals(0, second.defaults);
    }

    @Test
    public void deviceTokenIsFcmTokenKeptOnRefresh() {
        String token = "fcm://" + FirebaseInstanceId.getInstance().getToken();
        MainActivity.deviceId = null;
        Robolectric.buildService(FcmService.class).create().get().onTokenRefresh();
        assertEquals(token, MainActivity.deviceId);
        assertEquals(token, MainActivity.getDeviceToken());
    }

    // The user answers the sign-in screen that the app started.
    private List<String> signIn(int result, Intent answer) {
        IntentForResult screen = shadow().getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
        shadow().receiveResult(screen.intent, result, answer);
        // Returns the permissions the login intent asked for, so callers can check read versus
        // publish requests.
        return screen.intent.getStringArrayListExtra("permissions");
    }

    private static Intent token(String token) {
        return new Intent().putExtra("access_token", token).putExtra("email", "ann@x.org");
    }

    @Test
    public void signInReportsTokenAndStateUntilClosed() {
        Facebook.login();
        // A read sign-in asks for email, public_profile and user_friends. The token is expected to
        // be reported twice, then the Open state.
        assertEquals(asList("email", "public_profile", "user_friends"), signIn(Activity.RESULT_OK, token("T1")));
        assertEquals(asList("facebookSetAccessToken(T1)", "facebookSetAccessToken(T1)", "facebookStateChanged(Open)"), calls);
        assertEquals("T1", Facebook.getSessionToken());
        assertEquals("Open", Facebook.getSessionState());
        Facebook.close();
        // After close the token is empty and the state is Closed.
        assertEquals("", Facebook.getSessionToken());
        assertEquals("Closed", Facebook.getSessionState());
    }

    @Test
    public void signInCancelReportsCloseAndErrorLogsOut() {
        Facebook.login();
        signIn(Activity.RESULT_CANCELED, null);
        Facebook.login();
        signIn(Activity.RESULT_OK, token("T1"));
        calls.clear();
        Facebook.login();
        // An error result is expected to clear the token, report the Error state and the exception
        // text, and leave the session Closed.
        signIn(Activity.RESULT_OK, new Intent().putExtra("error", "Denied"));
        assertEquals("Closed", Facebook.getSessionState());
        assertEquals(asList("facebookSetAccessToken()", "facebookStateChanged(Error)",
                "errorReceived(com.facebook.FacebookException: Denied)"), calls);
    }

    @Test
    public void tokenOfAnotherAppIsLoggedOutAtStart() {
        // A token for this app's id survives a relaunch. A token for another application id is
        // expected to be logged out when the app starts.
        AccessToken.setCurrentAccessToken(new AccessToken("MINE", FacebookSdk.getApplicationId(), asList("email")));
        launch(null);
        assertEquals("Open", Facebook.getSessionState());
        AccessToken.setCurrentAccessToken(new AccessToken("OLD", "999", asList("email")));
        launch(null);
        assertEquals("Closed", Facebook.getSessionState());
    }

    @Test
    public void postAsksForPublishPermissionOnceThenPostsAtOnce() {
        Facebook.postMessage("Hi", "http://l", null);
        // Posting without publish permission starts a login asking only for publish_actions. The
        // second post then goes out with no further login.
        assertEquals(asList("publish_actions"), signIn(Activity.RESULT_OK, token("T2")));
        Facebook.postMessage("Pic", "http://l", Base64.encodeToString(new byte[] {1, 2}, 0));
        idle();
        assertNull(shadow().getNextStartedActivityForResult());
        Pair<String, Bundle> feed = GraphRequest.posts.get(0);
        Pair<String, Bundle> photo = GraphRequest.posts.get(1);
        assertEquals("me/feed Hi http://l", feed.first + " " + feed.second.getString("message") + " " + feed.second.getString("link"));
        // The feed post carries message and link. The photo post carries only caption and source,
        // where source holds the decoded image bytes.
        assertEquals("me/photos Pic [caption, source]", photo.first + " " + photo.second.getString("caption") + " "
                + new TreeSet<String>(photo.second.keySet()));
        assertArrayEquals(new byte[] {1, 2}, photo.second.getByteArray("source"));
        assertEquals(asList("messagePosted(facebook, , )", "messagePosted(facebook, , )"), calls("messagePosted"));
    }

    @Test
    public void badImageOrFailedPostReportsError() {
        // The token already has publish permission. Both posts and the close come before idle(),
        // and the expected outcome is a generic error, a sign-in request, and no recorded post.
        AccessToken.setCurrentAccessToken(new AccessToken("T", FacebookSdk.getApplicationId(), asList("publish_actions")));
        Facebook.postMessage("Hi", null, "A");
        Facebook.postMessage("Hi", null, null);
        Facebook.close();
        idle();
        assertEquals(asList("errorReceived(error)", "errorReceived(Please sign in to Facebook first.)"), calls("error"));
        assertEquals(0, GraphRequest.posts.size());
    }

    @Test
    public void emailComesFromSignedInProfile() {
        Facebook.login();
        signIn(Activity.RESULT_OK, token("T1"));
        Facebook.fetchEmail();
        idle();
        assertEquals(asList("facebookEmailReceived(ann@x.org)"), calls("facebookEmail"));
    }

    @Test
    public void appEventsFollowTheirGroupRules() {
        // search maps to a search event, points to level achieved with value 2, and screen to
        // content view; a null content type is logged as "". Of the later calls with empty values,
        // only screen is logged, while other, empty, search and points log nothing.
        Facebook.trackEvent("search", "shoes", null, 0);
        Facebook.trackEvent("points", "5", "game", 2);
        Facebook.trackEvent("screen", "home", "", 1);
        Facebook.trackEvent("other", "", null, 1);
        for (String group : asList("", "search", "points", "screen"))
            Facebook.trackEvent(group, "", null, 1);
        List<String> logged = new ArrayList<String>();
        for (AppEventsLogger.Event event : AppEventsLogger.events) {
            TreeMap<String, Object> parameters = new TreeMap<String, Object>();
            // Copied into a TreeMap so the parameters print in key order and compare as stable
            // strings.
            for (String key : event.parameters.keySet()) parameters.put(key, event.parameters.get(key));
            logged.add(event.name + " " + event.valueToSum + " " + parameters);
        }
        assertEquals(asList("fb_mobile_search 1.0 {fb_content_type=, fb_search_string=shoes}",
                "fb_mobile_level_achieved 2.0 {fb_content_type=game, fb_level=5}",
                "fb_mobile_content_view 1.0 {fb_content_id=home, fb_content_type=}",
                "fb_mobile_content_view 1.0 {fb_content_id=, fb_content_type=}"), logged);
    }
}
