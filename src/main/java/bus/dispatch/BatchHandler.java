package bus.dispatch;

import bus.ContextAware;
import message.MessagePublication;

public interface BatchHandler extends ContextAware {

    /**
     * Receives one published message and every target it goes to.
     */
    void handleAll(MessagePublication sink, Object source, Iterable targets);

}
