/* Stand-in for the host platform's CloseCallBack: the action that a closing form reports back to. */
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
