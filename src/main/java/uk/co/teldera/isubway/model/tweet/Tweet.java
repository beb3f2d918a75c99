package uk.co.teldera.isubway.model.tweet;

public class Tweet {

    private String tweetId, timeLabel, text, userName, iconUrl;

    public void setTweetId(String tweetId) {
        this.tweetId = tweetId;
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    public void setTimeLabel(String timeLabel) {
        this.timeLabel = timeLabel;
    }

    public String getText() {
        return text;
    }

    /**
     * A null value throws NullPointerException. Only &amp; is decoded; any other entity stays as
     * it came.
     */
    public void setText(String v) {
        // Unescape HTML-encoded ampersands
        this.text = v.replace("&amp;", "&");
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
