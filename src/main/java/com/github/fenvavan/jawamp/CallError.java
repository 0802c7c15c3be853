/*
 * The failure of a remote call: the error URI and its description, as a CALLERROR carries them.
 */
package com.github.fenvavan.jawamp;

public class CallError extends Exception {
    private final String errorUri;
    private final String errorDesc;

    public CallError(String errorUri, String errorDesc) {
        super(errorUri + ": " + errorDesc);
        this.errorUri = errorUri;
        this.errorDesc = errorDesc;
    }

    public String getErrorUri() {
        return errorUri;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
