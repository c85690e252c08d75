/*
 * Contract for handlers that dispatch one published message to a collection of targets.
 */
package bus.dispatch;

import net.engio.mbassy.subscription.ISubscriptionContextAware;
import net.engio.mbassy.bus.MessagePublication;

public interface BatchHandler extends ISubscriptionContextAware {

    void handleAll(MessagePublication sink, Object source, Iterable targets);

}
