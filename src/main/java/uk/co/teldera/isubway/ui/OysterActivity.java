/*
 * Shows a card ID and balance for stored login details. onCreate loads three per-install key
 * strings from the "iSubway-Preferences" shared preferences, creating them if needed. It reads the
 * username, password and card ID with them through Preferences.getSecure, then either opens the
 * login dialog or starts a background thread for the fetch task. fetchBalance sends the three
 * details to the configured endpoint, and parseResponse reads the binary reply into CardEntry
 * objects or, for statuses 1 to 3, posts an error task through the card ID view. The static
 * accessors give the separate task and listener classes reach into private fields, and
 * onRetainNonConfigurationInstance passes the shown texts to the next onCreate.
 */
package uk.co.teldera.isubway.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.CardEntry;
import unnamed.EditButtonListener;
import unnamed.FetchBalanceTask;
import unnamed.InvalidCardTask;
import unnamed.InvalidLoginTask;
import unnamed.LoginNegativeListener;
import unnamed.LoginPositiveListener;
import unnamed.LoginSubmitListener;
import unnamed.MenuItem2;
import unnamed.OysterRequest;
import unnamed.OysterSavedState;
import unnamed.Preferences;
import unnamed.RefreshTask;
import unnamed.RequestCallback;
import unnamed.ServerErrorTask;
import unnamed.Styles;
import unnamed.Theme;

public class OysterActivity extends MXBaseActivity implements RequestCallback {

    /**
     * Built in onCreate as the shared config's "baseUrl" followed by this screen's "endPoint";
     * stays null if either lookup throws JSONException.
     */
    private String endpointUrl;
    private OysterRequest request;
    /**
     * Written by fetchBalance; null after a status 1 to 3 or a read error, and left at its old
     * value if the request itself throws.
     */
    private ArrayList<CardEntry> cards;
    private String username;
    private String password;
    private String cardId;
    private TextView cardIdView;
    private TextView balanceView;
    private Button editButton;
    /**
     * Each of these Runnables is created once in onCreate; onStop removes pending posts of
     * fetchTask and refreshTask from cardIdView's queue.
     */
    private Runnable refreshTask;
    /**
     * True when at least one stored login value is non-empty; sent to analytics on every resume.
     */
    private boolean loggedIn = false;
    /**
     * Set when retained texts were reapplied, which skips starting a new fetch.
     */
    private boolean restored;
    private Runnable fetchTask;
    private Thread fetchThread;
    private Runnable invalidCardTask;
    private Runnable invalidLoginTask;
    private Runnable serverErrorTask;
    /**
     * Three per-install strings, used in order for the username, password and card ID.
     */
    private String[] keys;

    // Accessors used by the screen's tasks and listeners.
    public static String[] getKeys(OysterActivity activity) {
        return activity.keys;
    }

    public static ArrayList<CardEntry> getCards(OysterActivity activity) {
        return activity.cards;
    }

    public static TextView getCardIdView(OysterActivity activity) {
        return activity.cardIdView;
    }

    public static TextView getBalanceView(OysterActivity activity) {
        return activity.balanceView;
    }

    public static Runnable getRefreshTask(OysterActivity activity) {
        return activity.refreshTask;
    }

    public static void fetchBalance(OysterActivity activity) {
        activity.fetchBalance();
    }

    public static void showLoginDialog(OysterActivity activity) {
        activity.showLoginDialog();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.oyster_activity_layout);
        // Keys "key0" to "key2" are read with an empty default; an empty value means none was
        // stored yet.
        keys = new String[3];
        Preferences.getInstance();
        for (int x = 0; x < 3; x++){
            String key = "key"+x;
            keys[x] = SubwayApplication.getInstance().getApplicationContext().getSharedPreferences("iSubway-Preferences", Context.MODE_PRIVATE).getString(key, new String());
            if (keys[x].length() == 0){
                // Two random UUID strings of 36 characters each make a 72-character key, committed
                // at once so later launches read the same key back.
                keys[x] = UUID.randomUUID().toString();
                keys[x] += UUID.randomUUID().toString();
                SharedPreferences.Editor editor = SubwayApplication.getInstance().getApplicationContext()
                        .getSharedPreferences("iSubway-Preferences", Context.MODE_PRIVATE).edit();
                editor.putString(key, keys[x]);
                editor.commit();
            }
        }
        invalidCardTask = new InvalidCardTask(this);
        invalidLoginTask = new InvalidLoginTask(this);
        serverErrorTask = new ServerErrorTask(this);
        fetchTask = new FetchBalanceTask(this);
        refreshTask = new RefreshTask(this);
        findViewById(R.id.oyster_activity_view).setBackgroundColor(Theme.current.getBackgroundColor());
        TextView title = (TextView) findViewById(R.id.oyster_title);
        title.setBackgroundDrawable(Styles.getTitleBackground());
        cardIdView = (TextView) findViewById(R.id.cardIdBox);
        balanceView = (TextView) findViewById(R.id.balanceBox);
        editButton = (Button) findViewById(R.id.editButton);
        editButton.setOnClickListener(new EditButtonListener(this));
        try {
            // If this lookup throws, the three getSecure reads are skipped, the values stay null
            // and are reset to empty below, so the login dialog opens.
            endpointUrl = AppController.getInstance().config.getString("baseUrl") + appConfig.getString("endPoint");
            Preferences.getInstance();
            username = Preferences.getSecure(keys[0],"username");
            password = Preferences.getSecure(keys[1],"password");
            cardId = Preferences.getSecure(keys[2],"cardid");

        } catch (JSONException ignored) { }

        // A single null resets all three, so a partly stored login counts as no login.
        if(username == null || password == null || cardId == null){
            username = new String();
            password = new String();
            cardId = new String();
        }

        // Only all three empty opens the dialog; a username "a" with an empty password and card ID
        // still counts as logged in.
        if( username.length() == 0 && password.length() == 0 && cardId.length() == 0 ) {
            showLoginDialog();
        } else {
            loggedIn = true;
            // After a configuration change the retained texts are shown again, and no new fetch is
            // started unless the earlier fetch had not yet replaced the placeholder texts.
            OysterSavedState retainedInstance = (OysterSavedState) getLastNonConfigurationInstance();
            if( retainedInstance != null
                    && !getString(R.string.oyster_card_id_retrieving).equals(retainedInstance.cardIdText) ) {
                cardIdView.setText(retainedInstance.cardIdText);
                balanceView.setText(retainedInstance.balanceText);
                restored = true;
            }
            if( !restored ) {
                cardIdView.setText(getString(R.string.oyster_card_id_retrieving));
                balanceView.setText("--");
                // The fetch runs off the UI thread; onStop interrupts it and drops the reference.
                fetchThread = new Thread(fetchTask);
                fetchThread.start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks whether stored login details were found when the screen was created.
        analyticsParams.put("logged-in", String.valueOf(loggedIn));
        Analytics.trackEvent("Oyster Screen", analyticsParams);
    }

    @Override
    protected void onPause() {
        Analytics.stopTracking("Oyster Screen");
        super.onPause();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only the two shown texts are carried over; the running fetch thread is not.
        OysterSavedState retain = new OysterSavedState(this, (byte) 0);
        retain.cardIdText = cardIdView.getText().toString();
        retain.balanceText = balanceView.getText().toString();
        return retain;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the background fetch and any pending posted tasks once the screen is no longer
        // visible.
        if (fetchThread != null) {
            fetchThread.interrupt();
            fetchThread = null;
        }
        cardIdView.removeCallbacks(fetchTask);
        cardIdView.removeCallbacks(refreshTask);
    }

    /**
     * Pre-fills only the username; the password and card ID boxes show hints instead.
     */
    private void showLoginDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.oyster_login_layout, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.oyster_login_title));
        builder.setView(layout);

        final EditText usernameBox = (EditText) layout.findViewById(R.id.usernameBox);
        final EditText passwordBox = (EditText) layout.findViewById(R.id.passwordBox);
        final EditText cardIdBox = (EditText) layout.findViewById(R.id.cardIdBox);

        usernameBox.setText(username);

        passwordBox.setHint(getString(R.string.oyster_password_hint));
        cardIdBox.setHint(getString(R.string.oyster_card_id_hint));

        builder.setPositiveButton(getString(R.string.oyster_login_positive), new LoginPositiveListener(this));
        builder.setNegativeButton(getString(R.string.oyster_login_negative), new LoginNegativeListener(this));
        final AlertDialog alert = builder.create();
        alert.show();

        // The positive button exists only after show(); giving it its own click listener replaces
        // the dialog's default handler, so the LoginSubmitListener receives the alert and the
        // layout to act on.
        Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setOnClickListener(new LoginSubmitListener(this, usernameBox, passwordBox, cardIdBox, alert, layout));
    }

    // Requests the card balances and parses the reply.
    private void fetchBalance() {
        // Blocking call: it builds the three name/value pairs, executes the request on the calling
        // thread and parses the returned stream.
        List params = new ArrayList(3);
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("cardid", cardId));
        request = new OysterRequest(endpointUrl, params);
        try {
            cards = parseResponse(request.execute());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onComplete(String response) {
    }

    @Override
    public final void onResponse(ByteArrayBuffer buffer) {
    }

    @Override
    public final void onError(Exception e) {
        e.printStackTrace();
    }

    /**
     * Reply layout: a 4-byte int that is read and discarded, a status byte, and for status 0 a
     * 4-byte card count followed by that many pairs of modified-UTF strings (card ID, then
     * balance).
     */
    private ArrayList<CardEntry> parseResponse(InputStream response) {
        DataInputStream data = new DataInputStream(response);
        ArrayList<CardEntry> result = new ArrayList<CardEntry>();
        HashMap<String, String> analyticsParams = new HashMap<String, String>();

        try {
            data.readInt();
            byte status = data.readByte();
            // Statuses 0 to 3 are handled; any other value returns an empty list with no analytics
            // result.
            if( status == 0 ){
                // OK
                int cardCount = data.readInt();
                // A count of 2 reads four strings; a zero or negative count gives an empty list
                // that is still recorded as "balance-shown" YES.
                for (int x = 0; x < cardCount; x++ ){
                    CardEntry cardEntry = new CardEntry();
                    cardEntry.id = data.readUTF();
                    cardEntry.balance = data.readUTF();
                    result.add(cardEntry);
                }
                analyticsParams.put("balance-shown", "YES");
                Analytics.recordResult("Oyster Screen", analyticsParams);
            } else if( status == 1 ){
                // Posted through cardIdView so the error task runs on the thread that owns the
                // views, not the fetch thread.
                cardIdView.post(invalidLoginTask);
                analyticsParams.put("balance-shown", "NO");
                analyticsParams.put("reason", "invalid-login");
                Analytics.recordResult("Oyster Screen", analyticsParams);
                return null;
            } else if( status == 2 ){
                cardIdView.post(serverErrorTask);
                analyticsParams.put("balance-shown", "NO");
                analyticsParams.put("reason", "server-error");
                Analytics.recordResult("Oyster Screen", analyticsParams);
                return null;
            } else if( status == 3 ){
                cardIdView.post(invalidCardTask);
                analyticsParams.put("balance-shown", "NO");
                analyticsParams.put("reason", "invalid-cardid");
                Analytics.recordResult("Oyster Screen", analyticsParams);
                return null;
            }
        } catch (IOException e) {
            // A truncated stream ends up here and is reported as a server error.
            e.printStackTrace();
            // No analytics result is recorded on this path.
            cardIdView.post(serverErrorTask);
            return null;
        }

        return result;
    }

    /**
     * Static so a menu can be built without an instance; it uses the application-wide context for
     * the title and icon.
     */
    public static MenuItem2 getMenuItems() {
        MenuItem2 item = new MenuItem2();
        item.title = AppController.getInstance().context.getString(R.string.oyster_balance_title);
        item.icon = AppController.getInstance().context.getResources().getDrawable(R.drawable.oyster);
        return item;
    }

    @Override
    protected void onDestroy() {
        // Clears references to views, credentials and the key strings once the activity is gone.
        super.onDestroy();
        request = null;
        fetchThread = null;
        endpointUrl = null;
        cards = null;
        username = null;
        password = null;
        cardId = null;
        cardIdView = null;
        balanceView = null;
        editButton = null;
        keys = null;
    }

    @Override
    protected final String getScreenName() {
        // Same name as the analytics event used in onResume and onPause.
        return "Oyster Screen";
    }
}
