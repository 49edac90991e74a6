// Stand-in for Cling 2.x org.fourthline.cling.model.message.UpnpResponse (not served): the HTTP
// status of a failed jupnp action call.
package org.fourthline.cling.model.message;

public class UpnpResponse {

    private final org.jupnp.model.message.UpnpResponse response;

    public UpnpResponse(org.jupnp.model.message.UpnpResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return response.toString();
    }
}
