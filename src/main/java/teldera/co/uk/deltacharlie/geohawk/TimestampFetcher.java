/*
 * Asks the usage server for its current time with a GET to the gettime operation and reports the
 * system_time value to a TimestampListener. fetch builds a JsonRequest and sends it through
 * RequestSender. The callback sends transport errors straight to onError and passes a reply to
 * handleResponse, which parses the msptl_response envelope and checks its status.
 */
package teldera.co.uk.deltacharlie.geohawk;

import android.content.Context;

import teldera.co.uk.deltacharlie.SgConfig;
import teldera.co.uk.deltacharlie.SgLog;
import uk.co.teldera.newyorksub.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampFetcher {
    public interface TimestampListener {
        void onTimestamp( BaseRequest request, long timestamp );
        void onError( BaseRequest request, Exception exception );
    }

    /**
     * Replaced by each fetch; handleResponse passes this field to every listener call it makes.
     */
    private JsonRequest request;
    private TimestampListener listener;
    private Boolean cancelled = false;

    public TimestampFetcher( TimestampListener listener ) {
        super();

        this.listener = listener;
    }

    public void fetch( Context context ) {
        // The callback captures the context parameter, which handleResponse uses to log parse
        // failures.
        request = new JsonRequest(new BaseRequest.Callback() {
            @Override
            public void onStart( BaseRequest request ) {

            }

            @Override
            public void onComplete(BaseRequest request, Response response, Exception error) {
                if ( error != null ) {
                    if ( listener != null ) listener.onError( request, error );
                }
                else {
                    handleResponse( context, response );
                }
            }
        } );
        request.putHeader("Content-Type", "application/json" );
        request.setMethod( "GET" );

        // Staging only switches the base URL resource; the gettime query string is the same for
        // both.
        if ( SgConfig.isStaging( context ) ) {
            request.setUrl( context.getString( R.string.usagehub_staging_base_url ) + "mxd/call?cfg=_mxd_&servertype=UsageServerCA&op=gettime&rfmt=json" );
        } else {
            request.setUrl( context.getString( R.string.usagehub_base_url ) + "mxd/call?cfg=_mxd_&servertype=UsageServerCA&op=gettime&rfmt=json" );
        }

        RequestSender.getInstance().send( context, request);
    }

    /*
        {
            "msptl_response": {
                "msptl_response_status": "OK",
                "server_response": {
                    "system_time": <long>
                }
            }
        }
     */
    private void handleResponse(Context context, Response response ) {
        // A JSON parse failure or a missing key is logged and reported to the listener's onError.
        // Other exceptions, such as a null body failing in getText or a listener that throws,
        // reach the outer catch and onError.
        if ( ! cancelled ) {
            try {
                try {
                    // getJSONObject and getString throw JSONException for a missing key, so an
                    // absent msptl_response or status lands in the inner catch.
                    JSONObject responseData = new JSONObject( response.getText() ).getJSONObject("msptl_response");

                    // For example, a status of "ERROR" goes to onError with the "Status != OK"
                    // message, and server_response is never read.
                    if (responseData.getString("msptl_response_status").equals("OK")) {
                        JSONObject serverResponse = responseData.getJSONObject("server_response");

                        // Checking has first turns a missing system_time into a described error.
                        // For example, {"system_time": 12345} yields onTimestamp(request, 12345).
                        if ( serverResponse.has( "system_time" ) ) {
                            long timestamp = serverResponse.getLong( "system_time" );

                            listener.onTimestamp( request, timestamp );
                        } else {
                            listener.onError( request, new Exception( "Error fetching timestamp from server... Missing system_time key" ) );
                        }
                    } else {
                        listener.onError( request, new Exception( "Error fetching timestamp from server... Status != OK" ) );
                    }
                } catch (JSONException e) {
                    SgLog.logErrorIfEnabled( context, "Unable to get timestamp from UsageHub, exception: " + e.getLocalizedMessage());

                    if ( listener != null ) listener.onError( request, e );

                    e.printStackTrace();
                }
            }
            catch ( Exception e ) {
                if ( listener != null ) listener.onError( request, e );

                e.printStackTrace();
            }
        }
    }
}
