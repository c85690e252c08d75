package layout;

/** What a line drawer is given besides the canvas: a setup step and who hears the trace. */
public interface DrawContext {

    interface Callback {
        void onTraced(LayoutTrace trace);
    }

    void prepare();

    Callback getCallback();
}
