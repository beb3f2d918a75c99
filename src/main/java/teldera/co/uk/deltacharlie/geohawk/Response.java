/*
 * Pairs an HTTP status code with the raw body bytes that RequestSender read for it.
 */
package teldera.co.uk.deltacharlie.geohawk;

public class Response {
    private int statusCode;
    private byte[] body;

    Response( int statusCode, byte[] body ) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public String getText() {
        return new String( body );
    }
}
