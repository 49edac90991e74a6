// Stand-in for Cling 2.x org.fourthline.cling.model.action.ActionInvocation (not served): the output
// arguments of a jupnp action call.
package org.fourthline.cling.model.action;

public class ActionInvocation {

    private final org.jupnp.model.action.ActionInvocation<?> invocation;

    public ActionInvocation(org.jupnp.model.action.ActionInvocation<?> invocation) {
        this.invocation = invocation;
    }

    /** The named output argument, or null when the action returned none by that name. */
    public ActionArgumentValue getOutput(String argumentName) {
        org.jupnp.model.action.ActionArgumentValue<?> value = invocation.getOutput(argumentName);
        return value == null ? null : new ActionArgumentValue(value);
    }

    @Override
    public String toString() {
        return invocation.toString();
    }
}
