// Stand-in for EasingInterpolator's Ease (com.daasuu.ei, not served): the easing curves the app
// uses. Each constant maps elapsed fraction t in [0,1] to progress (Robert Penner's equations).
package com.daasuu.ei;

public enum Ease {
    /** Runs slightly past the end (by about 10%) and settles back: overshoot s = 1.70158. */
    BACK_OUT {
        @Override
        float apply(float t) {
            float s = 1.70158f;
            float u = t - 1f;
            return u * u * ((s + 1f) * u + s) + 1f;
        }
    };

    abstract float apply(float t);
}
