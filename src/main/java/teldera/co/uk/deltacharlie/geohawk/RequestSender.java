/*
 * Runs each BaseRequest on a new thread with HttpURLConnection and posts the request's callbacks
 * back to the main thread. send stores the context, creates the main-looper handler on first use
 * and calls execute. execute posts onStart, sets headers and body, reads the reply, and posts
 * onComplete with either a Response or the exception that ended the attempt. The shared instance
 * keeps only the handler and the latest context, so requests run in parallel with no queue between
 * them.
 */
package teldera.co.uk.deltacharlie.geohawk;

import android.content.Context;
import android.os.Handler;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

class RequestSender {
    private Handler handler;
    /**
     * Overwritten by every send; only the first context's main looper is used, through handler.
     */
    private Context context;
    private static RequestSender instance;

    private RequestSender() {}

    static RequestSender getInstance() {
        if (instance == null) instance = new RequestSender();

        return instance;
    }

    void send( Context context, final BaseRequest request ) {
        this.context = context;

        if ( handler == null ) handler = new Handler( this.context.getMainLooper() );

        execute( request );
    }

    private void execute( final BaseRequest request ) {
        // onStart is posted before the connection opens, so it may run on the main thread while
        // the request is already in progress. The thread is named after the request URL.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ( request.getSender() != null ) request.getSender().onStart( request );
                    }
                } );

                // One-element arrays keep these locals final for the inner classes while their
                // element still changes.
                final int[] responseCode = {-1};
                final HttpURLConnection[] connection = {null};
                InputStream stream = null;

                try {
                    URL url = new URL( request.getUrl() );
                    // The connection is wrapped by Firebase Performance so the request is
                    // measured; both timeouts allow 65 seconds.
                    connection[0] = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );
                    connection[0].setUseCaches(false);
                    connection[0].setConnectTimeout( 65000);
                    connection[0].setReadTimeout( 65000);

                    HashMap<String, String> headers = request.getHeaders();

                    // Each header becomes a request property; with no headers, only the
                    // connection's defaults are sent.
                    if ( headers != null && headers.size() > 0 ) {
                        for ( String key : headers.keySet() ) {
                            String value = headers.get(key );

                            // noinspection ConstantConditions
                            connection[0].setRequestProperty( key, value );
                        }
                    }

                    connection[0].setDoInput( true );

                    String method = request.getMethod();
                    if ( method != null ) connection[0].setRequestMethod( method );

                    byte[] body = request.getBody();

                    // Output has to be enabled before connect so the body can be written
                    // afterwards.
                    if ( body != null ) connection[0].setDoOutput( true );

                    connection[0].connect();

                    if ( body != null ) {
                        BufferedOutputStream outputStream = new BufferedOutputStream( connection[0].getOutputStream() );
                        outputStream.write( body );
                        outputStream.flush();
                        outputStream.close();
                    }

                    responseCode[0] = connection[0].getResponseCode();

                    try {
                        // A 200 or 302 reads the input stream. A 404 reads the error stream, so
                        // its body still reaches the caller as a Response. A 503 throws, so the
                        // sender gets an error instead of a response.
                        if ( responseCode[0] >= 400 ) {
                            if ( responseCode[0] >= 500 ) {
                                throw new Exception( "Service unavailable" );
                            } else {
                                stream = new BufferedInputStream( connection[0].getErrorStream() );
                            }
                        } else {
                            stream = new BufferedInputStream( connection[0].getInputStream() );
                        }
                    } catch ( FileNotFoundException fnf ) {
                        // The stream stays null here, so readStream returns null and the Response
                        // carries a null body.
                        fnf.printStackTrace();
                    }

                    byte[] responseBody = readStream( stream, request, connection[0].getContentLength() );
                    final Response clientResponse = new Response( responseCode[0], responseBody );

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ( request.getSender() != null ) request.getSender().onComplete( request, clientResponse, null );
                        }
                    } );
                } catch ( final Exception e ) {
                    e.printStackTrace();

                    // An interrupted thread posts no onComplete, so the sender sees only onStart.
                    if ( !Thread.currentThread().isInterrupted() ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ( request.getSender() != null ) request.getSender().onComplete( request, null, e );
                            }
                        } );
                    }
                } finally {
                    // Runs on success and failure alike; an error while closing or disconnecting
                    // is ignored.
                    try {
                        if ( stream != null ) {
                            stream.close();
                        }

                        if ( connection[0] != null ) {
                            connection[0].disconnect();
                        }
                    } catch ( Exception ignored ) {}
                }
            }
        } , request.getUrl() ).start();
    }

    /**
     * Returns null for a null stream. Otherwise reads 100 KB chunks to end of stream; an
     * IOException stops reading and is rethrown as an unchecked exception.
     */
    private byte[] readStream( InputStream stream, BaseRequest request, int total ) {
        byte[] body = null;

        if ( stream != null ) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                int count;
                // The buffer size limits each read, not the total. A 250 KB body needs at least
                // three reads before read returns -1.
                byte[] data = new byte[ 100 * 1024 ];

                while ( ( count = stream.read( data, 0, data.length ) ) != -1 ) {
                    output.write( data, 0, count );
                }

                output.flush();
            } catch (IOException e) {
                throw new RuntimeException( e );
            }

            body = output.toByteArray();
        }

        return body;
    }
}
