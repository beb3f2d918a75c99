/*
 * Runs the app under Robolectric from a plain main method, so it can be driven outside a test
 * runner: main runs the single JUnit test and turns its result into the process exit status. The
 * test registers the manifest's content providers, builds the launcher activity, gives the main
 * looper about two seconds, and then follows each activity the app starts inside its own package
 * until none is left. The last activity's decor view is printed as an indented tree and drawn into
 * a PNG file.
 */
package uk.co.teldera.isubway;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import localserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: the local server, the Application and the
 * providers from the manifest, and the LAUNCHER activity (optionally with the VIEW link in
 * -Dlauncher.link) to RESUMED; prints the view tree and saves a screenshot (-Dlauncher.screenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(AppLauncher.class);
        if (!result.wasSuccessful()) {
            // JUnitCore run this way has no listener, so failures would go unreported; each one's
            // full stack trace is printed to stderr instead.
            result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        }
        // Exit status 0 when the test passed and 1 otherwise, so a calling script can check the
        // launch.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        LocalServer.start();
        Application application = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS fills in the providers list; each class is loaded by name and set up under
        // the authority the manifest gives it before any activity is built, so startup code that
        // queries them finds them.
        for (ProviderInfo provider : application.getPackageManager().getPackageInfo(
                application.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        String link = System.getProperty("launcher.link", "");
        // An empty property, or an unsubstituted placeholder starting with "$", keeps the plain
        // launch intent; otherwise the link becomes a VIEW intent aimed at the same launcher
        // component.
        if (!link.isEmpty() && !link.startsWith("$")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(intent.getComponent());
        }
        System.out.println("Application: " + application.getClass().getName() + "  launcher: " + intent.getComponent().getClassName());

        // setup() drives the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Twenty rounds of a 100 ms real sleep plus 100 ms of looper time give background work
        // about two seconds of both wall clock and main-thread time before the started activities
        // are read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // As Android would, an activity that the app starts comes to the top.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only activities in the app's own package are followed; an intent to another package, or
        // one with no component, ends the chain. At each hop the tree of the activity being left
        // is printed.
        while (started != null && started.getComponent() != null
                && application.getPackageName().equals(started.getComponent().getPackageName())) {
            printTree(activity);
            System.out.println("started: " + started.getComponent().getClassName());
            activity = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            // Each followed activity gets 500 ms of looper time, with no real sleep, before its
            // own next started activity is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            started = shadowOf(activity).getNextStartedActivity();
        }

        View root = printTree(activity);

        // The bitmap takes the decor view's laid-out size; filling the configured 360x640 dp
        // screen at xhdpi's 2x scale, that is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("launcher.screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + file);
    }

    /**
     * Prints the activity's whole window from the decor view down and returns that view, so the
     * caller can draw it.
     */
    private static View printTree(Activity activity) {
        View root = activity.getWindow().getDecorView();
        System.out.println("---- view tree of " + activity.getClass().getSimpleName() + " (title: " + activity.getTitle() + ") ----");
        print(root, "");
        return root;
    }

    /**
     * Writes one line per view, depth first, indenting two spaces per level: class name, id,
     * quoted text for a non-empty TextView, a gone or invisible mark, and the left, top, width and
     * height, with position relative to the parent.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids with no resource entry, such as ones generated at runtime, make
            // getResourceEntryName throw, so the raw number is printed instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
