package bus.dispatch;

import net.engio.mbassy.subscription.MessageEnvelope;
import net.engio.mbassy.bus.MessagePublication;

public class WrappingBatchHandler extends DelegatingBatchHandler {

    public WrappingBatchHandler(BatchHandler delegate) {
        super(delegate);
    }

    @Override
    public void handleAll(MessagePublication sink, Object source, Iterable targets) {
        // The source is wrapped in a MessageEnvelope before the delegate sees it.
        getDelegate().handleAll(sink, new MessageEnvelope(source), targets);
    }
}
