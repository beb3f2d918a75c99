/*
 * Fetches tweets over HTTP, parses the JSON reply into Tweet objects and passes them, or a
 * failure, to a TweetListener. fetchTweets cancels any earlier request before starting a new one,
 * and cancel detaches the listener so no callback reaches it afterwards.
 */
package uk.co.teldera.isubway.model.tweet;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;

public class TweetFetcher implements HttpRequest.ResponseListener {

    private HttpRequest request;
    private TweetListener listener;
    /**
     * Set false by cancel and never reset, so after a cancel this fetcher delivers no further
     * results.
     */
    private boolean active = true;

    public TweetFetcher(TweetListener l) {
        this.listener = l;
    }

    public void fetchTweets(String url) {
        // A null url does nothing and no callback follows.
        if (url != null) {
            if (request != null) {
                request.cancel();
            }
            request = new HttpRequest(this);
            Logger.info("MXTWEETREQUEST", "Making Tweet Request");
            request.execute(url);
        }
    }

    public void cancel() {
        // Before any fetch there is no request, so cancel does nothing and the listener stays
        // attached.
        if (request != null) {
            request.cancel();
            listener = null; //Prevents callbacks to screen after cancelled
            active = false;
        }
    }

    @Override
    public void onSuccess(HttpRequest request, String payload) {
        ArrayList<Tweet> tweets = null;
        try {
            // Expects {"response":{"tweets":[...]}}; any JSON error drops the whole payload
            // and reports a failure to the listener.
            JSONArray array = new JSONObject(payload).getJSONObject("response").getJSONArray("tweets");
            tweets = parseTweets(array);
            Logger.debug("MXJSON", array.toString());
        } catch (JSONException e) {
            if (active && listener != null) {
                listener.onFailed();
            }
            return;
        }

        if (active && listener != null) {
            listener.onTweetsLoaded(tweets);
        }
    }

    /**
     * A missing required field throws JSONException and fails the whole batch. optString returns
     * an empty string for an absent key, so the icon falls back to icon-url when the
     * high-resolution one is missing or empty.
     */
    private static ArrayList<Tweet> parseTweets(JSONArray tweetsJson) throws JSONException {
        ArrayList<Tweet> tweets = new ArrayList<>();
        // Once a tweet dated in the future is seen, later ones are labelled the same way
        boolean neg = false;
        for (int i = 0; i < tweetsJson.length(); i++) {
            JSONObject data = tweetsJson.getJSONObject(i);

            Tweet t = new Tweet();
            t.setUserName(data.getString("user"));
            String url = data.optString("icon-url-hires");
            if (url == null || url.length() <= 0) {
                url = data.getString("icon-url");
            }
            t.setIconUrl(url);
            t.setTweetId(data.getString("id"));
            // Date.parse gives milliseconds since the epoch; dividing by 1000 gives seconds,
            // negative when created-date lies ahead of the device clock.
            long tdiff = (System.currentTimeMillis() - Date.parse(data.getString("created-date"))) / 1000;
            if (tdiff < 0) {
                neg = true;
            }
            t.setTimeLabel(Utils.formatRelativeTime(Date.parse(data.getString("created-date")),neg));
            t.setText(data.getString("text"));

            tweets.add(t);
        }
        return tweets;
    }

    @Override
    public void onError(HttpRequest request, Exception e) {
        Logger.info("MXTWEETREQUEST", "Tweet Request Failed, poor connection?");
        e.printStackTrace();
        // Transport errors report the same onFailed as unparseable payloads.
        if (active && listener != null) {
            listener.onFailed();
        }
    }

    public interface TweetListener {
        void onTweetsLoaded(ArrayList<Tweet> tweets);

        void onFailed();
    }

}
