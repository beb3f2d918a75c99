/*
 * Sends a text payload as a gzip-compressed JSON POST to the usage server's record operation and
 * reports the outcome to an UploadListener. upload builds a JsonRequest whose callback routes
 * transport errors to onError and other replies through handleResponse to onSuccess. It then hands
 * the request to RequestSender, which delivers that callback on the main thread.
 */
package teldera.co.uk.deltacharlie.geohawk;

import android.content.Context;

import java.io.IOException;

import teldera.co.uk.deltacharlie.SgConfig;
import teldera.co.uk.deltacharlie.SgCore;
import teldera.co.uk.deltacharlie.SgLog;
import uk.co.teldera.newyorksub.R;

public class LogUploader {
    public interface UploadListener {
        void onSuccess(BaseRequest request, Response response );
        void onError(BaseRequest request, Exception exception );
    }

    private JsonRequest request;
    private UploadListener listener;
    private Boolean cancelled = false;

    public LogUploader( UploadListener listener ) {
        super();

        this.listener = listener;
    }

    public void upload( Context context, String data ) {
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
                    handleResponse( request, response );
                }
            }
        } );
        request.putHeader("Content-Encoding", "gzip" );
        request.putHeader("Content-Type", "application/json" );
        request.setMethod( "POST" );

        SgLog.logDebug( context, "SG Post content:........\n\n" + data + "\n\n........");

        // If compression fails, the body stays null and the request is still sent, without a body
        // and without opening an output stream.
        try {
            request.setBody(SgCore.gzipCompress(data));
        } catch (IOException e) {
            SgLog.logErrorIfEnabled( context, "Unable to compress upload content: " + e.getLocalizedMessage());

            e.printStackTrace();
        }

        // The staging flag only picks the base URL resource. The query string naming the record
        // operation is the same for both.
        if ( SgConfig.isStaging( context ) ) {
            request.setUrl( context.getString( R.string.usagehub_staging_base_url ) + "mxd/call?cfg=_mxd_&servertype=UsageServerCA&op=record&rfmt=json" );
        } else {
            request.setUrl( context.getString( R.string.usagehub_base_url ) + "mxd/call?cfg=_mxd_&servertype=UsageServerCA&op=record&rfmt=json" );
        }

        RequestSender.getInstance().send( context, request);
    }

    private void handleResponse( BaseRequest request, Response response ) {
        // An exception thrown by onSuccess goes to the same listener's onError instead of
        // propagating into RequestSender's posted runnable.
        if ( ! cancelled ) {
            try {
                listener.onSuccess( request, response );
            } catch ( Exception e ) {
                if ( listener != null ) listener.onError( request, e );

                e.printStackTrace();
            }
        }
    }
}
