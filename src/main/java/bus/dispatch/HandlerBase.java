/*
 * Handler2 base built with a null subscription context.
 */
package bus.dispatch;

import net.engio.mbassy.subscription.AbstractSubscriptionContextAware;

public abstract class HandlerBase extends AbstractSubscriptionContextAware implements Handler2 {

    protected HandlerBase() {
        super(null);
    }
}
