package bus.dispatch;

import filter.MessageFilter;
import message.MessagePublication;

public final class FilteringBatchHandler extends DelegatingBatchHandler {

    private final MessageFilter[] filters;

    public FilteringBatchHandler(BatchHandler delegate) {
        super(delegate);
        // Filters are read once here, so later metadata changes are not seen.
        this.filters = delegate.getContext().getMetadata().getFilters();
    }

    /**
     * Null filters accept everything, and so does an empty array. The first rejecting filter ends
     * the check.
     */
    private boolean passesFilters(final Object msg) {
        if (filters == null) {
            return true;
        } else {
            for (MessageFilter filter : filters) {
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
