package com.garvelin.cast.dcasu.stream;

import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** Each test: a local origin of web streams, and the app with a stand-in device of one kind connected. */
public abstract class WebStreamCase {
    private final DeviceType kind;
    private final String deviceName;
    HlsOrigin origin;
    Casting casting;

    WebStreamCase(DeviceType kind, String deviceName) {
        this.kind = kind;
        this.deviceName = deviceName;
    }

    @BeforeClass
    public static void offline() {
        Casting.beforeClass();
    }

    @AfterClass
    public static void leave() throws Exception {
        Casting.afterClass();
    }

    @Before
    public void setUp() throws Exception {
        origin = new HlsOrigin();
        casting = new Casting(kind, deviceName);
    }

    @After
    public void tearDown() {
        origin.close();
    }
}
