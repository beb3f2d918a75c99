/*
 * Pairs a billing response code with a readable message; a blank message is replaced by the code's
 * description, otherwise the description is appended in parentheses.
 */
package uk.co.teldera.isubway.iap;

public class IabResult {

    int responseCode;
    private String message;

    public IabResult(int code, String msg) {
        this.responseCode = code;
        if (msg == null || msg.trim().length() == 0) {
            this.message = IabHelper.describeResponse(code);
        } else {
            this.message = msg + " (response: " + IabHelper.describeResponse(code) + ")";
        }
    }

    public String getMessage() {
        return this.message;
    }

    public String toString() {
        return "IabResult: " + this.getMessage();
    }

}
