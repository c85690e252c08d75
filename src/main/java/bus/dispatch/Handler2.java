package bus.dispatch;

import bus.ContextAware;
import message.MessagePublication;

public interface Handler2 extends ContextAware {

    /**
     * IteratingBatchHandler calls this once per target, passing the target as source.
     */
    void handle(Object source, Object event, MessagePublication sink);
}
