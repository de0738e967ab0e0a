/* Stand-in for the host platform's BeforeCreateListColumnsArgs: the columns a list is about to create. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs {

    private final List<ListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<ListColumn> listColumns) {
        this.listColumns = new ArrayList<>(listColumns);
    }

    public List<ListColumn> getListColumns() {
        return listColumns;
    }
}
