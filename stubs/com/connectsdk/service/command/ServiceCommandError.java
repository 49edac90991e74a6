// Stand-in for ConnectSDK's com.connectsdk.service.command.ServiceCommandError (a failed device command).
package com.connectsdk.service.command;

/**
 * An unchecked Error holding a command's numeric code, message and payload.
 */
public class ServiceCommandError extends Error {
    private final int code;
    private final Object payload;

    public ServiceCommandError(String message) {
        this(0, message, null);
    }

    public ServiceCommandError(int code, String message, Object payload) {
        super(message);
        this.code = code;
        this.payload = payload;
    }

    public static ServiceCommandError notSupported() {
        return new NotSupportedServiceCommandError();
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }
}
