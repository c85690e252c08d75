package app.ftp;

import app.reader.settings.MessageCode;

/**
 * The states a remote connection reports to its handler; each is sent as the message whose code
 * it carries.
 */
public enum ConnectResult {
    PREPARE_OK(MessageCode.MSG_WAIT_CONNECT),
    CONNECT_OK(MessageCode.MSG_CONNECT_OK),
    CONNECT_ERROR(MessageCode.MSG_CONNECT_ERROR),
    DEVICE_UPDATE(MessageCode.MSG_DEVICE_UPDATE);

    private final MessageCode message;

    ConnectResult(MessageCode message) {
        this.message = message;
    }

    public int getCode() {
        return message.getCode();
    }
}
