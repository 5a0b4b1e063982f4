/*
 * Lifecycle states of the SDK, from starting through active to the error, invalid-configuration
 * and destroyed ends.
 */
package app.discovery;

public enum SdkState {
    STARTING,
    ACTIVE,
    INVALID_CONF,
    ERROR,
    DESTROYED
}
