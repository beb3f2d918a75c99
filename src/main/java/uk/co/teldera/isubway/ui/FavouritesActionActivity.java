/*
 * Offers actions on a favourite route passed in through the launching intent: cancel just closes
 * the screen, and change opens a dialog for renaming the route. onCreate reads the route from the
 * intent extras under the key "favouriteRoute", and both click handlers depend on that field. When
 * it stays null, the change handler simply finishes the activity. On phones, turning the device
 * out of portrait also finishes the activity, while tablets keep it open in any orientation.
 */
package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.melvovio.subscription.library.ShowKeyboardRunnable;

import java.util.Locale;

import listeners.DialogButtonListener;

import listeners.RouteNameWatcher;

import uk.co.teldera.isubway.model.favourites.FavouriteRoute;
import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class FavouritesActionActivity extends Activity
{
    public static final int DEFAULT_VALUE = 0;

    // Model
    public FavouriteRoute route;

    /**
     * Closes the screen and leaves the route untouched, after logging the cancel and recording an
     * analytics event.
     */
    public void cancelButtonClicked(View view)
    {
        Logger.debug("FavouritesActionActivity", "cancel pressed.");
        AnalyticsManager.logEvent("MapView_StationInfo_More_Cancel");
        finish();
    }

    /**
     * The same EditText instance is passed to both button listeners and to the keyboard runnable,
     * so they all act on the text the user typed in this dialog.
     */
    public void changeButtonClicked(View view)
    {
        if (route != null)
        {
            final AlertDialog.Builder alert=new AlertDialog.Builder(this);
            final EditText editText = new EditText(this);
            editText.setHint(this.getString(R.string.custom_route_name));
            // Input is capped at 100 characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            editText.addTextChangedListener(new RouteNameWatcher(FavouritesActionActivity.this, 1));
            // An empty name leaves the field blank, so the hint is shown instead of an empty
            // pre-fill.
            if (!route.name.equals(""))
            {
                editText.setText(route.name);
            }
            alert.setView(editText);
            // Both from and to must be set, as the message is built from their
            // display names.
            String startStationName = route.from.getTitle();
            String endStationName = route.to.getTitle();
            alert.setMessage(String.format(Locale.getDefault(), "%s %s %s", startStationName, getString(R.string.favourite_route_text), endStationName));
            alert.setTitle(this.getString(R.string.change_route_name));
            alert.setPositiveButton(android.R.string.ok, new DialogButtonListener(FavouritesActionActivity.this, editText, 0));
            alert.setNegativeButton(this.getString(R.string.cancel), new DialogButtonListener(FavouritesActionActivity.this, editText, 1));
            alert.show();
            // The keyboard request runs 300 ms after show() has returned, which gives the dialog
            // window time to appear before the field is focused.
            editText.postDelayed(new ShowKeyboardRunnable(18, FavouritesActionActivity.this, editText), 300L);
        }
        else
        {
            // With no route there is nothing to rename, so the screen closes.
            finish();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The orientation is read from the current resources rather than from newConfig. Any
        // orientation other than portrait closes the screen on a phone.
        if (!Utils.isTablet(this))
        {
            boolean isPortrait = (this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT);
            if (!isPortrait)
            {
                finish();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourite_route_edit_layout);
        ImageView editImageView = findViewById(R.id.change_image);
        ImageView cancelImageView = findViewById(R.id.tagged_place_cancel);
        editImageView.setColorFilter(this.getColor(R.color.white));
        cancelImageView.setColorFilter(this.getColor(R.color.white));
        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
        {
            // The route stays null when the intent carries no extras.
            this.route = extras.getParcelable("favouriteRoute");
        }
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Logger.debug("FavouritesActionActivity", "TaggedPlacesActivity");
        Logger.info("FavouritesActionActivity", "onResume");
    }
}
