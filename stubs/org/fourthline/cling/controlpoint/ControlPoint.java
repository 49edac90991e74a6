// Stand-in for Cling 2.x org.fourthline.cling.controlpoint.ControlPoint (not served): hands searches
// and Browse calls on to a jupnp control point.
package org.fourthline.cling.controlpoint;

import java.util.concurrent.Future;

import org.fourthline.cling.support.contentdirectory.callback.Browse;

public class ControlPoint {

    private final org.jupnp.controlpoint.ControlPoint controlPoint;

    public ControlPoint(org.jupnp.controlpoint.ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    /** Multicasts an M-SEARCH for all devices; answers reach the registry listeners. */
    public void search() {
        controlPoint.search();
    }

    public Future execute(Browse callback) {
        return controlPoint.execute(callback.getActionCallback());
    }
}
