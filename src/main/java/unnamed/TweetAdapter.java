package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import uk.co.teldera.isubway.model.tweet.Tweet;
import uk.co.teldera.newyorksub.R;

/**
 * The old tweet list's adapter: one row of the given layout per tweet, with the avatar, user
 * name, time and text the app's tweet rows show.
 */
public class TweetAdapter extends ArrayAdapter<Tweet> {
	private final int layoutId;

	public TweetAdapter(final Context context, final int layoutId, final List<Tweet> tweets) {
		super(context, layoutId, tweets);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		final Tweet tweet = getItem(position);
		Glide.with(getContext()).load(tweet.getIconUrl()).into((ImageView) view.findViewById(R.id.profile_image));
		((TextView) view.findViewById(R.id.user_screen_name)).setText(tweet.getUserName());
		((TextView) view.findViewById(R.id.tweet_time)).setText(tweet.getTimeLabel());
		((TextView) view.findViewById(R.id.tweet_text)).setText(tweet.getText());
		return view;
	}
}
