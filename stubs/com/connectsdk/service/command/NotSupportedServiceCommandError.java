// Stand-in for ConnectSDK's com.connectsdk.service.command.NotSupportedServiceCommandError (command the device lacks).
package com.connectsdk.service.command;

public class NotSupportedServiceCommandError extends ServiceCommandError {
    public NotSupportedServiceCommandError() {
        super(503, "not supported", null);
    }
}
