/* Stand-in for the Paper API: thrown when configuration text cannot be parsed. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
