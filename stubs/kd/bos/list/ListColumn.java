/* Stand-in for the host platform's list column: the field a column of a list shows. */
package kd.bos.list;

public class ListColumn {

    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }
}
