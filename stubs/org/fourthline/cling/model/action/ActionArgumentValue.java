// Stand-in for Cling 2.x org.fourthline.cling.model.action.ActionArgumentValue (not served): one
// argument value of a jupnp action call.
package org.fourthline.cling.model.action;

public class ActionArgumentValue {

    private final org.jupnp.model.action.ActionArgumentValue<?> value;

    public ActionArgumentValue(org.jupnp.model.action.ActionArgumentValue<?> value) {
        this.value = value;
    }

    public Object getValue() {
        return value.getValue();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
