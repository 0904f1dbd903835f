/*
 * Opens Page, the configuration screen, with or without a widget id, clicks its controls, and
 * checks what it leaves behind. The checks cover the TimePref settings, the cleared
 * DiffWidgetPrefs readings, the result returned to the widget host, the BatteryDiffService start
 * that Robolectric records, and the About dialog. Robolectric records started services without
 * running them, so the test checks the service only by its class name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pellalia.diffwidget.BatteryDiffService;
import com.pellalia.diffwidget.Page;
import com.pellalia.diffwidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    /**
     * setup runs the whole lifecycle, so the views exist before they are clicked.
     */
    private Activity open(Intent intent) {
        return Robolectric.buildActivity(Page.class, intent).setup().get();
    }

    @Test
    public void okSavesTheChoiceClearsReadingsStartsTheServiceAndAddsTheWidget() {
        // The id 7 is arbitrary, and it must come back unchanged in the result intent.
        Activity page = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // An old reading under key "0" shows that OK wipes every earlier reading.
        page.getSharedPreferences("DiffWidgetPrefs", Context.MODE_PRIVATE).edit().putInt("0", 80).commit();
        // The third radio button is stored as time 3, the checkbox as notification and the batt
        // box as batt.
        page.findViewById(R.id.Radio03).performClick();
        page.findViewById(R.id.checkbox).performClick();
        page.findViewById(R.id.batt).performClick();
        page.findViewById(R.id.Button01).performClick();

        SharedPreferences prefs = page.getSharedPreferences("TimePref", Context.MODE_PRIVATE);
        assertEquals(3, prefs.getInt("time", 0));
        assertTrue(prefs.getBoolean("notification", false));
        assertTrue(prefs.getBoolean("batt", false));
        // config marks the widget as set up, which later updates depend on before they start the
        // service.
        assertTrue(prefs.getBoolean("config", false));
        assertTrue(page.getSharedPreferences("DiffWidgetPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        // The host keeps the widget only on RESULT_OK carrying the same widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(7, shadowOf(page).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(BatteryDiffService.class.getName(),
                shadowOf(page.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutAWidgetIdItFinishesCancelled() {
        // Without EXTRA_APPWIDGET_ID the page finishes at once as cancelled, so a host would drop
        // the widget.
        Activity page = open(new Intent());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void aboutButtonShowsTheAboutDialog() {
        Activity page = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        page.findViewById(R.id.About).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
