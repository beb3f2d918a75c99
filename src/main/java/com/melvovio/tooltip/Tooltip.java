/*
 * Carries a tooltip's settings from Builder to the code that draws it. Every field is copied once
 * from the builder, and placement is the only one that can change afterwards. TooltipDrawer reads
 * placement, arrow direction, the hide-arrow flag and the background colour to pick and tint the
 * content view's background.
 */
package com.melvovio.tooltip;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.teldera.newyorksub.R;

/**
 * Holds the options for one tooltip, built through Builder. Placement and arrow direction are
 * plain ints: arrow direction 0 is centre, 1 left and 2 right. Placement 3 puts the tooltip to the
 * left of its view and 4 to the right.
 */
public class Tooltip {

    private View view;
    private ViewGroup anchorView;
    private CharSequence text;
    private int placement;

    private int arrowDirection;
    private int offsetX;
    private int offsetY;
    private boolean showArrow;
    private int alignmentFlag;
    private int backgroundColor;
    private Context context;
    private float elevation;
    private int horizontalAlignment;
    private int styleRes;
    private Typeface typeface;
    private String styleName;
    private int padding;

    /**
     * Copies each builder value, so later builder changes do not reach this tooltip.
     */
    public Tooltip(Builder builder) {
        this.context = builder.context;
        this.view = builder.view;
        this.anchorView = builder.anchorView;
        this.text = builder.text;
        this.placement = builder.placement;
        this.arrowDirection = builder.arrowDirection;
        this.offsetX = builder.offsetX;
        this.offsetY = builder.offsetY;
        this.showArrow = builder.showArrow;
        this.alignmentFlag = builder.alignmentFlag;
        this.backgroundColor = builder.backgroundColor;
        this.elevation = builder.elevation;
        this.horizontalAlignment = builder.horizontalAlignment;
        this.styleRes = builder.styleRes;
        this.typeface = builder.typeface;
        this.styleName = builder.styleName;
        this.padding = builder.padding;
    }

    public Context getContext() {

        return context;
    }

    public View getView() {
        return view;
    }

    public ViewGroup getAnchorView() {
        return anchorView;
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * TooltipDrawer acts on placements 0, 1, 3, 4, 5 and 6. Any other value leaves the background
     * unchanged there.
     */
    public int getPlacement() {
        return placement;
    }

    public int getArrowDirection() {
        return arrowDirection;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public boolean shouldHideArrow() {
        // True when showArrow is false or the arrow direction is 3. With the Builder default of
        // showArrow = true, only direction 3 makes this true, and TooltipDrawer then draws no arrow.
        return !showArrow || (arrowDirection == 3);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isPositionedLeftOf() {
        return 3 == placement;
    }

    public boolean isPositionedRightOf() {
        return 4 == placement;
    }

    public boolean isCenterArrow() {
        return arrowDirection == 0;
    }

    public boolean isLeftArrow() {
        return 1 == arrowDirection;
    }

    public boolean isRightArrow() {
        return 2 == arrowDirection;
    }

    /**
     * Changing placement after build affects which arrow TooltipDrawer picks the next time it
     * runs. It does not redraw anything by itself.
     */
    public void setPlacement(int placement) {
        this.placement = placement;
    }

    public float getElevation() {
        return elevation;
    }


    /**
     * Always 50 from the Builder, which has no setter for padding.
     */
    public int getPadding() {
        return padding;
    }

    public int getAnimationDuration() {
        return padding;
    }

    public String getStyleName() {
        return styleName;
    }

    public int getStyleRes() {
        return styleRes;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Maps the stored alignment to a Gravity constant. 1 gives START and 2 gives END, both
     * following layout direction; any other value gives CENTER. The Builder default of 1 yields
     * START.
     */
    public int getHorizontalGravity() {
        switch (horizontalAlignment) {
            case 1:
                return Gravity.START;

            case 2:
                return Gravity.END;

            default:
                return Gravity.CENTER;
        }
    }

    /**
     * Collects options before build. Only arrow direction, background colour and style name have
     * setters. The other fields keep their constructor values, or zero and null for fields never
     * assigned, such as elevation and typeface.
     */
    public static class Builder {
        private Context context;
        private View view;
        private ViewGroup anchorView;
        private CharSequence text;
        private int placement;
        private int arrowDirection;
        private int offsetX;
        private int offsetY;
        private boolean showArrow;
        private int alignmentFlag;
        private int backgroundColor;
        private float elevation;
        private int horizontalAlignment;
        private int styleRes;
        private Typeface typeface;
        private String styleName;
        private int padding;

        /**
         * context must be non-null because its resources supply the default background colour.
         * Defaults are a centred arrow, zero offsets, showArrow true, start alignment, the generic
         * style name and padding 50.
         */
        public Builder(Context context, View view, ViewGroup anchorView, CharSequence text, int placement) {
            this.context = context;
            this.view = view;
            this.anchorView = anchorView;
            this.text = text;
            this.placement = placement;
            this.arrowDirection = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            this.alignmentFlag = 0;
            this.showArrow = true;
            backgroundColor = context.getResources().getColor(R.color.colorBackground);
            horizontalAlignment = 1;
            styleRes = R.style.TooltipDefaultStyle;
            this.styleName = "generic";
            this.padding = 50;
        }

        /**
         * No range check is made. Values outside 0 to 3 match none of TooltipDrawer's arrow cases
         * for placements 0 and 1.
         */
        public Builder setArrowDirection(int arrowDirection) {
            this.arrowDirection = arrowDirection;
            return this;
        }


        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setStyleName(String styleName) {
            this.styleName = styleName;
            return this;
        }

        /**
         * Each call makes a new Tooltip from the current builder values, so one builder can
         * produce several tooltips.
         */
        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
