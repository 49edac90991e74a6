// Stand-in for Cling 2.x org.fourthline.cling.model.meta.RemoteService (not served): a jupnp remote
// service, handed back to jupnp when a Browse is built on it.
package org.fourthline.cling.model.meta;

public class RemoteService {

    private final org.jupnp.model.meta.RemoteService service;

    public RemoteService(org.jupnp.model.meta.RemoteService service) {
        this.service = service;
    }

    public org.jupnp.model.meta.RemoteService getService() {
        return service;
    }

    @Override
    public String toString() {
        return service.toString();
    }
}
