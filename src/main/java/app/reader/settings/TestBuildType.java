package app.reader.settings;

/** A setting value; APP_TEST_GKO is what an unknown name or index gives. */
public enum TestBuildType {
    APP_TEST_GKO,
    APP_TEST_GKO_N;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** Matches a constant's name ignoring case; anything else gives APP_TEST_GKO. */
    public static TestBuildType fromName(String name) {
        if (name != null) {
            for (TestBuildType v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return APP_TEST_GKO;
    }

    public static TestBuildType parse(String name) {
        return fromName(name);
    }
}
