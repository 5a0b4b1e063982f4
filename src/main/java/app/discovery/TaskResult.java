/*
 * Final outcome of a task: succeeded, failed with an error, or stopped.
 */
package app.discovery;

public enum TaskResult {
    SUCCESS,
    ERROR,
    STOPPED
}
