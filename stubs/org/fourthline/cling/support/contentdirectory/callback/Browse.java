// Stand-in for Cling 2.x org.fourthline.cling.support.contentdirectory.callback.Browse (not served):
// a ContentDirectory Browse call made by jupnp-support's Browse; its results, status and failures
// are handed on to this callback's methods.
package org.fourthline.cling.support.contentdirectory.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;

/**
 * Unlike Cling's Browse, which is itself an ActionCallback handed to a control point's execute,
 * this class is not one; run the object from getActionCallback instead.
 */
public abstract class Browse {

    public enum Status {
        NO_CONTENT("No Content"),
        LOADING("Loading..."),
        OK("OK");

        private final String defaultMessage;

        Status(String defaultMessage) {
            this.defaultMessage = defaultMessage;
        }

        public String getDefaultMessage() {
            return defaultMessage;
        }
    }

    private final org.jupnp.support.contentdirectory.callback.Browse callback;

    /**
     * @param maxResults null asks for jupnp's default page size.
     */
    public Browse(RemoteService service, String objectID, BrowseFlag flag, String filter, long firstResult, Long maxResults) {
        callback = new org.jupnp.support.contentdirectory.callback.Browse(service.getService(), objectID,
                flag.getFlag(), filter, firstResult, maxResults) {
            @Override
            public void received(org.jupnp.model.action.ActionInvocation<?> invocation, org.jupnp.support.model.DIDLContent didl) {
                Browse.this.received(new ActionInvocation(invocation), new DIDLContent(didl));
            }

            @Override
            public void updateStatus(org.jupnp.support.contentdirectory.callback.Browse.Status status) {
                Browse.this.updateStatus(org.fourthline.cling.support.contentdirectory.callback.Browse.Status.valueOf(status.name()));
            }

            @Override
            public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
                Browse.this.failure(new ActionInvocation(invocation),
                        operation == null ? null : new UpnpResponse(operation), defaultMsg);
            }
        };
    }

    /** The jupnp callback a ControlPoint runs. */
    public org.jupnp.controlpoint.ActionCallback getActionCallback() {
        return callback;
    }

    public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

    public abstract void updateStatus(Status status);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
