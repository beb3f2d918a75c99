/*
 * Holds the fields of one location entry: six strings and an enabled flag, each with a plain
 * getter and setter that does no checking. Until a setter is called, the strings are null and the
 * flag is false.
 */
package uk.co.teldera.isubway.model;

public class LocationEntry {

    private String mLabel;
    private String mId;
    private String mName;
    private String mSubtitle;
    private String mLocation;
    private boolean mEnabled;
    private String mTag;

    public String getLabel() {
        return mLabel;
    }
    public void setLabel(String label) {
        mLabel = label;
    }
    public String getId() {
        return mId;
    }
    public void setId(String id) {
        mId = id;
    }
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }
    public String getSubtitle() {
        return mSubtitle;
    }
    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }
    public String getLocation() {
        return mLocation;
    }
    public void setLocation(String location) {
        mLocation = location;
    }
    public boolean isEnabled() {
        return mEnabled;
    }
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
    public String getTag() {
        return mTag;
    }
    public void setTag(String tag) {
        mTag = tag;
    }
}
