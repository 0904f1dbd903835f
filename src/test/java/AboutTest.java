/*
 * Seeds the preferences that the About screen reads, builds the screen with Robolectric, and
 * checks the sentence in its info view and the dialog behind its About button. The values are
 * committed before the activity is set up, because the screen reads them when it is created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.pellalia.diffwidget.About;
import com.pellalia.diffwidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The About screen tells what the last window used or charged. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes battdiff and tempo to DiffWidgetPrefs and incarica to TimePref, then runs About
     * through setup so it starts with those values.
     */
    private Activity open(float battdiff, boolean incarica) {
        context.getSharedPreferences("DiffWidgetPrefs", Context.MODE_PRIVATE).edit()
                .putFloat("battdiff", battdiff).putFloat("tempo", 60).commit();
        context.getSharedPreferences("TimePref", Context.MODE_PRIVATE).edit().putBoolean("incarica", incarica).commit();
        return Robolectric.buildActivity(About.class).setup().get();
    }

    private static String info(Activity about) {
        return ((TextView) about.findViewById(R.id.info)).getText().toString();
    }

    @Test
    public void showsTheBatteryUsedAndItsAboutButtonOpensTheDialog() {
        Activity about = open(4, false);
        // With battdiff 4, tempo 60 and not charging, the sentence says "used".
        assertEquals("You have used 4% of battery in 60 minutes", info(about));
        about.findViewById(R.id.About).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void whileChargingShowsTheBatteryCharged() {
        // A negative difference while charging is shown as "charged" without its sign, and 12.7
        // shows as 12, so the fraction is cut off rather than rounded.
        assertEquals("You have charged 12% of battery in 60 minutes", info(open(-12.7f, true)));
    }
}
