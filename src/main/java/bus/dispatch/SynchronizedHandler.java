/*
 * Serializes calls to the wrapped handler per source object by holding the source's monitor for
 * each call.
 */
package bus.dispatch;

import net.engio.mbassy.subscription.AbstractSubscriptionContextAware;
import net.engio.mbassy.bus.MessagePublication;

public class SynchronizedHandler extends AbstractSubscriptionContextAware implements Handler2 {

    private Handler2 next;

    public SynchronizedHandler(Handler2 next) {
        super(next.getContext());
        this.next = next;
    }

    @Override
    public void handle(Object source, Object event, MessagePublication sink) {
        // Calls sharing a source wait for each other; a null source throws NullPointerException.
        synchronized (source) {
            next.handle(source, event, sink);
        }
    }
}
