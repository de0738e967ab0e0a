/* Stand-in for the host platform's BillEntity: the root entity of a bill, naming its bill-type parameter form. */
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
    private final String billTypePara;

    public BillEntity(String billTypePara) {
        this.billTypePara = billTypePara;
    }

    public String getBillTypePara() {
        return billTypePara;
    }
}
