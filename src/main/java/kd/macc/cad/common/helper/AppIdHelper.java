/*
 * Reads the application id from a form's show parameters and applies it in several ways. It can
 * stamp the id into the model's appnum field, build an appnum filter for queries, default a
 * missing id to "sca", or classify and name the application. getCurAppNum is the shared accessor
 * that isMacc and isSCA go through.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class AppIdHelper {

    /**
     * Writes appnum only when the form is opened in ADDNEW status, so existing records keep the
     * value they were saved with.
     */
    public static void setAppIdWhenAddNew(IFormView view, IDataModel model) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            String appId = formShowParameter.getAppId();
            model.setValue("appnum", appId);
        }
    }

    public static QFilter getAppIdFilter(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // For "sca" the filter is appnum in ("sca", " "), so rows stored with a single-space app
        // number also match. Any other id, including null, becomes a plain equality filter.
        if ("sca".equals(appId)) {
            // 标准成本核算查询数据时，也包括应用号为空的数据
            List<String> appNumListForSca = new ArrayList<>();
            appNumListForSca.add("sca");
            appNumListForSca.add(" ");
            return new QFilter("appnum", QCP.in, appNumListForSca);
        } else {
            return new QFilter("appnum", QCP.equals, appId);
        }
    }

    /**
     * Unlike setAppIdWhenAddNew, this writes appnum whatever the form status is.
     */
    public static void setAppId(IFormView view, IDataModel model) {
        String appId = view.getFormShowParameter().getAppId();
        model.setValue("appnum", appId);
    }

    @SdkDeprecated
    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }

    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // A null or empty id falls back to "sca"; for example, a form opened without an app id
        // yields "sca".
        if (StringUtils.isEmpty(appId)) {
            appId = "sca";
        }
        return appId;
    }

    public static boolean isMacc(IFormView view) {
        String appId = AppIdHelper.getCurAppNum(view);
        // True only for the four ids sca, aca, eca and pct.
        return "sca".equals(appId) || "aca".equals(appId) || "eca".equals(appId) || "pct".equals(appId);
    }

    /**
     * Any id other than "aca" or "eca", including "sca" and unknown ids, maps to the standard cost
     * accounting name. appId must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    public static String getAppName(String appId) {
        String appName;
        switch (appId) {
            case "aca":
                appName = ResManager.loadKDString("实际成本核算", "AppIdHelper_0", "macc-cad-common");
                break;
            case "eca":
                appName = ResManager.loadKDString("服务成本核算", "AppIdHelper_1", "macc-cad-common");
                break;
            default:
                appName = ResManager.loadKDString("标准成本核算", "AppIdHelper_2", "macc-cad-common");
        }
        return appName;
    }

    public static boolean isSCA(IFormView view) {
        return "sca".equals(AppIdHelper.getCurAppNum(view));
    }
}
