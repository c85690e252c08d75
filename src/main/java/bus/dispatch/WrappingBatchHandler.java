package bus.dispatch;

import bus.Envelope;
import message.MessagePublication;

public class WrappingBatchHandler extends DelegatingBatchHandler {

    public WrappingBatchHandler(BatchHandler delegate) {
        super(delegate);
    }

    @Override
    public void handleAll(MessagePublication sink, Object source, Iterable targets) {
        // The source is wrapped in an Envelope before the delegate sees it.
        getDelegate().handleAll(sink, new Envelope(source), targets);
    }
}
