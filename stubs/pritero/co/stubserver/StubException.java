// Stand-in for the app's HTTP servers: an error answer (non-2xx status, body {"message": "..."}).
package pritero.co.stubserver;

/**
 * Thrown by a route to answer an error: the status and the JSON body {"message": message},
 * the field the app's MyVolleyListener reads.
 */
class StubException extends RuntimeException {
    final int status;

    StubException(int status, String message) {
        super(message);
        this.status = status;
    }
}
