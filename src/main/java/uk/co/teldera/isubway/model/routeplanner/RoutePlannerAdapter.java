/*
 * Renders each RouteLeg of a planned journey as a list row whose layout is chosen by the leg's
 * segmentType, 0 to 4. getView reuses recycled rows through a view holder kept in the row's tag,
 * sets the segment image from an asset and fills the texts. Types 3 and 4 show their image as a
 * tile repeated down the row, redrawn on each layout change by a listener that tileImage keeps in
 * the image's tag. Type 4 rows can also host an exit promo or a carriage exit view.
 */
package uk.co.teldera.isubway.model.routeplanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.CarriageExitView;
import uk.co.teldera.isubway.ui.ExitPromoView;
import uk.co.teldera.newyorksub.R;

public class RoutePlannerAdapter extends ArrayAdapter<RouteLeg> {

    private LayoutInflater inflater;

    private boolean showHint;
    private boolean disabled;

    public RoutePlannerAdapter(Context context, int textViewResourceId, ArrayList<RouteLeg> legs) {
        super(context, textViewResourceId, legs);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only the fields that the row's layout has are filled; the rest stay null, which is why later
     * steps check the segment type before using them.
     */
    static class RouteItemViewHolder {
        View segmentImageSet;
        ImageView segmentImage, stationExitImage, lineImage;
        TextView segmentDescription, segmentDuration, segmentDetail, segmentLargeExitDescription;
        LinearLayout exitContainer, tubeExitLayout;
    }

    /**
     * The framework keeps a recycle pool per view type and expects every getItemViewType result to
     * be below this count, so segmentType must stay within 0 to 4.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        RouteLeg item = getItem(position);
        return item.segmentType;
    }

    /**
     * Only row 1 is clickable, and only while the hint is shown and the adapter is not disabled;
     * the same condition puts the exit promo in that row.
     */
    @Override
    public boolean isEnabled(int i) {
        return showHint && !disabled && i == 1;
    }

    @Override
    public View getView(int position, View reusableView, ViewGroup parent) {
        int type = getItemViewType(position);
        final RouteItemViewHolder holder;

        // A recycled row brings its holder in the tag; otherwise a fresh row is inflated and its
        // views are looked up once for this type.
        if (reusableView != null && reusableView.getTag() != null) {
            holder = (RouteItemViewHolder) reusableView.getTag();
        } else {
            holder = new RouteItemViewHolder();

            switch (type) {
                case 0:
                    reusableView = inflater.inflate(R.layout.route_item_start, null);
                    holder.segmentDescription = (TextView) reusableView.findViewById(R.id.segmentDescription);
                    holder.segmentDuration = (TextView) reusableView.findViewById(R.id.segmentDuration);
                    holder.segmentDetail = (TextView) reusableView.findViewById(R.id.segmentDetail);
                    break;
                case 1:
                    reusableView = inflater.inflate(R.layout.route_item_change, null);
                    holder.segmentDescription = (TextView) reusableView.findViewById(R.id.segmentDescription);
                    holder.segmentDuration = (TextView) reusableView.findViewById(R.id.segmentDuration);
                    break;
                case 2:
                    reusableView = inflater.inflate(R.layout.route_item_end, null);
                    holder.segmentDescription = (TextView) reusableView.findViewById(R.id.segmentDescription);
                    holder.segmentDuration = (TextView) reusableView.findViewById(R.id.segmentDuration);
                    holder.segmentDetail = (TextView) reusableView.findViewById(R.id.segmentDetail);
                    holder.stationExitImage = (ImageView) reusableView.findViewById(R.id.station_exit_image);
                    break;
                case 3:
                case 4:
                    reusableView = inflater.inflate(R.layout.route_item_line, null);
                    holder.lineImage = (ImageView) reusableView.findViewById(R.id.lineImage);
                    holder.segmentDescription = (TextView) reusableView.findViewById(R.id.segmentDescription);
                    holder.tubeExitLayout = (LinearLayout) reusableView.findViewById(R.id.tubeExitLayout);
                    holder.segmentLargeExitDescription = (TextView) reusableView.findViewById(R.id.segmentLargeExitDescription);
                    holder.exitContainer = (LinearLayout) reusableView.findViewById(R.id.exitContainer);
                    break;
                default:
                    reusableView = inflater.inflate(R.layout.route_item, null);
            }

            holder.segmentImageSet = reusableView.findViewById(R.id.segmentImageSet);
            holder.segmentImage = (ImageView) reusableView.findViewById(R.id.segmentImage);

        }

        RouteLeg item = getItem(position);

        if (item != null) {
            // Any exception from decoding or cropping is printed and swallowed, so the row's texts
            // below are still set.
            try {
                if (item.segmentImageAsset != null) {
                    // item.segmentImageAsset names an asset image. A missing asset throws
                    // IOException, which is caught below and leaves the row's image as it was.
                    Bitmap tmpSegmentImage = decodeAsset(item.segmentImageAsset);
                    // Marking the bitmap as high density makes the framework scale it from that
                    // density to the screen's.
                    tmpSegmentImage.setDensity(DisplayMetrics.DENSITY_HIGH);

                    switch (type) {
                        case 0:
                            // A start row drops the top quarter of the image: a 40 px tall image
                            // is copied from y 10 with height 30.
                            Bitmap trimmed = Bitmap.createBitmap(tmpSegmentImage, 0, tmpSegmentImage.getHeight() / 4, tmpSegmentImage.getWidth(), tmpSegmentImage.getHeight() * 3 / 4);
                            holder.segmentImage.setImageBitmap(trimmed);
                            break;
                        case 1:
                            holder.segmentImage.setImageBitmap(tmpSegmentImage);
                            break;
                        case 2:
                            // An end row keeps the top three quarters: a 40 px tall image gives
                            // rows 0 to 29.
                            Bitmap trimmed2 = Bitmap.createBitmap(tmpSegmentImage, 0, 0, tmpSegmentImage.getWidth(), tmpSegmentImage.getHeight() * 3 / 4);
                            holder.segmentImage.setImageBitmap(trimmed2);
                            // The exit marker shows only when toStop has at least one entry.
                            if (item.toStop != null && item.toStop.size() > 0) {
                                holder.stationExitImage.setVisibility(View.VISIBLE);
                            } else {
                                holder.stationExitImage.setVisibility(View.GONE);
                            }
                            break;
                        case 3:
                            // The image is hidden while a new tiling listener is attached, then
                            // shown; the tile itself is drawn on the next layout pass.
                            holder.segmentImage.setVisibility(View.GONE);
                            tileImage(holder.segmentImage, item.segmentImageAsset);
                            holder.segmentImage.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            // The literal checks reduce this condition to item.lineIconAsset being
                            // non-null.
                            if (item.lineIconAsset != null && ("newyork".contains("newyork") || "newyork".contains("boston"))
                                    || "newyork".contains("berlin") || "newyork".contains("barcelona")) {
                                // With a line icon, the icon is shown beside the tiled strip;
                                // without one it is hidden, so a recycled row does not keep an old
                                // icon.
                                Bitmap tile = decodeAsset(item.lineIconAsset);
                                tile.setDensity(DisplayMetrics.DENSITY_HIGH);
                                holder.lineImage.setImageBitmap(tile);
                                holder.lineImage.setVisibility(View.VISIBLE);
                                holder.segmentImage.setVisibility(View.GONE);
                                tileImage(holder.segmentImage, item.segmentImageAsset);
                                holder.segmentImage.setVisibility(View.VISIBLE);
                            } else {
                                holder.lineImage.setVisibility(View.GONE);
                                holder.segmentImage.setVisibility(View.GONE);
                                tileImage(holder.segmentImage, item.segmentImageAsset);
                                holder.segmentImage.setVisibility(View.VISIBLE);
                            }
                            break;
                    }

                    holder.segmentImageSet.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the space the image column takes.
                    holder.segmentImageSet.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (holder.segmentDescription != null && item.description != null) {
                holder.segmentDescription.setText(item.description);
            }
            // Types 0 to 2 are the only ones whose layouts were given a duration view.
            if (item.segmentType == 0 || item.segmentType == 1 || item.segmentType == 2) {
                holder.segmentDuration.setText(item.duration);
            }
            if ((item.segmentType == 0 || item.segmentType == 2) && item.label != null && item.label.length() > 0) {
                holder.segmentDetail.setText(item.label);
                holder.segmentDetail.setVisibility(View.VISIBLE);
            } else if (item.segmentType == 0 || item.segmentType == 2) {
                holder.segmentDetail.setVisibility(View.GONE);
            }

            if (item.segmentType == 4) {
                View extra = null;
                // The container is cleared and both exit areas hidden before anything is added, so
                // a recycled row keeps no extras from its earlier leg.
                holder.exitContainer.removeAllViews();
                holder.tubeExitLayout.setVisibility(View.GONE);
                holder.segmentLargeExitDescription.setVisibility(View.GONE);
                // Row 1 gets the promo while the hint is on; otherwise a leg with a fromStop asks
                // the data provider for an exit view.
                if (showHint && !disabled && position == 1 && holder.exitContainer.getChildCount() == 0) {
                    extra = new ExitPromoView(SubwayApplication.getAppContext());
                    holder.tubeExitLayout.setVisibility(View.VISIBLE);
                } else if (item.fromStop != null && holder.exitContainer.getChildCount() == 0) {
                    // The provider's view is cast to CarriageExitView to read its explanation, so
                    // it must be that type or null.
                    extra = SubwayApplication.getInstance().createDataProvider().createView(SubwayApplication.getAppContext(), item.fromStop);
                    if (extra != null) {
                        holder.segmentLargeExitDescription.setVisibility(View.VISIBLE);
                        holder.segmentLargeExitDescription.setText(((CarriageExitView) extra).getExplanation());
                    }
                }

                if (extra != null) {
                    holder.tubeExitLayout.setVisibility(View.VISIBLE);
                    holder.exitContainer.addView(extra);
                }
            }
        }

        reusableView.setTag(holder);

        return reusableView;
    }

    /**
     * Attaches a listener that redraws the tiled bitmap at the view's current size on every layout
     * change. The previous listener, kept in the image's tag, is removed first so a recycled image
     * does not stack listeners that each decode and draw.
     */
    private void tileImage(final ImageView image, final String asset) {
        Object previous = image.getTag();
        if (previous instanceof View.OnLayoutChangeListener) {
            image.removeOnLayoutChangeListener((View.OnLayoutChangeListener) previous);
        }
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    Bitmap tileBitmap = decodeAsset(asset);

                    if (image.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_TV) {
                        tileBitmap.setDensity(DisplayMetrics.DENSITY_TV);
                    } else {
                        tileBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
                    }

                    // The canvas matches the view's new size; a zero width or height makes
                    // createBitmap throw IllegalArgumentException.
                    Bitmap newBitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_4444);

                    Canvas canvas = new Canvas(newBitmap);

                    // The tile column starts a third of the way across: a 90 px wide view draws it
                    // at x 30.5.
                    int xo = newBitmap.getWidth() / 3;

                    // Repeat the tile vertically down the view
                    for (int y = 0; y < bottom; y += tileBitmap.getHeight()) {
                        canvas.drawBitmap(tileBitmap, (float) (xo + .5), y, new Paint());
                    }

                    image.setImageBitmap(newBitmap);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        };
        image.addOnLayoutChangeListener(listener);
        image.setTag(listener);
    }

    /**
     * Opens the named asset and decodes it, closing the stream even when decoding fails;
     * BitmapFactory returns null for data it cannot decode.
     */
    private Bitmap decodeAsset(String name) throws IOException {
        InputStream stream = getContext().getAssets().open(name);
        try {
            return BitmapFactory.decodeStream(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Only stored; rows already on screen keep their state until the list asks for them again.
     */
    public void setShowHint(boolean showHint) {
        this.showHint = showHint;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
