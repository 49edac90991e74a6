// Stand-in for Cling 2.x org.fourthline.cling.android.AndroidUpnpServiceConfiguration (not served):
// jupnp's default configuration without its Jetty 9 transports (the app runs Jetty 8 itself): HTTP
// requests go through HttpURLConnection and no stream server is opened, as a control point that only
// searches and browses needs none. Descriptors are read with jupnp's SAX binders, as Cling did on Android.
package org.fourthline.cling.android;

import org.fourthline.cling.transport.impl.StreamClientImpl;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.binding.xml.DeviceDescriptorBinder;
import org.jupnp.binding.xml.ServiceDescriptorBinder;
import org.jupnp.binding.xml.UDA10DeviceDescriptorBinderSAXImpl;
import org.jupnp.binding.xml.UDA10ServiceDescriptorBinderSAXImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        // jupnp refuses Android unless told not to check the runtime.
        super(false);
    }

    @Override
    protected DeviceDescriptorBinder createDeviceDescriptorBinderUDA10() {
        return new UDA10DeviceDescriptorBinderSAXImpl();
    }

    @Override
    protected ServiceDescriptorBinder createServiceDescriptorBinderUDA10() {
        return new UDA10ServiceDescriptorBinderSAXImpl();
    }

    @Override
    public StreamClient createStreamClient() {
        return new StreamClientImpl(getSyncProtocolExecutorService());
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return null;
    }
}
