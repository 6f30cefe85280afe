/* Stand-in for the browser's LiveConnect: the exception a JavaScript call throws. */
package netscape.javascript;

/**
 * No message constructor here, unlike LiveConnect's.
 */
public class JSException extends RuntimeException {
}
