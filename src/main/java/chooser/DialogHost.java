package chooser;

/**
 * What a file chooser dialog lists and lets the user pick.
 */
public enum DialogHost {
    ffAll,
    ffFolder,
    ffFont,
    ffImage,
    ffTTSFilter,
    ffConfig,
    ffCertFile
}
