/*
 * Stand-in for the host platform's BillList: the rows a list shows and the cell values the library
 * sets on them (getCellFieldValue, stand-in only, reads them back).
 */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BillList {

    private final ListSelectedRowCollection rows;
    private final Map<String, Object> cells = new HashMap<>();

    public BillList(ListSelectedRowCollection rows) {
        this.rows = rows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rows;
    }

    public void setCellFieldValue(String field, int rowKey, Object value) {
        cells.put(field + "#" + rowKey, value);
    }

    public Object getCellFieldValue(String field, int rowKey) {
        return cells.get(field + "#" + rowKey);
    }
}
