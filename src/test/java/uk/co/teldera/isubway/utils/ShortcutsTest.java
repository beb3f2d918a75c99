/*
 * Checks that a fresh launch of the home activity publishes the three expected dynamic shortcuts.
 * Each shortcut is reduced to its short label plus intent data string and compared as a set.
 */
package uk.co.teldera.isubway.utils;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import uk.co.teldera.isubway.ui.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    @Test
    public void startingTheAppOffersLineStatusHomeAndWorkShortcuts() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<ShortcutInfo> shortcuts = home.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // A TreeSet makes the comparison ignore the order in which the shortcuts are returned, and
        // it also ignores duplicates.
        Set<String> offered = new TreeSet<>();
        for (ShortcutInfo shortcut : shortcuts) {
            // Label and data string are joined with a space, so a matching label with a wrong deep
            // link still fails the check.
            offered.add(shortcut.getShortLabel() + " " + shortcut.getIntent().getDataString());
        }
        assertEquals(new TreeSet<>(Arrays.asList("Line status nycsubway://line-status?ads=true/shortcut",
                "Get me home nycsubway://route?ads=true/isHome", "Get me to work nycsubway://route?ads=true/isWork")), offered);
    }
}
