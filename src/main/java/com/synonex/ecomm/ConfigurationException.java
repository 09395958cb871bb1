package com.synonex.ecomm;

/**
 * Thrown for plugin configuration-related errors.
 *
*/

public class ConfigurationException extends PluginException {
    /**
     * Creates new plugin framework exception
     */
    public ConfigurationException() {
        super();
    }

    /**
     * Creates new plugin framework exception
     */
    public ConfigurationException(String msg) {
        super(msg);
    }
}
