/*
 * Request that asks for a JSON reply by setting the Accept header when it is built.
 */
package teldera.co.uk.deltacharlie.geohawk;

class JsonRequest extends BaseRequest {
    JsonRequest( Callback sender ) {
        super( sender );

        putHeader( "Accept", "application/json" );
    }
}
