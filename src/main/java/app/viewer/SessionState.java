package app.viewer;

/** The session state the settings object keeps; nothing reads it yet. */
class SessionState {
}
