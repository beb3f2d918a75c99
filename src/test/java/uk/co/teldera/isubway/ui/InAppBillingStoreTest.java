/*
 * Checks the in-app store when it is reached from the drawer and when it is reached through the
 * IAB intent: the product rows, their prices, the border highlight, and a purchase that fails
 * because the billing service is unavailable. An ActivityController drives HomeActivity so that
 * newIntent can deliver the IAB action to the same running activity. settle advances two seconds
 * of looper time between steps, rowOf lays out the store list and finds a row by its name, and
 * borderColour reads that row's highlight border. No local server is started here.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingStoreTest {

    @Test
    public void storeListsProductsHighlightsTheRequestedOneAndBuyingFails() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        settle();

        // From the drawer: the store lists the products with their prices, nothing highlighted.
        View drawerItem = findByText(activity.getLeftDrawer(), activity.getString(R.string.onboarding_remove_ads_title));
        // findByText returns the label inside the drawer row; walking up the parents stops at the
        // first ancestor with a click listener, which is the view that is clicked.
        while (!drawerItem.hasOnClickListeners()) {
            drawerItem = (View) drawerItem.getParent();
        }
        drawerItem.performClick();
        settle();
        assertTrue(activity.getCurrentFragment() instanceof InAppBillingStoreFragment);
        assertEquals(activity.getString(R.string.menu_in_app_billing), activity.getTitle().toString());
        View row = rowOf(activity, "First and last trains");
        assertEquals("$1.99", ((TextView) row.findViewById(R.id.product_price)).getText().toString());
        // With no highlight requested, the row's border has the default highlight colour.
        assertEquals(ContextCompat.getColor(activity, R.color.inapp_border_default_highlight), borderColour(row));
        assertNotNull(rowOf(activity, "Remove adverts"));
        assertNotNull(rowOf(activity, "Walking routes"));

        // From the IAB intent: the requested product is highlighted in its colour.
        Intent iab = new Intent(activity, HomeActivity.class).setAction("uk.co.teldera.isubway.intent.action.IAB");
        iab.putExtra("bundleHighlightIAP", "first_last");
        iab.putExtra("origin", "Onboarding");
        // ActivityController.newIntent hands the intent to the running activity through
        // onNewIntent, so no second activity is built.
        controller.newIntent(iab);
        settle();
        row = rowOf(activity, "First and last trains");
        // The requested product's border takes its own colour, while the next line checks that
        // other rows keep the default.
        assertEquals(Color.rgb(255, 210, 1), borderColour(row));
        assertEquals(ContextCompat.getColor(activity, R.color.inapp_border_default_highlight), borderColour(rowOf(activity, "Remove adverts")));

        // Buying: the billing service is unavailable, so the purchase fails and nothing unlocks.
        row.performClick();
        settle();
        // The toast text is the product name, a space, then the failure string.
        assertEquals("First and last trains " + activity.getString(R.string.iap_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(IabManager.getInstance().isUnlocked("first_last"));
    }

    private static void settle() {
        // idleFor moves the main looper's clock forward by two seconds and runs the delayed tasks
        // that fall due in that time, which idle alone would not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static View rowOf(HomeActivity activity, String name) {
        // The list is laid out at 1080 by 4000 so that the RecyclerView creates its rows. The
        // method returns null when no row matches, which is why assertNotNull on its result checks
        // that the product is present.
        RecyclerView list = activity.getCurrentFragment().getView().findViewById(R.id.iapList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.product_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static int borderColour(View row) {
        // The border's background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) row.findViewById(R.id.product_highlight_border).getBackground()).getColor();
    }

    /**
     * Searches depth first in child order, returns the first TextView whose whole text matches,
     * and returns null when none matches.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
