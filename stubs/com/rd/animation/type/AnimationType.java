// Stand-in for PageIndicatorView's AnimationType (com.rd.animation.type, not served).
// NONE: every dot is a filled circle, the selected one in the selected colour.
// FILL: unselected dots are rings of the stroke width; the selected dot is filled.
package com.rd.animation.type;

public enum AnimationType {
    NONE,
    FILL
}
