/*
 * Base for batch handlers that decorate another batch handler, sharing its subscription context
 * and exposing it through getDelegate.
 */
package bus.dispatch;

import net.engio.mbassy.subscription.AbstractSubscriptionContextAware;

public abstract class DelegatingBatchHandler extends AbstractSubscriptionContextAware implements BatchHandler {

    private final BatchHandler delegate;

    public DelegatingBatchHandler(BatchHandler delegate) {
        super(delegate.getContext());
        this.delegate = delegate;
    }

    protected BatchHandler getDelegate() {
        return delegate;
    }
}
