// Stand-in for the Ogury/Presage library's R class (io.presage, not served). In a merged build a
// library's R.id values equal the app's own ids of the same name, so these point at the app's
// R.id.title / R.id.icon / R.id.image (the views the callers look up in the app's layouts).
package io.presage;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int title = uk.co.teldera.newyorksub.R.id.title;
        public static final int icon = uk.co.teldera.newyorksub.R.id.icon;
        public static final int image = uk.co.teldera.newyorksub.R.id.image;

        private id() {
        }
    }
}
