/*
 * Adapts a single Handler2 to the batch contract by calling it once per target.
 */
package bus.dispatch;

import net.engio.mbassy.subscription.AbstractSubscriptionContextAware;
import net.engio.mbassy.subscription.SubscriptionContext;
import net.engio.mbassy.bus.MessagePublication;

public class IteratingBatchHandler extends AbstractSubscriptionContextAware implements BatchHandler {

    private final Handler2 handler;

    public IteratingBatchHandler(SubscriptionContext ctx, Handler2 handler) {
        super(ctx);
        this.handler = handler;
    }

    @Override
    public void handleAll(MessagePublication sink, Object source, Iterable targets) {
        // Marking happens before the loop, so it occurs even when targets is empty.
        sink.markDispatched();
        for(Object t:targets){
            // Each target is passed as the first argument and the published message as the second,
            // so a SynchronizedHandler here locks the target.
            getHandler().handle(t,source,sink);
        }
    }

    /**
     * Getter for property 'handler'.
     *
     * @return Value for property 'handler'.
     */
    public Handler2 getHandler() {
        return handler;
    }
}
