/*
 * Walks a view tree depth-first in child order, either gathering the text of each TextView or
 * finding TextViews whose text equals a string, so tests can read screens and click what a user
 * would tap.
 */
package uk.co.teldera.isubway.ui;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Finds views by the text a user reads on them, for the tests.
 */
public class ViewTexts {

    /**
     * Adds each TextView's text and descends only into ViewGroups, so a TextView's children are
     * never visited and other views add nothing.
     */
    public static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Clicks the nearest clickable view that holds the text. */
    public static void clickText(View root, String text) {
        List<View> found = new ArrayList<>();
        find(root, text, found);
        // Takes the first match in tree order; with no match get(0) throws, and climbing past the
        // root without finding a click listener fails.
        View view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void find(View view, String text, List<View> found) {
        // contentEquals compares characters of any CharSequence, so styled text matches its plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
