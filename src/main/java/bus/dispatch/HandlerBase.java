package bus.dispatch;

import bus.AbstractContextAware;

public abstract class HandlerBase extends AbstractContextAware implements Handler2 {

    /**
     * Starts with a null context, which subclasses keep.
     */
    protected HandlerBase() {
        super(null);
    }
}
