/*
 * Unchecked exception carrying OAID lookup failures to getters.
 */
package com.sollarix.utils.oaid;

public final class OAIDException extends RuntimeException {

    public OAIDException(String error) {
        super(error);
    }

    public OAIDException(Throwable e) {
        super(e);
    }
}
