/*
 * Draws a journey as one horizontal bar in which each leg's width is proportional to its minutes.
 * onSizeChanged derives every drawing size from the view's height and then calls setUpInternal.
 * setUpInternal turns the RouteResult in journey into RouteLeg entries in legs, sets
 * pixelsPerMinute and widens legs that would be too narrow. onDraw reads only legs and the sized
 * fields, so journey must be assigned and setUpInternal must run after the width is known; until
 * then only the placeholder track appears. In right-to-left locales the bar is mirrored, and icons
 * are placed at mirrored positions.
 */
package uk.co.teldera.isubway.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import schematic.RouteLeg;

import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.routeplanner.RouteResult;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class HorizontalRouteSchematicView extends View {

	public static final int ONE_DP = Utils.dpToPx(1.0f);
	/**
	 * Source route; setUpInternal reads it and leaves legs empty when it is null.
	 */
	public RouteResult journey;
	public final Paint backgroundPaint = new Paint();
	public final Paint whitePaint = new Paint();
	public final Paint blackPaint = new Paint();
	public final Paint darkGreyPaint = new Paint();
	/**
	 * Read in onSizeChanged to pick smaller proportions and in onDraw to decide whether icons are
	 * drawn, so it has to be set before the view is sized to affect the sizes.
	 */
	public Boolean compact = false;
	/**
	 * Stays 0 until onSizeChanged runs; setUpInternal treats 0 as not laid out yet.
	 */
	public int viewWidth = 0;
	public int viewHeight = 0;
	public int topMargin = 0;
	public int iconSize = 0;
	public int lineThickness = 0;
	public int dotSize = 0;
	public int endCapRadius = 0;
	public int stopRadius = 0;
	/**
	 * Horizontal scale set by setUpInternal; every leg position in onDraw is a minute count times
	 * this value.
	 */
	public float pixelsPerMinute = 0.0f;
	/**
	 * Sum of leg minutes after zero-minute legs are counted as 1. Moving minutes between legs
	 * keeps this sum unchanged, and onDraw relies on that to place the right end cap.
	 */
	public int journeyDuration = 0;
	/**
	 * Raw list of RouteLeg in route order, rebuilt on every setUpInternal call.
	 */
	public final ArrayList legs = new ArrayList();

	public HorizontalRouteSchematicView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	/**
	 * Sets each leg's startTime to the running sum of the durations before it, e.g. durations 5, 2
	 * and 8 give start times 0, 5 and 7. In compact mode each leg except the last is lengthened
	 * before it is added: a walking leg by 6 minutes, and a transit leg followed by another
	 * transit leg by 3, with that next leg also getting 3.
	 */
	private void setLegStartTimes(boolean pCompactMode) {
		Logger.log("HorizontalRouteSchematicView", "setLegStartTimes");
		int legStart = 0;
		for (int i = 0; i < legs.size(); i++) {
			RouteLeg leg = ((RouteLeg) legs.get(i));
			leg.startTime = legStart;
			if (pCompactMode && i < legs.size() - 1) {
				if (leg.walking) {
					leg.duration = leg.duration + 6;
				} else {
					RouteLeg nextLeg = ((RouteLeg) legs.get(i + 1));
					if (!nextLeg.walking) {
						leg.duration = leg.duration + 3;
						nextLeg.duration = nextLeg.duration + 3;
					}
				}
			}
			Logger.log("HorizontalRouteSchematicView",
					"setLegStartTimes leg[" + i + "] start[" + legStart + "] duration[" + leg.duration + "]");
			legStart = legStart + leg.duration;
		}
		Logger.log("HorizontalRouteSchematicView", "setLegStartTimes end at[" + legStart + "]");
	}

	/**
	 * Rebuilds legs from journey and fits them to the view width. While viewWidth is 0 it returns
	 * early and leaves paints and legs untouched, so a journey set before layout is shown only
	 * once onSizeChanged calls this again.
	 */
	public final void setUpInternal() {
		if (viewWidth == 0) {
			Logger.log("HorizontalRouteSchematicView", "setUpInternal not ready yet");
			return;
		}
		backgroundPaint.setColor(getContext().getColor(R.color.medium_grey));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setAlpha(127);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setAntiAlias(true);
		whitePaint.setAlpha(255);
		blackPaint.setColor(Color.BLACK);
		blackPaint.setAntiAlias(true);
		blackPaint.setAlpha(255);
		darkGreyPaint.setColor(Color.DKGRAY);
		darkGreyPaint.setAntiAlias(true);
		darkGreyPaint.setAlpha(255);
		// Cleared before the null check so that a removed journey leaves no old legs to draw.
		legs.clear();
		if (journey == null) {
			return;
		}
		journeyDuration = 0;
		for (int legNum = 0; legNum < journey.getLegs().size(); legNum++) {
			RouteLeg leg = new RouteLeg();
			Line line = journey.getLegs().get(legNum).line;
			if (line != null) {
				leg.color = line.colour;
				leg.lineStyle = line.style;
			}
			leg.duration = journey.getLegs().get(legNum).getMinutes();
			// A zero-minute leg still gets one minute, so it keeps some width and the total cannot
			// be zero while legs exist.
			if (leg.duration == 0) {
				leg.duration = 1;
			}
			journeyDuration = journeyDuration + leg.duration;
			if (journey.getLegs().get(legNum).line != null && Utils.getLineBitmap(journey.getLegs().get(legNum).line) != null) {
				if (journey.getLegs().get(legNum).mode == RouteResultLeg.JourneyPlannerResultLegMode.Walking) {
					leg.walking = true;
					leg.icon = Utils.loadBitmap(getContext().getString(R.string.line_icons) + "walking.png");
				} else {
					leg.icon = Utils.getLineBitmap(journey.getLegs().get(legNum).line);
				}
			}
			leg.label = journey.getLegs().get(legNum).shortName;
			leg.textPaint = new Paint();
			leg.textPaint.setAlpha(255);
			if (journey.getLegs().get(legNum).line != null) {
				leg.textPaint.setColor(journey.getLegs().get(legNum).line.colour);
			}
			leg.textPaint.setTextAlign(Paint.Align.CENTER);
			leg.textPaint.setAntiAlias(true);
			leg.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			if (leg.label != null) {
				// A one-character label is drawn 1.4 times larger, e.g. iconSize 40 gives text
				// size 28 instead of 20.
				if (leg.label.length() == 1) {
					leg.textPaint.setTextSize((float) ((iconSize / 2) * 1.4d));
				} else {
					leg.textPaint.setTextSize(iconSize / 2);
				}
			}
			// This block sets the final icon. Walking mode always gets the walking icon and the
			// walking flag. Other legs with a line get their line icon; the app keeps one size of
			// it, which onDraw scales into the iconSize square on any screen width.
			if (journey.getLegs().get(legNum).mode == RouteResultLeg.JourneyPlannerResultLegMode.Walking) {
				leg.walking = true;
				leg.icon = Utils.loadBitmap(getContext().getString(R.string.line_icons) + "walking.png");
			} else {
				if (journey.getLegs().get(legNum).line != null) {
					if (getResources().getConfiguration().smallestScreenWidthDp >= 400) {
						leg.icon = Utils.getLineBitmap(journey.getLegs().get(legNum).line);
					} else {
						leg.icon = Utils.getLineBitmap(journey.getLegs().get(legNum).line);
					}
				}
			}
			leg.linePaint = new Paint();
			leg.linePaint.setColor(leg.color);
			leg.linePaint.setAlpha(255);
			leg.linePaint.setAntiAlias(true);
			Logger.log("HorizontalRouteSchematicView", "setUpInternal added leg");
			legs.add(leg);
		}
		if (journeyDuration > 0) {
			// Integer division, e.g. a width of 1000 px and 30 minutes give 33 px per minute;
			// onDraw spreads the unused remainder between the legs.
			pixelsPerMinute = (viewWidth - 0) / journeyDuration;
			Logger.log("HorizontalRouteSchematicView", "setUpInternal total width = " + viewWidth);
			Logger.log("HorizontalRouteSchematicView", "setUpInternal journey duration = " + journeyDuration);
			Logger.log("HorizontalRouteSchematicView", "setUpInternal pixels per minute = " + pixelsPerMinute);
			setLegStartTimes(false);
			// End legs must fit a stop marker and an end cap, and middle legs must fit three stop
			// radii; e.g. stopRadius 30 and endCapRadius 10 give 80 and 90 px.
			int minTransportWidth = ((2 * stopRadius) + (2 * endCapRadius));
			int minWalkingWidth = 3 * stopRadius;
			for (int legPos = 0; legPos < legs.size(); legPos++) {
				int minWidth;
				// The minimum goes by position only: the first and last legs use the transport
				// minimum and every other leg uses the walking minimum, whatever its mode.
				if (legPos == 0 || legPos == legs.size() - 1) {
					minWidth = minTransportWidth;
				} else {
					minWidth = minWalkingWidth;
				}
				Logger.log("HorizontalRouteSchematicView", "setUpInternal leg [" + legPos + "] duration = " + ((RouteLeg) legs.get(legPos)).duration);
				// a leg narrower than its minimum width takes a minute at a time from the longest leg
				boolean wantsToStealTime = true;
				while (wantsToStealTime) {
					int pixels = (int) (((RouteLeg) legs.get(legPos)).duration * pixelsPerMinute);
					wantsToStealTime = pixels < minWidth;
					Logger.log("HorizontalRouteSchematicView", "leg [" + legPos + "] duration[" + ((RouteLeg) legs.get(legPos)).duration + "] pixels[" + pixels + "] minWidth[" + minWidth + "] steal?[" + wantsToStealTime + "]");
					if (wantsToStealTime) {
						Logger.log("HorizontalRouteSchematicView", "leg [" + legPos + "] wants to steal");
						// The search starts from the short leg itself and only a strictly longer
						// leg replaces it, so the loop stops once no leg is longer than the short
						// one. Example: at 20 px per minute, an 80 px minimum and durations 2, 10
						// and 6, the first leg takes two minutes from the second, giving 4, 8 and
						// 6.
						int richestLegPos = legPos;
						int richestLegDuration = ((RouteLeg) legs.get(legPos)).duration;
						Logger.log("HorizontalRouteSchematicView", "stealFromTheRich poor leg[" + richestLegPos + "] duration[" + richestLegDuration + "]");
						for (int otherPos = 0; otherPos < legs.size(); otherPos++) {
							if (richestLegDuration < ((RouteLeg) legs.get(otherPos)).duration) {
								richestLegDuration = ((RouteLeg) legs.get(otherPos)).duration;
								richestLegPos = otherPos;
							}
						}
						Logger.log("HorizontalRouteSchematicView", "stealFromTheRich richest leg[" + richestLegPos + "] duration[" + richestLegDuration + "]");
						if (richestLegPos != legPos) {
							wantsToStealTime = true;
							((RouteLeg) legs.get(richestLegPos)).duration--;
							((RouteLeg) legs.get(legPos)).duration++;
							// Start times are refreshed after every move so that onDraw sees
							// positions matching the new durations.
							setLegStartTimes(false);
							Logger.log("HorizontalRouteSchematicView", "stealFromTheRich leg[" + legPos + "] stole");
						} else {
							wantsToStealTime = false;
							Logger.log("HorizontalRouteSchematicView", "stealFromTheRich leg[" + legPos + "] did not steal");
						}
					} else {
						Logger.log("HorizontalRouteSchematicView", "leg [" + legPos + "] will not steal");
					}
				}
			}
		}
	}

	@Override
	public final void onDraw(Canvas pCanvas) {
		if (!isInEditMode()) {
			if (legs.size() != 0) {
				boolean rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
				pCanvas.save();
				// right-to-left locales get the schematic mirrored; labels are drawn after restore
				if (rtl) {
					pCanvas.scale(-1.0f, 1.0f, viewWidth / 2.0f, viewHeight / 2.0f);
				}
				float outerPadding = 0.0f;
				// corner radii for the rounded first and last dash of a dashed line
				float[] leftEndRadii = new float[]{80.0f, 80.0f, 0.0f, 0.0f, 0.0f, 0.0f, 80.0f, 80.0f};
				// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left.
				float[] rightEndRadii = new float[]{0.0f, 0.0f, 80.0f, 80.0f, 80.0f, 80.0f, 0.0f, 0.0f};
				// journeyEndX is where the scaled legs end. The pixels left between it and
				// viewWidth are split evenly as extra width per leg, e.g. width 1000, end 990 and
				// 3 legs add 3 px to each.
				int endAsPixels = (int) (((RouteLeg) legs.get(legs.size() - 1)).startTime * pixelsPerMinute);
				int journeyEndX = ((int) ((((RouteLeg) legs.get(legs.size() - 1)).duration * pixelsPerMinute) + endAsPixels));
				int spaceBetweenLines = (((viewWidth - journeyEndX) - 0) / legs.size());
				Path outerOutline = new Path();
				for (int legPos = 0; legPos < legs.size(); legPos++) {
					RouteLeg leg = (RouteLeg) legs.get(legPos);
					// Each leg is shifted right by the extra width of every leg before it and
					// widened by its own, so adjacent legs meet.
					int startX = (int) ((leg.startTime * pixelsPerMinute) + 0 + (spaceBetweenLines * legPos));
					int endX = (int) ((leg.duration * pixelsPerMinute) + (startX + 0.0f) + spaceBetweenLines);
					if (leg.walking) {
						int totalSpace = endX - startX;
						int gapSize = ONE_DP * 2;
						int ballWidth = dotSize;
						int colStart = (startX + (dotSize / 2));
						// Fits as many dot-plus-gap steps as the leg allows. Dots are spaced
						// dotSize plus 2 dp apart, and the first dot's left edge sits on startX.
						int gapCount = totalSpace / (gapSize + ballWidth);
						int colLength = lineThickness - ballWidth;
						for (int i = 0; i < gapCount; i++) {
							// This y value puts each dot's centre near the middle of the line
							// band, which starts at iconSize plus two top margins.
							pCanvas.drawCircle(colStart, (iconSize + topMargin + topMargin) + (colLength / 2) + (dotSize / 2), dotSize / 2, leg.linePaint);
							colStart = colStart + dotSize + gapSize;
						}
						RectF rect = new RectF(((endX + startX) / 2) - (iconSize / 2), topMargin, ((endX + startX) / 2) + (iconSize / 2), topMargin + iconSize);
						// Walking icons appear only in compact mode and are drawn inside the
						// mirrored canvas, unlike transit icons, which are drawn after restore.
						if (compact && leg.icon != null) {
							pCanvas.drawBitmap(leg.icon, null, rect, null);
						}
					} else {
						if (leg.lineStyle != null) {
							if (leg.lineStyle.equals("solid") || leg.lineStyle.equals("outline")) {
								pCanvas.drawRoundRect(startX, (iconSize + topMargin) + topMargin, endX, ((iconSize + topMargin) + topMargin) + lineThickness, iconSize / 2, iconSize / 2, leg.linePaint);
								if (leg.lineStyle != null && leg.lineStyle.equals("outline")) {
									// Outline style paints a white bar over the coloured one,
									// inset by 10 px on each side, leaving a coloured border.
									pCanvas.drawRoundRect(startX + 10, topMargin + 10 + iconSize + topMargin, endX - 10, (topMargin - 10 + iconSize + topMargin) + lineThickness, iconSize / 2, iconSize / 2, whitePaint);
								}
							} else if (leg.lineStyle.equals("dashed")) {
								int noOfCircles = 0;
								int iterator = 0;
								Path dash = new Path();
								// Each dash step is half the line thickness plus 4 px, and the
								// last leg gets one step fewer.
								noOfCircles = (endX - startX) / ((lineThickness / 2) + 4);
								if (legPos == legs.size() - 1) {
									noOfCircles--;
								}
								while (iterator < noOfCircles) {
									// Only the first dash of the first leg and the last dash of
									// the last leg get rounded ends. That last dash runs on to
									// endX, and every other dash is a plain rectangle half the
									// line thickness wide.
									if (iterator == 0 && legPos == 0) {
										dash.addRoundRect(new RectF(startX, iconSize + topMargin + topMargin, startX + lineThickness + 2, (iconSize + topMargin + topMargin) + lineThickness), leftEndRadii, Path.Direction.CW);
										pCanvas.drawPath(dash, leg.linePaint);
									} else if (iterator == noOfCircles - 1 && legPos == legs.size() - 1) {
										dash.addRoundRect(new RectF(startX, iconSize + topMargin + topMargin, endX, (iconSize + topMargin + topMargin) + lineThickness), rightEndRadii, Path.Direction.CW);
										pCanvas.drawPath(dash, leg.linePaint);
									} else {
										pCanvas.drawRect(startX, iconSize + topMargin + topMargin, startX + (lineThickness / 2), (iconSize + topMargin + topMargin) + lineThickness, leg.linePaint);
									}
									startX += (lineThickness / 2) + 4;
									iterator++;
								}
							}
						} else {
							// A leg without a style is drawn as a solid rounded bar.
							pCanvas.drawRoundRect(startX, (iconSize + topMargin) + topMargin, endX, ((iconSize + topMargin) + topMargin) + lineThickness, iconSize / 2, iconSize / 2, leg.linePaint);
						}
					}
				}
				// A walking first leg has only dots, so a coloured disc of the line's radius is
				// drawn first, under the white left end cap.
				if (((RouteLeg) legs.get(0)).walking) {
					pCanvas.drawCircle((0 + 0) + (lineThickness / 2), ((iconSize + topMargin) + topMargin) + (lineThickness / 2), lineThickness / 2, ((RouteLeg) legs.get(0)).linePaint);
				}
				pCanvas.drawCircle((0 + 0) + (lineThickness / 2), ((iconSize + topMargin) + topMargin) + (lineThickness / 2), endCapRadius, whitePaint);
				if (((RouteLeg) legs.get(legs.size() - 1)).walking) {
					// The right end is the total scaled minutes plus every leg's extra width,
					// which matches the last leg's endX up to rounding.
					pCanvas.drawCircle(((0 + ((legs.size() * spaceBetweenLines) + (pixelsPerMinute * journeyDuration))) - 0.0f) - (lineThickness / 2), ((iconSize + topMargin) + topMargin) + (lineThickness / 2), lineThickness / 2, ((RouteLeg) legs.get(legs.size() - 1)).linePaint);
				}
				pCanvas.drawCircle((0 + ((legs.size() * spaceBetweenLines) + (pixelsPerMinute * journeyDuration))) - (lineThickness / 2), ((iconSize + topMargin) + topMargin) + (lineThickness / 2), endCapRadius, whitePaint);
				// Stops are marked at the start of each leg after the first: a black circle of
				// stopRadius with a white centre the size of the line.
				for (int markerPos = 1; markerPos < legs.size(); markerPos++) {
					int pos = (spaceBetweenLines * markerPos) + ((int) ((((float) ((int) (((float) ((RouteLeg) legs.get(markerPos)).startTime) * pixelsPerMinute))) + 0.0f) + 0.0f));
					float markerX = pos;
					float markerY = (iconSize + topMargin) + topMargin;
					float markerRadius = stopRadius;
					markerY += lineThickness / 2;
					pCanvas.drawCircle(markerX, markerY, markerRadius, blackPaint);
					pCanvas.drawCircle(markerX, (iconSize + topMargin) + topMargin + (lineThickness / 2), lineThickness / 2, whitePaint);
				}
				// Labels are drawn after the restore, so icons and text are never mirrored; their
				// positions are mirrored by hand below.
				pCanvas.restore();
				for (int labelPos = 0; labelPos < legs.size(); labelPos++) {
					int labelEndX;
					RouteLeg labelLeg = (RouteLeg) legs.get(labelPos);
					int labelStartX = (int) ((labelLeg.startTime * pixelsPerMinute) + outerPadding + (labelPos * spaceBetweenLines));
					journeyEndX = (int) (labelStartX + (labelLeg.duration * pixelsPerMinute) + spaceBetweenLines);
					// In right-to-left layouts the leg's span is reflected, e.g. at width 1000 the
					// span 100 to 300 becomes 700 to 900.
					if (rtl) {
						int tempX = viewWidth - journeyEndX;
						labelEndX = viewWidth - labelStartX;
						labelStartX = tempX;
					} else {
						labelEndX = journeyEndX;
					}
					// Transit legs get a centred icon over their span only in compact mode. A leg
					// without an icon gets a coloured disc with its label instead.
					if (compact && !labelLeg.walking) {
						int colRect = labelEndX + labelStartX;
						if (labelLeg.icon != null) {
							pCanvas.drawBitmap(labelLeg.icon, null, new RectF(((colRect / 2) - (iconSize / 2)) + 0, topMargin, ((colRect / 2) + (iconSize / 2)) + 0, topMargin + iconSize), labelLeg.linePaint);
						} else {
							pCanvas.drawCircle((colRect / 2) + 0, topMargin + (iconSize / 2), iconSize / 2, labelLeg.linePaint);
							if (labelLeg.label != null) {
								// Subtracting half of ascent plus descent centres the text
								// vertically on the disc.
								pCanvas.drawText(labelLeg.label, (colRect / 2) + 0, (int) ((((float) (iconSize / 2)) + ((float) topMargin)) - ((labelLeg.textPaint.descent() + labelLeg.textPaint.ascent()) / 2.0f)), labelLeg.textPaint);
							}
						}
					}
				}
				return;
			}
		}
		// Reached in the layout editor or when there are no legs. Both cases draw a track and a
		// centred circle in backgroundPaint, which the editor sets to opaque grey.
		if (isInEditMode()) {
			backgroundPaint.setColor(Color.GRAY);
			backgroundPaint.setAlpha(255);
			backgroundPaint.setAntiAlias(true);
		}
		pCanvas.drawRoundRect(0.0f, (iconSize + topMargin) + topMargin, viewWidth - 0, ((iconSize + topMargin) + topMargin) + lineThickness, iconSize / 2, iconSize / 2, backgroundPaint);
		float centerX = 0 + ((viewWidth + 0) / 2);
		pCanvas.drawCircle(centerX, topMargin + (iconSize / 2), iconSize / 2, backgroundPaint);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Logs the previous width, since this runs before the fields are updated.
		Logger.log("HorizontalRouteSchematicView", "onSizeChanged viewWidth [" + this.viewWidth + "]");
		this.viewWidth = w;
		this.viewHeight = h;
		// All sizes scale with the view height, e.g. h=100 gives lineThickness 34, iconSize 40 and
		// topMargin 6, or 24, 38 and 16 in compact mode.
		this.lineThickness = (int) (h * 0.34d);
		this.iconSize = (int) (h * 0.4d);
		this.topMargin = (int) (h * 0.06d);
		// Stop markers overhang the line by 4 dp, or by 3 dp in compact mode.
		this.stopRadius = (int) ((lineThickness / 2) + (4.0f * getResources().getDisplayMetrics().density));
		if (compact.booleanValue()) {
			lineThickness = (int) (viewHeight * 0.24d);
			iconSize = (int) (viewHeight * 0.38d);
			topMargin = (int) (viewHeight * 0.16d);
			stopRadius = (int) ((lineThickness / 2) + (3.0f * getResources().getDisplayMetrics().density));
		}
		// E.g. lineThickness 34 gives dotSize 20 and an end cap radius of 17 minus 2 dp, so the
		// white cap sits inside the line.
		dotSize = (int) (lineThickness * 0.6d);
		endCapRadius = (int) ((lineThickness / 2) - (2.0f * getResources().getDisplayMetrics().density));
		// Rebuilds legs now that viewWidth is known, so pixelsPerMinute follows the new width.
		setUpInternal();
	}
}
