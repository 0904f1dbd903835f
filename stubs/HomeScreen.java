/*
 * Stand-in for the phone's part, run by README's start command: the home screen that hosts the
 * widget, the platform's widget service, the alarm clock, the battery and the power supply, and
 * the system that runs the services that the app starts. It is no test and asserts nothing; the
 * app's own classes do the rest. Robolectric is its host.
 *
 *   mvn -q test -Dtest=HomeScreen -Dsteps="add; ok 3 notification batt; level 90; tick; ..."
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.andreabaccega.analyticsbridge.AnalyticsBridge;
import com.pellalia.diffwidget.BattDiffStatus;
import com.pellalia.diffwidget.BatteryDiffReceiver;
import com.pellalia.diffwidget.BatteryDiffWidget;
import com.pellalia.diffwidget.Page;
import com.pellalia.diffwidget.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.WidgetService.class)
public class HomeScreen {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private int startId;
    public Activity screen;

    public HomeScreen() {
        // A new phone: the app's process starts with its static fields at their first values,
        // which Robolectric otherwise keeps from one run to the next.
        BatteryDiffReceiver.currentBatteryLevel = 0;
        BattDiffStatus.currentBatteryLevel = 0;
    }

    /** The platform's widget service: an update for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetService extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void run() throws Exception {
        Collector collector = new Collector();
        try {
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) System.out.println(step(step.trim()));
            }
        } finally {
            collector.stop();
        }
    }

    /** Does one step as the phone would and returns the line that tells what it shows then. */
    public String step(String step) throws Exception {
        List<String> words = Arrays.asList(step.split("\\s+"));
        String shown = null;
        boolean onPage = words.get(0).equals("ok") || words.get(0).equals("back");
        if (onPage && !(screen instanceof Page) || words.get(0).equals("about") && screen == null
                || words.get(0).equals("tap") && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return step + " | no such screen or widget, skipped";
        }
        switch (words.get(0)) {
            case "add":
                widgetId = shadowOf(widgets).createWidget(BatteryDiffWidget.class, R.layout.main);
                Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                screen = Robolectric.buildActivity(Page.class, configure).setup().get();
                break;
            case "ok":
                int[] radios = {R.id.Radio01, R.id.Radio02, R.id.Radio03};
                int minutes = Integer.parseInt(words.get(1));
                if (minutes >= 1 && minutes <= 3) screen.findViewById(radios[minutes - 1]).performClick();
                if (words.contains("notification")) screen.findViewById(R.id.checkbox).performClick();
                if (words.contains("batt")) screen.findViewById(R.id.batt).performClick();
                screen.findViewById(R.id.Button01).performClick();
                closePage();
                break;
            case "back":
                screen.onBackPressed();
                closePage();
                break;
            case "level":
            case "charging":
                int status = words.get(0).equals("level")
                        ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING;
                // This battery broadcast carries only status, level and scale, while the
                // platform's also carries extras such as the plug type and temperature.
                context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_STATUS, status)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words.get(1)))
                        .putExtra(BatteryManager.EXTRA_SCALE, 100));
                break;
            case "plug":
                context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
                break;
            case "unplug":
                context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
                break;
            case "tick":
                ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
                // A tick fires the next alarm at once, whatever its interval; the real
                // AlarmManager fires it only when it is due.
                if (next != null) alarms().fireAlarm(next);
                break;
            case "update":
                toWidget(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                break;
            case "tap":
                shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget).performClick();
                break;
            case "about":
                screen.findViewById(R.id.About).performClick();
                shown = shows(ShadowDialog.getLatestDialog().getWindow().getDecorView());
                break;
            case "remove":
                remove();
                break;
            default:
                return step + " | unknown step, skipped";
        }
        settle();
        if (words.get(0).equals("tap")) shown = shows(screen.getWindow().getDecorView());

        Notification notification = notification();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        String widget = widgetText();
        return step
                + " | widget: " + (widget == null ? "none" : widget.replace("\n", "\\n"))
                + " | notification: " + (notification == null ? "none"
                        : notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                + " | alarm: " + (alarm == null ? "none" : "every " + alarm.interval / 60000 + " min")
                + (shown == null ? "" : " | screen: " + shown);
    }

    /** What the widget's condition view shows, or null once the widget is removed. */
    public String widgetText() {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return null;
        View view = shadowOf(widgets).getViewFor(widgetId);
        return ((TextView) view.findViewById(R.id.condition)).getText().toString();
    }

    /** The app's notification in the status bar, or null. */
    public Notification notification() {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    public ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** The broadcast that the platform sends the widget's provider, with the widget's id. */
    private void toWidget(String action) {
        context.sendBroadcast(new Intent(action).setClass(context, BatteryDiffWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }

    /** The home screen deletes the widget. */
    private void remove() {
        toWidget(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    }

    /** The configuration screen closed: the widget stays only when it answered OK. */
    private void closePage() {
        if (shadowOf(screen).getResultCode() != Activity.RESULT_OK) remove();
        screen = null;
    }

    /**
     * Delivers what is pending, runs each service that the app started (one instance each, as
     * Android keeps it), opens the screen that it started, and waits for the analytics hits.
     */
    private void settle() throws Exception {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = system.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                running.put(name, service);
            }
            service.withIntent(started).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent opened = system.getNextStartedActivity();
        if (opened != null) {
            Class<? extends Activity> activity = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(activity, opened).setup().get();
        }
        Thread hits = AnalyticsBridge._thread;
        if (hits != null) hits.join(6000);
    }

    /** The text that a screen or dialog shows, its buttons left out. */
    private static String shows(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" / ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !(view instanceof Button)) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
