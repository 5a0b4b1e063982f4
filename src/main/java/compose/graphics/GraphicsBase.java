/*
 * Declares an empty abstract class with no members or behavior.
 */
package compose.graphics;

public abstract class GraphicsBase {
}
