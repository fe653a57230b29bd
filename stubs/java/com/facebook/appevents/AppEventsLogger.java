// Stand-in for the Facebook SDK's app events logger (an ads service whose servers can't be
// reached): keeps each logged event.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    public static class Event {
        public final String name;
        public final double valueToSum;
        public final Bundle parameters;

        Event(String name, double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }

    public static final List<Event> events = new ArrayList<Event>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    // App activation is only reported to Facebook's servers, which are not here.
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        events.add(new Event(eventName, valueToSum, parameters));
    }
}
