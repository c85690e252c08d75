package app.browser;

/**
 * Filter choices for the favourites list, in declaration order.
 */
public enum FavoriteFilter {
    favAll(),
    favFolder(),
    favFile(),
    favReadNow(),
    favReadDone()
}
