package control;

/**
 * An entry of a control list, as the slideshow dialog's callback hears it (PlaybackDialog.Callback
 * onItem). The viewer's override only hands it on, so it carries no data of its own yet.
 */
public class ListItem {
}
