package option;

/** The view options an auto-scroller is given (none are read yet). */
public class ViewOption {
}
