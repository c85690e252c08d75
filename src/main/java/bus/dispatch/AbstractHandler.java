/*
 * Abstract handler type that adds nothing to HandlerBase.
 */
package bus.dispatch;

public abstract class AbstractHandler extends HandlerBase {
}
