/*
 * Provides a static method that takes nothing and does nothing.
 */
package compose.graphics;

public abstract class EmptyFunctions {

    public static void noOp() { }
}
