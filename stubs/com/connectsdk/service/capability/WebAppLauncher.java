// Stand-in for ConnectSDK's com.connectsdk.service.capability.WebAppLauncher (its capability names only).
package com.connectsdk.service.capability;

/**
 * Only capability names; ConnectSDK's launch, join and messaging methods are absent.
 */
public interface WebAppLauncher extends CapabilityMethods {
    String Launch = "WebAppLauncher.Launch";
    String Message_Send = "WebAppLauncher.Message.Send";
    String Message_Receive = "WebAppLauncher.Message.Receive";
    String Message_Send_JSON = "WebAppLauncher.Message.Send.JSON";
    String Message_Receive_JSON = "WebAppLauncher.Message.Receive.JSON";
    String Connect = "WebAppLauncher.Connect";
    String Disconnect = "WebAppLauncher.Disconnect";
    String Join = "WebAppLauncher.Join";
    String Close = "WebAppLauncher.Close";
}
