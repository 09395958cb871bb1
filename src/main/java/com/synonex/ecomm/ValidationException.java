package com.synonex.ecomm;

/**
 * Thrown for validation errors.
 *
*/

public class ValidationException extends PluginException {
    /**
     * Creates new ValidationException
     */
    public ValidationException() {
        super();
    }

    /**
     * Creates new ValidationException
     */
    public ValidationException(String msg) {
        super(msg);
    }
}
