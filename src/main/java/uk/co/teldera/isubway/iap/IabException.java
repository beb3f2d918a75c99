package uk.co.teldera.isubway.iap;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
class IabException extends Exception {

    /**
     * The result is what callers read back; the exception message is that result's message.
     */
    private IabResult mResult;

    private IabException(IabResult mResult){
        this(mResult,null);
    }

    public IabException(int response, String message){
        this(new IabResult(response, message));
    }

    /**
     * Every constructor ends here, so r must be non-null because its message is read.
     */
    private IabException(IabResult r, Exception cause){
        super(r.getMessage(),cause);
        mResult=r;
    }

    public IabException(int response, String message, Exception cause){
        this(new IabResult(response,message),cause);
    }

    /**
     * Return the result of the IAB operation that failed.
     * @return the IabResult object.
     */
    public  IabResult getResult(){
        return  mResult;
    }


}
