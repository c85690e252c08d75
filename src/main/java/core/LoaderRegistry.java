package core;

import loader.FileLoader;

/** Holds the one file loader the viewers open files with. */
public final class LoaderRegistry {
    private static FileLoader loader;

    private LoaderRegistry() {
    }

    public static synchronized FileLoader get() {
        if (loader == null) loader = new FileLoader();
        return loader;
    }
}
