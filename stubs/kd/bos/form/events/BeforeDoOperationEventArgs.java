/* Stand-in for the host platform's BeforeDoOperationEventArgs: the list rows an operation runs on. */
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs {

    private final ListSelectedRowCollection selected;

    public BeforeDoOperationEventArgs(ListSelectedRowCollection selected) {
        this.selected = selected;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return selected;
    }
}
