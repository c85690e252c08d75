package opds;

import app.config.ConnectionProfile;
import app.config.Protocol;

/**
 * A saved OPDS catalogue: its address (kept as the profile's name, which the saved lists match
 * on), the title the user gave it, the login, the feed title and logo link of its last load, and
 * whether the catalogue list shows it. One line of the saved list holds one catalogue.
 */
public class DictionaryItem extends ConnectionProfile {

    private boolean saveLogin = true;
    private boolean visible = true;
    private String link = "";

    public DictionaryItem() {
        super();
        setProtocol(Protocol.OPDS);
    }

    public DictionaryItem(DictionaryItem src) {
        this();
        copyFrom(src);
    }

    /** A line of the saved catalogue list; null when it is not one. */
    public static DictionaryItem fromLine(String line) {
        if (line == null || line.isEmpty()) return null;
        DictionaryItem item = new DictionaryItem();
        String[] parts = line.split(fieldSeparator, -1);
        if (parts.length < 2 || !ConnectionProfile.loadInto(item, parts[0] + fieldSeparator + parts[1])) return null;
        item.setProtocol(Protocol.OPDS);
        if (parts.length > 2) {
            String[] extra = parts[2].split(itemSeparator, -1);
            if (extra.length > 0) item.feedTitle = extra[0];
            if (extra.length > 1) item.link = extra[1];
            if (extra.length > 2) item.visible = !"0".equals(extra[2]);
            if (extra.length > 3) item.saveLogin = !"0".equals(extra[3]);
        }
        return item.getUrl().isEmpty() ? null : item;
    }

    /** A catalogue for an address alone. */
    public static DictionaryItem fromRecord(String url) {
        if (url == null || url.isEmpty()) return null;
        DictionaryItem item = new DictionaryItem();
        item.setUrl(url);
        return item;
    }

    public void copyFrom(DictionaryItem src) {
        if (src == null) return;
        super.copyFrom(src, true);
        setName(src.getName());
        setDisplayName(src.getDisplayName());
        setCloudAccount(src.getCloudAccount());
        setAccountUser(src.getAccountUser());
        feedTitle = src.feedTitle;
        saveLogin = src.saveLogin;
        visible = src.visible;
        link = src.link;
    }

    /** Takes over what another copy of the same catalogue holds, keeping this one's id. */
    public void update(DictionaryItem src) {
        if (src == null) return;
        String id = getProfileId();
        copyFrom(src);
        setProfileId(id);
    }

    /** The address is kept whole: a catalogue's name is its URL, slashes and all. */
    @Override
    public void setName(String name) { this.name = name == null ? "" : name; }
    public String getUrl() { return getName(); }
    public void setUrl(String url) { setName(url == null ? "" : url.trim()); }
    public String getRootUrl() { return getUrl(); }
    /** The saved lists match catalogues by their address. */
    @Override
    public String getHost() { return getUrl(); }
    /** The saved lists know a catalogue by its address. */
    public String getKey() { return getUrl(); }
    public String getId() { return getProfileId(); }
    public String getTag() { return getTitle(); }
    public Protocol getType() { return getProtocol(); }

    public String getUsername() { return getUserName(); }
    public void setUsername(String user) { setCloudAccount(user == null ? "" : user); }
    public void setPassword(String password) { setAccountUser(password == null ? "" : password); }
    /** Without a login name the catalogue is read anonymously. */
    public boolean getAuthType() { return isAnonymous(); }
    public void setSaveLogin(boolean saveLogin) { this.saveLogin = saveLogin; }
    public boolean isSaveLogin() { return saveLogin; }

    @Override
    public String getTitle() {
        String title = getDisplayName();
        return title.isEmpty() ? (feedTitle.isEmpty() ? getUrl() : feedTitle) : title;
    }
    public void setTitle(String title) { setDisplayName(title == null ? "" : title.trim()); }
    public void setFeedTitle(String feedTitle) { this.feedTitle = feedTitle == null ? "" : feedTitle; }
    /** The row's second line: the feed's own title where it differs, else the address. */
    public String getSummary() {
        return !feedTitle.isEmpty() && !feedTitle.equals(getTitle()) ? feedTitle : getUrl();
    }
    public String getSubtitle() { return getSummary(); }
    /** The name the catalogue's logo is kept under: its id. */
    public String getDirectory() { return getId(); }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link == null ? "" : link; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isChecked() { return visible; }
    public void setChecked(boolean checked) { this.visible = checked; }

    @Override
    public String toString() {
        // The login stays in the line only when the user asked to save it.
        String user = getCloudAccount(), password = getAccountUser();
        if (!saveLogin) { setCloudAccount(""); setAccountUser(""); }
        String line = super.toString();
        setCloudAccount(user);
        setAccountUser(password);
        if (line.endsWith(itemSeparator)) line = line.substring(0, line.length() - 1);
        return line + fieldSeparator + feedTitle + itemSeparator + link + itemSeparator + (visible ? "1" : "0") + itemSeparator + (saveLogin ? "1" : "0");
    }
}
