// Stand-in for Cling 2.x org.fourthline.cling.android.AndroidUpnpService (not served on Maven):
// the binder AndroidUpnpServiceImpl hands out; its registry and control point are jupnp's, wrapped.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
