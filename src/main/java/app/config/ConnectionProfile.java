/*
 * Holds one remote-connection profile (protocol, host, port, credentials, folder and flags) and
 * converts it to and from a single-line text record. parse and loadInto split the record and feed
 * each field through the public setters, while toString rebuilds it through serialize. As a
 * result, the setters' normalising rules apply to stored records as well as to direct calls.
 * Several setters read the current protocol: port defaults, scheme stripping, the HTTPS flag and
 * cloud-account handling all depend on it, so the protocol has to be set before the other fields,
 * as loadInto and copyFrom do.
 */
package app.config;

import java.util.Locale;

import textutil.TextUtils2;

public class ConnectionProfile
{
    /**
     * Tab character, separating the fields that follow the profile id.
     */
    protected static final String itemSeparator = String.format("%c", (int)9);
    /**
     * Character code 1, separating the profile id from the rest of the record.
     */
    protected final static String fieldSeparator = String.format("%c", (int)1);

    protected String profileId = "";
    protected Protocol protocol = Protocol.FTP;
    /**
     * Kept in step with protocol by setProtocolCode and setProtocol; serialize stores the code,
     * not the enum.
     */
    protected int protocolCode = 0;
    protected CharsetType encoding = CharsetType.UTF8;
    /**
     * Paired with encoding in the same way by setEncodingCode.
     */
    protected int encodingCode = 0;
    protected String name = "";
    protected String host = "";
    /**
     * 0 means unset, except that setPort and reset turn it into 21 for FTP and 22 for SFTP.
     */
    protected int port = 0;
    protected String remoteDir = "";
    protected boolean passiveMode = false;
    protected boolean useKeyAuth = false;
    protected boolean autoLogin = true;
    protected boolean useHttps = false;
    protected String passphrase = "";
    protected String cloudAccount = "";
    protected String accountUser = "";
    protected boolean verifySsl = true;
    public String displayName = "";
    protected String feedTitle = "";

    public ConnectionProfile()
    {
        initialize();
    }

    /**
     * Returns null for a null or empty buffer and for any record loadInto rejects, so callers
     * never receive a rejected profile.
     */
    public static ConnectionProfile parse(String buffer)
    {
        ConnectionProfile instance = null;
        if ( buffer != null && !buffer.isEmpty()) {
            ConnectionProfile object = new ConnectionProfile();
            if (loadInto(object, buffer)) {
                instance = object;
            }
        }
        return instance;
    }

    public static boolean loadInto(ConnectionProfile dest, String buffer) {
        return loadIntoWithFlag(dest, buffer, true);
    }

    /**
     * With resetFlag false the protocol survives the reset, but tokens[1] replaces it anyway a few
     * steps later.
     */
    public static boolean loadIntoWithFlag(ConnectionProfile dest, String buffer, boolean resetFlag) {
        if ( dest == null ) {
            return false;
        }

        // Every field is cleared and a fresh timestamp id is assigned first, so a failed load
        // leaves dest reset or partly filled, never holding its old values.
        dest.reset(resetFlag);

        // A positive split limit keeps trailing empty strings, so an empty last field still counts
        // toward the length checks.
        String[] headTokens = buffer.split(fieldSeparator, 20);
        if ( headTokens.length < 2 ) {
            return false;
        }

        // An empty id is replaced by a new timestamp inside setProfileId.
        dest.setProfileId(headTokens[0]);

        String[] tokens = headTokens[1].split(itemSeparator, 20);
        // The nine fields from name through autoLogin are required; the six after them are read
        // only when present, so a record with just the first nine still loads.
        if ( tokens.length < 9 ) {
            return false;
        }

        // Protocol is applied before host, port and account because those setters branch on it.
        // Host comes before port, so an explicit port field overrides one embedded in the host
        // text.
        try {
            dest.setName(tokens[0]);
            dest.setProtocolCode(tokens[1]);
            dest.setEncodingCode(tokens[2]);
            dest.setHost(tokens[3]);
            dest.setPort(tokens[4]);
            // For Google Drive, Dropbox and OneDrive this overwrites name, host, account user and
            // profile id from the account, after tokens[0] and tokens[3] were applied; tokens[6]
            // then replaces the account user again.
            dest.setCloudAccount(tokens[5]);
            dest.setAccountUser(tokens[6]);
            dest.setPassiveMode(tokens[7]);
            dest.setAutoLogin(tokens[8]);

            // Optional fields appended by later formats
            if ( tokens.length > 9 ) {
                // Replaces any folder that setHost parsed out of the host text.
                dest.setRemoteDir(tokens[9]);
            }
            if ( tokens.length > 10 ) {
                // Also strips any scheme still present in the host; for OPDS the call changes
                // nothing.
                dest.setUseHttps(tokens[10]);
            }
            if ( tokens.length > 11 ) {
                dest.setPassphrase(tokens[11]);
            }
            if ( tokens.length > 12 ) {
                dest.setVerifySsl(tokens[12]);
            }
            if ( tokens.length > 13 ) {
                dest.setDisplayName(tokens[13]);
            }
            if ( tokens.length > 14 ) {
                dest.setUseKeyAuth(tokens[14]);
            }

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    public String getAccountUser() {
        return accountUser;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public boolean isUseKeyAuth() {
        return useKeyAuth;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public boolean isVerifySsl() {
        return verifySsl;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    // Splits "scheme://host:port/dir" into host, port and remote dir; true if anything besides the host was found
    public boolean parseHostUrl(String value) {
        int i;
        boolean found = false;
        // OPDS returns false before host is touched, so setHost then stores the full text
        // unchanged.
        if (getProtocol() == Protocol.OPDS) {
            return false;
        }
        i = value.indexOf("//");

        if (i >= 0) {
            found = true;
            value = AppUtils.trimTrailingSlash(TextUtils2.substringFrom(value, i + 2));

        }
        i = value.indexOf("/");
        // A slash or colon at index 0 is not treated as a separator, because these checks need i >
        // 0.
        if (i > 0) {
            found = true;
            String remote = TextUtils2.substringFrom(value, i + 1);
            value = TextUtils2.substringSafe(value, 0, i);
            setRemoteDir(remote);

        }
        i = value.indexOf(":");
        if (i > 0) {
            found = true;
            String sval = TextUtils2.substringFrom(value, i + 1).trim();
            value = TextUtils2.substringSafe(value, 0, i);
            setPort(sval);
        }

        // With no separator found, value is still the input, so the host is stored as given.
        host = value;
        return found;
    }

    public void setPassiveMode(String value) {
        boolean flag = false;
        try {
            // Any non-null text other than "0" counts as true, so "false" or "" also enable the
            // flag, while null disables it.
            if ( value != null && !value.equals("0")) {
                flag = true;
            }
        } catch (Exception ex) {
        }
        setPassiveMode(flag);
    }

    public void setPassiveMode(boolean value) {
        this.passiveMode = value;
    }


    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public void setEncodingCode(int encodingCode) {
        this.encodingCode = encodingCode;
        this.encoding = CharsetType.fromCode(encodingCode);
    }

    public void setEncodingCode(String value) {
        int n = 0;
        try {
            n = Integer.parseInt(value);
        } catch (Exception ex) {
        }
        // Unparseable text becomes code 0, which CharsetType.fromCode then maps.
        setEncodingCode(n);
    }

    public void setHost(String host) {
        // parseHostUrl stores the host itself for every protocol except OPDS; for OPDS it returns
        // false and the full text is stored here.
        boolean found = parseHostUrl(host);
        if ( !found ) {
            this.host = host;
        }
    }

    public void setProtocolCode(int code) {
        this.protocolCode = code;
        // Protocol.fromCode decides what an unknown code maps to; the code itself is kept exactly
        // as given.
        this.protocol = Protocol.fromCode(code);
    }

    public void setProtocolCode(String value) {
        int n = 0;
        try {
            n = Integer.parseInt(value);
        } catch (Exception ex) {
        }
        setProtocolCode(n);
    }


    public void setProtocol(Protocol mode) {
        this.protocol = mode;
        this.protocolCode = mode.getCode();
    }

    public void setRemoteDir(String remoteDir) {
        if ( remoteDir == null || remoteDir.isEmpty() ) {
            remoteDir = "";
        }
        // Null and empty both become "", and every leading slash is stripped, so "//docs/a" is
        // stored as "docs/a".
        while( remoteDir.startsWith("/") ) {
            remoteDir = TextUtils2.substringFrom(remoteDir, 1);
        }
        this.remoteDir = remoteDir;
    }

    public void setUseKeyAuth(String text) {
        boolean flag = false;
        try {
            if ( text != null && !text.equals("0")) {
                flag = true;
            }
        } catch (Exception ex) {
        }
        setUseKeyAuth(flag);
    }

    public void setUseKeyAuth(boolean useKeyAuth) {
        this.useKeyAuth = useKeyAuth;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setName(String name) {
        // Slashes are removed everywhere, then leading '#' characters, so "#a/b" becomes "ab"; a
        // null name throws here.
        name = name.replace("/", "");
        while( name.startsWith("#") ) {
            name = TextUtils2.substringFrom(name, 1);
        }

        this.name = name;
    }

    public void setAutoLogin(String text) {
        boolean flag = false;
        try {
            if ( text != null && !text.equals("0")) {
                flag = true;
            }
        } catch (Exception ex) {
        }
        setAutoLogin(flag);
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setPort(int port) {
        // Clamps into 0..65535 first, so "70000" becomes 65535 and -5 becomes 0, and only then
        // does 0 take the protocol default.
        if (port > 65535) {
            port = 65535;
        }
        if (port < 0) {
            port = 0;
        }

        // Example: an FTP profile given "abc" parses to 0 and ends with port 21; protocols other
        // than FTP and SFTP keep 0.
        if (port == 0) {
            if (getProtocol() == Protocol.FTP) {
                port = 21;
            } else if (getProtocol() == Protocol.SFTP) {
                port = 22;
            }
        }

        this.port = port;

    }

    public void setPort(String s) {
        int n = 0;
        try {
            n = Integer.parseInt(s);
        } catch (Exception ex) {
        }
        setPort(n);
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
        if ( this.profileId == null || this.profileId.isEmpty() ) {
            this.profileId = timestamp();
        }
    }

    public void initialize() {
        reset(true);
    }

    public void setVerifySsl(String text) {
        boolean flag = false;
        try {
            if ( text != null && !text.equals("0")) {
                flag = true;
            }
        } catch (Exception ex) {
        }
        setVerifySsl(flag);
    }

    public void reset(boolean resetParamFlag) {

        // Every reset, including the one inside loadInto, assigns a new millisecond id, so an id
        // that must persist has to be set again afterwards.
        profileId = timestamp();

        if ( resetParamFlag ) {
            protocol = Protocol.FTP;
            protocolCode = protocol.getCode();
        }

        name = "";
        host = "";

        // With resetParamFlag false, the protocol kept from before chooses this default port.
        if (getProtocol() == Protocol.FTP) {
            port = 21;
        } else if (getProtocol() == Protocol.SFTP) {
            port = 22;
        } else {
            port = 0;
        }

        remoteDir = "";
        cloudAccount = "";
        accountUser = "";

        encodingCode = CharsetType.UTF8.getCode();
        encoding = CharsetType.UTF8;

        passiveMode = false;
        useKeyAuth = false;
        useHttps = false;
        passphrase = "";
        autoLogin = true;
        verifySsl = true;
        // feedTitle is the one field reset does not touch.
        displayName = "";
    }

    public void setVerifySsl(boolean verifySsl) {
        this.verifySsl = verifySsl;
    }

    /**
     * Returns this for chaining. For cloud protocols, setCloudAccount replaces the profile id with
     * one built from the account even when copyProfileIdFlag is false, and the later
     * setAccountUser restores the source's user.
     */
    public ConnectionProfile copyFrom(ConnectionProfile src, boolean copyProfileIdFlag) {

        if ( copyProfileIdFlag ) {
            setProfileId( src.getProfileId() );
        }

        setProtocolCode(src.getProtocolCode());
        setName(src.getName());
        // Re-parses the already stored host, so a host without separators is copied as it is.
        setHost(src.getHost());
        setPort(src.getPort());
        setRemoteDir(src.getRemoteDir());
        setCloudAccount(src.getCloudAccount());
        setAccountUser(src.getAccountUser());
        setEncodingCode(src.getEncodingCode());

        setPassiveMode(src.isPassiveMode());
        setUseHttps(src.isUseHttps());
        setPassphrase(src.getPassphrase());
        setAutoLogin(src.isAutoLogin());
        setUseKeyAuth(src.isUseKeyAuth());
        setVerifySsl(src.isVerifySsl());
        setDisplayName(src.getDisplayName());

        return this;

    }

    public void setUseHttps(String text) {
        boolean flag = false;
        try {
            if ( text != null && !text.equals("0")) {
                flag = true;
            }
        } catch (Exception ex) {
        }
        setUseHttps(flag);
    }

    public void setUseHttps(boolean useHttps) {
        // OPDS profiles keep their current flag and host unchanged.
        if (getProtocol() == Protocol.OPDS) {
            return;
        }

        // Only WebDAV keeps a true flag; every other protocol forces it to false.
        if (getProtocol() == Protocol.WEBDAV) {
            this.useHttps = useHttps;
        } else {
            this.useHttps = false;
        }

        int i;
        // Whatever the flag, a host containing "//" is cut to the text after it and passed through
        // trimTrailingSlash.
        String value = getHost();
        i = value.indexOf("//");
        if (i >= 0) {
            value = AppUtils.trimTrailingSlash(TextUtils2.substringFrom(value, i + 2));
            this.host = value;
        }
    }

    /**
     * Returns false for null and for a profile with the same id, even if every other field
     * differs. Otherwise it returns true as soon as protocol, host, port, HTTPS flag, passphrase
     * or account differ. Name, folder, encoding and the remaining flags are not compared.
     */
    public boolean isDifferentFrom(ConnectionProfile profile) {
        if (profile == null) {
            return false;
        }
        if (getProfileId().equals(profile.getProfileId())) {
            return false;
        }
        if (getProtocolCode() != profile.getProtocolCode()) {
            return true;
        }
        if (!getHost().equals(profile.getHost())) {
            return true;
        }
        if (getPort() != profile.getPort()) {
            return true;
        }
        if (isUseHttps() != profile.isUseHttps()) {
            return true;
        }
        if (!getPassphrase().equals(profile.getPassphrase())) {
            return true;
        }
        if (getCloudAccount().equals(profile.getCloudAccount()) == false) {
            return true;
        }
        return false;
    }

    public void setCloudAccount(String cloudAccount) {
        try {
            // The raw value is stored first, so it stays even for other protocols or when the
            // derived updates below throw.
            this.cloudAccount = cloudAccount;

            // The literal "null" is skipped as well as null and empty; serialize writes a null
            // account as the text "null", since %s formats null that way.
            if ((getProtocol() == Protocol.GDRIVE || getProtocol() == Protocol.DROPBOX || getProtocol() == Protocol.ONEDRIVE) && cloudAccount != null && !cloudAccount.isEmpty() && cloudAccount.equals("null") == false) {

                int i = cloudAccount.indexOf('@');
                String newAccount = cloudAccount;
                if (i >= 1) {
                    newAccount = TextUtils2.substringSafe(cloudAccount, 0, i);
                }

                setName(newAccount);
                setHost(newAccount);
                setAccountUser(newAccount);
                setProfileId(getProtocol() == Protocol.DROPBOX ? "dropbox_" + cloudAccount : getProtocol() == Protocol.ONEDRIVE ? "onedrive_" + cloudAccount : "gdrive_" + cloudAccount);

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes profileId, the character-1 separator, then fifteen fields in the order loadInto reads
     * them, each followed by a tab, so a record ends with a tab. Booleans become 1 or 0, and the
     * parameter order here differs from that record order. Returns "" if formatting throws.
     */
    public static String serialize(String profileId, String name, int protoCode, int encodingCode, String host, int port, String cloudAccount,
                                   String accountUser, boolean useHttps, String passphrase, boolean passiveMode, boolean autoLogin, String remoteDir,
                                   boolean useKeyAuth, boolean verifySsl, String displayName) {
        String buffer = "";
        try {
            if (profileId == null || profileId.isEmpty()) {
                profileId = timestamp();
            }
            // Numbers are formatted with the device's default locale.
            Locale loc = Locale.getDefault();
            buffer = String.format(loc, "%s", profileId) + fieldSeparator + String.format(loc, "%s", name) +
                    itemSeparator + String.format(loc, "%d", protoCode) + itemSeparator + String.format(loc, "%d", encodingCode) + 
                    itemSeparator + String.format(loc, "%s", host) + itemSeparator + String.format(loc, "%d", port) + 
                    itemSeparator + String.format(loc, "%s", cloudAccount) + itemSeparator + String.format(loc, "%s", accountUser) +
                    itemSeparator + String.format(loc, "%d", passiveMode ? 1 : 0) + itemSeparator + String.format(loc, "%d", autoLogin ? 1 : 0) +
                    itemSeparator + String.format(loc, "%s", remoteDir) + itemSeparator + String.format(loc, "%d", useHttps ? 1 : 0) +
                    itemSeparator + String.format(loc, "%s", passphrase) + itemSeparator + String.format(loc, "%d", verifySsl ? 1 : 0) +
                    itemSeparator + String.format(loc, "%s", displayName) + itemSeparator + String.format(loc, "%d", useKeyAuth ? 1 : 0) +
                    itemSeparator;
        } catch (Exception ex) {
        }
        return buffer;
    }


    /**
     * Millisecond wall-clock time as decimal text; two calls within the same millisecond return
     * the same id.
     */
    public static String timestamp() {
        long tick = System.currentTimeMillis();
        return String.valueOf(tick);
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setAccountUser(String user) {
        this.accountUser = user;
    }

    public int getEncodingCode() {
        return encodingCode;
    }

    public CharsetType getEncoding() {
        return encoding;
    }

    public String getEncodingName() {
        return encoding.getCharsetName();
    }

    public String getHost() {
        return host;
    }

    /**
     * Example: an SFTP profile on port 2222 gives "srv:2222", and on port 22 just "srv". Protocols
     * other than FTP, SFTP and WebDAV always show a positive port, and port 0 is never shown.
     */
    public String getHostWithPort() {
        String buffer = host;

        if ( port > 0  ) {
            if (getProtocol() == Protocol.FTP) {
                if ( port != 21 ) {
                    buffer += ":" + port;
                }
            } else if (getProtocol() == Protocol.SFTP) {
                if ( port != 22 ) {
                    buffer += ":" + port;
                }
            } else if (getProtocol() == Protocol.WEBDAV) {
                if ( port != 80 ) {
                    buffer += ":" + port;
                }
            } else {
                buffer += ":" + port;
            }
        }

        return buffer;
    }

    public String getPrefixedName() {
        String buffer = getName();
        if (getProtocol() == Protocol.GDRIVE) {
            buffer = "gdrive_" + buffer;
        } else if (getProtocol() == Protocol.DROPBOX) {
            buffer = "dropbox_" + buffer;
        } else if (getProtocol() == Protocol.ONEDRIVE) {
            buffer = "onedrive_" + buffer;
        } else if (getProtocol() == Protocol.APP) {
            buffer = "app_" + buffer;
        } else if (getProtocol() == Protocol.OPDS) {
            buffer = "opds_" + buffer;
        }
        return buffer;
    }

    public int getProtocolCode() {
        return protocolCode;
    }
    public Protocol getProtocol() {
        return protocol;
    }


    public String getRemoteDir() {
        return remoteDir;
    }
    public String getDisplayName() {
        return displayName;
    }
    public String getName() {
        return name;
    }
    public int getPort() {
        return port;
    }
    public String getProfileId() {
        return profileId;
    }
    @Override
    public String toString() {

        String buffer = serialize(getProfileId(), getName(), getProtocolCode(), getEncodingCode(), getHost(), getPort(),
                getCloudAccount(), getAccountUser(), isUseHttps(), getPassphrase(), isPassiveMode(), isAutoLogin(),
                getRemoteDir(), isUseKeyAuth(), isVerifySsl(), getDisplayName());

        return buffer;
    }

    /**
     * Example: a Google Drive profile named "me" gives "0_gdrive_me", and an SFTP profile named
     * "me" gives "ftps_me".
     */
    public String getProfileKey() {
        String buffer;
        Protocol mode = getProtocol();
        buffer = mode.name().toLowerCase();
        if (mode == Protocol.SFTP) {
            buffer = "ftps";
        }
        if (getProtocol() == Protocol.GDRIVE) {
            buffer = "0_" + buffer;
        } else if (getProtocol() == Protocol.DROPBOX) {
            buffer = "0_" + buffer;
        } else if (getProtocol() == Protocol.ONEDRIVE) {
            buffer = "0_" + buffer;
        } else if (getProtocol() == Protocol.OPDS) {
            buffer = "0_" + buffer;
        }
        buffer += "_" + getName();
        return buffer;
    }

    /**
     * Any protocol not listed here, including the cloud ones, reports "FTP".
     */
    public String getProtocolName() {
        Protocol mode = getProtocol();
        String value = "FTP";
        if (mode == Protocol.SFTP) {
            value = "SFTP";
        } else if (mode == Protocol.WEBDAV) {
            value = "WEBDAV";
        } else if (mode == Protocol.SMB) {
            value = "SMB";
        } else if (mode == Protocol.APP) {
            value = "APP";
        } else if (mode == Protocol.OPDS) {
            value = "OPDS";
        }
        return value;
    }

    public String getCloudAccount() {
        return cloudAccount;
    }


    /** The login name is the account field of the form. */
    public String getUserName() {
        return cloudAccount;
    }

    /** The password is the account user field of the form. */
    public String getPassword() {
        return accountUser;
    }

    /** A profile with no login name logs in anonymously. */
    public boolean isAnonymous() {
        return cloudAccount == null || cloudAccount.isEmpty();
    }

    /** The root the program's paths of this connection's files start with (its id, as "p1/docs"). */
    public String getBasePath() {
        return getProfileId();
    }

    public CharsetType getCharsetType() {
        return encoding;
    }

    public String getControlEncoding() {
        return encoding.getCharsetName();
    }

    public void setPortText(String text) {
        setPort(text);
    }

    /** The name the user gave the connection. */
    public String getTitle() {
        return displayName;
    }

    /** The title the server's feed announced when it was last loaded (OPDS catalogues). */
    public String getFeedTitle() {
        return feedTitle;
    }

    /** Sorts connections by name, ignoring case. */
    public static void sortEntriesByName(java.util.List<ConnectionProfile> items) {
        if (items == null) return;
        // Sorts in place; null entries and null names compare as "", and equal names keep their
        // order because Collections.sort is stable.
        java.util.Collections.sort(items, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
                a == null || a.getName() == null ? "" : a.getName(), b == null || b.getName() == null ? "" : b.getName()));
    }
}
