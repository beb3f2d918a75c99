/*
 * Shows tweets in a RecyclerView. setTweets copies the given tweets into the adapter's own list
 * and refreshes; each bound row loads the avatar with Glide and sets name, time and text, then
 * turns URLs, mentions and hashtags into links. The adapter is also the Linkify transform, so
 * mention and hashtag links carry only the captured word after the base address.
 */
package uk.co.teldera.isubway.model.tweet;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.teldera.newyorksub.R;

public class TweetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Linkify.TransformFilter {

    private ArrayList<Tweet> tweets = new ArrayList<>();
    private Context context;
    /**
     * Group 1 captures the handle without its @; the hashtag pattern does the same without its #.
     */
    private Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
    private Pattern hashtagPattern = Pattern.compile("#([A-Za-z0-9_-]+)");

    public TweetAdapter(Context c) {
        context = c;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Tweet tweet = tweets.get(position);
        TweetViewHolder holder = (TweetViewHolder) viewHolder;
        
        if (tweet != null) {
            Glide.with(context).load(tweet.getIconUrl()).into(holder.avatar);
            holder.userName.setText(tweet.getUserName());
            Linkify.addLinks(holder.userName, mentionPattern, "http://www.twitter.com/", null, this);
            holder.time.setText(tweet.getTimeLabel());
            holder.text.setText(tweet.getText());
            // Web URLs come first because the mask form of addLinks removes existing URL spans, so
            // running it after the pattern calls would drop those links.
            Linkify.addLinks(holder.text, Linkify.WEB_URLS);
            Linkify.addLinks(holder.text, mentionPattern, "http://www.twitter.com/", null, this);
            Linkify.addLinks(holder.text, hashtagPattern, "http://www.twitter.com/search/", null, this);
        }
    }    

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tweet_item, viewGroup, false);
        return new TweetViewHolder(v);
    }

    /**
     * Clearing then copying means later changes to the caller's list do not reach the adapter; an
     * empty list empties the view.
     */
    public void setTweets(ArrayList<Tweet> tweets) {
        this.tweets.clear();
        this.tweets.addAll(tweets);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    @Override
    public long getItemId(int position) {
        // Derived from the text's hash, so tweets with equal text get the same id.
        if (tweets != null) {
            Tweet t = tweets.get(position);
            if (t != null) {
                return t.getText().hashCode();
            }
        }
        return 0L;
    }

    @Override
    public String transformUrl(Matcher match, String url) {
        return match.group(1);
    }

    private class TweetViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView avatar;
        TextView userName, time, text;

        private TweetViewHolder(View v) {
            super(v);
                        
            avatar = (RoundedImageView) v.findViewById(R.id.profile_image);
            userName = (TextView) v.findViewById(R.id.user_screen_name);
            time = (TextView) v.findViewById(R.id.tweet_time);
            text = (TextView) v.findViewById(R.id.tweet_text);
        }
    }
}
