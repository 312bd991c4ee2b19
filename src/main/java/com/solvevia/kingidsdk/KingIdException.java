/*
 * Checked exception that carries a numeric error code alongside its message, for onFailed
 * callbacks.
 */
package com.solvevia.kingidsdk;

public class KingIdException extends Exception {
    public final int code;

    public KingIdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
