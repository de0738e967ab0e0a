package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReportDetail;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MfgfeeBillImportHelper {

    private static final String ALGO_KEY_CLASS_NAME = MfgfeeBillImportHelper.class.getCanonicalName();
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);
    private static final int idCapacity = 1300;
    private static final String GL = "gl";
    private static final String AP = "ap";
    private static final Integer BATCH_SIZE = 85;

    private static final String FEEIMPSCH_FILEDS ="id,billno,org,costaccount,manuorg,srcbizsys," +
            "accountbook,groupfield,srcfield,srcbill,accountview,accountviews,assgrp,assgrpcondition," +
            "entryentity.costcentertype,costcenter,expenseitemtype,expenseitem," +
            "projectnumbertype,projectnumber,amount,productgroup";

    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList, Map<String, Object> paramMap, String progressId) {

        // The report is taken from paramMap, or created and put there, so that later steps and the
        // config service write to the same report.
        Object paramReport = paramMap.get("report");
        MfgFeeImportReport report = null;
        if (paramReport == null) {
            report = new MfgFeeImportReport();
            paramMap.put("report", report);
        } else {
            report = (MfgFeeImportReport) paramReport;
        }
        String appNum = (String) paramMap.get("appnum");
        refreshProgress(ResManager.loadKDString("制造费用归集开始", "MfgfeeBillImportHelper_44", "macc-cad-common"), 1, 8, false, progressId, report.getId());
        //返回结果
        ExecuteResult result = new ExecuteResult();
        try {
            updateGroupOrgOrCostaccount(orgId, paramMap);
            //立即保存报告
            SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic()});

            //构建成本中心对应生产组织Map
            buildCostCenterManuOrgMap(orgId, paramMap);

            //第一步：查询总账导入方案
            report.logReportDetail(ResManager.loadKDString("查询来源”总账“的导入方案", "MfgfeeBillImportHelper_11", "macc-cad-common"));
            refreshProgress(ResManager.loadKDString("查询来源”总账“的导入方案", "MfgfeeBillImportHelper_11", "macc-cad-common"), 2, 8, false, progressId, report.getId());
            DynamicObjectCollection glCollect = getImpSchIdCollec(orgId, costAccountSet, paramMap, GL);
            //加入方案配置Map
            addToConfig(glCollect, paramMap, report);
            report.logCheckDesc(String.format(ResManager.loadKDString("查询到来源“总账”的导入方案%s条数据。", "MfgfeeBillImportHelper_12", "macc-cad-common"), glCollect == null ? 0 : glCollect.size()));

            //第二步：查询应付的导入方案
            report.logReportDetail(ResManager.loadKDString("查询来源“应付”的导入方案。", "MfgfeeBillImportHelper_13", "macc-cad-common"));
            refreshProgress(ResManager.loadKDString("查询来源“应付”的导入方案。", "MfgfeeBillImportHelper_13", "macc-cad-common"), 3, 8, false, progressId, report.getId());
            DynamicObjectCollection apCollect = getImpSchIdCollec(orgId, costAccountSet, paramMap, AP);

            addToConfig(apCollect, paramMap, report);
            report.logCheckDesc(String.format(ResManager.loadKDString("查询到来源“应付”的导入方案%s条数据。", "MfgfeeBillImportHelper_14", "macc-cad-common"), apCollect == null ? 0 : apCollect.size()));
            //加上币种和本期最后一天
            addCurrency(paramMap, costAccountSet);
            addCurrentPeriodLastDate(paramMap, costAccountSet);
            paramMap.put("currDate", new Date());

            List<DynamicObject> saveBillList = new ArrayList(100); //要保存的成本归集单，包括应付和凭证生成的单据

            //第三步：处理应付导入
            refreshProgress(ResManager.loadKDString("处理应付导入", "MfgfeeBillImportHelper_45", "macc-cad-common"), 4, 8, false, progressId, report.getId());
            if (!CadEmptyUtils.isEmpty(apCollect)) {
                List<DynamicObject> apBillList;
                //应付币种
                report.logReportDetail(ResManager.loadKDString("查询“应付系统”的初始化币种。", "MfgfeeBillImportHelper_15", "macc-cad-common"));
                QFilter qFilter = new QFilter("isfinishinit", "=", true).and("org", "=", orgId);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("ap_init", "standardcurrency.id as currency", qFilter.toArray());
                // Without an initialised AP main currency the whole run stops here, before GL
                // bills are built or anything is saved. The mutex is still released in finally.
                if (dynamicObject == null) {
                    result.setFalseNotification(ResManager.loadKDString("应付主币种未初始化，请检查配置。", "MfgfeeBillImportHelper_1", "macc-cad-common"));
                    CollectReportDetail currentEntry = report.getCurrentEntry();
                    currentEntry.setStatus(CollectStatus.FAILURE.getKey());
                    logger.warn("应付主币种未初始化!,核算组织ID ==>{}", orgId);
                    report.logTipMarkError(ResManager.loadKDString("应付“主币种”未初始化，请检查配置。", "MfgfeeBillImportHelper_16", "macc-cad-common"), "test");
                    return result;
                }
                report.logCheckDesc(ResManager.loadKDString("初始化币种查询成功。", "MfgfeeBillImportHelper_17", "macc-cad-common"));
                QFilter impIdQFilter = new QFilter("id", "in", toArrIds(apCollect));
                DynamicObject[] mfgApFeeImpSachs = BusinessDataServiceHelper.load("sca_mfgfeeimpsch", "id,billno,org,costaccount,manuorg,srcbizsys,accountbook,groupfield,srcfield,srcbill,accountview,accountviews,assgrp,assgrpcondition,entryentity.costcentertype,costcenter,expenseitemtype,expenseitem,projectnumbertype,projectnumber,amount,productgroup", impIdQFilter.toArray(), "level asc");

                //方案的核算体系币种与应付主币种不一致时进行标记
                for (DynamicObject feeImpSach : mfgApFeeImpSachs) {
                    Long costAccountId = feeImpSach.getLong("costaccount.id");
                    // The "currency<costAccountId>" entries come from addCurrency, so that call
                    // must stay before this loop. A cost account without an entry gives null here,
                    // and the unboxing throws into the catch block.
                    Long feeCurrency = (Long) paramMap.get("currency" + costAccountId);
                    Long initCurrency = dynamicObject.getLong("currency");
                    // Compares the long values rather than the Long objects, which could be
                    // different instances holding the same number.
                    if (feeCurrency.longValue() != initCurrency.longValue()) {

                        long id = feeImpSach.getLong("id");
                        // Key example: scheme id 1001 gives "1001@rate" = true. It marks schemes
                        // whose cost-account currency differs from the AP main currency.
                        paramMap.put(id + "@rate", true); //币种不一致，进行标志
                        logger.info("应付单ID ==>{}对应的币种与应付主币种不一致", id);
                    }
                }

                //非检查操作时删除本期已生成的应付单据
                if (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))) {

                    report.logReportDetail(ResManager.loadKDString("删除暂估及财务应付本期单据", "MfgfeeBillImportHelper_18", "macc-cad-common"));
                    int delNum = deleteApBill(orgId, costAccountSet, paramMap.get("appnum"), paramMap);
                    report.logCheckDesc(String.format(ResManager.loadKDString("删除暂估及财务应付本期单据%s条。", "MfgfeeBillImportHelper_19", "macc-cad-common"), delNum));
                }

                //根据应付导入方案生成归集单
                apBillList = buildApBills(orgId, costAccountSet, costCenterIdList, mfgApFeeImpSachs, paramMap);
                saveBillList.addAll(apBillList);
            }

            //第四步：处理凭证导入
            refreshProgress(ResManager.loadKDString("处理凭证导入", "MfgfeeBillImportHelper_46", "macc-cad-common"), 5, 8, false, progressId, report.getId());
            if (!CadEmptyUtils.isEmpty(glCollect)) {
                saveBillList.addAll(buildGlBills(orgId, costAccountSet, costCenterIdList, glCollect, paramMap));
            }

            // This must stay the exact negation of the condition guarding deleteApBill above.
            boolean isCheck = paramMap.get("operation") != null && "check".equals(paramMap.get("operation"));
            int successQty = 0;
            String isCollConfig = "";
            //第五步：处理成本归集配置方案导入
            refreshProgress(ResManager.loadKDString("处理成本归集配置方案导入", "MfgfeeBillImportHelper_47", "macc-cad-common"), 6, 8, false, progressId, report.getId());

            //删除的归集单数量
            int deleteMfgBillSize = 0;
            //偏差错误标志
            boolean diffError = false;
            //偏差错误提示信息
            String diffErrorTip = "";

            //是否集团组织
            boolean isGroupOrg = paramMap.get("isGroupOrg") != null ? (boolean) paramMap.get("isGroupOrg") : false;
            if (!isCheck) {
                //保存导入生成的制造费用数据
                if (!CadEmptyUtils.isEmpty(saveBillList)) {

                    // Bill numbers are injected once for the AP and GL bills together, before
                    // updateGroupAccount and the save.
                    CodeRuleServiceHelper.injectNumbers("cad_mfgfeebill", saveBillList);
                    report.logReportDetail(ResManager.loadKDString("保存导入方案创建的归集单", "MfgfeeBillImportHelper_61", "macc-cad-common"));
                    refreshProgress(ResManager.loadKDString("保存导入的归集单。", "MfgfeeBillImportHelper_23", "macc-cad-common"), 7, 8, false, progressId, report.getId());
                    updateGroupAccount(paramMap, saveBillList);
                    SaveServiceHelper.save(saveBillList.toArray(new DynamicObject[0]));
                    report.logCheckDesc(String.format(ResManager.loadKDString("%s张归集单保存成功。", "MfgfeeBillImportHelper_24", "macc-cad-common"), saveBillList.size()));
                }
                List<Long> importCostCenterIds = new ArrayList<>();
                // Ids are parsed from their string form. A non-numeric entry throws
                // NumberFormatException, which the catch block reports.
                costCenterIdList.forEach(p ->  importCostCenterIds.add(Long.parseLong(p.toString())));
                paramMap.put("collectReport",report);
                // The target entity is "pct_mfgfee" when appnum is "pct", otherwise
                // "cad_mfgfeebill".
                Map<String, String> resultInfo = (Map)DispatchServiceHelper.invokeBizService("macc", "cad", "mfgFeeService", "importMfgBills", new Object[]{orgId, costAccountSet, importCostCenterIds, "pct".equals(appNum)?"pct_mfgfee":"cad_mfgfeebill", paramMap});
                // Missing counts count as 0. isCollConfig defaults to a single space, so the
                // "false" test below matches only an explicit "false" from the service.
                successQty = StringUtils.isEmpty(resultInfo.get("successQty")) ? 0 : Integer.parseInt(resultInfo.get("successQty"));
                deleteMfgBillSize = StringUtils.isEmpty(resultInfo.get("deleteQty")) ? 0 : Integer.parseInt(resultInfo.get("deleteQty"));
                isCollConfig = StringUtils.isEmpty(resultInfo.get("isCollConfig")) ? " " : String.valueOf(resultInfo.get("isCollConfig"));
                // A "confirm" type from the service means a deviation the user must confirm. "msg"
                // carries its text.
                diffError = resultInfo.get("type") != null && resultInfo.get("type").equals("confirm");
                diffErrorTip = resultInfo.get("msg") == null ? "" : String.valueOf(resultInfo.get("msg"));
                report.logReportDetail(ResManager.loadKDString("调用成本归集配置方案归集制造费用完成。", "MfgfeeBillImportHelper_62", "macc-cad-common"));
                report.logCheckDesc(String.format(ResManager.loadKDString("成本归集配置方案归集“%s”条数据。", "MfgfeeBillImportHelper_65", "macc-cad-common"), successQty));
            }


            // Only reachable after a real import, since diffError stays false in check mode. The
            // confirmation text is returned under the "confirm" key and nothing further is
            // reported.
            if (diffError) {
                result.setSuccess(false);
                Map<String, String> falseInfo = new HashMap<>(2);
                falseInfo.put("confirm", diffErrorTip);
                result.setFalseInfo(falseInfo);
                return result;
            }

            // True when collection bills already exist for this org as group org in any of the
            // cost accounts.
            QFilter filter = new QFilter("grporg", "=", orgId);
            filter.and("grpcostacccount", "in", costAccountSet);
            boolean cropExists = QueryServiceHelper.exists("cad_mfgfeebill", filter.toArray());

            // In check mode isCollConfig stays "", so this "nothing configured" exit never fires
            // for a check run.
            if (CadEmptyUtils.isEmpty(glCollect) && CadEmptyUtils.isEmpty(apCollect) && successQty == 0 && "false".equals(isCollConfig) && !isGroupOrg && !cropExists) {
                if ("pct".equals(appNum)) {
                    report.logTip(ResManager.loadKDString("无可用的成本归集配置单。", "MfgfeeBillImportHelper_63", "macc-cad-common"), ResManager.loadKDString("无可用的成本归集配置单。", "MfgfeeBillImportHelper_63", "macc-cad-common"));
                    result.setFalseNotification(ResManager.loadKDString("无可用的成本归集配置单。", "MfgfeeBillImportHelper_63", "macc-cad-common"));
                } else {
                    report.logTip(ResManager.loadKDString("没有已审核的实际费用导入方案或无可用的成本归集配置单。", "MfgfeeBillImportHelper_22", "macc-cad-common"), ResManager.loadKDString("没有已审核的实际费用导入方案或无可用的成本归集配置单。", "MfgfeeBillImportHelper_22", "macc-cad-common"));
                    result.setFalseNotification(ResManager.loadKDString("没有已审核的实际费用导入方案或无可用的成本归集配置单。", "MfgfeeBillImportHelper_22", "macc-cad-common"));
                }
                return result;
            }
            if (paramMap.get("deleteMfgBillIds") != null) {
                // paramMap's "deleteMfgBillIds" is read as an Integer count and added to the count
                // returned by the service.
                deleteMfgBillSize += (Integer) paramMap.get("deleteMfgBillIds");
            }
            //检查操作时只返回待保存的归集单
            if (isCheck) {
                // A check run returns the built but unsaved bills through "checkResult". No bills
                // are saved or deleted in this mode.
                paramMap.put("checkResult", saveBillList);
                return result;
            } else {
                if (paramMap.get("noCostObjectPom") != null && paramMap.get("mftOrderInfoMap") != null) {
                    Set<Long> noCostObjectPomSet = (Set) paramMap.get("noCostObjectPom");
                    Map<Long, String> mftOrderInfoMap = (Map) paramMap.get("mftOrderInfoMap");
                    StringBuilder sb = new StringBuilder();
                    for (Long pomId : noCostObjectPomSet) {
                        String pomInfo = mftOrderInfoMap.get(pomId);
                        if (!CadEmptyUtils.isEmpty(pomInfo)) {
                            sb.append(pomInfo).append("，");
                        }
                    }
                    // Drops the trailing full-width comma, e.g. "A，B，" becomes "A，B".
                    String tipMsg = CadEmptyUtils.isEmpty(sb.toString()) ? "" : sb.substring(0, sb.length() - 1);
                    if (deleteMfgBillSize > 0) {
                        report.logTipMarkError(ResManager.loadKDString("错误信息", "MfgfeeBillImportHelper_49", "macc-cad-common"), String.format(ResManager.loadKDString("数据导入完毕：删除%1$s条凭证不存在的数据；委外工单“%2$s”未生成成本核算对象，请检查是否需要生成成本核算对象。", "MfgfeeBillImportHelper_50", "macc-cad-common"), deleteMfgBillSize, tipMsg));
                        result.setFalseNotification(String.format(ResManager.loadKDString("数据导入完毕：删除%1$s条凭证不存在的数据；委外工单“%2$s”未生成成本核算对象，请检查是否需要生成成本核算对象。", "MfgfeeBillImportHelper_50", "macc-cad-common"), deleteMfgBillSize, tipMsg));
                    } else {
                        report.logTipMarkError(ResManager.loadKDString("错误信息", "MfgfeeBillImportHelper_49", "macc-cad-common"), String.format(ResManager.loadKDString("数据导入完毕，委外工单“%s”未生成成本核算对象，请检查是否需要生成成本核算对象。", "MfgfeeBillImportHelper_10", "macc-cad-common"), tipMsg));
                        result.setFalseNotification(String.format(ResManager.loadKDString("数据导入完毕，委外工单“%s”未生成成本核算对象，请检查是否需要生成成本核算对象。", "MfgfeeBillImportHelper_10", "macc-cad-common"), tipMsg));
                    }
                } else if (isGroupOrg && cropExists) {
                    result.setSuccessNotificatio(String.format(ResManager.loadKDString("导入成功。", "MfgfeeBillImportHelper_64", "macc-cad-common"), saveBillList.size() + successQty, deleteMfgBillSize));
                } else if (CadEmptyUtils.isEmpty(saveBillList) && successQty == 0 && deleteMfgBillSize == 0) {
                    // The four "\n" arguments put each checklist item on its own line.
                    result.setFalseNotification(String.format(ResManager.loadKDString("没有符合条件的导入数据。请检查：%1$s 1、来源单据已经全部导入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，导入所选成本中心在数据规则的范围内。", "MfgfeeBillImportHelper_8", "macc-cad-common"), "\n", "\n", "\n", "\n"));
                } else if (deleteMfgBillSize > 0) {
                    result.setSuccessNotificatio(String.format(ResManager.loadKDString("成功导入%1$s条数据，并删除%2$s条凭证不存在的数据。", "MfgfeeBillImportHelper_51", "macc-cad-common"), saveBillList.size() + successQty, deleteMfgBillSize));
                } else {
                    result.setSuccessNotificatio(String.format(ResManager.loadKDString("成功导入%s条数据。", "MfgfeeBillImportHelper_9", "macc-cad-common"), saveBillList.size() + successQty));
                }

                // The success count is the bills saved here plus those imported by the
                // collection-config service, e.g. 3 + 5 = 8.
                result.setSuccessQty(saveBillList.size() + successQty);
                return result;
            }


        } catch (Exception e) {
            logger.error("制造费用归集报错{}", e.getMessage());
            String errorMsg = "";
            // The message is matched against the localized text, so the validation case is only
            // recognised when the exception uses the same resource string.
            if (e.getMessage() != null && e.getMessage().contains(ResManager.loadKDString("数据校验发现错误", "MfgfeeBillImportHelper_68", "macc-cad-common"))) {
                errorMsg = ResManager.loadKDString("数据校验发现错误", "MfgfeeBillImportHelper_68", "macc-cad-common");
            } else {
                errorMsg = ResManager.loadKDString("内部系统错误", "MfgfeeBillImportHelper_52", "macc-cad-common");
            }
            report.logError(e, errorMsg);
            result.setFalseNotification(ResManager.loadKDString("归集存在异常，请查看归集报告。", "MfgfeeBillImportHelper_53", "macc-cad-common"));
            return result;
        } finally {
            // 释放核算体系互斥锁
            for (Long costAccountId : costAccountSet) {
                // This method never takes these locks. The caller must hold an X mutex named
                // "mfgFeeImport" for each cost account, keyed as id + "mfgFeeImport", e.g.
                // "1001mfgFeeImport". All of them are released whatever the outcome.
                SimpleMutexHelper.releaseXMutex("mfgFeeImport", costAccountId + "mfgFeeImport");
            }
            if (report != null && !CadEmptyUtils.isEmpty(report.getId())) {
                DynamicObject mfgFeeReport = BusinessDataServiceHelper.loadSingle(report.getId(), "cad_mfgfee_report");
                // The error field is copied onto the reloaded record before the report's other
                // data is transferred onto it.
                mfgFeeReport.set("error", report.getError());
                SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic(mfgFeeReport)});
                if (!CadEmptyUtils.isEmpty(report.getId())) {
                    result.setReportId(report.getId());
                }
            }

            // Runs after every return, including failures and the early exits above.
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "MfgfeeBillImportHelper_54", "macc-cad-common"),
                    -1, 0, false, progressId, report.getId());
        }
    }
}
