// Stand-in for App Indexing's Action (play-services-appindexing, not served): an action type and
// the Thing it acts on.
package com.google.android.gms.appindexing;

public class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String type;
    private final Thing object;

    private Action(String type, Thing object) {
        this.type = type;
        this.object = object;
    }

    public static class Builder {
        private final String type;
        private Thing object;

        public Builder(String actionType) {
            this.type = actionType;
        }

        public Builder setObject(Thing thing) {
            this.object = thing;
            return this;
        }

        public Action build() {
            return new Action(type, object);
        }
    }
}
