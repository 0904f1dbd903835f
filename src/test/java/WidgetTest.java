/*
 * Drives the whole app through HomeScreen, which adds the widget, answers the configuration page,
 * sends battery and power broadcasts, fires the alarm on tick and runs the services that the app
 * starts. Each test then checks the widget text, the notification, the next alarm or the two
 * preference files. DiffWidgetPrefs holds readings under index keys such as "0" and "9". TimePref
 * holds settings such as time, notification, batt, config and incarica. The @Config shadow makes
 * provider-wide updates reach the widget that HomeScreen created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pellalia.diffwidget.About;
import com.pellalia.diffwidget.BatteryDiffWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The widget on a home screen, with the alarm, battery and power of a phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.WidgetService.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance, and so a new HomeScreen, for each test. Its constructor
     * resets the app's static battery levels, which would otherwise carry over from earlier tests.
     */
    private final HomeScreen home = new HomeScreen();

    /**
     * Runs the steps in order and ignores the status line that each one returns.
     */
    private void steps(String... steps) throws Exception {
        for (String step : steps) home.step(step);
    }

    private SharedPreferences readings() {
        return context.getSharedPreferences("DiffWidgetPrefs", Context.MODE_PRIVATE);
    }

    private SharedPreferences settings() {
        return context.getSharedPreferences("TimePref", Context.MODE_PRIVATE);
    }

    @Test
    public void updateShowsWaitStartsTheServiceOnceConfiguredAndATapOpensAbout() throws Exception {
        // The page opens but is never answered, so config is unset: the widget shows Wait and no
        // alarm is scheduled.
        home.step("add");
        assertEquals("Wait", home.widgetText());
        assertNull(home.alarms().peekNextScheduledAlarm());

        // Writing config and time directly has the same effect as OK. The next update schedules a
        // repeating alarm every 2 × 60 × 1000 = 120000 ms.
        settings().edit().putBoolean("config", true).putInt("time", 2).commit();
        home.step("update");
        assertEquals("Wait", home.widgetText());
        assertEquals(2 * 60 * 1000, home.alarms().peekNextScheduledAlarm().interval);

        // HomeScreen opens the activity that the tap started, and that activity is About.
        home.step("tap");
        assertTrue(home.screen instanceof About);
    }

    @Test
    public void readingsThroughTheAlarmShowTheEstimate() throws Exception {
        // The estimate 04h 27m is 267 minutes, which is 89% at 3 minutes per percent.
        steps("add", "ok 3 batt", "level 90", "tick", "tick", "level 89", "tick");
        assertEquals("04h 27m\n89%", home.widgetText());
        // Each tick restarts the services, and each still holds a single battery receiver.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
    }

    @Test
    public void estimateRules() {
        settings().edit().putInt("time", 3).commit();
        // Level 0 with no readings gives an empty estimate and writes no check key.
        assertEquals("", BatteryDiffWidget.text(context, 0));
        assertFalse(readings().contains("check"));

        // 20 steps: the older half drains nothing, the newer half 9%, so the window is flushed
        // to its newest readings and the next estimate rests on them alone: 10% in 10 steps.
        for (int i = 0; i <= 20; i++) BatteryDiffWidget.text(context, i < 12 ? 100 : 111 - i);
        // The loop fed 100 for i = 0 to 11, then 99 down to 91 for i = 12 to 20.
        assertEquals(100, readings().getInt("0", 0));
        assertEquals(92, readings().getInt("9", 0));
        // 10% in 10 steps of 3 minutes is 3 minutes per percent, so 90% gives 270 minutes, shown
        // as 04h 30m.
        assertEquals("04h 30m", BatteryDiffWidget.text(context, 90));
    }

    @Test
    public void chargingAndPower() throws Exception {
        steps("add", "ok 3 batt", "level 90", "tick", "tick");
        // A charging broadcast replaces the estimate with Charging and the level, and it sets
        // incarica.
        steps("charging 57");
        assertEquals("Charging\n57%", home.widgetText());
        assertTrue(settings().getBoolean("incarica", false));

        assertTrue(readings().contains("0"));
        // Connecting power wipes the readings, so discharging later starts from nothing.
        steps("plug");
        assertTrue(readings().getAll().isEmpty());

        // After unplugging, the widget shows Wait until new readings build up, and incarica is
        // cleared.
        steps("tick", "unplug");
        assertEquals("Wait\n57%", home.widgetText());
        assertFalse(settings().getBoolean("incarica", true));
        assertTrue(readings().getAll().isEmpty());
    }

    private String notificationText() {
        return home.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notificationShowsTheEstimateAndOpensAbout() throws Exception {
        // A single tick gives too few readings for an estimate, so the notification says Wait.
        steps("add", "ok 3 notification", "level 90", "tick");
        assertEquals("Wait", notificationText());
        steps("tick", "level 89", "tick");
        Notification notification = home.notification();
        assertEquals("BatteryDiff:", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification shows the same 267 minutes as a clock, 04:27.
        assertEquals("04:27", notificationText());
        // The notification is marked ongoing, and tapping it opens About.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(About.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        steps("charging 57", "tick");
        assertEquals("Charging", notificationText());
    }

    @Test
    public void withoutTheBoxThereIsNoNotification() throws Exception {
        // Without the notification option in OK, ticks update only the widget.
        steps("add", "ok 3", "level 90", "tick", "tick");
        assertNull(home.notification());
    }

    @Test
    public void removingTheWidgetClearsSettingsAlarmAndNotification() throws Exception {
        steps("add", "ok 3 notification", "level 90", "tick", "tick");
        assertFalse(readings().getAll().isEmpty());
        assertNotNull(home.alarms().peekNextScheduledAlarm());
        assertNotNull(home.notification());

        // The delete broadcast clears both preference files, cancels the alarm and removes the
        // notification.
        home.step("remove");
        assertTrue(readings().getAll().isEmpty());
        assertTrue(settings().getAll().isEmpty());
        assertNull(home.alarms().peekNextScheduledAlarm());
        assertNull(home.notification());
    }
}
