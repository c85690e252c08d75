/*
 * Contract for delivering one event from a source through a publication.
 */
package bus.dispatch;

import net.engio.mbassy.subscription.ISubscriptionContextAware;
import net.engio.mbassy.bus.MessagePublication;

public interface Handler2 extends ISubscriptionContextAware {

    void handle(Object source, Object event, MessagePublication sink);
}
