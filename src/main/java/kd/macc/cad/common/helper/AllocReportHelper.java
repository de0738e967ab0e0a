/*
 * Builds an allocation report in memory and then saves it. initReport creates the report,
 * addCheckItem and addCheckDatail fill it, and saveReport writes it last. Check items and details
 * live on the AllocReport object until the save, so callers must register everything before
 * calling saveReport. Saving writes the header and its check-item rows first, then uses the new
 * header id to link each detail record.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;

/**
 * 分配报告：创建、登记检查项和检查明细、保存。
 * <p>
 * 保存到 cad_allocreport（表头，分录 entryentity 每个检查项一行）和 cad_allocreportdetail（每条明细一条）。
 * 注：这两个实体的字段名无法从本库的代码推出（本库只写不读），这里按表头 org、costaccount、period、
 * type、appnum、status，检查项行 checkitem、checkdesc、checkresult，
 * 明细 report、checkitem、costcenter、detail 命名。
 */
public class AllocReportHelper {

    private static final String ALLOC_REPORT = "cad_allocreport";

    private static final String ALLOC_REPORT_DETAIL = "cad_allocreportdetail";

    /**
     * 创建一份报告（未保存），状态为 "1"（无错误）
     *
     * @param orgId 核算组织
     * @param costAccountId 成本账簿
     * @param periodId 期间
     * @param bizId 关联业务id（调用方目前传0，不记录）
     * @param type 报告类型，如 "10"
     * @param appNum 应用编码，如 "aca"
     */
    public static AllocReport initReport(Long orgId, Long costAccountId, Long periodId, Long bizId, String type,
                                         String appNum) {
        AllocReport report = new AllocReport();
        report.setOrgId(orgId);
        report.setCostAccountId(costAccountId);
        report.setPeriodId(periodId);
        report.setType(type);
        report.setAppNum(appNum);
        return report;
    }

    /**
     * 登记检查项；同一编码再次登记时更新说明
     */
    public static void addCheckItem(AllocReport report, String checkItem, String checkDesc) {
        report.getCheckItems().put(checkItem, checkDesc);
    }

    /**
     * 加一条检查明细，报告状态随之变为 "2"（有错误）
     *
     * @param checkItem 检查项编码，可为空（如异常信息）
     * @param costCenterId 成本中心
     * @param detail 明细说明
     */
    public static void addCheckDatail(AllocReport report, String checkItem, Long costCenterId, String detail) {
        // Each detail is stored positionally as {checkItem, costCenterId, detail}. saveReport
        // reads it back by those indexes, so the order must stay in step with saveReport. A single
        // detail is enough to mark the whole report as erroneous.
        report.getDetails().add(new Object[]{checkItem, costCenterId, detail});
        report.setStatus(AllocReport.STATUS_ERROR);
    }

    /**
     * 保存报告及明细，并把生成的报告id记到报告上。每个检查项的结果：该项下有明细为 "2"，否则为 "1"。
     */
    public static void saveReport(AllocReport report) {
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject(ALLOC_REPORT);
        header.set("org", report.getOrgId());
        header.set("costaccount", report.getCostAccountId());
        header.set("period", report.getPeriodId());
        header.set("type", report.getType());
        header.set("appnum", report.getAppNum());
        header.set("status", report.getStatus());

        // Collects every check item that has at least one detail. A null item, such as an
        // exception message, is collected too, but it matches no check-item row.
        Set<String> errorItems = new HashSet<>(16);
        for (Object[] detail : report.getDetails()) {
            errorItems.add((String) detail[0]);
        }
        DynamicObjectCollection itemRows = header.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, String> item : report.getCheckItems().entrySet()) {
            DynamicObject itemRow = itemRows.addNew();
            itemRow.set("checkitem", item.getKey());
            itemRow.set("checkdesc", item.getValue());
            // A check item is marked erroneous only when a detail carries the same code. For
            // example, items A and B with one detail under A give A "2" and B "1".
            itemRow.set("checkresult", errorItems.contains(item.getKey()) ? AllocReport.STATUS_ERROR : AllocReport.STATUS_OK);
        }
        // The header must be saved before the details because its generated primary key is only
        // available after the save, and each detail record points to it.
        SaveServiceHelper.save(new DynamicObject[]{header});
        report.setId((Long) header.getPkValue());

        // With no details, only the header and its check-item rows are written.
        if (report.getDetails().isEmpty()) {
            return;
        }
        List<DynamicObject> details = new ArrayList<>(report.getDetails().size());
        for (Object[] detail : report.getDetails()) {
            DynamicObject detailObj = BusinessDataServiceHelper.newDynamicObject(ALLOC_REPORT_DETAIL);
            detailObj.set("report", report.getId());
            detailObj.set("checkitem", detail[0]);
            detailObj.set("costcenter", detail[1]);
            detailObj.set("detail", detail[2]);
            details.add(detailObj);
        }
        // All detail records are written in a single save call, not one per detail.
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }
}
