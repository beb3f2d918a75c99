/*
 * Checks both status widgets against the local server's line data. Each test places a widget
 * through Robolectric's AppWidgetManager shadow and then polls the widget's view until the work it
 * started has filled in text. The free line widget must show the one-issue string with the failure
 * view hidden. The paid widget must list "Delays", open the line status screen when tapped, and
 * show the upgrade overlay once the stored paid flag is false and an update is delivered.
 */
package uk.co.teldera.isubway.widgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class LineWidgetTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One local server serves both tests and is started before either of them.
        LocalServer.start();
    }

    // WorkManager and LocalBroadcastManager are JVM-wide singletons: bind them to this test's Application.
    @Before
    public void resetSingletons() {
        // Clearing these static instances makes the next getInstance call build a fresh
        // WorkManager and LocalBroadcastManager for the current test's Application instead of
        // reusing one bound to a previous test.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void placedWidgetShowsLinesWithIssuesFromServer() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // As on a device: the app runs in its default process (WorkManager runs work only there).
        application.getApplicationInfo().processName = application.getPackageName();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));
        // Creating the widget through the shadow calls the provider's update, which starts the
        // fetch the loop below waits for.
        int id = widgets.createWidget(LineWidgetProvider.class, R.layout.line_widget_layout);

        TextView issues = null;
        // Polls up to 200 rounds of 25 ms, about 5 s, until the issues text is non-empty; the
        // looper is idled before each read so posted view updates are applied.
        for (int i = 0; i < 200 && (issues == null || issues.getText().length() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            issues = widgets.getViewFor(id).findViewById(R.id.number_issues_text);
            Thread.sleep(25);
        }
        // The server data is expected to hold exactly one line with issues, hence the one_issue
        // string.
        assertEquals(application.getString(R.string.one_issue), issues.getText().toString());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.failure_state).getVisibility());
    }

    @Test
    public void paidWidgetShowsServerLinesWithIssuesAndOpensLineStatusUnpaidShowsUpgrade() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().processName = application.getPackageName();
        // Test code only: the widget subscription is paid.
        application.getSharedPreferences("widget_subscribed_state", 0).edit().putBoolean("widget_subscribed_state", true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));
        int id = widgets.createWidget(StatusPremiumWidget.class, R.layout.service_status_premium_widget);

        List<String> rows = new ArrayList<>();
        // Polls the same way, about 5 s, until collectTexts has added any text from the first
        // status grid.
        for (int i = 0; i < 200 && rows.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            collectTexts(widgets.getViewFor(id).findViewById(R.id.line_status_grid_one), rows);
            Thread.sleep(25);
        }
        // Exactly one text, Delays, is expected in the first grid.
        assertEquals("[Delays]", rows.toString());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.subscribe_overlay_layout).getVisibility());
        // Clicking the widget's background must start the activity for the line status action.
        widgets.getViewFor(id).findViewById(android.R.id.background).performClick();
        assertEquals("uk.co.teldera.isubway.intent.action.LINE_STATUS", shadowOf(application).getNextStartedActivity().getAction());

        // The paid flag is switched off and an update broadcast for this widget id is handed
        // straight to onReceive, so the redraw runs without a real system broadcast.
        application.getSharedPreferences("widget_subscribed_state", 0).edit().putBoolean("widget_subscribed_state", false).commit();
        new StatusPremiumWidget().onReceive(application, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        View overlay = widgets.getViewFor(id).findViewById(R.id.subscribe_overlay_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Upgrade NYC Subway to VIP to see each line's status here",
                ((TextView) overlay.findViewById(R.id.widget_upgrade_text)).getText().toString());
    }
}
