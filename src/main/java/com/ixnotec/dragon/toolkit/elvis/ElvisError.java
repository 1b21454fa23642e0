package com.ixnotec.dragon.toolkit.elvis;

/**
 * Why a recognition or a grammar build failed.
 */
public final class ElvisError {
    /** No speech was heard before the recognizer gave up. */
    public static final int REASON_NO_SPEECH = 0;
    /** Speech was heard but matched nothing in the active grammar. */
    public static final int REASON_NO_MATCH = 2;
    /** The recognizer could not run: no grammar active, or the engine refused the request. */
    public static final int REASON_FAILED = 3;

    private final int reasonCode;
    private final String reason;

    ElvisError(int reasonCode, String reason) {
        this.reasonCode = reasonCode;
        this.reason = reason;
    }

    /**
     * @return One of the REASON_ codes.
     */
    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * @return A description of the failure.
     */
    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "ElvisError [" + reasonCode + ": " + reason + "]";
    }
}
