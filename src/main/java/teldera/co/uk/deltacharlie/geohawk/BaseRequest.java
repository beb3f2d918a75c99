/*
 * Holds the URL, method, headers, body and completion callback for one HTTP request. RequestSender
 * reads these through the package-private getters and reports progress back through Callback.
 */
package teldera.co.uk.deltacharlie.geohawk;

import java.util.HashMap;

public abstract class BaseRequest {
    /**
     * RequestSender posts onStart and then onComplete to the main thread. onComplete receives
     * either a response with a null error, or a null response with the exception.
     */
    interface Callback {
        void onStart( BaseRequest request );
        void onComplete( BaseRequest request, Response response, Exception error);
    }

    private Callback sender;
    private String url;
    private String method;
    private HashMap<String, String> headers;
    private byte[] body;

    BaseRequest( Callback sender ) {
        this.sender = sender;
    }

    Callback getSender() {
        return sender;
    }

    String getUrl() {
        return url;
    }

    byte[] getBody() {
        return body;
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }

    void setUrl(String value ) {
        url = value;
    }

    void setMethod( String value ) {
        method = value;
    }

    String getMethod() {
        return method;
    }

    /**
     * The map is created on the first header, so getHeaders returns null for a request that has
     * none.
     */
    void putHeader( String name, String value ) {
        if ( headers == null ) headers = new HashMap<>();

        headers.put(name, value );
    }

    void setBody(byte[] value ) {
        body = value;
    }
}
