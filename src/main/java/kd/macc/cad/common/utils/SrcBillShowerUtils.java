/*
 * Opens source bills from a form view in a new main tab. A single id opens that bill's form.
 * Several ids open the bill list, filtered to exactly those ids, and any custom parameters are
 * passed on.
 */
package kd.macc.cad.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 联查来源单据
 */
public class SrcBillShowerUtils {

    /**
     * 联查单据：只有一个id时打开该单据，有多个时打开单据列表并按这些id过滤。均在新页签中打开。
     *
     * @param view 当前界面
     * @param entityNumber 单据实体标识
     * @param pkIds 单据id，为空时不打开
     * @param customParams 传给打开界面的自定义参数，可为空
     */
    public static void showSearchUpBillOrList(IFormView view, String entityNumber, List<?> pkIds,
                                              Map<String, Object> customParams) {
        if (pkIds == null || pkIds.isEmpty()) {
            return;
        }
        FormShowParameter showParameter;
        // Exactly one id goes to a bill form by primary key, and any larger list becomes a list
        // view.
        if (pkIds.size() == 1) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(entityNumber);
            billShowParameter.setPkId(pkIds.get(0));
            showParameter = billShowParameter;
        } else {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(entityNumber);
            // All ids go into one "in" filter on the id field, so the list shows just those bills.
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", pkIds));
            showParameter = listShowParameter;
        }
        // Custom parameters are set only when given; a null map leaves the parameter object as
        // created.
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}
