/*
 * Wraps a Handler2 so that each handle call is queued on an executor and returns at once, while
 * the delegate runs later on an executor thread.
 */
package bus.dispatch;

import java.util.concurrent.ExecutorService;

import net.engio.mbassy.subscription.AbstractSubscriptionContextAware;
import net.engio.mbassy.bus.MessagePublication;

public class AsyncHandler extends AbstractSubscriptionContextAware implements Handler2 {

    private final Handler2 delegate;
    private final ExecutorService executor;

    public AsyncHandler(Handler2 delegate) {
        super(delegate.getContext());
        this.delegate = delegate;
        // The executor is read once from the delegate's context runtime.
        executor = (ExecutorService) delegate.getContext().getRuntime().get("bus.handlers.async-executor");
    }

    @Override
    public void handle(final Object source, final Object event, final MessagePublication sink) {
        // The finals are captured by the Runnable, so the delegate gets the same source, event and
        // sink, and anything it throws surfaces on the executor thread, not the caller's.
        executor.execute(new Runnable() {
            public void run() {
                delegate.handle(source, event, sink);
            }
        });
    }
}
