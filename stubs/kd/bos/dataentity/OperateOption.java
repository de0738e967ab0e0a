/* Stand-in for the host platform's OperateOption: the options of an operation (the stand-in reads none). */
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
