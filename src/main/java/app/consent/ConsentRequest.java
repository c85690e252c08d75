/*
 * Immutable request options assembled through ConsentRequestBuilder. Each setter stores one value
 * and returns the builder so calls chain, and build() passes the builder to the constructor, which
 * copies the three values into final fields. Anything never set keeps the Java default: null
 * settings, a null privacy policy URL and debug off.
 */
package app.consent;

/**
 * Options for requesting consent information.
 */
public class ConsentRequest
{
    /** Builder used to create instances of {@link ConsentRequest}. */
    public static final class ConsentRequestBuilder
    {
        private ConsentSettings settings;

        private String privacyPolicyUrl;

        private boolean debugEnabled;

        /**
         * Static readers the ConsentRequest constructor uses to pull the builder's current values.
         */
        static ConsentSettings getSettings(ConsentRequestBuilder builder)
        {
            return builder.settings;
        }

        static String getPrivacyPolicyUrl(ConsentRequestBuilder builder)
        {
            return builder.privacyPolicyUrl;
        }

        static boolean isDebugEnabled(ConsentRequestBuilder builder)
        {
            return builder.debugEnabled;
        }

        public ConsentRequestBuilder setSettings(ConsentSettings settings)
        {
            this.settings = settings;
            return this;
        }

        public ConsentRequestBuilder setPrivacyPolicyUrl(String privacyPolicyUrl)
        {
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public ConsentRequestBuilder setDebugEnabled(boolean debugEnabled)
        {
            this.debugEnabled = debugEnabled;
            return this;
        }

        /**
         * Creates a {@link ConsentRequest} with the values set in this {@link
         * ConsentRequestBuilder}.
         */
        public ConsentRequest build()
        {
            return new ConsentRequest(this, null);
        }

    }

    private final ConsentSettings settings;

    private final String privacyPolicyUrl;

    private final boolean debugEnabled;

    /**
     * Reads the builder once, so changing or reusing the builder after build() leaves this request
     * as it was; the settings object itself is shared by reference, not duplicated.
     */
    ConsentRequest(ConsentRequestBuilder builder,
                   Object marker)
    {
        debugEnabled = ConsentRequestBuilder.isDebugEnabled(builder);
        privacyPolicyUrl = ConsentRequestBuilder.getPrivacyPolicyUrl(builder);
        settings = ConsentRequestBuilder.getSettings(builder);
    }

    public ConsentSettings getSettings() {
        return settings;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public final String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

}
