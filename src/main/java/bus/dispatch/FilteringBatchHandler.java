/*
 * Batch-handler decorator that forwards a message to its delegate only when every filter of the
 * subscribed handler accepts it.
 */
package bus.dispatch;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.bus.MessagePublication;

public final class FilteringBatchHandler extends DelegatingBatchHandler {

    private final IMessageFilter[] filters;

    public FilteringBatchHandler(BatchHandler delegate) {
        super(delegate);
        this.filters = delegate.getContext().getHandler().getFilter();
    }

    private boolean passesFilters(final Object msg) {
        // A null filter array means the handler has no filters, so every message passes.
        if (filters == null) {
            return true;
        } else {
            for (IMessageFilter filter : filters) {
                // The first rejecting filter ends the scan and the message is dropped.
                if (!filter.accepts(msg, getContext())) return false;
            }
            return true;
        }
    }

    @Override
    public void handleAll(MessagePublication sink, Object source, Iterable targets) {
        if (passesFilters(source)) {
            getDelegate().handleAll(sink, source, targets);
        }
    }
}
