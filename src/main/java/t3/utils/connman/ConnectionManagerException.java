/*
 * Checked exception for connection manager failures whose getMessage never returns null or empty
 * text: it falls back to a description of the cause, then to the fixed text "Unknown error".
 */
package t3.utils.connman;

import com.google.common.base.Strings;

import t3.utils.ThrowableUtils;

public class ConnectionManagerException extends Exception {

    public ConnectionManagerException(String message) {
        super(message);
    }

    public ConnectionManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (Strings.isNullOrEmpty(message)) {
            message = ThrowableUtils.describe(getCause());
        }
        return Strings.isNullOrEmpty(message) ? "Unknown error" : message;
    }
}
