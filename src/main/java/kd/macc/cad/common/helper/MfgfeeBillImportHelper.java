/*
 * Imports manufacturing fee bills for one accounting org and its cost accounts from payables and
 * general-ledger vouchers, then calls the dispatched mfgFeeService for config-based import.
 * importMfgFeeBillBySys saves a report, loads audited import schemes, seeds paramMap, builds AP
 * bills (queryApData, queryCostObject, billBuild, createSaveBill) and GL bills (getVoucher,
 * toMfgFeeBill, generateGroupBill), and saves them unless the operation is "check". The helpers
 * share state through paramMap string keys, such as cost account id to period id, period id to
 * date range, and "currency"+costAccountId. For that reason addCurrency and
 * addCurrentPeriodLastDate must run before every builder. The finally block releases the
 * per-cost-account mutexes and stores the final report.
 */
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
import com.google.common.collect.Lists;
import java.util.HashSet;
import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.utils.CadBgParamUtils;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import kd.bos.algo.Row;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.enums.SrcBillEnum;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import java.util.Arrays;
import com.alibaba.fastjson.JSON;
import java.util.Collections;
import java.util.LinkedHashMap;
import kd.macc.cad.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.cad.common.dto.MfgFeeReportConfig;

/**
 * Builds manufacturing fee bills from payable estimate and finance payable detail, passing shared
 * state through string keys in paramMap.
 * <p>
 * Deprecated SDK helper that reads audited payables bills for manufacturing fee import and
 * resolves the cost objects their source order lines point to.
 */
@SdkDeprecated
@SuppressWarnings({"unchecked", "rawtypes"})
public class MfgfeeBillImportHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);
    // Same value as the fallback capacity that the code below passes for the "mfg_entry_capacity"
    // parameter and for the convenience overloads.
    private static final int idCapacity = 1300;
    // Source business system numbers compared with srcbizsys.number in getImpSchIdCollec to split
    // the GL import schemes from the AP import schemes.
    private static final String GL = "gl";
    private static final String AP = "ap";

    // Comma-separated field list of sca_mfgfeeimpsch, covering the scheme header and its
    // entryentity columns (cost center, expense item, project, amount and product group). The load
    // calls below spell out the same list inline.
    private static final String FEEIMPSCH_FILEDS ="id,billno,org,costaccount,manuorg,srcbizsys," +
            "accountbook,groupfield,srcfield,srcbill,accountview,accountviews,assgrp,assgrpcondition," +
            "entryentity.costcentertype,costcenter,expenseitemtype,expenseitem," +
            "projectnumbertype,projectnumber,amount,productgroup";

    // Runs the whole import and reports the outcome through the ExecuteResult notification text.
    // paramMap must already map each cost account id string to its current period id. It may also
    // carry "report", "appnum", "operation", "manuorg", "isGroupOrg" and "eliminPriceList". The
    // method returns early with a false notification in three cases: the AP base currency is not
    // initialised, the dispatched service asks for a deviation confirmation, or nothing is
    // configured at all. Exceptions are logged into the report and do not propagate.
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList, Map<String, Object> paramMap, String progressId) {

        // A report supplied by the caller is reused. Otherwise a new one is created and stored
        // back under "report", because buildApBills and buildGlBills read it from that key and not
        // from a parameter.
        Object paramReport = paramMap.get("report");
        MfgFeeImportReport report = null;
        if (paramReport == null) {
            report = new MfgFeeImportReport();
            paramMap.put("report", report);
        } else {
            report = (MfgFeeImportReport) paramReport;
        }
        // The app number decides the target entity handed to the dispatched service ("pct_mfgfee"
        // for "pct") and which "nothing configured" message is shown.
        String appNum = (String) paramMap.get("appnum");
        // Step 1 of 8. Later calls set steps 2 to 7 directly, without isAddNum. The call in the
        // finally block passes -1 so that completion jumps to the total.
        refreshProgress(ResManager.loadKDString("制造费用归集开始", "MfgfeeBillImportHelper_44", "macc-cad-common"), 1, 8, false, progressId, report.getId());
        //返回结果
        ExecuteResult result = new ExecuteResult();
        try {
            // Group and legal-entity cost accounting is resolved first. That way
            // "groupOrCropCostAccountMap" is in place before updateGroupAccount stamps the built
            // bills just before they are saved.
            updateGroupOrgOrCostaccount(orgId, paramMap);
            //立即保存报告
            DynamicObject savedReport = report.transfer2Dynamic();
            SaveServiceHelper.save(new DynamicObject[]{savedReport});
            report.setId((Long) savedReport.getPkValue());

            //构建成本中心对应生产组织Map
            buildCostCenterManuOrgMap(orgId, paramMap);

            //第一步：查询总账导入方案
            report.logReportDetail(ResManager.loadKDString("查询来源”总账“的导入方案", "MfgfeeBillImportHelper_11", "macc-cad-common"));
            refreshProgress(ResManager.loadKDString("查询来源”总账“的导入方案", "MfgfeeBillImportHelper_11", "macc-cad-common"), 2, 8, false, progressId, report.getId());
            // GL schemes are fetched first but processed after AP. Both collections are tested
            // again near the end to decide whether the run counts as unconfigured.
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
            // One timestamp for the whole run. It becomes createtime and modifytime on every new
            // bill, so all bills of one run share it.
            paramMap.put("currDate", new Date());

            List<DynamicObject> saveBillList = new ArrayList(100); //要保存的成本归集单，包括应付和凭证生成的单据

            //第三步：处理应付导入
            refreshProgress(ResManager.loadKDString("处理应付导入", "MfgfeeBillImportHelper_45", "macc-cad-common"), 4, 8, false, progressId, report.getId());
            if (!CadEmptyUtils.isEmpty(apCollect)) {
                List<DynamicObject> apBillList;
                //应付币种
                report.logReportDetail(ResManager.loadKDString("查询“应付系统”的初始化币种。", "MfgfeeBillImportHelper_15", "macc-cad-common"));
                // Looks up the AP module's initialised base currency for this org. Without it AP
                // amounts cannot be compared with the cost account currency, so the current report
                // entry is marked as failed and the run stops.
                QFilter qFilter = new QFilter("isfinishinit", "=", true).and("org", "=", orgId);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("ap_init", "standardcurrency.id as currency", qFilter.toArray());
                if (dynamicObject == null) {
                    result.setFalseNotification(ResManager.loadKDString("应付主币种未初始化，请检查配置。", "MfgfeeBillImportHelper_1", "macc-cad-common"));
                    CollectReportDetail currentEntry = report.getCurrentEntry();
                    currentEntry.setStatus(CollectStatus.FAILURE.getKey());
                    logger.warn("应付主币种未初始化!,核算组织ID ==>{}", orgId);
                    report.logTipMarkError(ResManager.loadKDString("应付“主币种”未初始化，请检查配置。", "MfgfeeBillImportHelper_16", "macc-cad-common"), "test");
                    return result;
                }
                report.logCheckDesc(ResManager.loadKDString("初始化币种查询成功。", "MfgfeeBillImportHelper_17", "macc-cad-common"));
                // Full schemes are loaded by id in level order with their entry rows. The AP path
                // needs the cost account, source bill type, production org and the first entry
                // row's expense item and product group.
                QFilter impIdQFilter = new QFilter("id", "in", toArrIds(apCollect));
                DynamicObject[] mfgApFeeImpSachs = BusinessDataServiceHelper.load("sca_mfgfeeimpsch", "id,billno,org,costaccount,manuorg,srcbizsys,accountbook,groupfield,srcfield,srcbill,accountview,accountviews,assgrp,assgrpcondition,entryentity.costcentertype,costcenter,expenseitemtype,expenseitem,projectnumbertype,projectnumber,amount,productgroup", impIdQFilter.toArray(), "level asc");

                //方案的核算体系币种与应付主币种不一致时进行标记
                for (DynamicObject feeImpSach : mfgApFeeImpSachs) {
                    // A scheme is marked with "<schemeId>@rate" when its cost account currency
                    // differs from the AP base currency. getBeforeBusAmount and createSaveBill
                    // then convert each row by exchange rate instead of adding it as is. Example:
                    // cost account currency 1 and AP base currency 2 give scheme 77 the key
                    // "77@rate" = true.
                    Long costAccountId = feeImpSach.getLong("costaccount.id");
                    Long feeCurrency = (Long) paramMap.get("currency" + costAccountId);
                    Long initCurrency = dynamicObject.getLong("currency");
                    if (feeCurrency.longValue() != initCurrency.longValue()) {

                        long id = feeImpSach.getLong("id");
                        paramMap.put(id + "@rate", true); //币种不一致，进行标志
                        logger.info("应付单ID ==>{}对应的币种与应付主币种不一致", id);
                    }
                }

                //非检查操作时删除本期已生成的应付单据
                if (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation"))) {

                    report.logReportDetail(ResManager.loadKDString("删除暂估及财务应付本期单据", "MfgfeeBillImportHelper_18", "macc-cad-common"));
                    // Only the AP bills of the selected cost centers are deleted, as only those are rebuilt.
                    paramMap.putIfAbsent("costCenterIdList", costCenterIdList.stream().map(p -> Long.parseLong(p.toString())).collect(Collectors.toList()));
                    // Runs only outside check mode. It returns how many AP_BUS and AP_FI bills of
                    // the current period were deleted, so that the rebuild does not duplicate
                    // them, and that count goes into the report.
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
                // GL bills are added after the AP bills. buildGlBills may itself delete voucher
                // bills that are out of date, and it leaves their count under "deleteMfgBillIds".
                saveBillList.addAll(buildGlBills(orgId, costAccountSet, costCenterIdList, glCollect, paramMap));
            }

            // Only the literal operation "check" turns on check mode. In that mode nothing is
            // numbered, saved or dispatched, and the built bills are handed back under
            // "checkResult".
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

                    // Bill numbers come from the coding rule for cad_mfgfeebill and are injected
                    // into AP and GL bills alike before the save.
                    CodeRuleServiceHelper.injectNumbers("cad_mfgfeebill", saveBillList);
                    report.logReportDetail(ResManager.loadKDString("保存导入方案创建的归集单", "MfgfeeBillImportHelper_61", "macc-cad-common"));
                    refreshProgress(ResManager.loadKDString("保存导入的归集单。", "MfgfeeBillImportHelper_23", "macc-cad-common"), 7, 8, false, progressId, report.getId());
                    // Group or legal-entity cost account fields must be set before the save, or
                    // they would not be persisted with the bills.
                    updateGroupAccount(paramMap, saveBillList);
                    SaveServiceHelper.save(saveBillList.toArray(new DynamicObject[0]));
                    report.logCheckDesc(String.format(ResManager.loadKDString("%s张归集单保存成功。", "MfgfeeBillImportHelper_24", "macc-cad-common"), saveBillList.size()));
                }
                // The dispatched service takes Long ids, while the incoming list may hold strings
                // or numbers, so each element is parsed from its text.
                List<Long> importCostCenterIds = new ArrayList<>();
                costCenterIdList.forEach(p ->  importCostCenterIds.add(Long.parseLong(p.toString())));
                paramMap.put("collectReport",report);
                // Hands the collection-config import to mfgFeeService.importMfgBills with the org,
                // cost accounts, cost centers, target entity and paramMap. The report is stored
                // under "collectReport" first so the service can log into it. The reply is a
                // string map, and a missing count is read as 0.
                Map<String, String> resultInfo = (Map)DispatchServiceHelper.invokeBizService("macc", "cad", "mfgFeeService", "importMfgBills", new Object[]{orgId, costAccountSet, importCostCenterIds, "pct".equals(appNum)?"pct_mfgfee":"cad_mfgfeebill", paramMap});
                successQty = StringUtils.isEmpty(resultInfo.get("successQty")) ? 0 : Integer.parseInt(resultInfo.get("successQty"));
                deleteMfgBillSize = StringUtils.isEmpty(resultInfo.get("deleteQty")) ? 0 : Integer.parseInt(resultInfo.get("deleteQty"));
                // A missing flag becomes a single space. Only an explicit "false" from the service
                // counts as "no config" in the unconfigured check further down.
                isCollConfig = StringUtils.isEmpty(resultInfo.get("isCollConfig")) ? " " : String.valueOf(resultInfo.get("isCollConfig"));
                // A reply of type "confirm" means a deviation the user must confirm. It is passed
                // back as falseInfo keyed "confirm" with the service message.
                diffError = resultInfo.get("type") != null && resultInfo.get("type").equals("confirm");
                diffErrorTip = resultInfo.get("msg") == null ? "" : String.valueOf(resultInfo.get("msg"));
                report.logReportDetail(ResManager.loadKDString("调用成本归集配置方案归集制造费用完成。", "MfgfeeBillImportHelper_62", "macc-cad-common"));
                report.logCheckDesc(String.format(ResManager.loadKDString("成本归集配置方案归集“%s”条数据。", "MfgfeeBillImportHelper_65", "macc-cad-common"), successQty));
            }


            // Checked before every other outcome, so a deviation confirmation takes precedence
            // over counts and "nothing configured" messages.
            if (diffError) {
                result.setSuccess(false);
                Map<String, String> falseInfo = new HashMap<>(2);
                falseInfo.put("confirm", diffErrorTip);
                result.setFalseInfo(falseInfo);
                return result;
            }

            // Detects existing bills that carry this org as group org for any selected cost
            // account. A group org with such bills is later treated as successful even when
            // nothing new was imported.
            QFilter filter = new QFilter("grporg", "=", orgId);
            filter.and("grpcostacccount", "in", costAccountSet);
            boolean cropExists = QueryServiceHelper.exists("cad_mfgfeebill", filter.toArray());

            // The run is reported as unconfigured only when all of these hold: neither scheme type
            // exists, the service imported nothing and explicitly reported no config, the org is
            // not a group org, and no group bills exist.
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
            // Adds the number of voucher bills deleted by buildGlBills to the deletion count
            // returned by the dispatched service.
            if (paramMap.get("deleteMfgBillIds") != null) {
                deleteMfgBillSize += (Integer) paramMap.get("deleteMfgBillIds");
            }
            //检查操作时只返回待保存的归集单
            if (isCheck) {
                // Check mode returns only the bills built here, unsaved and unnumbered. Because
                // the dispatched service is not called, successQty stays 0 in this mode.
                paramMap.put("checkResult", saveBillList);
                return result;
            } else {
                // createSaveBill collects production order ids that have no cost object under
                // "noCostObjectPom". queryCostObject maps the same ids to "orderNo@seq" texts
                // under "mftOrderInfoMap". Together they name the orders in the warning.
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
                    // Ids without text are skipped, and the trailing full-width comma is cut.
                    // Example: ids mapped to "MO1@1" and "MO2@3" give "MO1@1，MO2@3".
                    String tipMsg = CadEmptyUtils.isEmpty(sb.toString()) ? "" : sb.substring(0, sb.length() - 1);
                    // With deletions the warning also states how many bills were removed because
                    // their voucher no longer exists.
                    if (deleteMfgBillSize > 0) {
                        report.logTipMarkError(ResManager.loadKDString("错误信息", "MfgfeeBillImportHelper_49", "macc-cad-common"), String.format(ResManager.loadKDString("数据导入完毕：删除%1$s条凭证不存在的数据；委外工单“%2$s”未生成成本核算对象，请检查是否需要生成成本核算对象。", "MfgfeeBillImportHelper_50", "macc-cad-common"), deleteMfgBillSize, tipMsg));
                        result.setFalseNotification(String.format(ResManager.loadKDString("数据导入完毕：删除%1$s条凭证不存在的数据；委外工单“%2$s”未生成成本核算对象，请检查是否需要生成成本核算对象。", "MfgfeeBillImportHelper_50", "macc-cad-common"), deleteMfgBillSize, tipMsg));
                    } else {
                        report.logTipMarkError(ResManager.loadKDString("错误信息", "MfgfeeBillImportHelper_49", "macc-cad-common"), String.format(ResManager.loadKDString("数据导入完毕，委外工单“%s”未生成成本核算对象，请检查是否需要生成成本核算对象。", "MfgfeeBillImportHelper_10", "macc-cad-common"), tipMsg));
                        result.setFalseNotification(String.format(ResManager.loadKDString("数据导入完毕，委外工单“%s”未生成成本核算对象，请检查是否需要生成成本核算对象。", "MfgfeeBillImportHelper_10", "macc-cad-common"), tipMsg));
                    }
                } else if (isGroupOrg && cropExists) {
                    // A group org that already has group bills gets a plain success text. The
                    // counts are passed to format but the message shows none.
                    result.setSuccessNotificatio(String.format(ResManager.loadKDString("导入成功。", "MfgfeeBillImportHelper_64", "macc-cad-common"), saveBillList.size() + successQty, deleteMfgBillSize));
                } else if (CadEmptyUtils.isEmpty(saveBillList) && successQty == 0 && deleteMfgBillSize == 0) {
                    // Nothing saved, imported or deleted produces the checklist message. Each of
                    // the four placeholders receives a newline so that every hint starts on its
                    // own line.
                    result.setFalseNotification(String.format(ResManager.loadKDString("没有符合条件的导入数据。请检查：%1$s 1、来源单据已经全部导入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，导入所选成本中心在数据规则的范围内。", "MfgfeeBillImportHelper_8", "macc-cad-common"), "\n", "\n", "\n", "\n"));
                } else if (deleteMfgBillSize > 0) {
                    // Deletions are reported next to the import count. Example: 3 bills built
                    // here, 2 from the service and 4 deleted give "5" imported and "4" deleted.
                    result.setSuccessNotificatio(String.format(ResManager.loadKDString("成功导入%1$s条数据，并删除%2$s条凭证不存在的数据。", "MfgfeeBillImportHelper_51", "macc-cad-common"), saveBillList.size() + successQty, deleteMfgBillSize));
                } else {
                    result.setSuccessNotificatio(String.format(ResManager.loadKDString("成功导入%s条数据。", "MfgfeeBillImportHelper_9", "macc-cad-common"), saveBillList.size() + successQty));
                }

                // The success quantity adds the bills built here to those imported by the
                // dispatched service.
                result.setSuccessQty(saveBillList.size() + successQty);
                return result;
            }


        } catch (Exception e) {
            // A message containing the localized data-validation phrase is logged under that
            // phrase, and any other exception as an internal error. The caller only receives a
            // pointer to the report.
            logger.error("制造费用归集报错{}", e.getMessage());
            String errorMsg = "";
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
                // Runs for every requested cost account, whether the run succeeded, returned early
                // or threw. The lock key is the cost account id followed by "mfgFeeImport".
                SimpleMutexHelper.releaseXMutex("mfgFeeImport", costAccountId + "mfgFeeImport");
            }
            // Reloads the saved report row and overwrites it with the final in-memory report and
            // its error flag. The stored report therefore also reflects early returns and
            // exceptions.
            if (report != null && !CadEmptyUtils.isEmpty(report.getId())) {
                DynamicObject mfgFeeReport = BusinessDataServiceHelper.loadSingle(report.getId(), "cad_mfgfee_report");
                mfgFeeReport.set("error", report.getError());
                SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic(mfgFeeReport)});
                if (!CadEmptyUtils.isEmpty(report.getId())) {
                    result.setReportId(report.getId());
                }
            }

            // -1 makes refreshProgress set completion to the stored total, so the progress shows
            // 100% whichever branch ended the run.
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "MfgfeeBillImportHelper_54", "macc-cad-common"),
                    -1, 0, false, progressId, report.getId());
        }
    }

    /**
     * 按集团/法人成本账簿设置单据上的对应字段
     */
    private static void updateGroupAccount(Map<String, Object> paramMap, List<DynamicObject> saveBillList) {
        // Stamps each bill from the cost account classification made by
        // getGroupOrCropCostAccountMap. "group" accounts fill both the group cost account and
        // group org fields, and other accounts fill the legal-entity cost account.
        for (DynamicObject dynamicObject : saveBillList) {
            long costAccount = dynamicObject.getLong("costaccount.id");
            // Without the map, which exists only when "eliminPriceList" was given, bills are left
            // unchanged. With the map, any value other than "group", including a missing entry,
            // counts as legal-entity.
            if (paramMap.get("groupOrCropCostAccountMap") != null) {
                @SuppressWarnings("unchecked")
                Map<Long, String> groupOrCropCostAccountMap = (Map<Long, String>) paramMap.get("groupOrCropCostAccountMap");
                // 集团
                if ("group".equals(groupOrCropCostAccountMap.get(costAccount))) {
                    dynamicObject.set("grpcostacccount_id", costAccount);
                    dynamicObject.set("grporg_id", dynamicObject.get("org.id"));
                } else {
                    dynamicObject.set("cropcostaccount_id", costAccount);
                }
            }
        }
    }

    /**
     * 处理集团成本核算
     */
    private static Map<String, Map<Long, List<Long>>> updateGroupOrgOrCostaccount(Long orgId,
            Map<String, Object> paramMap) {
        // Returns an empty map and leaves paramMap untouched when "eliminPriceList" is absent.
        // Otherwise the helper yields maps under "group" and "crop", each from a cost account id
        // to its leaf cost account ids. Collection rows are stamped, accounts are classified, and
        // both maps are flattened into "groupCorpMapperMap". An account present in both keeps
        // whichever list is merged last.
        Map<String, Map<Long, List<Long>>> groupCostAccountLeafMap = new HashMap<>();
        Map<Long, List<Long>> groupCorpMapperMap = new HashMap<>();
        Object paramEliminPriceMap = paramMap.get("eliminPriceList");
        if (paramEliminPriceMap != null) {
            @SuppressWarnings("unchecked")
            List<Long> eliminPriceList = (List<Long>) paramEliminPriceMap;
            groupCostAccountLeafMap = GroupCostHelper.getGroupCostAccountLeafList(new ArrayList<>(eliminPriceList));
            //处理集团核算组织及成本账簿
            if (!CadEmptyUtils.isEmpty(groupCostAccountLeafMap)) {
                updateGroup(orgId, paramMap, groupCostAccountLeafMap);
                updateCrop(paramMap, groupCostAccountLeafMap);
                getGroupOrCropCostAccountMap(paramMap, groupCostAccountLeafMap);
            }
            for(Map<Long, List<Long>> value:groupCostAccountLeafMap.values()){
                groupCorpMapperMap.putAll(value);
            }
            paramMap.put("groupCorpMapperMap", groupCorpMapperMap);
        }
        return groupCostAccountLeafMap;
    }

    // Marks every top-level cost account as "group" or "crop". The "crop" entries are written
    // second, so an id present in both maps ends up as "crop".
    private static void getGroupOrCropCostAccountMap(Map<String, Object> paramMap,
            Map<String, Map<Long, List<Long>>> groupCostAccountLeafMap) {
        Map<Long, String> groupOrCropCostAccountMap = new HashMap<>();
        Map<Long, List<Long>> groupMap = groupCostAccountLeafMap.get("group");
        if (!CadEmptyUtils.isEmpty(groupMap)) {
            Set<Long> costAccountId = groupMap.keySet();
            costAccountId.forEach(x -> groupOrCropCostAccountMap.put(x, "group"));
        }
        Map<Long, List<Long>> cropMap = groupCostAccountLeafMap.get("crop");
        if (!CadEmptyUtils.isEmpty(cropMap)) {
            Set<Long> costAccountId = cropMap.keySet();
            costAccountId.forEach(x -> groupOrCropCostAccountMap.put(x, "crop"));
        }
        paramMap.put("groupOrCropCostAccountMap", groupOrCropCostAccountMap);
    }

    /**
     * 更新制造费用归集上的法人成本账簿
     * 
     * @param groupCostAccountLeafList
     */
    private static void updateCrop(Map<String, Object> paramMap,
            Map<String, Map<Long, List<Long>>> groupCostAccountLeafList) {
        // For each legal-entity cost account x with leaf accounts y, writes x as the legal-entity
        // cost account on the collection rows of those leaves in x's current period. Example: x=5,
        // y=[7,8] and period 301 give "... in(7,8) and fperiodid = 301". Each update commits in
        // its own new transaction.
        String updateCropSql = "update t_cad_mfgfeecollc set fcropcostaccountid=%s  where fcostaccountid in(%s) and fperiodid = %s";
        DBRoute route = new DBRoute("cal");
        Map<Long, List<Long>> cropMap = groupCostAccountLeafList.get("crop");
        if (!CadEmptyUtils.isEmpty(cropMap)) {
            cropMap.forEach((x, y) -> {
                try (TXHandle handle = TX.requiresNew()) {
                    String sql = String.format(updateCropSql, x, getUpdateInSql(y), paramMap.get(String.valueOf(x)));
                    DB.execute(route, sql);
                }
            });
        }
    }

    /**
     * 处理集团成本核算组织
     * 
     * @param orgId
     * @param groupCostAccountLeafList
     */
    private static void updateGroup(Long orgId, Map<String, Object> paramMap,
            Map<String, Map<Long, List<Long>>> groupCostAccountLeafList) {

        // Same pattern as updateCrop, but it stamps both the group org (the current org id) and
        // the group cost account x. The period comes from paramMap under x's id string, so the
        // caller must have supplied it.
        String updateGroupSql = "update t_cad_mfgfeecollc set fgrporgid=%s,fgrpcostacccountid=%s  where fcostaccountid in(%s) and fperiodid = %s";
        DBRoute route = new DBRoute("cal");
        Map<Long, List<Long>> groupMap = groupCostAccountLeafList.get("group");
        if (!CadEmptyUtils.isEmpty(groupMap)) {
            groupMap.forEach((x, y) -> {
                try (TXHandle handle = TX.requiresNew()) {
                    String sql = String.format(updateGroupSql, orgId, x, getUpdateInSql(y),
                            paramMap.get(String.valueOf(x)));
                    DB.execute(route, sql);
                }
            });
        }
    }

    // Joins ids with commas for an SQL IN list. A null or empty list yields "0", so the statement
    // stays valid. Example: [7, 8] gives "7,8", because the leading comma is cut by substring(1).
    private static String getUpdateInSql(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : ids) {
            sb.append(",").append(costcenter);
        }
        return sb.substring(1);
    }

    /**
     * 刷新进度
     * 
     * @param opContent 操作内容
     * @param nowComplete 当前处理数量
     * @param total 总数
     * @param isAddNum 是否累加数量
     */
    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum,
            String progressId) {
        // Does nothing when no progress record exists for the id, including an id the caller never
        // registered.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // With isAddNum the step count is added to the stored completion. Otherwise it replaces
        // the completion, which is how the import sets steps 1 to 7.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }

        // Only a total that CadEmptyUtils does not treat as empty replaces the stored one. The
        // final call passes 0 so that the earlier total of 8 is kept.
        if (!CadEmptyUtils.isEmpty(Integer.valueOf(total))) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "MfgfeeBillImportHelper_55", "macc-cad-common", new Object[0]));
        paramDto.setDurationTimes(0);
        if (nowComplete == -1) {
            // 完成数为-1时，直接将进度刷到100%
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }

    // Same update as the five-argument overload, followed by writing the percentage and elapsed
    // seconds to the report row identified by reportid.
    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum,
            String progressId, Long reportid) {
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }

        if (!CadEmptyUtils.isEmpty(Integer.valueOf(total))) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "MfgfeeBillImportHelper_55", "macc-cad-common", new Object[0]));
        paramDto.setDurationTimes(0);
        if (nowComplete == -1) {
            // 完成数为-1时，直接将进度刷到100%
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
        // Runs after the progress record is saved, so the percentage computed by getProgress
        // matches what was just stored.
        setReportPressAndDur(progressId, reportid);
    }

    // Computes elapsed seconds from the report's createtime to now and writes progress and
    // duration with a direct SQL update in a new transaction, which commits independently of the
    // import's own work. Nothing is written when the report row is not found.
    private static void setReportPressAndDur(String progressId, Long id) {
        int progress = getProgress(progressId);
        String duration = "0";
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_mfgfee_report", "createtime", qFilter.toArray());
        if (dynamicObject != null) {
            Date coldate = dynamicObject.getDate("createtime");
            if (coldate != null) {
                // Milliseconds are divided by 1000 as a double. Example: created 90,500 ms ago
                // gives "90.5".
                duration = String.valueOf(((double) (System.currentTimeMillis() - coldate.getTime()) / 1000));
            }
            try (TXHandle handle = TX.requiresNew()) {
                DB.execute(DBRoute.of("cal"), "update t_cad_mfgfee_report set fprogress=" + progress + ",fduration="
                        + duration + " where fid =" + id);
            }
        }
    }

    /**
     * 获取当前进度
     * 
     * @param progressId
     * @return 进度百分比
     */
    public static int getProgress(String progressId) {
        // Returns an integer percentage truncated toward zero. Example: 3 of 8 gives 37.5,
        // returned as 37. A missing id, a missing record, or an empty total or completion gives 0.
        if (StringUtils.isEmpty(progressId)) {
            return 0;
        }
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return 0;
        }
        if ((!CadEmptyUtils.isEmpty(paramDto.getTotal())) && !CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            return (int) ((double) paramDto.getComplete() / paramDto.getTotal() * 100);
        }
        return 0;
    }

    // Only multi-factory orgs get "centerManuMap". Each cost center maps to one production org,
    // and a cost center listed twice keeps the org of the last row read.
    private static void buildCostCenterManuOrgMap(Long orgId, Map<String, Object> paramMap) {
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        if (orgEnableMultiFactory) {
            DynamicObjectCollection centerManyByManuOrgs = OrgHelper.getCenterManyByManuOrgIds(orgId, null,
                    (String) paramMap.get("appnum"));
            if (!CadEmptyUtils.isEmpty(centerManyByManuOrgs)) {
                Map<Long, Long> centerManuMap = new HashMap<>();
                for (DynamicObject dynamicObject : centerManyByManuOrgs) {
                    long centerId = dynamicObject.getLong("costcenterid");
                    centerManuMap.put(centerId, dynamicObject.getLong("manuorg"));
                }
                paramMap.put("centerManuMap", centerManuMap);
            }
        }
    }

    /**
     * 根据成本账簿删除原来存在的应付来源的制造费用单据
     * 
     * @param orgId
     * @param costAccountSet
     * @param appNum
     * @param paramMap
     */
    private static int deleteApBill(Long orgId, Set<Long> costAccountSet, Object appNum, Map<String, Object> paramMap) {
        // For each cost account, collects this org's AP_BUS and AP_FI bills of the current period
        // and app, then deletes them all in one call. Returns the number of distinct bill ids,
        // which is 0 when nothing matched.
        Set<String> billType = new HashSet<>();
        billType.add("AP_BUS");
        billType.add("AP_FI");
        Long manuOrgId = (Long) paramMap.get("manuorg");
        Set<Long> billIds = new HashSet<>(16);
        for (Long costAccount : costAccountSet) {
            QFilter qf = new QFilter("org", "=", orgId);
            qf.and("costaccount", "=", costAccount);
            qf.and("appnum", "=", appNum);
            qf.and("period", "=", paramMap.get(String.valueOf(costAccount)));
            qf.and("srcbilltype", "in", billType);
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                qf.and("manuorg", "=", manuOrgId);
            } else {
                // Without an explicit "manuorg", a multi-factory org limits deletion to the
                // production orgs the user has permission for. An empty permission list adds no
                // production-org restriction.
                boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                if (isEnableMultiFactory) {
                    List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,
                            "cad_mfgfeebill", String.valueOf(appNum));
                    if (!CadEmptyUtils.isEmpty(hasPermOrgIdsByOrgViewType)) {
                        qf.and("manuorg", "in", hasPermOrgIdsByOrgViewType);
                    }
                }
            }
            DynamicObjectCollection res = QueryServiceHelper.query("cad_mfgfeebill", "id,costcenter", new QFilter[] {qf});
            Object costCenterIdListObj = paramMap.get("costCenterIdList");
            List<Long> costCenterIdList = Lists.newArrayList();
            if (costCenterIdListObj != null) {
                costCenterIdList = (List<Long>) costCenterIdListObj;
            }
            for (DynamicObject dy : res) {
                Long costCenter = dy.getLong("costcenter");
                // An empty cost center list deletes every matching bill. Otherwise only bills of
                // the listed cost centers go. The ids are Long because the entry method stored
                // parsed Longs under "costCenterIdList".
                if (!costCenterIdList.isEmpty() && !costCenterIdList.contains(costCenter)) {
                    continue;
                }
                billIds.add(dy.getLong("id"));
            }
        }
        // Deletion goes through the delete service in one call, only when at least one id matched.
        if (!billIds.isEmpty()) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
            DeleteServiceHelper.delete(dt, billIds.toArray());
        }
        return billIds.size();
    }

    // Handles each AP scheme in level order. It maps work centers to cost centers, queries
    // estimated ("bus") and financial ("fi") AP lines, resolves cost objects, derives AP-entry
    // cost centers through routing operations, optionally computes prior estimate amounts, and
    // builds the bills with billBuild. The returned bills are unsaved.
    private static List<DynamicObject> buildApBills(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList,
            DynamicObject[] mfgApFeeImpSachs, Map<String, Object> paramMap) {
        List<DynamicObject> resultList = new ArrayList<>(10);
        MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
        // Published for createSaveBill, which uses it to skip fee bills whose dimension key
        // another scheme already produced in this run.
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        paramMap.put("isEnableMultiFactory", isEnableMultiFactory);
        // Background parameter whose default "1" means prior-period estimated amounts are folded
        // into the first bus bill of each group.
        String mfgDealBeforeAmount = CadBgParamUtils.getCadBgParamForString(orgId, "isMfgDealBeforeAmount", "1");
        boolean isMfgDealBeforeAmount = "1".equals(mfgDealBeforeAmount);
        // Caps the length of the merged source id string in billBuild. 1300 applies when the
        // parameter is absent.
        int entryMaxSize = CadBgParamUtils.getCadParamForInt("mfg_entry_capacity", 1300);
        for (DynamicObject mfgApFeeImpSach : mfgApFeeImpSachs) {
            Map<Long, Long> apEntryIdToCostCenterMap = new HashMap<>(16);// 应付单分录到成本中心的映射 map<应付单分录，成本中心>
            Map<Long, Long> workIdToCostCenterMap = new HashMap<>(16);// 工作中心到成本中心的映射 map<工作中心，成本中心>
            // 查询来源为工作中心的成本中心来源映射
            QFilter qFilter = new QFilter("entryentity.sourcetype", "=", "mpdm_workcentre");
            // The source mapping must be valid at the period end date: effective on or before it
            // and expiring after it. The range map holds one begin-to-end entry, so the loop below
            // adds one pair of conditions.
            String periodId = String.valueOf(paramMap.get(mfgApFeeImpSach.getString("costaccount.id")));
            Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId); 
            for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
                qFilter.and("effectdate","<=",entry.getValue());//生效日期小于等于结束时间
                qFilter.and("expdate",">",entry.getValue());//失效日期大于结束时间
            }
            if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
                qFilter.and("costcenter", "in", costCenterIdList);
            }
            DataSet centerSourceDs = QueryServiceHelper.queryDataSet("getcostcenter", "bos_costcentersourcemap",
                    "costcenter,entryentity.sourcedata", qFilter.toArray(), null);//获取成本中心来源映射表
            // A work center mapped to several cost centers keeps the cost center of the last row
            // read.
            centerSourceDs.forEach(s -> {
                Long l = workIdToCostCenterMap.put(s.getLong("entryentity.sourcedata"), s.getLong("costcenter"));//map<工作中心，成本中心>
            });

            Map<Long, Long> apEntryIdToManftechMap = new HashMap<>(16);
            Map<Long, Long> manftechIdToWorkMap = new HashMap<>(16);
            //查询导入方案下的暂估应付单
            report.logReportDetail(String.format(ResManager.loadKDString("导入方案”%s“查询暂估应付单",
                    "MfgfeeBillImportHelper_27", "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            // Each count and pre-pass below works on copy(), so the original DataSets remain
            // unread for billBuild, which consumes them.
            DataSet busDataSet = queryApData(orgId, paramMap, "bus", mfgApFeeImpSach);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%1$s”查询到暂估应付单%2$s张", "MfgfeeBillImportHelper_56", "macc-cad-common",
                            new Object[0]),
                    mfgApFeeImpSach.getString("billno"), busDataSet.copy().count("id", false)));
            //查询导入方案下的财务应付单
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”查询财务应付单。", "MfgfeeBillImportHelper_29", "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            DataSet fiDataSet = queryApData(orgId, paramMap, "fi", mfgApFeeImpSach);
            report.logCheckDesc(
                    String.format(
                            ResManager.loadKDString("导入方案“%1$s”查询到财务应付单%2$s张。", "MfgfeeBillImportHelper_57",
                                    "macc-cad-common", new Object[0]),
                            mfgApFeeImpSach.getString("billno"), fiDataSet.copy().count("id", false))
                    );
            //财务/暂估应付单关联成本核算对象
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单关联成本核算对象。", "MfgfeeBillImportHelper_31",
                            "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            // Fills "billObjMap", "billDynamicObjMap", "pzBillDynamicObjMap", "noPomCoreBillSeq"
            // and "mftOrderInfoMap" in paramMap, plus the two routing maps passed in. All later
            // steps for this scheme rely on those entries.
            queryCostObject(orgId, busDataSet.copy(), fiDataSet.copy(), paramMap, costCenterIdList, costAccountSet,
                    manftechIdToWorkMap, apEntryIdToManftechMap);
            // Chains AP entry to routing operation entry, to work center, to cost center. When the
            // work center has no mapped cost center the value is null, and createSaveBill falls
            // back to the cost object's cost center.
            for (Map.Entry<Long, Long> entry : apEntryIdToManftechMap.entrySet()) {
                if (manftechIdToWorkMap.containsKey(entry.getValue())) {
                    Long workId = manftechIdToWorkMap.get(entry.getValue());
                    apEntryIdToCostCenterMap.put(entry.getKey(), workIdToCostCenterMap.get(workId));//map<应付单分录，成本中心>
                }
            }
            if (!CadEmptyUtils.isEmpty(apEntryIdToCostCenterMap)) {// 存在应付单分录对应的成本中心时，不处理前期业务暂估金额
                logger.info("apEntryIdToCostCenterMap is not null, isMfgDealBeforeAmount = false");
                isMfgDealBeforeAmount = false;
            }
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单关联成本核算对象完成。", "MfgfeeBillImportHelper_32",
                            "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单开始合单。", "MfgfeeBillImportHelper_33", "macc-cad-common",
                            new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            if (isMfgDealBeforeAmount) {
                // Stores "beforeBusAmountMap" in paramMap for createSaveBill, so it must run
                // before billBuild.
                getBeforeBusAmount(orgId, busDataSet.copy(), paramMap, mfgApFeeImpSach);
            }
            // Consumes the original DataSets. Bills come back unnumbered and unsaved, and those
            // with a zero total are already left out.
            List<DynamicObject> apSaveList = billBuild(mfgApFeeImpSach, costCenterIdList, busDataSet, fiDataSet,
                    paramMap, isMfgDealBeforeAmount, apEntryIdToManftechMap, apEntryIdToCostCenterMap, entryMaxSize);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%1$s”合单完成，生成了%2$s张单据。", "MfgfeeBillImportHelper_58", "macc-cad-common",
                            new Object[0]),
                    mfgApFeeImpSach.getString("billno"), apSaveList.size()));
            if (!CadEmptyUtils.isEmpty(apSaveList)) {
                resultList.addAll(apSaveList);
            }
        }
        return resultList;
    }

    // Maximum number of source rows per generated AP bill. Example: a group of 200 rows becomes
    // bills of 85, 85 and 30 rows.
    private static final Integer BATCH_SIZE = 85;

    /**
     * 计算前期暂估单的发生额,结果放入缓存map的beforeBusAmountMap
     *
     * @param orgId            财务组织
     * @param dataSet          当前暂估明细
     * @param paramMap         缓存map
     * @param mfgFeeImpSch     制造费导入方案
     */
    private static void getBeforeBusAmount(Long orgId, DataSet dataSet, Map<String, Object> paramMap,
                                           DynamicObject mfgFeeImpSch) {

        // Sums earlier estimated AP amounts per key so createSaveBill can add them to the current
        // bus bill. The key is the billObjMap value (production order entry id), "@" and the
        // expense item, plus "@" and the profit center when profit centers are enabled. The map is
        // stored even when empty, replacing the map of a previous scheme.
        Map<String, BigDecimal> beforeBusAmount = new HashMap<>();

        if (!dataSet.isEmpty()) {
            // 是否启用利润中心
            boolean isEnableProfitCenter = ProfitCenterHelper.isEnableProfitCenter(orgId);

            long impSachId = mfgFeeImpSch.getLong("id");

            Set<String> srcNumbers = new HashSet<>(50);
            Set<Long> seqs = new HashSet<>(50);
            Set<String> coreBillNoSeq = new HashSet<>(128);

            // Collects the order numbers and line sequences of the current estimates. The combined
            // "no@seq" set lets queryHistoryBusBill tell earlier order lines from current ones.
            // Rows without an order number are skipped.
            Iterator<Row> busIterator = dataSet.iterator();
            while (busIterator.hasNext()) {
                Row next = busIterator.next();
                String coreBillNo = next.getString("corebillno");
                Long coreBillSeq = next.getLong("corebillentryseq");

                if (CadEmptyUtils.isEmpty(coreBillNo)) {
                    continue;
                }

                srcNumbers.add(coreBillNo);
                seqs.add(coreBillSeq);
                coreBillNoSeq.add(coreBillNo.concat("@").concat(String.valueOf(coreBillSeq)));
            }

            String srcBill = mfgFeeImpSch.getString("srcbill");
           
            String periodId = String.valueOf(paramMap.get(mfgFeeImpSch.getString("costaccount.id")));
            Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId);

            // Reads audited (status C) estimates of this org in domain 5, booked before the period
            // begin date. Order numbers and sequences are filtered separately, so a line matches
            // when its number and its sequence each appear somewhere in the sets.
            QFilter generalFilter = new QFilter("billstatus", "=", "C");
            generalFilter.and("org", "=", orgId);
            generalFilter.and("biztype.domain", "=", "5");

            for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
                generalFilter.and("bookdate", "<", entry.getKey());
            }

            generalFilter.and("entry.e_corebillno", "in", srcNumbers);
            generalFilter.and("entry.e_corebillentryseq", "in", seqs);

            // With the default "0" the same source-bill extra filter as in queryApData applies,
            // scoped to this scheme's cost account.
            String ccfbcorporation = CadBgParamUtils.getCadBgParamForString("ccfbcorporation", "0");
            if ("0".equals(ccfbcorporation)) {
                Long costAccountIdForOwner = mfgFeeImpSch.getLong("costaccount.id");
                QFilter extraFilter = ImportServiceHelper.getExtraFiltersBySourceBill("ap_busbill"
                        , costAccountIdForOwner, orgId);
                generalFilter.and(extraFilter);
            }

            // Must run after the sets above are filled. It also extends "billObjMap" with history
            // order lines, which getCostObjectKey reads further down.
            Set<Long> historyEntryIds = queryHistoryBusBill(paramMap, orgId, coreBillNoSeq,dataRange);

            long expenId = 0L;
            // For this source bill type the scheme fixes the expense item, and only lines without
            // an expense item are read. For other types only lines that carry one are read.
            boolean isProcess = SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill);
            if (isProcess) {
                DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
                // The first entry row supplies the fixed expense item, so schemes of this type
                // need at least one entry row.
                expenId = entreaties.get(0).getLong("expenseitem.id");
            }

            String profitCostCenterField = "";
            if (isEnableProfitCenter) {
                profitCostCenterField = ",entry.profitcenter profitcenter";
            }

            String field;

            if (isProcess) {
                // The fixed expense item id is embedded as a quoted constant column, so every row
                // reports the same expense item.
                field = "billno,basecurrency as currency,'" + expenId + "' expenseitem,entry.intercostamt as e_amount,entry.e_localamt as e_localamt,entry.id as entryid,entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,exratedate,exratetable.id as exratetableid" + profitCostCenterField;
                generalFilter.and("entry.e_expenseitem", "=", 0L);
            } else {
                field = "billno,basecurrency as currency, entry.e_expenseitem as expenseitem,entry.intercostamt as e_amount,entry.e_localamt as e_localamt,entry.id as entryid,entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,exratedate,exratetable.id as exratetableid" + profitCostCenterField;
                generalFilter.and("entry.e_expenseitem", "!=", 0L);
            }

            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("ap_busbill", field, generalFilter.toArray(), null);

            // 获取上期所有关联的分录
            if (!CadEmptyUtils.isEmpty(historyEntryIds)) {
                Set<Long> idList = Sets.newHashSetWithExpectedSize(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    idList.add(dynamicObject.getLong("entryid"));
                }

                // History entries already returned by the main query are removed before the second
                // query, so no entry is counted twice.
                historyEntryIds.removeAll(idList);

                DynamicObjectCollection dynamicObjects2 = QueryServiceHelper.query("ap_busbill", field, new QFilter("entry.id", "in", historyEntryIds).toArray(), null);

                dynamicObjects.addAll(dynamicObjects2);
                logger.info("获取前期暂估单信息 {}", historyEntryIds);
            }

            // Without the "@rate" mark amounts are summed as they are. intercostamt is used,
            // falling back to the local amount when it is empty.
            if (paramMap.get(impSachId + "@rate") == null) {
                for (DynamicObject dynamicObject : dynamicObjects) {

                    BigDecimal eAmount;
                    if (CadEmptyUtils.isEmpty(dynamicObject.getBigDecimal("e_amount"))) {
                        eAmount = dynamicObject.getBigDecimal("e_localamt");
                    } else {
                        eAmount = dynamicObject.getBigDecimal("e_amount");
                    }

                    String orderObjKey = dynamicObject.getString("corebillno") + "@" + dynamicObject.getString("corebillentryseq");
                    Long costObjKey = getCostObjectKey(paramMap, orderObjKey);

                    String key;
                    if (isEnableProfitCenter) {
                        key = costObjKey + "@" + dynamicObject.getString("expenseitem") + "@" + dynamicObject.getLong("profitcenter");
                    } else {
                        key = costObjKey + "@" + dynamicObject.getString("expenseitem");
                    }

                    // merge adds the amounts of repeated keys. Example: lines of 100 and 40 under
                    // "9001@55" give 140.
                    beforeBusAmount.merge(key, eAmount, (a, b) -> b.add(a));
                }
           } else {
                // Target currency for conversion is the cost account currency stored by
                // addCurrency.
                Long mfgCurrency = (Long) paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
                for (DynamicObject dynamicObject : dynamicObjects) {

                    BigDecimal eAmount;
                    if (CadEmptyUtils.isEmpty(dynamicObject.getBigDecimal("e_amount"))) {
                        eAmount = dynamicObject.getBigDecimal("e_localamt");
                    } else {
                        eAmount = dynamicObject.getBigDecimal("e_amount");
                    }

                    String orderObjKey = dynamicObject.getString("corebillno") + "@" + dynamicObject.getString("corebillentryseq");
                    Long costObjKey = getCostObjectKey(paramMap, orderObjKey);

                    String key;
                    if (isEnableProfitCenter) {
                        key = costObjKey + "@" + dynamicObject.getString("expenseitem") + "@" + dynamicObject.getLong("profitcenter");
                    } else {
                        key = costObjKey + "@" + dynamicObject.getString("expenseitem");
                    }

                    // 暂估单币别转换为核算币别
                    Long currency = dynamicObject.getLong("currency");
                    Date rateDate = dynamicObject.getDate("exratedate");
                    Long reteTableId = dynamicObject.getLong("exratetableid");

                    // Rates are cached in paramMap by source currency, target currency, rate table
                    // and rate date. createSaveBill reads and writes the same keys, so one lookup
                    // serves both.
                    String rateKey = currency + "@" + mfgCurrency + "@" + reteTableId + "@" + rateDate.toString();
                    Map<String, Object> exchangeRateByRules;
                    if (paramMap.get(rateKey) == null) {
                        exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency, mfgCurrency, reteTableId, rateDate);
                        paramMap.put(rateKey, exchangeRateByRules);
                    } else {
                        exchangeRateByRules = (Map<String, Object>) paramMap.get(rateKey);
                    }

                    logger.info("获取前期暂估单汇率信息,汇率key==>{},汇率==>{}", rateKey, exchangeRateByRules);
                    
                    // When quoteType is true the amount is divided by the rate, otherwise
                    // multiplied, both at 10 decimals with HALF_UP. Example: 100 at rate 8 gives
                    // 12.5 or 800. A missing or zero rate adds 0.00.
                    Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
                    BigDecimal rate = (BigDecimal) exchangeRateByRules.get("exchangeRate");

                    // 获取不到汇率
                    if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                        // 获取不到汇率默认为0
                        beforeBusAmount.merge(key, new BigDecimal("0.00"), (a, b) -> b.add(a));
                    } else if (quoteType) {
                        BigDecimal amount = eAmount.divide(rate, 10, RoundingMode.HALF_UP);
                        beforeBusAmount.merge(key, amount, (a, b) -> b.add(a));
                    } else {
                        BigDecimal amount = eAmount.multiply(rate).setScale(10, RoundingMode.HALF_UP);
                        beforeBusAmount.merge(key, amount, (a, b) -> b.add(a));
                    }
                }
            }
        }
        logger.info("getBeforeBusAmount beforeBusAmount ==>{}", beforeBusAmount);

        // Always replaces the previous scheme's map, even when empty, so createSaveBill never sees
        // another scheme's amounts.
        paramMap.put("beforeBusAmountMap", beforeBusAmount);
    }

    // Finds estimated AP entries of earlier periods tied to the same cost objects but to order
    // lines outside the current set. It takes cost objects from "billDynamicObjMap" and reads
    // earlier AP_BUS fee bills of those cost objects. It keeps the AP entries of other order
    // lines, adds all AP entries on those order lines, and records the lines' production order
    // entries in "billObjMap".
    private static Set<Long> queryHistoryBusBill(Map<String, Object> paramMap, Long orgId, Set<String> coreBillNoSeq, Map<Date, Date> dataRange) {
        Set<Long> historyEntryIds = new HashSet<>(16);
        // Without known cost objects the method returns an empty set at once and leaves
        // "billObjMap" untouched.
        Map<Long, DynamicObject> costObjectMap = (Map<Long, DynamicObject>) paramMap.get("billDynamicObjMap");
        if (CadEmptyUtils.isEmpty(costObjectMap)) {
            return historyEntryIds;
        }
        Set<Long> costObjectIds = new HashSet<>(256);
        costObjectMap.values().forEach(s -> costObjectIds.add(s.getLong("id")));
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", paramMap.get("appnum"));
        filter.and("srcbilltype", "=", "AP_BUS");
        Date beginDate = new Date();
        // The range map has one entry, so beginDate ends up as the period begin date.
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            beginDate = entry.getKey();
        }
        filter.and("bookdate", "<", beginDate);
        filter.and("costobject", "in", costObjectIds);
        DataSet beforeMfgDs = QueryServiceHelper.queryDataSet("querybeforemfg", "cad_mfgfeebill", "costobject,srcbillid", new QFilter[]{filter}, null);
        Set<Long> apBusIds = new HashSet<>(256);
        beforeMfgDs.forEach(s -> {
            String srcBillId = s.getString("srcbillid");
            // Merged fee bills join several AP bill ids with "@". Example: "101@102" yields 101
            // and 102, and empty parts are skipped.
            String[] splitArr = srcBillId.split("@");
            if (!CadEmptyUtils.isEmpty(splitArr)) {
                for (String split : splitArr) {
                    if (!CadEmptyUtils.isEmpty(split)) {
                        apBusIds.add(Long.parseLong(split));
                    }
                }
            }
        });
        QFilter apQFilter = new QFilter("id", "in", apBusIds);
        DataSet busDataSet = QueryServiceHelper.queryDataSet("getBusDs", "ap_busbill", "entry.id as entryid,entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,entry.corebillid as corebillid,entry.corebillentryid as corebillentryid", apQFilter.toArray(), null);
        Set<Long> srcBillIds = new HashSet<>(128);
        Set<Long> seqIds = new HashSet<>(128);
        busDataSet.forEach(s -> {
            String coreBillNo = s.getString("corebillno");
            Long coreBillSeq = s.getLong("corebillentryseq");
            // An empty current set keeps nothing. Only order lines missing from the current period
            // count as history.
            if (!CadEmptyUtils.isEmpty(coreBillNo) && !CadEmptyUtils.isEmpty(coreBillNoSeq) && !coreBillNoSeq.contains(coreBillNo.concat("@").concat(String.valueOf(coreBillSeq)))) {
                historyEntryIds.add(s.getLong("entryid"));
                srcBillIds.add(s.getLong("corebillid"));
                seqIds.add(s.getLong("corebillentryid"));
            }
        });
        // Purchase order ids and entry ids are filtered separately, so the entries of every AP
        // bill pointing at those order lines are added.
        apQFilter = new QFilter("entry.corebillid", "in", srcBillIds);
        apQFilter.and("entry.corebillentryid", "in", seqIds);
        busDataSet = QueryServiceHelper.queryDataSet("getBusInfo", "ap_busbill", "entry.id as entryid", apQFilter.toArray(), null);
        busDataSet.forEach(s -> historyEntryIds.add(s.getLong("entryid")));
        QFilter outFilter = new QFilter("id", "in", srcBillIds);
        outFilter.and("billentry.id", "in", seqIds);
        outFilter.and("billstatus", "=", "C");
        // Both purchase order tables are read, limited to audited orders. The outsourcing table is
        // applied second, so its values win for a shared "billno@seq".
        DynamicObjectCollection omMftOrderDynamicObj = QueryServiceHelper.query("pm_purorderbill", "billno,billentry.seq as seq,billentry.mftorderentryid ombillentryid", outFilter.toArray());
        QFilter pomFilter = new QFilter("id", "in", srcBillIds);
        pomFilter.and("billentry.id", "in", seqIds);
        pomFilter.and("billstatus", "=", "C");
        DynamicObjectCollection pomMftOrderDynamicObj = QueryServiceHelper.query("pm_om_purorderbill", "billno,billentry.seq as seq,billentry.mftorderentryid pombillentryid", pomFilter.toArray());
        // Merges into the map queryCostObject built instead of replacing it, so current-period
        // lookups stay available.
        Map<String, Long> billObjMap = paramMap.get("billObjMap") == null ? new HashMap<>(16) : (Map<String, Long>) paramMap.get("billObjMap");
        for (DynamicObject dynamicObject : omMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long omBillEntryId = dynamicObject.getLong("ombillentryid");
            billObjMap.put(key, omBillEntryId);
        }
        for (DynamicObject dynamicObject : pomMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long pomBillEntryId = dynamicObject.getLong("pombillentryid");
            billObjMap.put(key, pomBillEntryId);
        }
        paramMap.put("billObjMap", billObjMap);
        return historyEntryIds;
    }

    private static List<DynamicObject> billBuild(DynamicObject mfgApFeeImpSach, List<Object> costCenterIdList, DataSet busDataSet, DataSet fiDataSet, Map<String, Object> paramMap, boolean isMfgDealBeforeAmount, Map<Long, Long> apEntryIdToManftechMap, Map<Long, Long> apEntryIdToCostCenterMap) {

        // Convenience overload that uses the default capacity of 1300.
        return billBuild(mfgApFeeImpSach, costCenterIdList, busDataSet, fiDataSet, paramMap, isMfgDealBeforeAmount, apEntryIdToManftechMap, apEntryIdToCostCenterMap, 1300);
    }

    /**
     * 构建制造费用单据,明细按分组维度分批生成单据,无成本对象的单据再按相同条件合并
     *
     * @param mfgApFeeImpSach       制造费导入方案
     * @param costCenterIdList      成本中心
     * @param busDataSet            暂估明细
     * @param fiDataSet             财务应付明细
     * @param paramMap              缓存map
     * @param isMfgDealBeforeAmount 是否关联上期发生额
     * @param entryMaxSize          合并单据来源单据内码的最大长度
     * @return List<DynamicObject> 返回单据列表
     */
    private static List<DynamicObject> billBuild(DynamicObject mfgApFeeImpSach, List<Object> costCenterIdList, DataSet busDataSet, DataSet fiDataSet, Map<String, Object> paramMap, boolean isMfgDealBeforeAmount, Map<Long, Long> apEntryIdToManftechMap, Map<Long, Long> apEntryIdToCostCenterMap, int entryMaxSize) {

        // 财务组织信息
        Long orgId = mfgApFeeImpSach.getLong("org.id");

        // Cost objects keyed by production order entry id, from queryCostObject. The
        // material-keyed map below is used only when it was filled for PZ-type cost centers.
        Map<Long, DynamicObject> costObjectMap = (Map<Long, DynamicObject>) paramMap.get("billDynamicObjMap");
        Map<Long, DynamicObject> pzCostObjectMap = new HashMap<>(16);

        if (paramMap.get("pzBillDynamicObjMap") != null) {
            pzCostObjectMap = (Map<Long, DynamicObject>) paramMap.get("pzBillDynamicObjMap");
        }

        List<DynamicObject> resultList = new ArrayList<>(16);
        // Rows are grouped first and each group is turned into one or more bills. busBillNoSet
        // records every current "orderNo@seq" for the prior-total lookup.
        Map<String, List<Row>> busMap = new HashMap<>(20);
        Map<String, List<Row>> fiMap = new HashMap<>(20);

        Iterator<Row> busIterator = busDataSet.iterator();

        Set<String> busBillNoSet = new HashSet<>();

        while (busIterator.hasNext()) {
            Row row = busIterator.next();
            // 暂估单分录内码
            long entryId = row.getLong("entryid");
            // Bus rows are grouped by cost object, expense item and routing operation, plus profit
            // center when enabled. Example: lines of PO1@1 and PO2@1 both mapped to order entry
            // 9001, with expense 55 and no operation, share the key "9001@55@null".
            String orderObjKey = row.getString("corebillno") + "@" + row.getString("corebillentryseq");
            Long costObjKey = getCostObjectKey(paramMap, orderObjKey);

            String key;
            if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
                key = costObjKey + "@" + row.getString("expenseitem") + "@" + apEntryIdToManftechMap.get(entryId) + "@" + row.getLong("profitcenter");
            } else {
                key = costObjKey + "@" + row.getString("expenseitem") + "@" + apEntryIdToManftechMap.get(entryId);
            }

            busMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
            busBillNoSet.add(row.getString("corebillno") + "@" + row.getString("corebillentryseq"));
        }

        // 仅在需要关联上期发生额时构建
        Map<String, BigDecimal> mfgCostMap = new HashMap<>(16);
        // Prior fee bill totals are needed only when prior estimates are folded in. Otherwise an
        // empty map is passed, which createSaveBill still treats as the bus branch.
        if (isMfgDealBeforeAmount) {
            mfgCostMap = buildMfgFeeMapCosObj(busBillNoSet, paramMap, mfgApFeeImpSach);
        }

        Iterator<Row> fiIterator = fiDataSet.iterator();
        while (fiIterator.hasNext()) {
            Row row = fiIterator.next();
            // 分录内码
            long entryId = row.getLong("entryid");
            // Financial rows are grouped by the purchase order line itself rather than by the cost
            // object, so each order line gets its own bill.
            String key;
            if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
                key = row.getString("corebillno") + "@" + row.getString("corebillentryseq") + "@" + row.getString("expenseitem") + "@" + apEntryIdToManftechMap.get(entryId) + "@" + row.getLong("profitcenter");
            } else {
                key = row.getString("corebillno") + "@" + row.getString("corebillentryseq") + "@" + row.getString("expenseitem") + "@" + apEntryIdToManftechMap.get(entryId);
            }
            fiMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
        }

        if (!busMap.isEmpty()) {
            // "apBillType" tells createSaveBill which branch to take. It is set before each group
            // of calls.
            paramMap.put("apBillType", "bus");
            List<Long> expenseitemIdList = new ArrayList<>(16);
            for (Map.Entry<String, List<Row>> entry : busMap.entrySet()) {
                expenseitemIdList.add(entry.getValue().get(0).getLong("expenseitem"));
            }

            // Expense items are resolved to master ids from each group's first row. Financial
            // calls pass no map, so those bills keep the row's own id.
            Map<Long, Long> expenseitemMap = expenseitemIdToMasterId(expenseitemIdList);
            for (Map.Entry<String, List<Row>> entry : busMap.entrySet()) {
                // Reset for every group key. Only the first bill of a key subtracts prior totals
                // and adds prior estimates, and later batches of the same key use the plain
                // amount.
                paramMap.put("isMerge", false);
                // Groups larger than BATCH_SIZE are split, and each slice becomes its own bill
                // with the same dimensions.
                if (entry.getValue().size() > BATCH_SIZE) {
                    List<List<Row>> partition = Lists.partition(entry.getValue(), BATCH_SIZE);
                    for (List<Row> rows : partition) {
                        createSaveBill(resultList, rows, mfgApFeeImpSach, costCenterIdList, costObjectMap, pzCostObjectMap, paramMap, mfgCostMap, expenseitemMap, apEntryIdToManftechMap, apEntryIdToCostCenterMap);
                    }
                } else {
                    createSaveBill(resultList, entry.getValue(), mfgApFeeImpSach, costCenterIdList, costObjectMap, pzCostObjectMap, paramMap, mfgCostMap, expenseitemMap, apEntryIdToManftechMap, apEntryIdToCostCenterMap);
                }
            }
        }

        if (!fiMap.isEmpty()) {
            paramMap.put("apBillType", "fi");
            for (Map.Entry<String, List<Row>> entry : fiMap.entrySet()) {
                if (entry.getValue().size() > BATCH_SIZE) {
                    List<List<Row>> partition = Lists.partition(entry.getValue(), BATCH_SIZE);
                    for (List<Row> rows : partition) {
                        // Financial calls pass null for the prior-cost map, which sends
                        // createSaveBill into the AP_FI branch.
                        createSaveBill(resultList, rows, mfgApFeeImpSach, costCenterIdList, costObjectMap, pzCostObjectMap, paramMap, null, null, apEntryIdToManftechMap, apEntryIdToCostCenterMap);
                    }
                } else {
                    createSaveBill(resultList, entry.getValue(), mfgApFeeImpSach, costCenterIdList, costObjectMap, pzCostObjectMap, paramMap, null, null, apEntryIdToManftechMap, apEntryIdToCostCenterMap);
                }
            }
        }

        List<DynamicObject> finalResultList = new ArrayList<>(16);

        // 需要合并的单据
        Map<String, DynamicObject> mergeBills = new HashMap<>(16);
        // Counter per merge key. The bill key is "mergeKey@n", and n moves on when a merged source
        // id string grows too long.
        Map<String, Integer> billCurrCountMap = new HashMap<>(16); //相同条件已创建制造费单据计数

        Set<String> noPomCoreBillSeq = (Set<String>) paramMap.get("noPomCoreBillSeq");
        // Merging runs only when some order lines have no production order. Otherwise all bills
        // pass through unchanged.
        if (resultList.size() > 0 && !CadEmptyUtils.isEmpty(noPomCoreBillSeq)) {

            resultList.forEach(s -> {
                // 无成本对象的单据按相同条件合并
                if (s.get("costobject") == null) {
                    // Bills without a cost object are merged per cost account, period, cost
                    // center, expense item, source bill type and outsource type.
                    String mergeKey = String.format("%s@%s@%s@%s@%s@%s", s.get("costaccount")
                            , s.get("period"), s.get("costcenter"), s.get("expenseitem"), s.get("srcbilltype"), s.get("outsourcetype"));
                    if (!billCurrCountMap.containsKey(mergeKey)) {
                        billCurrCountMap.put(mergeKey, 1);
                    }

                    // The first bill for a key becomes the merge target. Later ones append their
                    // source ids with "@" and their numbers with ",", and add their totals.
                    String currBillKey = mergeKey + "@" + billCurrCountMap.get(mergeKey);
                    if (mergeBills.containsKey(currBillKey)) {
                        DynamicObject mergeMfgBill = mergeBills.get(currBillKey);
                        String srcBillId = mergeMfgBill.getString("srcbillid");
                        String srcBillNum = mergeMfgBill.getString("srcbillnum");
                        srcBillId = srcBillId + "@" + s.getString("srcbillid");
                        srcBillNum = srcBillNum + "," + s.getString("srcbillnum");

                        // The length is tested after appending, so the bill that overflows is
                        // still merged. Example: with capacity 1300, a string reaching 1301
                        // characters takes this bill, and the next one starts "key@2".
                        if (srcBillId.length() > entryMaxSize) {
                            int currBillCount = billCurrCountMap.get(mergeKey);
                            billCurrCountMap.put(mergeKey, currBillCount + 1);
                        }

                        mergeMfgBill.set("srcbillid", srcBillId);
                        mergeMfgBill.set("srcbillnum", srcBillNum);

                        BigDecimal totalAmount = mergeMfgBill.getBigDecimal("totalamount");
                        totalAmount = totalAmount.add(s.getBigDecimal("totalamount"));
                        mergeMfgBill.set("totalamount", totalAmount);
                    } else {
                        mergeBills.put(currBillKey, s);
                    }
                } else {
                    finalResultList.add(s);
                }
            });
        } else {
            // With no production-order-less lines, every bill built above is returned as is.
            finalResultList.addAll(resultList);
        }

        if (!CadEmptyUtils.isEmpty(mergeBills)) {
            finalResultList.addAll(mergeBills.values());
        }

        return finalResultList;
    }

    // Maps expense item ids to master ids in one query, and duplicate ids keep the first value. A
    // failing query is logged and yields an empty map, which callers read as "keep the original
    // ids".
    public static Map<Long, Long> expenseitemIdToMasterId(List<Long> expenseitemIdList) {
        Map<Long, Long> expenseitemMap = new HashMap<>();
        try {
            if (!CadEmptyUtils.isEmpty(expenseitemIdList)) {
                QFilter filter = new QFilter("id", "in", expenseitemIdList);
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("er_expenseitemedit", "id,masterid", filter.toArray());
                if (!dynamicObjectCollection.isEmpty()) {
                    expenseitemMap = (Map)dynamicObjectCollection.stream().collect(Collectors.toMap((x) -> {
                        return x.getLong("id");
                    }, (y) -> {
                        return y.getLong("masterid");
                    }, (o1, o2) -> {
                        return o1;
                    }));
                }
            }
        } catch (Exception e) {
            logger.info("MfgfeeBillImportHelper -> expenseitemIdToMasterId:{}", e);
        }

        return expenseitemMap;
    }

    // Sums totals of earlier-period AP_BUS fee bills per production order entry id and expense
    // item, for the order lines of the current bus rows. createSaveBill subtracts these sums.
    // Example: earlier bills of 30 and 20 under "9001@55" give 50.
    private static Map<String, BigDecimal> buildMfgFeeMapCosObj(Set<String> busBillNoSet, Map<String, Object> paramMap, DynamicObject mfgApFeeImpSach) {
        Map<String, BigDecimal> resultMap = new HashMap();
        Set<Long> srcBillEntryIds = new HashSet();

        // Order lines are turned into production order entry ids through "billObjMap". An unknown
        // line adds a null id to the set.
        for (String billNoKey : busBillNoSet) {
            Map<String, Long> objMap = (Map)paramMap.get("billObjMap");
            if (objMap != null) {
                srcBillEntryIds.add(objMap.get(billNoKey));
            }
        }

        String periodId = String.valueOf(paramMap.get(mfgApFeeImpSach.getString("costaccount.id")));
        Map<Date, Date> dataRange = (Map)paramMap.get(periodId);
        // Earlier fee bills of this scheme's org, cost account and app whose period begins before
        // the current one, for the collected production order entries.
        QFilter filter = new QFilter("org", "=", mfgApFeeImpSach.getDynamicObject("org").getLong("id"));
        filter.and("costaccount", "=", mfgApFeeImpSach.getLong("costaccount.id"));
        filter.and("appnum", "=", paramMap.get("appnum"));
        filter.and("srcbilltype", "=", "AP_BUS");
        Iterator iterator = dataRange.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<Date, Date> entry = (Map.Entry)iterator.next();
            filter.and("period.begindate", "<", entry.getKey());
        }

        filter.and("costobject.probill", "in", srcBillEntryIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_mfgfeebill", "id,costobject.probill as probill,expenseitem,totalamount", filter.toArray());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            iterator = dynamicObjects.iterator();

            while(iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                Long proEntryBillId = dynamicObject.getLong("probill");
                String expenSeitem = dynamicObject.getString("expenseitem");
                BigDecimal totalAmount = dynamicObject.getBigDecimal("totalamount");
                String key = proEntryBillId + "@" + expenSeitem;
                resultMap.merge(key, totalAmount, BigDecimal::add);
            }

            logger.info("buildMfgFeeMapCosObj result ==>{}", resultMap);
            return resultMap;
        } else {
            return resultMap;
        }
    }

    // Looks up the production order entry id for a "purchaseOrderNo@seq" key. Returns 0 when
    // "billObjMap" is absent and null when the key is unknown, and callers test both with
    // CadEmptyUtils.
    private static Long getCostObjectKey(Map<String, Object> paramMap, String orderObjKey) {
        Long costObjKey = 0L;
        Map<String, Long> objMap = (Map)paramMap.get("billObjMap");
        if (objMap == null) {
            logger.info("未获取到委外工单 ==>{}", orderObjKey);
            return costObjKey;
        } else {
            costObjKey = (Long)objMap.get(orderObjKey);
            if (CadEmptyUtils.isEmpty(costObjKey)) {
                logger.info("未根据采购订单获取到委外工单 ==>{}", orderObjKey);
                return costObjKey;
            } else {
                return costObjKey;
            }
        }
    }

    // Builds one cad_mfgfeebill from a batch of AP rows that share a group key, and appends it to
    // resultList unless it is skipped. The first row decides cost object, cost center and
    // production org. All rows contribute amounts, source ids and entry ids. A batch with a
    // missing or zero exchange rate, a conflicting production org, a duplicate dimension key or a
    // zero total produces no bill.
    private static void createSaveBill(List<DynamicObject> resultList, List<Row> rows, DynamicObject mfgApFeeImpSach, List<Object> costCenterIdList, Map<Long, DynamicObject> costObjectMap, Map<Long, DynamicObject> pzCostObjectMap, Map<String, Object> paramMap, Map<String, BigDecimal> mfgCostMap, Map<Long, Long> expenseitemMap, Map<Long, Long> apEntryIdToManftechMap, Map<Long, Long> apEntryIdToCostCenterMap) {
        Long orgId = mfgApFeeImpSach.getLong("org.id");
        Row row = (Row)rows.get(0);
        Long entryId = row.getLong("entryid");
        String orderObjKey = row.getString("corebillno") + "@" + row.getString("corebillentryseq");
        // Set by queryCostObject for the same scheme. It lists the order lines that matched no
        // purchase order table.
        Set<String> noPomCoreBillSeq = (Set)paramMap.get("noPomCoreBillSeq");
        boolean hasCostObject = true;
        Object costCenterId = null;
        DynamicObject dynamicObject = null;
        Long costObjKey = null;
        // Lines not linked to any production order are built without a cost object, and billBuild
        // merges them later.
        if (noPomCoreBillSeq.contains(orderObjKey)) {
            hasCostObject = false;
        } else {
            costObjKey = getCostObjectKey(paramMap, orderObjKey);
            if (CadEmptyUtils.isEmpty(costObjKey)) {
                logger.info("未根据采购订单获取到委外工单 ==>{}", orderObjKey);
                return;
            }

            // A production order without a cost object is remembered in "noCostObjectPom" for the
            // final warning. When PZ cost objects exist, the lookup falls back to the row's
            // material instead.
            dynamicObject = (DynamicObject)costObjectMap.get(costObjKey);
            if (dynamicObject == null) {
                if (CadEmptyUtils.isEmpty(pzCostObjectMap)) {
                    Set<Long> costObjKeySet = new HashSet(16);
                    if (paramMap.get("noCostObjectPom") != null) {
                        costObjKeySet = (Set)paramMap.get("noCostObjectPom");
                    }

                    ((Set)costObjKeySet).add(costObjKey);
                    paramMap.put("noCostObjectPom", costObjKeySet);
                    logger.info("未根据委外工单获取到对应的成本核算对象 ==>{}", costObjKey);
                    return;
                }

                dynamicObject = (DynamicObject)pzCostObjectMap.get(row.getLong("material"));
                if (dynamicObject == null) {
                    return;
                }
            }

            costCenterId = dynamicObject.get("costcenter");
            String costCenterText = String.valueOf(costCenterId);
            // Compared as text because the incoming list may hold Longs or strings. Cost centers
            // outside the user's selection are skipped.
            if (costCenterIdList.stream().noneMatch(id -> costCenterText.equals(String.valueOf(id)))) {
                logger.info("成本核算对象对应的成本中心不在用户权限内 ==>{}", costObjKey);
                return;
            }
        }

        DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
        long costObjectId = 0L;
        if (hasCostObject) {
            // The work-center route from buildApBills wins. Otherwise the cost object's own cost
            // center is used.
            mfgFeeBill.set("processentryid", apEntryIdToManftechMap.get(entryId));
            if (!CadEmptyUtils.isEmpty(apEntryIdToCostCenterMap.get(entryId))) {
                mfgFeeBill.set("costcenter", apEntryIdToCostCenterMap.get(entryId));
            } else {
                mfgFeeBill.set("costcenter", Long.parseLong(String.valueOf(costCenterId)));
            }

            costObjectId = dynamicObject.getLong("id");
            mfgFeeBill.set("costobject", costObjectId);
            String orgDuty = dynamicObject.getString("orgduty");
            // Org duty number "4" gives allocation type C, plus the scheme's product group when
            // the scheme has exactly one entry row. "5" gives B, and anything else A. This is the
            // mapping fillAllocMold applies to GL bills.
            if ("4".equals(orgDuty)) {
                mfgFeeBill.set("allocmold", "C");
                DynamicObjectCollection entryEntity = mfgApFeeImpSach.getDynamicObjectCollection("entryentity");
                if (entryEntity != null && entryEntity.size() == 1) {
                    DynamicObject productGroup = entryEntity.get(0).getDynamicObject("productgroup");
                    if (productGroup != null) {
                        mfgFeeBill.set("productgroup", productGroup.getLong("id"));
                    }
                }
            } else if ("5".equals(orgDuty)) {
                mfgFeeBill.set("allocmold", "B");
            } else {
                mfgFeeBill.set("allocmold", "A");
            }
        } else {
            mfgFeeBill.set("allocmold", "A");
        }

        if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
            long profitCenterId = row.getLong("profitcenter");
            mfgFeeBill.set("profitcenter", profitCenterId);
        }

        long expenseItemId = row.getLong("expenseitem");
        // Uses the master id when a map is given. Financial bills pass no map and keep the row's
        // expense item id.
        mfgFeeBill.set("expenseitem", CadEmptyUtils.isEmpty(expenseitemMap) ? Long.valueOf(expenseItemId) : expenseitemMap.get(Long.valueOf(expenseItemId)));
        mfgFeeBill.set("billstatus", "C");
        mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
        long impSachId = mfgApFeeImpSach.getLong("id");
        mfgFeeBill.set("impschid", impSachId);
        mfgFeeBill.set("creator", RequestContext.get().getUserId());
        mfgFeeBill.set("createtime", paramMap.get("currDate"));
        mfgFeeBill.set("modifier", RequestContext.get().getUserId());
        mfgFeeBill.set("modifytime", paramMap.get("currDate"));
        mfgFeeBill.set("org", mfgApFeeImpSach.get("org"));
        mfgFeeBill.set("costaccount", mfgApFeeImpSach.get("costaccount"));
        boolean needFilter = false;
        // When "centerManuMap" has a production org for the bill's cost center that differs from
        // the scheme's, needFilter is set. The rows are still read, but the bill is discarded
        // afterwards.
        Map<Long, Long> centerManuMap = (Map)paramMap.get("centerManuMap");
        DynamicObject manuOrg = mfgApFeeImpSach.getDynamicObject("manuorg");
        long manuOrgId = 0L;
        if (centerManuMap != null && centerManuMap.get(mfgFeeBill.getLong("costcenter")) != null) {
            manuOrgId = centerManuMap.get(mfgFeeBill.getLong("costcenter"));
            if (manuOrg != null && manuOrg.getLong("id") != manuOrgId) {
                needFilter = true;
            }

            mfgFeeBill.set("manuorg", manuOrgId);
        } else {
            mfgFeeBill.set("manuorg", mfgApFeeImpSach.get("manuorg"));
        }

        Object periodId = paramMap.get(mfgApFeeImpSach.getDynamicObject("costaccount").getString("id"));
        // The book date is the period end date stored by addCurrentPeriodLastDate under
        // "period@<periodId>".
        mfgFeeBill.set("bookdate", paramMap.get("period@" + periodId));
        mfgFeeBill.set("period", periodId);
        Long mfgCurrency = (Long)paramMap.get("currency" + mfgApFeeImpSach.getDynamicObject("costaccount").getString("id"));
        mfgFeeBill.set("currency", mfgCurrency);
        mfgFeeBill.set("sourcetype", "SYS");
        mfgFeeBill.set("appnum", paramMap.get("appnum"));
        // The single source system is stored both on srcsys and as one row of the multi-value
        // mulsrcsys collection.
        mfgFeeBill.set("srcsys", mfgApFeeImpSach.getDynamicObject("srcbizsys"));
        DynamicObjectCollection mulSrcSys = mfgFeeBill.getDynamicObjectCollection("mulsrcsys");
        DynamicObject srcSys = (DynamicObject)mulSrcSys.addNew();
        srcSys.set("fbasedataid", mfgApFeeImpSach.getDynamicObject("srcbizsys"));
        BigDecimal amount = BigDecimal.ZERO;
        // Source ids and bill numbers pass through sets before joining, so several entries of one
        // AP bill list it once. Entry ids are joined as read, one per row.
        StringJoiner srcBillId = new StringJoiner("@");
        StringJoiner srcBillNum = new StringJoiner(",");
        StringJoiner voucherentryId = new StringJoiner("@");
        Set<String> srcBillIdSet = new HashSet(16);
        Set<String> srcBillNumSet = new HashSet(16);
        Iterator rowIterator = rows.iterator();

        // The nested loops read every row first. When the iterator is exhausted the bill is
        // finished and the method returns. A zero or missing rate on any row returns at once
        // without a bill.
        while(true) {
            while(true) {
                if (!rowIterator.hasNext()) {
                    srcBillIdSet.forEach(srcBillId::add);
                    srcBillNumSet.forEach(srcBillNum::add);
                    if (needFilter) {
                        logger.info("成本中心对应的生产组织和引入方案上的生产组织不一致,引入方案==>{},成本中心==>{},源单id==>{}", new Object[]{impSachId, costCenterId, srcBillIdSet});
                        return;
                    }

                    mfgFeeBill.set("srcbillid", srcBillId.toString());
                    mfgFeeBill.set("srcbillnum", srcBillNum.toString());
                    mfgFeeBill.set("voucherentry", voucherentryId.toString());
                    // The bus branch needs a non-null prior-cost map, and billBuild passes one
                    // only for bus calls.
                    if (StringUtils.equals((String)paramMap.get("apBillType"), "bus") && mfgCostMap != null) {
                        mfgFeeBill.set("remark", ResManager.loadKDString("从暂估应付单导入", "MfgfeeBillImportHelper_6", "macc-cad-common"));
                        mfgFeeBill.set("srcbilltype", "AP_BUS");
                        // Example for the first bill of a key: current 500, earlier fee bills 200
                        // and earlier estimates 200 give 500 − 200 + 200 = 500. isMerge then
                        // flips, so later batches of the key keep their plain amount.
                        boolean isMerge = (Boolean)paramMap.get("isMerge");
                        if (!isMerge) {
                            Map<String, BigDecimal> beforeBusAmount = (Map)paramMap.get("beforeBusAmountMap");
                            String feeBillKey = costObjKey + "@" + row.getString("expenseitem");
                            BigDecimal bigDecimal = (BigDecimal)mfgCostMap.get(feeBillKey);
                            logger.info("暂估应付单==>{},当期金额==>{},从归集单获取到历史合计金额:==>{}", new Object[]{feeBillKey, amount, bigDecimal});
                            if (bigDecimal != null) {
                                mfgFeeBill.set("totalamount", amount.subtract(bigDecimal));
                            } else {
                                mfgFeeBill.set("totalamount", amount);
                            }

                            // getBeforeBusAmount keys its amounts by profit center too when profit centers are on.
                            String beforeKey = ProfitCenterHelper.isEnableProfitCenter(orgId) ? feeBillKey + "@" + row.getLong("profitcenter") : feeBillKey;
                            if (beforeBusAmount != null && beforeBusAmount.get(beforeKey) != null) {
                                BigDecimal beforeAmount = (BigDecimal)beforeBusAmount.get(beforeKey);
                                logger.info("当前单据==>{},获取到历史金额合计为{}", row.getString("billno"), beforeAmount);
                                mfgFeeBill.set("totalamount", mfgFeeBill.getBigDecimal("totalamount").add(beforeAmount));
                            }

                            paramMap.put("isMerge", true);
                        } else {
                            mfgFeeBill.set("totalamount", amount);
                        }
                    } else {
                        mfgFeeBill.set("remark", ResManager.loadKDString("从财务应付单导入", "MfgfeeBillImportHelper_7", "macc-cad-common"));
                        mfgFeeBill.set("srcbilltype", "AP_FI");
                        mfgFeeBill.set("totalamount", amount);
                    }

                    String srcBill = mfgApFeeImpSach.getString("srcbill");
                    // Outsourced cost objects get outsource type A for the credit-local source
                    // bill type and B for any other type. Bills without an outsourced cost object
                    // leave the field unset.
                    if (dynamicObject != null && dynamicObject.getBoolean("isoutsource")) {
                        if (SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill)) {
                            mfgFeeBill.set("outsourcetype", "A");
                        } else {
                            mfgFeeBill.set("outsourcetype", "B");
                        }
                    }

                    // skip fee bills whose dimension key was already imported by another import scheme
                    if (paramMap.get("isEnableMultiFactory") != null && (Boolean)paramMap.get("isEnableMultiFactory")) {
                        StringBuilder sb = new StringBuilder();
                        // The key concatenates production org, cost object, expense item and the
                        // joined source ids with no separator. It is shared across schemes through
                        // "createMfgFeeBillKey".
                        sb.append(manuOrgId).append(costObjectId).append(expenseItemId).append(srcBillId);
                        Set<String> createMfgFeeBillKey = new HashSet(16);
                        if (paramMap.get("createMfgFeeBillKey") != null) {
                            createMfgFeeBillKey = (Set)paramMap.get("createMfgFeeBillKey");
                            if (((Set)createMfgFeeBillKey).contains(sb.toString())) {
                                logger.info("当前归集单维度{}已经被其他引入方案引入，不再重复引入", sb.toString());
                                return;
                            }
                        }

                        ((Set)createMfgFeeBillKey).add(sb.toString());
                        paramMap.put("createMfgFeeBillKey", createMfgFeeBillKey);
                    }

                    BigDecimal resultAmount = mfgFeeBill.getBigDecimal("totalamount");
                    // Bills netting to zero, such as 200 current minus 200 earlier, are not
                    // returned.
                    if (resultAmount.compareTo(BigDecimal.ZERO) != 0) {
                        resultList.add(mfgFeeBill);
                    }

                    return;
                }

                Row dataRow = (Row)rowIterator.next();
                // Source bill id and number come from the AP header, and entryid from the AP line.
                srcBillIdSet.add(dataRow.getString("id"));
                srcBillNumSet.add(dataRow.getString("billno"));
                voucherentryId.add(dataRow.getString("entryid"));
                BigDecimal eAmount = CadEmptyUtils.isEmpty(dataRow.getBigDecimal("e_amount")) ? dataRow.getBigDecimal("e_localamt") : dataRow.getBigDecimal("e_amount");
                // Scheme currency equals the AP base currency, so the amounts are added without
                // conversion.
                if (paramMap.get(impSachId + "@rate") == null) {
                    amount = amount.add(eAmount);
                } else {
                    Long currency = dataRow.getLong("currency");
                    Date rateDate = dataRow.getDate("exratedate");
                    Long reteTableId = dataRow.getLong("exratetableid");
                    // Same cache key layout as getBeforeBusAmount, so a rate fetched there is
                    // reused here.
                    String rateKey = currency + "@" + mfgCurrency + "@" + reteTableId + "@" + rateDate.toString();
                    Map<String, Object> exchangeRateByRules;
                    if (paramMap.get(rateKey) == null) {
                        exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency, mfgCurrency, reteTableId, rateDate);
                        paramMap.put(rateKey, exchangeRateByRules);
                    } else {
                        exchangeRateByRules = (Map)paramMap.get(rateKey);
                    }

                    logger.info("根据采购订单单号及行号获取到汇率计算方式,采购订单号==>{},汇率==>{},汇率key==>{}", new Object[]{orderObjKey, exchangeRateByRules, rateKey});
                    Boolean quoteType = (Boolean)exchangeRateByRules.get("quoteType");
                    BigDecimal rate = (BigDecimal)exchangeRateByRules.get("exchangeRate");
                    if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                        logger.info("据采购订单单号及行号获取到汇率为0或为空,采购订单号==>{},汇率==>{}", orderObjKey, exchangeRateByRules);
                        return;
                    }

                    // quoteType true divides and false multiplies, both at 10 decimals with
                    // HALF_UP. Example: 100 at rate 8 adds 12.5 or 800.
                    if (quoteType) {
                        amount = amount.add(eAmount.divide(rate, 10, RoundingMode.HALF_UP));
                    } else {
                        amount = amount.add(eAmount.multiply(rate).setScale(10, RoundingMode.HALF_UP));
                    }
                }
            }
        }
    }

    // Class name used as the prefix of the DataSet algo keys in queryApData.
    private static final String ALGO_KEY_CLASS_NAME = MfgfeeBillImportHelper.class.getCanonicalName();

    /**
     * 根据源单查成本对象
     */
    private static void queryCostObject(Long orgId, DataSet busData, DataSet fiData,
                                        Map<String, Object> paramMap, List<Object> costCenterIdList, Set<Long> costAccountSet, Map<Long, Long> manftechIdToWorkMap, Map<Long, Long> apEntryIdToManftechMap) {
        // Resolves AP lines to cost objects. Audited purchase order and outsourcing purchase order
        // lines map "billno@seq" to a production order entry id in "billObjMap". Outsourcing lines
        // with an operation entry also fill the routing maps. Cost objects are then loaded by
        // production order entry and, for PZ-type cost centers, by material. Returns early when
        // neither DataSet has rows.
        if (busData.isEmpty() && fiData.isEmpty()) {
            return;
        }
        // Takes the last id the set iterates. The group scope filter for cost objects is built for
        // that single cost account.
        Long costAccountId = 0L;
        for (Long id : costAccountSet) {
            costAccountId = id;
        }
        Set<Long> srcBillIds = new HashSet<>(50);
        Set<Long> seqIds = new HashSet<>(50);
        Set<Long> materialIds = new HashSet<>(50);
        Set<String> allCoreBillSeq = new HashSet<>(50);
        Iterator<Row> busIterator = busData.iterator();
        Iterator<Row> fiIterator = fiData.iterator();
        // Maps purchase order entry id to AP entry id. When several AP entries share an order
        // line, the last one read wins.
        Map<Long, Long> coreBillToApMap = new HashMap<>(16);
        while (busIterator.hasNext()) {
            Row next = busIterator.next();
            srcBillIds.add(next.getLong("corebillid"));
            seqIds.add(next.getLong("corebillentryid"));
            allCoreBillSeq.add(next.getString("corebillno") + "@" + next.getString("corebillentryseq"));
            materialIds.add(next.getLong("material"));
            coreBillToApMap.put(next.getLong("corebillentryid"), next.getLong("entryid"));
        }
        while (fiIterator.hasNext()) {
            Row next = fiIterator.next();
            srcBillIds.add(next.getLong("corebillid"));
            seqIds.add(next.getLong("corebillentryid"));
            allCoreBillSeq.add(next.getString("corebillno") + "@" + next.getString("corebillentryseq"));
            materialIds.add(next.getLong("material"));
            coreBillToApMap.put(next.getLong("corebillentryid"), next.getLong("entryid"));
        }
        // Order ids and entry ids are filtered separately, and only audited orders count.
        QFilter outFilter = new QFilter("id", "in", srcBillIds);
        outFilter.and("billentry.id", "in", seqIds);
        outFilter.and("billstatus", "=", "C");
        DynamicObjectCollection omMftOrderDynamicObj = QueryServiceHelper.query("pm_purorderbill", "billno,billentry.id as entryid,billentry.seq as seq,billentry.mftorderentryseq as omseq,billentry.mftordernumber as ombillno,billentry.mftorderid ombillid,billentry.mftorderentryid ombillentryid", outFilter.toArray());
        QFilter pomFilter = new QFilter("id", "in", srcBillIds);
        pomFilter.and("billentry.id", "in", seqIds);
        pomFilter.and("billstatus", "=", "C");
        DynamicObjectCollection pomMftOrderDynamicObj = QueryServiceHelper.query("pm_om_purorderbill", "billno as billno,billentry.id as entryid,billentry.seq as seq,billentry.mftorderentryseq as pomseq,billentry.mftordernumber as pombillno,billentry.mftorderid pombillid,billentry.mftorderentryid pombillentryid,billentry.oprentryid oprentryid", pomFilter.toArray());

        // mftOrderInfoMap maps a production order entry id to "orderNo@seq" text for the warning
        // about missing cost objects.
        Map<String, Long> billObjMap = new HashMap<>();
        Set<Long> objSrcBillEntryIds = new HashSet<>(50);
        Map<Long, String> mftOrderInfoMap = new HashMap<>(16);
        Set<String> hasPomCoreBillSeq = new HashSet<>(50);
        for (DynamicObject dynamicObject : omMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long omBillEntryId = dynamicObject.getLong("ombillentryid");
            billObjMap.put(key, omBillEntryId);
            hasPomCoreBillSeq.add(key);
            objSrcBillEntryIds.add(omBillEntryId);
            mftOrderInfoMap.put(omBillEntryId, dynamicObject.getString("ombillno") + "@" + dynamicObject.getString("omseq"));
        }
        Set<Long> oprEntryIds = new HashSet<>(256);
        for (DynamicObject dynamicObject : pomMftOrderDynamicObj) {
            Long oprEntryId = dynamicObject.getLong("oprentryid");
            Long entryId = dynamicObject.getLong("entryid");
            // Only outsourcing lines that have an operation entry and a matching AP entry feed the
            // routing chain to work centers.
            if (coreBillToApMap.containsKey(entryId) && !CadEmptyUtils.isEmpty(oprEntryId)) {
                apEntryIdToManftechMap.put(coreBillToApMap.get(entryId), oprEntryId);
                oprEntryIds.add(oprEntryId);
            }
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long pomBillEntryId = dynamicObject.getLong("pombillentryid");
            // A "billno@seq" present in both order tables keeps the outsourcing value, because it
            // is written second.
            billObjMap.put(key, pomBillEntryId);
            hasPomCoreBillSeq.add(key);
            objSrcBillEntryIds.add(pomBillEntryId);
            mftOrderInfoMap.put(pomBillEntryId, dynamicObject.getString("pombillno") + "@" + dynamicObject.getString("pomseq"));
        }
        // Each routing operation entry is mapped to its work center. buildApBills joins this with
        // the work-center to cost-center map.
        if (!CadEmptyUtils.isEmpty(oprEntryIds)) {
            QFilter qFilter = new QFilter("oprentryentity.id", "in", oprEntryIds);
            DataSet manftechDs = QueryServiceHelper.queryDataSet("getmanftech", "sfc_manftech", "oprentryentity.id id,oprentryentity.oprworkcenter oprworkcenter", qFilter.toArray(), null);
            manftechDs.forEach(s -> {
                manftechIdToWorkMap.put(s.getLong("id"), s.getLong("oprworkcenter"));
            });
        }
        paramMap.put("mftOrderInfoMap", mftOrderInfoMap);
        Set<Long> pzCostCenterIds = new HashSet<>(16);
        if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
            List<Long> costCenterIds = new ArrayList<>();
            costCenterIdList.forEach(s -> {
                costCenterIds.add(Long.parseLong(String.valueOf(s)));
            });
            // A cost center's own rule, keyed by org id followed by cost center id, wins over the
            // org-wide rule keyed by the org id alone. Cost centers whose business type is PZ
            // qualify for the material-based lookup.
            Map<String, DynamicObject> ruleMap = CostObjectHelper.getRulesMap(orgId, costCenterIds);
            String org = String.valueOf(orgId);
            DynamicObject orgRule = ruleMap.get(org);
            costCenterIds.forEach(s -> {
                DynamicObject rule = ruleMap.get(org.concat(String.valueOf(s)));
                String bizType = "";
                if (rule != null) {
                    bizType = rule.getString("biztype");
                } else if (orgRule != null) {
                    bizType = orgRule.getString("biztype");
                }
                if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(bizType)) {
                    pzCostCenterIds.add(s);
                }
            });
        }
        // What remains are AP lines whose order line matched neither order table. createSaveBill
        // builds them without a cost object.
        allCoreBillSeq.removeAll(hasPomCoreBillSeq);
        paramMap.put("noPomCoreBillSeq", allCoreBillSeq);
        if (!billObjMap.isEmpty()) {
            paramMap.put("billObjMap", billObjMap);
            QFilter filter4 = new QFilter("billstatus", "=", "C");
            filter4.and("probill", "in", objSrcBillEntryIds);
            // Cost objects must be audited, match a collected production order entry, and fall
            // within the group or legal-entity scope of the cost account. A production order entry
            // with several cost objects keeps the last one read.
            QFilter groupFilter = GroupCostHelper.getGroupCropOrgCostaccountQFilter(orgId, costAccountId, "cad_costobject", Boolean.FALSE);
            Map<Long, DynamicObject> map = new HashMap<>(50);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costobject", "id,probill,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty,isoutsource", new QFilter[]{filter4, groupFilter});
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long proBillEntryId = dynamicObject.getLong("probill");
                    map.put(proBillEntryId, dynamicObject);
                }
            }
            paramMap.put("billDynamicObjMap", map);
        }
        // The material lookup runs only with PZ cost centers and materials on the lines. A
        // material with several cost objects keeps the last one read.
        if (!CadEmptyUtils.isEmpty(pzCostCenterIds) && !CadEmptyUtils.isEmpty(materialIds)) {
            QFilter filter4 = new QFilter("billstatus", "=", "C");
            filter4.and("org", "=", orgId);
            filter4.and("costcenter", "in", pzCostCenterIds);
            filter4.and("material", "in", materialIds);
            Map<Long, DynamicObject> map = new HashMap<>(50);
            DynamicObjectCollection pzCostObject = QueryServiceHelper.query("cad_costobject", "id,material,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty,isoutsource", filter4.toArray());
            if (pzCostObject != null && pzCostObject.size() > 0) {
                for (DynamicObject costObject : pzCostObject) {
                    long materialId = costObject.getLong("material");
                    map.put(materialId, costObject);
                }
            }
            paramMap.put("pzBillDynamicObjMap", map);
        }
    }

    // Returns the estimated ("bus", ap_busbill) or financial ("fi", ap_finapbill) AP lines of one
    // scheme. Lines must be audited, in domain 5, booked within the period, and pass the profit
    // center, org, extra source and expense item filters. Both branches alias columns to the same
    // names, such as entryid, expenseitem, e_amount, e_localamt, corebillno, corebillentryseq,
    // material and importtype, so callers treat them alike.
    private static DataSet queryApData(Long orgId, Map<String, Object> paramMap, String type, DynamicObject mfgFeeImpSch) {
        Long costAccountId = mfgFeeImpSch.getLong("costaccount.id");
        String srcBill = mfgFeeImpSch.getString("srcbill");
        String algoKey = ALGO_KEY_CLASS_NAME + ".queryApData()";
        String periodId = String.valueOf(paramMap.get(mfgFeeImpSch.getString("costaccount.id")));
        Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId);
        QFilter generalFilter = new QFilter("billstatus", "=", "C");
        generalFilter.and("biztype.domain", "=", "5");
        long expenId = 0L;
        // For this source bill type the scheme fixes the expense item from its first entry row,
        // and only lines without an expense item are read.
        boolean isProcess = SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill);
        if (isProcess) {
            DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
            expenId = entreaties.get(0).getLong("expenseitem.id");
        }
        // The range map holds one entry, giving bookdate between period begin and end, both
        // inclusive.
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            generalFilter.and("bookdate", ">=", entry.getKey());
            generalFilter.and("bookdate", "<=", entry.getValue());
        }
        // Default "0" keeps the org filter (bill org or entry accounting org equal to orgId). Any
        // other value replaces it with an always-true condition.
        String mfgfeeFilterByOrg = CadBgParamUtils.getCadBgParamForString("mfgfeefilterbyorg", "0");
        if ("fi".equals(type)) {
            String profitCostCenterField = "";
            if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
                profitCostCenterField = ",detailentry.profitcenter profitcenter";
                // With profit centers enabled, lines without a profit center are excluded. A
                // profit-center cost account narrows them further to its own profit centers.
                generalFilter.and(new QFilter("detailentry.profitcenter", ">", 0L));
            }
            if (ProfitCenterHelper.isProfitCenterCostAccount(costAccountId)) {
                List<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByCostAccount(costAccountId);
                if (profitCenterIds.size() > 0) {
                    generalFilter.and(new QFilter("detailentry.profitcenter", "in", profitCenterIds));
                }
            }
            QFilter orgFilter = new QFilter("org", "=", orgId);
            orgFilter.or(new QFilter("detailentry.calorg", "=", orgId));
            if (!"0".equals(mfgfeeFilterByOrg)) {
                orgFilter = QFilter.of("1=1");
            }
            String costCenterFilterByCorporation = CadBgParamUtils.getCadBgParamForString("ccfbcorporation", "0");
            if ("0".equals(costCenterFilterByCorporation)) {
                QFilter extraFilter = ImportServiceHelper.getExtraFiltersBySourceBill("ap_finapbill", costAccountId, orgId);
                generalFilter.and(extraFilter);
            }
            String field;
            if (isProcess) {
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,"
                        + "detailentry.id as entryid,billtypeid as billtype,'" + expenId
                        + "' expenseitem,detailentry.intercostamt as e_amount,detailentry.e_amountbase as e_localamt,"
                        + "detailentry.corebillno as corebillno,detailentry.corebillentryseq as corebillentryseq,"
                        + "detailentry.material as material,detailentry.corebillid as corebillid,detailentry.corebillentryid as corebillentryid,'fi' importtype" + profitCostCenterField;
                generalFilter.and("detailentry.expenseitem", "=", 0L);
            } else {
                field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,"
                        + "detailentry.id as entryid,billtypeid as billtype, detailentry.expenseitem as expenseitem,detailentry.intercostamt as e_amount,detailentry.e_amountbase as e_localamt,"
                        + "detailentry.corebillno corebillno,detailentry.corebillentryseq as corebillentryseq,"
                        + "detailentry.material as material,detailentry.corebillid as corebillid,detailentry.corebillentryid as corebillentryid,'fi' importtype" + profitCostCenterField;
                generalFilter.and("detailentry.expenseitem", "!=", 0L);
            }
            // Default "1" excludes bills flagged istanspay.
            String filterIstanspay = CadBgParamUtils.getCadBgParamForString("filterIstanspay", "1");
            if ("1".equals(filterIstanspay)) {
                generalFilter.and("istanspay", "=", Boolean.FALSE);
            }
            DataSet fiDataSet = QueryServiceHelper.queryDataSet(algoKey, "ap_finapbill", field, new QFilter[]{generalFilter, orgFilter}, null);
            // With CHECK_AP_RECORD on, verified amounts recorded up to the start-cost begin date
            // are subtracted from each entry. Example: an entry of 1000 with 300 verified yields
            // e_amount 700.
            if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD)) {
                Set<Long> billIds = new HashSet<>(32);
                for (Row row : fiDataSet.copy()) {
                    Long fiId = row.getLong("id");
                    billIds.add(fiId);
                }
                if (!CadEmptyUtils.isEmpty(billIds)) {
                    QFilter asstFilter = new QFilter("entry.e_billid", "in", billIds);
                    //查询日期不空时，按开始成本的启用期间扣减已核销金额
                    if (!CadEmptyUtils.isEmpty(dataRange)) {
                        // Takes the start period of the enabled start-cost setup for this org and
                        // cost account, and uses its begin date as the cut-off.
                        QFilter qFilter = new QFilter("org", "=", orgId);
                        qFilter.and("entryentity.costaccount", "=", costAccountId);
                        qFilter.and("entryentity.isenabled", "=", Boolean.TRUE);
                        //已启用开始成本直接取
                        DynamicObject startCostDy = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.startperiod startperiod", qFilter.toArray());
                        Date startDate = null;
                        if (startCostDy != null) {
                            long startPeriodId = startCostDy.getLong("startperiod");
                            Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(startPeriodId));
                            if (dateByPeriod != null) {
                                startDate = dateByPeriod.get("begindate");
                            }
                        }
                        if (startDate != null) {
                            //获取开始日期及之前的核销记录
                            asstFilter.and("billdate", "<=", startDate);
                            // Verification records are summed per AP entry, left-joined onto the
                            // lines, and subtracted from both amount columns. Lines without a
                            // record keep their amounts.
                            try (DataSet vr4Assets = QueryServiceHelper.queryDataSet("queryVR4Asst", "ap_verifyrecord", "entry.e_billentryid as entryid,entry.e_localverifyamt verifyamount", new QFilter[]{asstFilter}, null).groupBy(new String[]{"entryid"}).sum("verifyamount").finish()) {
                                fiDataSet = fiDataSet.leftJoin(vr4Assets).on("entryid", "entryid").select(fiDataSet.getRowMeta().getFieldNames(), new String[]{"verifyamount"}).finish();
                                // Reselects the columns so that the adjusted amounts replace the
                                // originals and the layout matches the branch without
                                // verification.
                                fiDataSet = fiDataSet.select("id,billno,currency,exratedate,exratetableid,entryid,billtype,expenseitem,material,"
                                        + "case when verifyamount is null then e_amount else e_amount-verifyamount end e_amount,case when verifyamount is null then e_localamt else e_localamt-verifyamount end e_localamt,"
                                        + "corebillno,corebillentryseq,corebillid,corebillentryid,importtype"
                                        + (profitCostCenterField.isEmpty() ? "" : ",profitcenter"));
                            }
                        }
                    }
                }
            }
            return fiDataSet;
        }
        String profitCostCenterField = "";
        if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
            profitCostCenterField = ",entry.profitcenter profitcenter";
            generalFilter.and(new QFilter("entry.profitcenter", ">", 0L));
        }
        if (ProfitCenterHelper.isProfitCenterCostAccount(costAccountId)) {
            List<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByCostAccount(costAccountId);
            if (profitCenterIds.size() > 0) {
                generalFilter.and(new QFilter("entry.profitcenter", "in", profitCenterIds));
            }
        }
        // Same org rule as the financial branch, applied to the estimate's entry accounting org.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        orgFilter.or(new QFilter("entry.calorg", "=", orgId));
        if (!"0".equals(mfgfeeFilterByOrg)) {
            orgFilter = QFilter.of("1=1");
        }
        String costCenterFilterByCorporationBus = CadBgParamUtils.getCadBgParamForString("ccfbcorporation", "0");
        if ("0".equals(costCenterFilterByCorporationBus)) {
            QFilter extraFilter = ImportServiceHelper.getExtraFiltersBySourceBill("ap_busbill", costAccountId, orgId);
            generalFilter.and(extraFilter);
        }
        String field;
        if (isProcess) {
            field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,"
                    + "entry.id as entryid,billtype,'" + expenId
                    + "' expenseitem,entry.intercostamt as e_amount,entry.e_localamt as e_localamt,"
                    + "entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,"
                    + "entry.e_material as material,entry.corebillid as corebillid,entry.corebillentryid as corebillentryid,'bus' importtype,entry.e_srcentryid srcbusentryid,bizdate" + profitCostCenterField;
            generalFilter.and("entry.e_expenseitem", "=", 0L);
        } else {
            field = "id,billno,basecurrency as currency,exratedate,exratetable.id as exratetableid,"
                    + "entry.id as entryid,billtype, entry.e_expenseitem as expenseitem,entry.intercostamt as e_amount,entry.e_localamt as e_localamt,"
                    + "entry.e_corebillno as corebillno,entry.e_corebillentryseq as corebillentryseq,"
                    + "entry.e_material as material,entry.corebillid as corebillid,entry.corebillentryid as corebillentryid,'bus' importtype,entry.e_srcentryid srcbusentryid,bizdate" + profitCostCenterField;
            generalFilter.and("entry.e_expenseitem", "!=", 0L);
        }
        // For estimates the same parameter limits lines to business dates on or after the
        // start-cost begin date.
        Date beginDate = null;
        if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD)) {
            if (!CadEmptyUtils.isEmpty(dataRange)) {
                QFilter qFilter = new QFilter("org", "=", orgId);
                qFilter.and("entryentity.costaccount", "=", costAccountId);
                qFilter.and("entryentity.isenabled", "=", Boolean.TRUE);
                DynamicObject startCostDy = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.startperiod startperiod", qFilter.toArray());
                if (startCostDy != null) {
                    long startPeriodId = startCostDy.getLong("startperiod");
                    Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(startPeriodId));
                    if (dateByPeriod != null) {
                        beginDate = dateByPeriod.get("begindate");
                    }
                }
            }
            if (beginDate != null) {
                generalFilter.and("bizdate", ">=", beginDate);
            }
        }
        DataSet busDataSet = QueryServiceHelper.queryDataSet(algoKey, "ap_busbill", field, new QFilter[]{generalFilter, orgFilter}, null);
        if (busDataSet != null && CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD) && beginDate != null) {
            logger.info("开始日期:{}", beginDate);
            // Reversal lines (srcbusentryid not 0) point at the estimate they reverse. Those whose
            // original estimate has a business date before beginDate are removed. Example: a
            // reversal of entry 501 dated before the start is filtered out.
            DataSet cxDataSet = busDataSet.copy().filter("srcbusentryid !=0");
            Set<Long> cxEntryIds = new HashSet<>(32);
            Set<Long> filterEntryId = new HashSet<>(32);
            if (cxDataSet != null) {
                for (Row row : cxDataSet) {
                    Long cxEntryId = row.getLong("srcbusentryid");
                    cxEntryIds.add(cxEntryId);
                }
            }
            logger.info("销单分录id:{}", SerializationUtils.toJsonString(cxEntryIds));
            if (!CadEmptyUtils.isEmpty(cxEntryIds)) {
                QFilter entryIdQf = new QFilter("entry.id", "in", cxEntryIds);
                DataSet srcDataSet = QueryServiceHelper.queryDataSet("MfgBillImp-filbizdate", "ap_busbill", "entry.id entryid,bizdate", new QFilter[]{entryIdQf}, null);
                if (srcDataSet != null) {
                    for (Row row : srcDataSet) {
                        Long entryId = row.getLong("entryid");
                        Date bizDate = row.getDate("bizdate");
                        if (bizDate != null && bizDate.before(beginDate)) {
                            filterEntryId.add(entryId);
                        }
                    }
                }
            }
            logger.info("需要排除的销单分录id:{}", SerializationUtils.toJsonString(filterEntryId));
            StringBuilder sb = new StringBuilder();
            for (Long entryId : filterEntryId) {
                sb.append(entryId).append(",");
            }
            logger.info("过滤str：{}", sb);
            // The NOT IN filter is applied only when at least one entry id was collected.
            if (sb.length() > 1) {
                String filterStr = "srcbusentryid not in(" + sb.substring(0, sb.length() - 1) + ")";
                busDataSet = busDataSet.filter(filterStr);
            }
        }
        return busDataSet;
    }

    /**
     * 根据总账引入方案与凭证构造归集单，并按成本中心等维度合单。
     * 非校验操作时，会删除凭证已变更或已删除对应的既有归集单。
     *
     * @param orgId 组织
     * @param costAccountSet 成本账簿集合
     * @param costCenterIdList 成本中心 id 集合
     * @param glCollect 引入方案 id 集合
     * @param paramMap 上下文参数
     * @return 合单后的归集单
     */
    private static List<DynamicObject> buildGlBills(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList,
            DynamicObjectCollection glCollect, Map<String, Object> paramMap) {
        List<DynamicObject> resultBillList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(glCollect)) {
            return resultBillList;
        }
        // cacheMap and repeatSchSet are per-run state in paramMap. repeatSchSet lets each
        // "costAccount@voucherEntry" produce at most one bill across schemes.
        Map<String, DynamicObjectCollection> cacheMap = new HashMap<>();
        paramMap.put("cacheMap", cacheMap);
        QFilter impIdQFilter = new QFilter("id", "in", toArrIds(glCollect));
        // Schemes come in level order and, within a level, most recently audited first. That
        // scheme wins a voucher entry that several schemes match.
        DynamicObject[] mfgFeeImpSachs = BusinessDataServiceHelper.load("sca_mfgfeeimpsch",
                "id,billno,org,costaccount,manuorg,srcbizsys,accountbook,groupfield,srcfield,srcbill,accountview,accountviews,assgrp,assgrpcondition,entryentity.costcentertype,costcenter,expenseitemtype,expenseitem,projectnumbertype,projectnumber,amount,productgroup",
                impIdQFilter.toArray(), "level asc,auditdate desc");
        List<DynamicObject> dynamicObjects = Arrays.asList(mfgFeeImpSachs);
        // Cost center ids are compared as text. An empty selection makes every later cost center
        // check fail.
        Set<String> costCenterIdSet = new HashSet<>(16);
        if (costCenterIdList != null && !costCenterIdList.isEmpty()) {
            costCenterIdList.forEach(id -> costCenterIdSet.add(id.toString()));
        }
        Set<String> repeatSchSet = new HashSet<>();
        paramMap.put("repeatSchSet", repeatSchSet);
        MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
        report.logReportDetail(ResManager.loadKDString("\u83b7\u53d6\u5df2\u5bfc\u5165\u7684\u6e90\u5355\u3002",
                "MfgfeeBillImportHelper_25", "macc-cad-common", new Object[0]));
        Map<Long, Set<Long>> existBillGlVoucherIds = new HashMap<>(16);
        Map<Long, Map<Long, Date>> existMfgBills = new HashMap<>(16);
        // Returns voucher entry ids already turned into VOUCHER bills this period. It also fills,
        // per voucher entry, the owning bill id and createtime, and per bill, its voucher entries.
        Set<Long> voucherEntryIds = getImportedSrcBillEntryIds(orgId, costAccountSet, paramMap, existBillGlVoucherIds,
                existMfgBills);
        boolean isCheck = paramMap.get("operation") != null && "check".equals(paramMap.get("operation"));
        if (!isCheck) {
            QFilter idQFilter = new QFilter("entries.id", "in", voucherEntryIds);
            DataSet glVoucherIdsDs = QueryServiceHelper.queryDataSet("getGlVoucherIds", "gl_voucher",
                    "entries.id entryid,posttime", idQFilter.toArray(), null);
            Set<Long> existVoucherEntryIds = new HashSet<>(16);
            Set<Long> deleteMfgBillIds = new HashSet<>(16);
            // 凭证过账时间晚于归集单时间的，删除旧归集单并重新引入
            glVoucherIdsDs.forEach(s -> {
                long voucherEntryId = s.getLong("entryid");
                existVoucherEntryIds.add(voucherEntryId);
                Map<Long, Date> existBillDateMap = existMfgBills.get(voucherEntryId);
                // Only the single bill recorded for the entry is compared. Removing its voucher
                // entries from voucherEntryIds lets them be imported again, because that set
                // becomes the exclusion list for the voucher query.
                if (s.get("posttime") != null && !CadEmptyUtils.isEmpty(existBillDateMap) && s.getDate("posttime")
                        .getTime() > existBillDateMap.values().iterator().next().getTime()) {
                    long mfgBillId = existBillDateMap.keySet().iterator().next();
                    deleteMfgBillIds.add(mfgBillId);
                    if (!CadEmptyUtils.isEmpty(existBillGlVoucherIds.get(mfgBillId))) {
                        voucherEntryIds.removeAll(existBillGlVoucherIds.get(mfgBillId));
                    }
                    logger.info("update voucherEntryId ==>{}", voucherEntryId);
                }
            });
            logger.info("voucherEntryId update, deleteMfgBillIds size ==> {}", deleteMfgBillIds.size());
            // 已不存在的凭证分录，其对应的归集单也要删除
            Set<Long> deleteVoucherEntryIds = new HashSet<>(voucherEntryIds.size());
            deleteVoucherEntryIds.addAll(voucherEntryIds);
            deleteVoucherEntryIds.removeAll(existVoucherEntryIds);
            if (!CadEmptyUtils.isEmpty(deleteVoucherEntryIds)) {
                logger.info("delete voucherEntryIds size ==>{}", deleteVoucherEntryIds.size());
                deleteVoucherEntryIds.forEach(s -> {
                    Map<Long, Date> existBillDateMap = existMfgBills.get(s);
                    if (!CadEmptyUtils.isEmpty(existBillDateMap)) {
                        long mfgBillId = existBillDateMap.keySet().iterator().next();
                        deleteMfgBillIds.add(mfgBillId);
                        if (!CadEmptyUtils.isEmpty(existBillGlVoucherIds.get(mfgBillId))) {
                            voucherEntryIds.removeAll(existBillGlVoucherIds.get(mfgBillId));
                        }
                    }
                });
            }
            if (!CadEmptyUtils.isEmpty(deleteMfgBillIds)) {
                logger.info("deleteMfgBillIds size ==>{}", deleteMfgBillIds.size());
                // Stores a count, not ids. importMfgFeeBillBySys adds it to its deletion total for
                // the message.
                paramMap.put("deleteMfgBillIds", deleteMfgBillIds.size());
                MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
                DeleteServiceHelper.delete(dt, deleteMfgBillIds.toArray());
            }
        }
        // Groups cost center source mappings by "sourceType@sourceId". toMfgFeeBill derives cost
        // centers from work center, admin org or org values with it.
        Map<String, List<DynamicObject>> costCenterSourceDataListMap = getCostCenterSourceDataMap(costCenterIdList);
        report.logCheckDesc(String.format(ResManager.loadKDString("\u83b7\u53d6\u5230\u5df2\u5b58\u5728\u7684\u5355\u636e%s\u6761\u3002",
                "MfgfeeBillImportHelper_26", "macc-cad-common", new Object[0]), voucherEntryIds.size()));
        report.logReportDetail(ResManager.loadKDString("\u67e5\u8be2\u51ed\u8bc1\u5e76\u6309\u79d1\u76ee\u548c\u671f\u95f4\u5bf9\u51ed\u8bc1\u6570\u636e\u5206\u7ec4\u3002",
                "MfgfeeBillImportHelper_35", "macc-cad-common", new Object[0]));
        Map<Long, Long> vouIdToAccountMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> srcBillMap = getAllSrcBill(orgId, paramMap, mfgFeeImpSachs, dynamicObjects,
                voucherEntryIds, vouIdToAccountMap);
        report.logCheckDesc(String.format(ResManager.loadKDString("\u5171\u83b7\u5f97\u51ed\u8bc1\u5206\u7ec4\u6570\u636e%s\u7ec4\u3002",
                "MfgfeeBillImportHelper_36", "macc-cad-common", new Object[0]), srcBillMap.size()));
        logger.info("importMfgFeeBillBySys getAllSrcBillByImpSch size ==>{}", srcBillMap.keySet());
        // Flex field names per accounting dimension. Schemes with a grouping field add that
        // dimension's names, and groupFieldSrcKeyMap keeps the bill field that joins the merge
        // key.
        Map<String, List<String>> flexFieldMap = getFlexFieldMap();
        logger.info("getFlexFieldMap result ==>{}", flexFieldMap);
        Set<Long> booksTypeIds = new HashSet<>(10);
        Map<String, String> groupFieldSrcKeyMap = new HashMap<>(4);
        for (DynamicObject dynamicObject : dynamicObjects) {
            booksTypeIds.add(dynamicObject.getLong("accountbook.bookstype.id"));
            if (!CadEmptyUtils.isEmpty(dynamicObject.getString("groupfield"))
                    && !CadEmptyUtils.isEmpty(dynamicObject.getString("srcfield"))) {
                groupFieldSrcKeyMap.put(dynamicObject.getString("groupfield"), dynamicObject.getString("srcfield"));
            }
        }
        if (!CadEmptyUtils.isEmpty(groupFieldSrcKeyMap)) {
            Map<String, List<String>> groupFlexFieldMap = getFlexFieldMap(groupFieldSrcKeyMap.keySet()
                    .toArray(new String[0]));
            flexFieldMap.putAll(groupFlexFieldMap);
            logger.info("groupFlexFieldMap result ==>{}", flexFieldMap);
        }
        // Caches each account book type's accounttype under "accountBookType@<id>". getVoucher
        // builds its lookup key from it.
        if (!booksTypeIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", booksTypeIds);
            DynamicObjectCollection accountBookTypes = QueryServiceHelper.query("bd_accountbookstype", "id,accounttype",
                    new QFilter[]{filter});
            for (DynamicObject accountBookType : accountBookTypes) {
                paramMap.put("accountBookType@" + accountBookType.getLong("id"),
                        accountBookType.getString("accounttype"));
            }
        }
        List<DynamicObject> billList = new ArrayList<>();
        for (DynamicObject mfgFeeImpSch : dynamicObjects) {
            DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
            // A scheme without entry rows is skipped, because cost center, expense item, project
            // and amount type all come from its first row.
            if (entreaties.size() == 0) {
                continue;
            }
            DynamicObject mfgFeeImpSchRow = entreaties.get(0);
            // A scheme fixed to a cost center outside the selection is skipped entirely.
            Long schCostCenterId = mfgFeeImpSchRow.getLong("costcenter.id");
            if (!CadEmptyUtils.isEmpty(schCostCenterId) && !costCenterIdSet.contains(schCostCenterId.toString())) {
                logger.info("\u7b26\u5408\u7684\u6210\u672c\u4e2d\u5fc3\u96c6\u5408==>{},\u5f53\u524d\u6210\u672c\u4e2d\u5fc3==>{}",
                        costCenterIdSet, schCostCenterId);
                continue;
            }
            report.logReportDetail(String.format(ResManager.loadKDString("\u5bfc\u5165\u65b9\u6848\u201c%s\u201d\u5f00\u59cb\u5339\u914d\u51ed\u8bc1\u3002",
                    "MfgfeeBillImportHelper_37", "macc-cad-common", new Object[0]), mfgFeeImpSch.getString("billno")));
            // Returns null or an empty map when no voucher entry passes the account, amount and
            // auxiliary filters.
            Map<String, List<DynamicObject>> voucherMap = getVoucher(mfgFeeImpSch, paramMap, srcBillMap);
            if (CadEmptyUtils.isEmpty(voucherMap)) {
                report.logCheckDesc(String.format(ResManager.loadKDString("\u5bfc\u5165\u65b9\u6848\u201c%s\u201d\u672a\u5339\u914d\u5230\u7b26\u5408\u6761\u4ef6\u7684\u51ed\u8bc1\u3002",
                        "MfgfeeBillImportHelper_38", "macc-cad-common", new Object[0]),
                        mfgFeeImpSch.getString("billno")));
                logger.info("\u5f53\u524d\u5355\u636e\u672a\u5339\u914d\u5230\u7b26\u5408\u6761\u4ef6\u7684\u51ed\u8bc1==>{}",
                        srcBillMap);
                continue;
            }
            report.logCheckDesc(String.format(ResManager.loadKDString("\u5bfc\u5165\u65b9\u6848\u201c%1$s\u201d\u5339\u914d\u51ed\u8bc1\u5b8c\u6210\uff0c\u5206\u7ec4\u6570\u636e%2$s\u6761\u3002",
                    "MfgfeeBillImportHelper_59", "macc-cad-common", new Object[0]), mfgFeeImpSch.getString("billno"),
                    voucherMap == null ? 0 : voucherMap.size()));
            report.logReportDetail(String.format(ResManager.loadKDString("\u5bfc\u5165\u65b9\u6848\u201c%s\u201d\u751f\u6210\u5f52\u96c6\u5355",
                    "MfgfeeBillImportHelper_40", "macc-cad-common", new Object[0]), mfgFeeImpSch.getString("billno")));
            if (!CadEmptyUtils.isEmpty(voucherMap)) {
                toMfgFeeBill(mfgFeeImpSch, billList, voucherMap, paramMap, flexFieldMap, costCenterSourceDataListMap);
            }
            report.logCheckDesc(String.format(ResManager.loadKDString("\u5bfc\u5165\u65b9\u6848\u201c%1$s\u201d\u751f\u6210\u5f52\u96c6\u5355%2$s\u6761\u3002",
                    "MfgfeeBillImportHelper_60", "macc-cad-common", new Object[0]), mfgFeeImpSch.getString("billno"),
                    billList.size()));
        }
        report.logReportDetail(ResManager.loadKDString("\u5f00\u59cb\u5408\u5355", "MfgfeeBillImportHelper_42",
                "macc-cad-common", new Object[0]));
        // Merge state: one StringBuilder reused for keys, a counter per key for splitting on
        // overflow, and the source systems per merged bill key.
        Map<String, DynamicObject> groupBillMap = new HashMap<>(16);
        Map<String, Integer> billCurrCountMap = new HashMap<>(16);
        StringBuilder groupKey = new StringBuilder();
        Map<String, Set<String>> srcSysCombMap = new HashMap<>(16);
        int entryMaxSize = CadBgParamUtils.getCadParamForInt("mfg_entry_capacity", 1300);
        for (DynamicObject bill : billList) {
            long costCenterId = bill.getLong("costcenter");
            // Bills whose derived cost center is not selected are dropped before merging.
            if (!costCenterIdSet.contains(Long.toString(costCenterId))) {
                logger.info("\u6210\u672c\u4e2d\u5fc3\u4e0d\u6ee1\u8db3\u8981\u6c42,\u81ea\u52a8\u8df3\u8fc7==>{}",
                        costCenterId);
                continue;
            }
            generateGroupBill(groupBillMap, bill, groupKey, billCurrCountMap, srcSysCombMap, vouIdToAccountMap,
                    groupFieldSrcKeyMap, entryMaxSize);
        }
        // The GL app id is added as source system to each merged bill. Then bills whose merged
        // total is zero are removed.
        fillMulSrcSys(groupBillMap, srcSysCombMap);
        Map<String, DynamicObject> resultMap = groupBillMapFilterAmount(groupBillMap);
        if (!resultMap.isEmpty()) {
            resultBillList.addAll(resultMap.values());
        }
        report.logCheckDesc(String.format(ResManager.loadKDString("\u5408\u5355\u5b8c\u6210\uff0c\u5408\u5355\u540e\u5355\u636e%s\u6761\u3002",
                "MfgfeeBillImportHelper_43", "macc-cad-common", new Object[0]), resultBillList.size()));
        return resultBillList;
    }

    /**
     * 获取引入方案对应的全部源单；方案涉及多种账簿类型时按成本账簿分别查询。
     */
    private static Map<String, List<DynamicObject>> getAllSrcBill(Long orgId, Map<String, Object> paramMap,
            DynamicObject[] mfgFeeImpSachs, List<DynamicObject> dynamicObjects, Set<Long> voucherEntryIds,
            Map<Long, Long> vouIdToAccountMap) {
        // Collects the account book types of all schemes. When they span more than one account
        // type, vouchers are queried per cost account group, because getAllSrcBillByImpSch filters
        // on the first scheme's account type. The results merge into one map keyed
        // "account@period@type@org".
        Set<Long> idSet = new HashSet<>();
        Set<String> accountTypeSet = new HashSet<>();
        for (DynamicObject mfgFeeImpSch : mfgFeeImpSachs) {
            idSet.add(mfgFeeImpSch.getLong("accountbook.bookstype.id"));
        }
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bd_accountbookstype", "accounttype",
                filter.toArray());
        if (!dynamicObjectCollection.isEmpty()) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                accountTypeSet.add(dynamicObject.getString("accounttype"));
            }
        }
        Map<String, List<DynamicObject>> srcBillMap = new HashMap<>();
        if (accountTypeSet.size() > 1 && !dynamicObjects.isEmpty()) {
            Map<Long, List<DynamicObject>> costaccount = dynamicObjects.stream()
                    .collect(Collectors.groupingBy(x -> x.getLong("costaccount")));
            for (List<DynamicObject> costaccountKey : costaccount.values()) {
                srcBillMap.putAll(getAllSrcBillByImpSch(costaccountKey, paramMap, orgId, voucherEntryIds,
                        vouIdToAccountMap));
            }
        } else {
            srcBillMap = getAllSrcBillByImpSch(dynamicObjects, paramMap, orgId, voucherEntryIds, vouIdToAccountMap);
        }
        return srcBillMap;
    }

    /**
     * 按“来源类型@来源数据 id”归组成本中心来源映射。
     */
    private static Map<String, List<DynamicObject>> getCostCenterSourceDataMap(List<Object> costCenterIds) {
        // Loads every source mapping of the selected cost centers without a date filter.
        // getCostCenterBySrcBillDate checks effective dates when a mapping is used.
        Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
        QFilter ccFilter = new QFilter("costcenter", "in", costCenterIds);
        DynamicObject[] centerSourceMap = BusinessDataServiceHelper.load("bos_costcentersourcemap",
                "id,costcenter,effectdate,expdate,entryentity.sourcetype,entryentity.sourcedata", ccFilter.toArray());
        if (CadEmptyUtils.isEmpty(centerSourceMap)) {
            return costCenterSourceDataListMap;
        }
        for (DynamicObject sourceMap : centerSourceMap) {
            DynamicObjectCollection entryEntity = sourceMap.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // A mapping header with several entries is listed under each entry's key. Example:
                // an mpdm_workcentre entry for source 42 is found under "mpdm_workcentre@42".
                String mapKey = entry.getString("sourcetype") + "@" + entry.getLong("sourcedata.id");
                costCenterSourceDataListMap.computeIfAbsent(mapKey, s -> new ArrayList<>()).add(sourceMap);
            }
        }
        return costCenterSourceDataListMap;
    }

    /**
     * 过滤掉合单后总金额为 0 的归集单。
     */
    private static Map<String, DynamicObject> groupBillMapFilterAmount(Map<String, DynamicObject> groupBillMap) {
        // Drops merged bills with a zero total. Example: a debit of 100 and a reversal of −100 in
        // the same group.
        Map<String, DynamicObject> resultMap = new HashMap<>();
        for (Map.Entry<String, DynamicObject> entry : groupBillMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            BigDecimal amount = dynamicObject.getBigDecimal("totalamount");
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                resultMap.put(entry.getKey(), dynamicObject);
                continue;
            }
            logger.info("\u5f53\u524d\u5f52\u96c6\u5355\u91d1\u989d\u5408\u5e76\u540e\u4e3a0,\u81ea\u52a8\u8df3\u8fc7");
        }
        return resultMap;
    }

    /**
     * 为归集单填充多来源系统（已部署的总账应用）。
     */
    private static void fillMulSrcSys(Map<String, DynamicObject> groupBillMap, Map<String, Set<String>> srcSysCombMap) {
        // Looks up the app numbered "gl" with deploystatus "2". When none is found, no source
        // system row is added.
        QFilter filter = new QFilter("number", "=", "gl");
        filter.and("deploystatus", "=", "2");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", filter.toArray());
        if (dynamicObject != null) {
            String sourceSysId = dynamicObject.getString("id");
            for (DynamicObject bill : groupBillMap.values()) {
                DynamicObjectCollection mulSrcSys = bill.getDynamicObjectCollection("mulsrcsys");
                DynamicObject srcSys = mulSrcSys.addNew();
                srcSys.set("fbasedataid", sourceSysId);
            }
        }
    }

  // Collects accounts of all given schemes, converts them to versions valid in the current period
  // and then to leaf accounts, and queries vouchers of the account book orgs and periods in one
  // call. Each voucher entry is grouped under "account@period@accountType@org", and its account is
  // recorded in vouIdToAccountMap for the merge key.
  private static Map<String, List<DynamicObject>> getAllSrcBillByImpSch(List<DynamicObject> mfgFeeImpSchs,
      Map<String, Object> paramMap, Long orgId, Set<Long> vouchers, Map<Long, Long> vouIdToAccountMap) {
    Set<Long> accountViewIds = new HashSet(16);
    Set<Long> origAccountViewIds = new HashSet(16);
    Set<Long> periodIds = new HashSet(16);
    Set<Long> accountBookOrg = new HashSet(5);
    for (DynamicObject mfgFeeImpSch : mfgFeeImpSchs) {
      DynamicObjectCollection collection = mfgFeeImpSch.getDynamicObjectCollection("accountviews");
      for (DynamicObject dynamicObject : collection) {
        origAccountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
      }

      // The cost account id string gives the current period, as stored by the caller.
      Long currPeriod = (Long) paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
      Set<Long> transAccountViewIds = tranAccountViewIds(origAccountViewIds, currPeriod);
      accountViewIds.addAll(transAccountViewIds);
      periodIds.add(currPeriod);
      accountBookOrg.add(mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id"));
    }

    QFilter orgQF = new QFilter("org", "in", accountBookOrg);
    Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIds);
    logger.info("原科目==>{},查询到的叶子节点科目==>{}", accountViewIds, leafAccountViewIds);
    // With the default 1 only posted vouchers are read. Any other value reads all statuses.
    int voucherPost = CadBgParamUtils.getCadParamForInt("voucherPost", 1);
    QFilter billStatusQF = null;
    if (voucherPost == 1) {
      billStatusQF = new QFilter("ispost", "=", Boolean.TRUE);
    } else {
      billStatusQF = QFilter.of("1=1");
    }
    QFilter currPeriodQF = new QFilter("period.id", "in", periodIds);
    // Entry-level filters: the entry's org and period must match and its account must be a leaf of
    // the converted accounts.
    QFilter accountViewQF = new QFilter("entries.eorg", "in", accountBookOrg);
    accountViewQF.and("entries.eperiod", "in", periodIds);
    accountViewQF.and("entries.account", "in", leafAccountViewIds);
    logger.info("getAllSrcBillByImpSch periodIds==>{}", JSON.toJSONString(periodIds));

    QFilter idNotQF = null;
    // check 操作时不排除已导入的凭证分录
    if (!CadEmptyUtils.isEmpty(vouchers)
        && (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation")))) {
      // Excludes entries already imported, so reruns only pick up new ones. buildGlBills has first
      // removed the entries of deleted bills from this set.
      idNotQF = new QFilter("entries.id", "not in", vouchers);
    }
    // 剔除来源系统为sca/cad的凭证
    Set<String> numbers = new HashSet<>();
    // Vouchers whose source system is sca or cad are skipped.
    numbers.add("sca");
    numbers.add("cad");
    QFilter sourceSysQF = new QFilter("sourcesys.number", "not in", numbers);

    // 根据账簿获取账簿类型
    long id = mfgFeeImpSchs.get(0).getLong("accountbook.bookstype.id");
    // Only the first scheme's account book type is used. getAllSrcBill splits the schemes by cost
    // account when the types differ.
    QFilter filter2 = new QFilter("id", "=", id);
    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_accountbookstype", "accounttype", filter2.toArray());
    String accountType = dynamicObject.getString("accounttype");
    QFilter accountTypeFilter = new QFilter("booktype.accounttype", "=", accountType);

    String fields = "id,org.id as org,sourcesys,bookeddate,booktype.accounttype as accountType,sourcesys.number AS srcSysNum,"
        + "period.id AS periodId,vouchertype,billno AS srcbillnum,entries.id AS voucherentry,entries.account.id AS accountId,"
        + "entries.seq AS entryseq,entries.assgrp.id AS assgrpId,entries.assgrp.value AS assgrpValue,entries.account.dc AS dc,"
        + "entries.debitlocal AS debitlocal,entries.creditlocal AS creditlocal";
    QFilter[] qf = {orgQF, billStatusQF, currPeriodQF, accountViewQF, idNotQF, sourceSysQF,accountTypeFilter};
    DynamicObjectCollection vouchers2 = QueryServiceHelper.query("gl_voucher", fields, qf);
    logger.info("获取到的未解析的凭证条数 : " + vouchers2.size());

    Map<String, List<DynamicObject>> srcBillMap = new HashMap(16);
    if (vouchers2.isEmpty()) {
      return srcBillMap;
    }

    // key = 科目@期间@账簿类型@组织
    StringBuilder srcBillKeySb = new StringBuilder();
    for (DynamicObject srcBill : vouchers2) {
      // The builder is reset for each voucher. Example: account 6601, period 301, account type 1,
      // org 100 give "6601@301@1@100", the format getVoucher looks up.
      srcBillKeySb.setLength(0);
      long accountId = srcBill.getLong("accountId");
      srcBillKeySb.append(accountId).append('@').append(srcBill.getString("periodId")).append('@')
              .append(srcBill.getString("accountType")).append('@').append(srcBill.getString("org"));


      srcBillMap.computeIfAbsent(srcBillKeySb.toString(), s -> new ArrayList<>()).add(srcBill);
      vouIdToAccountMap.put(srcBill.getLong("voucherentry"), accountId);
    }

    return srcBillMap;
  }


  /**
   * 将科目转换为当前期间有效的科目版本, 没有则返回原科目
   *
   * @param origAccountViewIds 原科目
   * @param currPeriod         当前期间
   * @return
   */
  public static Set<Long> tranAccountViewIds(Set<Long> origAccountViewIds, Long currPeriod) {
    // Maps each account to every version sharing its master id that is valid at the period end
    // (starting on or before it and ending after it). Returns the original ids when no version is
    // found or the period has no dates.
    Set<Long> accountViewIds = new HashSet(16);
    QFilter qFilter = new QFilter("id", "in", origAccountViewIds);
    DynamicObject[] accountViews = BusinessDataServiceHelper.load("bd_accountview", "id,masterid", qFilter.toArray());

    Set<Long> accountViewMasterIds = new HashSet(16);
    for (DynamicObject accountView : accountViews) {
      accountViewMasterIds.add(accountView.getLong("masterid"));
    }
    if (!CadEmptyUtils.isEmpty(accountViewMasterIds)) {
      Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(currPeriod));
      if (dateByPeriod != null) {
        QFilter dateQFilter = new QFilter("startdate", "<=", dateByPeriod.get("enddate"));
        dateQFilter.and(new QFilter("enddate", ">", dateByPeriod.get("enddate")));
        QFilter midQFilter = new QFilter("masterid", "in", accountViewMasterIds);
        DataSet rows = QueryServiceHelper.queryDataSet("getAccountViewId", "bd_accountview", "id",
            new QFilter[] {dateQFilter, midQFilter}, null);
        rows.forEach(s -> accountViewIds.add(s.getLong("id")));
      }

    }
    if (CadEmptyUtils.isEmpty(accountViewIds)) {
      return origAccountViewIds;
    }
    return accountViewIds;
  }

  /**
   * @param orgId            组织ID
   * @param costAccountSet   成本核算体系
   * @param paramMap         配置map
   * @param existBillGlVoucherIds 已解析制费单对应的凭证分录id
   * @param existMfgBills 现有制费单
   * @return
   */
  private static Set<Long> getImportedSrcBillEntryIds(Long orgId
      , Set<Long> costAccountSet, Map<String, Object> paramMap
      , Map<Long, Set<Long>> existBillGlVoucherIds, Map<Long,Map<Long, Date>> existMfgBills) {
    // For each cost account, reads this org's fee bills of the app and current period. Only
    // VOUCHER bills contribute, because AP bills keep payable entry ids in the same field.
    Set<Long> voucherEntryIds = new HashSet(16);
    String appNum = (String) paramMap.get("appnum");
    for (Long costAccountId : costAccountSet) {
      QFilter qf = new QFilter("org", "=", orgId);
      qf.and("costaccount", "=", costAccountId);
      qf.and("appnum", "=", appNum);
      qf.and("period", "=", paramMap.get(String.valueOf(costAccountId)));
      DynamicObjectCollection res = QueryServiceHelper.query("cad_mfgfeebill",
          "id,voucherentry,srcbilltype,createtime", new QFilter[] {qf});
      if (CadEmptyUtils.isEmpty(res)) {
        continue;
      }
      for (DynamicObject entry : res) {
        String srcBillEntryIds = entry.getString("voucherentry");
        String srcBillType = entry.getString("srcbilltype");
        long id = entry.getLong("id");
        // AP bills keep payable entry ids in voucherentry; only voucher bills name voucher entries.
        if (StringUtils.isEmpty(srcBillEntryIds) || !"VOUCHER".equals(srcBillType)) {
          continue;
        }
        // The field joins entry ids with "@". Example: "801@802" gives 801 and 802, each mapped to
        // the bill id and its createtime.
        for (String srcBillEntryId : srcBillEntryIds.split("@")) {
          long billEntryId = Long.parseLong(srcBillEntryId);
          voucherEntryIds.add(billEntryId);
          if(existMfgBills != null){
            Map<Long, Date> billDateMap = new HashMap<>(2);
            billDateMap.put(id,entry.getDate("createtime"));
            // A voucher entry shared by two bills keeps the bill read last.
            existMfgBills.put(billEntryId,billDateMap);
          }
          if ("VOUCHER".equals(srcBillType)) {
            existBillGlVoucherIds.computeIfAbsent(id, p -> new HashSet<>(16)).add(billEntryId);
          }
        }
      }
    }
    logger.info("获取到源单分录ID条数==>{}", voucherEntryIds.size());

    return voucherEntryIds;
  }

  private static void generateGroupBill(Map<String, DynamicObject> groupBillMap, DynamicObject bill,
      StringBuilder groupKey, Map<String, Integer> billCurrCountMap, Map<String, Set<String>> srcSysCombMap,
      Map<Long, Long> vouIdToAccountMap, Map<String, String> groupFieldSrcKeyMap) {
    // Convenience overload with the default capacity of 1300.
    generateGroupBill(groupBillMap, bill, groupKey, billCurrCountMap, srcSysCombMap, vouIdToAccountMap,
        groupFieldSrcKeyMap, 1300);
  }

  /**
   * 根据源单按分组key合并生成 cad_mfgfeebill 单据
   * 合并制费方案id、源单id、源单编号、凭证分录id, 累加金额
   *
   * @param groupBillMap
   * @param bill
   * @param groupKey
   * @param billCurrCountMap
   * @param srcSysCombMap 单据key与来源系统集合
   * @param vouIdToAccountMap 凭证分录与科目映射关系
   * @param groupFieldSrcKeyMap 分组字段对应凭证源字段
   * @param entryMaxSize 凭证分录id串超过该长度后, 后续源单放入新单据
   */
  private static void generateGroupBill(Map<String, DynamicObject> groupBillMap, DynamicObject bill,
      StringBuilder groupKey, Map<String, Integer> billCurrCountMap, Map<String, Set<String>> srcSysCombMap,
      Map<Long, Long> vouIdToAccountMap, Map<String, String> groupFieldSrcKeyMap,
      int entryMaxSize) {

    // Bills with the same key merge into one. A counter suffix starts a new bill once the merged
    // voucher entry string is longer than entryMaxSize.
    String commonBillKey = getBillGroupKey(bill, groupKey, vouIdToAccountMap,groupFieldSrcKeyMap);

    if (!billCurrCountMap.containsKey(commonBillKey)) {
      billCurrCountMap.put(commonBillKey, 1);
    }
    String currBillKey = commonBillKey + '@' + billCurrCountMap.get(commonBillKey);
    String srcSys = bill.getString("srcsys");
    // Records each incoming bill's source system under its merged bill key.
    srcSysCombMap.computeIfAbsent(currBillKey, s -> new HashSet<>()).add(srcSys);

    if (!groupBillMap.containsKey(currBillKey)) {
      groupBillMap.put(currBillKey, bill);
    } else {
      // 如果原单据分录数据过大, 后续源单生成新的单据
      DynamicObject needSavedBill = groupBillMap.get(currBillKey);
      String srcBillEntryIds = needSavedBill.getString("voucherentry");

      // The length is checked before appending, so the current bill still joins the full one and
      // only later bills move on. Example: at capacity 1300, a string of 1301 characters takes
      // this bill, and the next goes to "key@2".
      if (srcBillEntryIds.length() > entryMaxSize) {
        int currBillCount = billCurrCountMap.get(commonBillKey);
        billCurrCountMap.put(commonBillKey, currBillCount + 1);
      }

      // 合并源单信息, 已包含的不重复追加
      String impSchIds = needSavedBill.getString("impschid");
      String srcBillIds = needSavedBill.getString("srcbillid");
      String socBillNumbs = needSavedBill.getString("srcbillnum");
      String vouchers = needSavedBill.getString("voucherentry");

      String currImpSchIds = bill.getString("impschid");
      String currSrcBillIds = bill.getString("srcbillid");
      String currSocBillNumbs = bill.getString("srcbillnum");
      String currVouchers = bill.getString("voucherentry");

      // Each field is appended only when the joined string does not already contain the new value
      // as a substring.
      if (!impSchIds.contains(currImpSchIds)) {
        impSchIds += "@" + currImpSchIds;
        needSavedBill.set("impschid", impSchIds);
      }
      if (!srcBillIds.contains(currSrcBillIds)) {
        srcBillIds += "@" + currSrcBillIds;
        needSavedBill.set("srcbillid", srcBillIds);
      }
      if (!socBillNumbs.contains(currSocBillNumbs)) {
        socBillNumbs += "," + currSocBillNumbs;
        needSavedBill.set("srcbillnum", socBillNumbs);
      }
      if (!vouchers.contains(currVouchers)) {
        vouchers += "@" + currVouchers;
        needSavedBill.set("voucherentry", vouchers);
      }

      BigDecimal totalAmount = needSavedBill.getBigDecimal("totalamount");
      BigDecimal currTotalAmount = bill.getBigDecimal("totalamount");
      // Amounts are added in every case, whether or not any source field was appended.
      needSavedBill.set("totalamount", totalAmount.add(currTotalAmount));
    }
  }

  private static String getBillGroupKey(DynamicObject bill,
      StringBuilder groupKey,
      Map<Long, Long> vouIdToAccountMap,
      Map<String, String> groupFieldSrcKeyMap) {
    // key = 组织+组织+成本核算体系+期间+分配类型+成本中心+科目+费用项目+产品组+项目+利润中心(开启利润中心)+其他分组字段
    groupKey.setLength(0);
    char split = '@';
    Long orgId = bill.getLong("org.id");
    Long costAccountId = bill.getLong("costaccount.id");
    String period = bill.getString("period");
    String allocMold = bill.getString("allocmold");
    Long costCenterId = bill.getLong("costcenter");
    // Each incoming bill holds a single voucher entry, which resolves to its account through
    // vouIdToAccountMap.
    Long vouCherEntryId = bill.getLong("voucherentry");
    Long accountId = vouIdToAccountMap.get(vouCherEntryId);
    Long expenseItemId = bill.getLong("expenseitem");
    Long productGroupId = bill.getLong("productgroup");
    Long projectId = bill.getLong("projectnumber");

    // The org id appears twice. Example: org 100, cost account 5, period 301, type A, cost center
    // 20, account 6601, expense 55, product group 7 and project 9 give
    // "100@100@5@301@A@20@6601@55@7@9".
    groupKey.append(orgId).append(split).append(orgId).append(split)
        .append(costAccountId).append(split).append(period).append(split)
        .append(allocMold).append(split).append(costCenterId).append(split)
        .append(accountId).append(split).append(expenseItemId).append(split)
        .append(productGroupId).append(split).append(projectId);

    if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
      Long profitCenterId = bill.getLong("profitcenter");
      groupKey.append(split).append(profitCenterId);
    }
    // 分组字段参与制费单合并key拼接
    if (!CadEmptyUtils.isEmpty(groupFieldSrcKeyMap)) {
      // Each grouping field adds its value, or 0 when the bill lacks the property or holds null.
      // The key length therefore stays fixed per run.
      for (String srcField : groupFieldSrcKeyMap.values()) {
        long otherFieldId = 0L;
        if (bill.containsProperty(srcField)
            && bill.get(srcField) != null) {
          otherFieldId = bill.getLong(srcField);
        }
        groupKey.append(split).append(otherFieldId);
      }
    }

    return groupKey.toString();
  }

  /**
   * 取出集合中各对象的id
   *
   * @param idCollec
   * @return
   */
  private static Object[] toArrIds(DynamicObjectCollection idCollec) {
    // Returns an empty array for null input. Otherwise it returns the "id" of each element in
    // order, which feeds the "in" filters that load full schemes.
    if (idCollec == null) {
      return new Object[0];
    }
    int size = idCollec.size();
    Object[] ids = new Object[size];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = idCollec.get(i).get("id");
    }
    return ids;
  }

  /**
   * 获取制费方案集合
   *
   * @param orgId          组织ID
   * @param costAccountSet 成本核算体系ID集合
   * @param paramMap       配置map
   * @param sys            来源业务系统编码
   * @return 业务对象数据集合
   */
  private static DynamicObjectCollection getImpSchIdCollec(Long orgId, Set<Long> costAccountSet,
      Map<String, Object> paramMap, String sys) {
    // 根据核算组织和成本核算体系获取所有导入方案id
    QFilter orgQF = new QFilter("org", "=", orgId);
    // Returns the audited schemes of this org, cost accounts and app whose source business system
    // number equals sys, ordered by level. Only id, costaccount, accountbook and srcbill are read.
    QFilter costAccountQF = new QFilter("costaccount", "in", costAccountSet);
    QFilter billStatusQF = new QFilter("billstatus", "=", "C");
    QFilter appNumQF = new QFilter("appnum", "=", paramMap.get("appnum"));
    QFilter srcBizSysFilter = new QFilter("srcbizsys.number", "=", sys);

    QFilter[] mfgFeeImpSchQF = {orgQF, costAccountQF, billStatusQF, appNumQF, srcBizSysFilter};
    DynamicObjectCollection mfgFeeImpSchIdCollec
        = QueryServiceHelper.query("sca_mfgfeeimpsch", "id,costaccount,accountbook,srcbill",
        mfgFeeImpSchQF, "level asc");
    return mfgFeeImpSchIdCollec;
  }

  /**
   * 将成本核算体系的币别放入配置map
   *
   * @param paramMap       存放配置信息
   * @param costAccountSet 成本核算体系ID集合
   */
  private static void addCurrency(Map<String, Object> paramMap, Set<Long> costAccountSet) {
    // Stores each cost account's policy currency under "currency"+id. Cost accounts the query does
    // not find get no key.
    DynamicObjectCollection costAccountCollec = QueryServiceHelper.query("cal_bd_costaccount",
        "id, calpolicy.currency AS currency", new QFilter[] {new QFilter("id", "in", costAccountSet)});
    if (CadEmptyUtils.isEmpty(costAccountCollec)) {
      return;
    }
    for (DynamicObject costAccount : costAccountCollec) {
      paramMap.put("currency" + costAccount.getString("id"), costAccount.get("currency"));
    }
  }

  /**
   * 将当前账期放入配置map
   *
   * @param paramMap       存放配置信息
   * @param costAccountSet 成本核算体系ID集合
   */
  private static void addCurrentPeriodLastDate(Map<String, Object> paramMap, Set<Long> costAccountSet) {
    // Reads each cost account's period id from paramMap (key: the cost account id string) and
    // stores the period set under "periodIds".
    Set<Long> periodIdSet = new HashSet<>(16);
    for (Object costAccount : costAccountSet) {
      String costAccountId = costAccount.toString();
      Long periodId = (Long) paramMap.get(costAccountId);
      periodIdSet.add(periodId);
    }
    paramMap.put("periodIds", periodIdSet);
    DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id, begindate,enddate",
        new QFilter[] {new QFilter("id", "in", periodIdSet)});
    // For each period it stores the end date under "period@<id>" and a one-entry begin-to-end map
    // under the period id string. Example: period 301 with begin B and end E gives "period@301" =
    // E and "301" = {B→E}.
    periods.forEach(e -> {
      String periodKey = getPeriodKey(e.getLong("id"));
      paramMap.put(periodKey, e.getDate("enddate"));
      Map<Date, Date> rangeMap = new HashMap<>();
      rangeMap.put(e.getDate("begindate"), e.getDate("enddate"));
      paramMap.put(e.getString("id"), rangeMap);
    });
  }

  private static String getPeriodKey(Long periodId) {
    return "period@" + periodId;
  }

    // Turns every matched voucher entry of one scheme into an unsaved fee bill appended to
    // billList. Cost center, expense item and project are fixed on the scheme's first entry row or
    // matched from the voucher's auxiliary values. An entry without a cost center or expense item
    // is skipped. setEntityValue fills the remaining fields, and each "costAccount@voucherEntry"
    // is accepted once per run.
    private static void toMfgFeeBill(DynamicObject mfgFeeImpSch, List<DynamicObject> billList, Map<String, List<DynamicObject>> voucherMap, Map<String, Object> paramMap, Map<String, List<String>> flexFieldMap, Map<String, List<DynamicObject>> costCenterSourceDataListMap) {
        MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        Long orgId = mfgFeeImpSch.getLong("org.id");
        Long costAccountId = mfgFeeImpSch.getLong("costaccount.id");
        DynamicObject mfgFeeImpSchRow = (DynamicObject) entreaties.get(0);
        String costCenterType = mfgFeeImpSchRow.getString("costcentertype");
        String expenseType = mfgFeeImpSchRow.getString("expenseitemtype");
        String projectType = mfgFeeImpSchRow.getString("projectnumbertype");
        // Reused for each voucher and cleared first. It is reassigned to the parsed JSON when the
        // voucher carries auxiliary values.
        LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap(16);
        String groupField = mfgFeeImpSch.getString("groupfield");
        String srcField = mfgFeeImpSch.getString("srcfield");
        boolean isDealOtherField = !CadEmptyUtils.isEmpty(groupField) && !CadEmptyUtils.isEmpty(srcField);

        for (Map.Entry<String, List<DynamicObject>> entry : voucherMap.entrySet()) {
            List<DynamicObject> voucherRows = entry.getValue();
            for (DynamicObject voucher : voucherRows) {
                DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
                vAssgrpValueMap.clear();
                String assgrpValue = voucher.getString("assgrpValue");
                if (!StringUtils.isEmpty(assgrpValue)) {
                    vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                }
                logger.info("vAssgrpValueMap ==>{}", vAssgrpValueMap);
                // The scheme's grouping dimension value is written into the bill field named by
                // srcfield, and getBillGroupKey adds it to the merge key.
                if (isDealOtherField) {
                    List<String> flexFields = flexFieldMap.get(groupField);
                    long assgrpValueId = getFlexFieldValue(flexFields, vAssgrpValueMap);
                    mfgFeeBill.set(srcField, assgrpValueId);
                }
                if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(costCenterType)) {
                    mfgFeeBill.set("costcenter", mfgFeeImpSchRow.getLong("costcenter.id"));
                } else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(costCenterType)) {
                    List<String> flexFields = flexFieldMap.get("bos_costcenter");
                    long benCenter = getFlexFieldValue(flexFields, vAssgrpValueMap);
                    if (CadEmptyUtils.isEmpty(Long.valueOf(benCenter))) {
                        Object periodId = paramMap.get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
                        Date periodEndDate = (Date) paramMap.get("period@" + periodId);
                        flexFields = flexFieldMap.get("mpdm_workcentre");
                        long workCenterId = getFlexFieldValue(flexFields, vAssgrpValueMap);
                        List<DynamicObject> costCenterSourceList = costCenterSourceDataListMap.get("mpdm_workcentre@" + workCenterId);
                        benCenter = getCostCenterBySrcBillDate(periodEndDate, costCenterSourceList);
                        if (CadEmptyUtils.isEmpty(Long.valueOf(benCenter))) {
                            flexFields = flexFieldMap.get("bos_adminorg");
                            long adminOrgId = getFlexFieldValue(flexFields, vAssgrpValueMap);
                            costCenterSourceList = costCenterSourceDataListMap.get("bos_adminorg@" + adminOrgId);
                            benCenter = getCostCenterBySrcBillDate(periodEndDate, costCenterSourceList);
                        }
                        if (CadEmptyUtils.isEmpty(Long.valueOf(benCenter))) {
                            flexFields = flexFieldMap.get("bos_org");
                            long assOrgId = getFlexFieldValue(flexFields, vAssgrpValueMap);
                            costCenterSourceList = costCenterSourceDataListMap.get("bos_org@" + assOrgId);
                            benCenter = getCostCenterBySrcBillDate(periodEndDate, costCenterSourceList);
                        }
                        if (CadEmptyUtils.isEmpty(Long.valueOf(benCenter))) {
                            logger.info("当前成本中心为空,自动跳过，凭证分录id -> {}", Long.valueOf(voucher.getLong("voucherentry")));
                            continue;
                        }
                    }
                    mfgFeeBill.set("costcenter", Long.valueOf(benCenter));
                }
                if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(expenseType)) {
                    mfgFeeBill.set("expenseitem", mfgFeeImpSchRow.getLong("expenseitem.masterid"));
                } else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(expenseType)) {
                    List<String> flexFields = flexFieldMap.get("er_expenseitemedit");
                    Long expenseItemId = Long.valueOf(0L);
                    // The first non-zero flex value wins. A zero leaves the item empty, and the
                    // entry is skipped below.
                    for (String flexField : flexFields) {
                        if (vAssgrpValueMap.get(flexField) != null) {
                                long expId = Long.parseLong(String.valueOf(vAssgrpValueMap.get(flexField)));
                            if (!CadEmptyUtils.isEmpty(Long.valueOf(expId))) {
                                expenseItemId = Long.valueOf(expId);
                                break;
                            }
                        }
                    }
                    if (CadEmptyUtils.isEmpty(expenseItemId)) {
                        logger.info("费用项目为空,自动跳过，凭证分录id -> {}", Long.valueOf(voucher.getLong("voucherentry")));
                        continue;
                    }
                    mfgFeeBill.set("expenseitem", expenseItemId);
                }
                if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(projectType)) {
                    mfgFeeBill.set("projectnumber", mfgFeeImpSchRow.getLong("projectnumber.masterid"));
                } else if (ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(projectType)) {
                    // Unlike the expense item, a project that is not found stays 0 and the entry
                    // is kept.
                    List<String> flexFields = flexFieldMap.get("bd_project");
                    Long projectId = Long.valueOf(0L);
                    for (String flexField : flexFields) {
                        if (vAssgrpValueMap.get(flexField) != null) {
                                long pjId = Long.parseLong(String.valueOf(vAssgrpValueMap.get(flexField)));
                            if (!CadEmptyUtils.isEmpty(Long.valueOf(pjId))) {
                                projectId = Long.valueOf(pjId);
                                break;
                            }
                        }
                    }
                    mfgFeeBill.set("projectnumber", projectId);
                }

                // The profit center comes from the voucher's profit center flex value, or 0 when
                // absent.
                if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
                    List<String> profitCenterFlexFields = flexFieldMap.get("bd_profitcenter");
                    long profitCenter = getFlexFieldValue(profitCenterFlexFields, vAssgrpValueMap);
                    if (ProfitCenterHelper.isProfitCenterCostAccount(costAccountId)) {
                    }
                    mfgFeeBill.set("profitcenter", Long.valueOf(profitCenter));
                }
                // Returns null when the cost center's production org conflicts with the scheme's,
                // and the entry is then skipped.
                mfgFeeBill = setEntityValue(mfgFeeBill, Collections.singletonList(voucher), mfgFeeImpSch, paramMap);
                if (mfgFeeBill == null) {
                    continue;
                }
                // The repeat check comes after building, so an entry skipped for other reasons
                // does not claim the key.
                String onlyKey = mfgFeeImpSch.getString("costaccount.id") + "@" + voucher.getString("voucherentry");
                if (isVoucherRepeat(onlyKey, paramMap)) {
                    logger.info("批量引入,当前凭证已被引入成功,凭证key==>{}", onlyKey);
                    continue;
                }
                billList.add(mfgFeeBill);
                logger.info("billList size ==>{}", Integer.valueOf(billList.size()));
            }
        }
        /*
         * 费用项目需要检测是否已收编 如果收编将参数换成母版值
         */
        if (!CadEmptyUtils.isEmpty(billList)) {
            List<Long> expenseitemIdList = new ArrayList();
            billList.forEach(x -> expenseitemIdList.add(Long.valueOf(x.getLong("expenseitem"))));
            Map<Long, Long> expenseitemMap = expenseitemIdToMasterId(expenseitemIdList);
            if (!CadEmptyUtils.isEmpty(expenseitemMap)) {
                billList.forEach(x -> x.set("expenseitem", expenseitemMap.get(x.getLong("expenseitem"))));
            }
        }
    }

    // Returns the cost center of the first mapping effective on or before the date and expiring
    // after it. Returns 0 when the date or list is missing or no mapping is valid.
    private static long getCostCenterBySrcBillDate(Date bizDate, List<DynamicObject> costCenterSourceList) {
        long costCenter = 0L;
        if (bizDate != null && !CadEmptyUtils.isEmpty(costCenterSourceList)) {
            for (DynamicObject costCenterSource : costCenterSourceList) {
                if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime() && costCenterSource
                        .getDate("expdate").getTime() > bizDate.getTime()) {
                    costCenter = costCenterSource.getLong("costcenter.id");
                    break;
                }
            }
            return costCenter;
        }
        return costCenter;
    }

    // Scans flex fields in order and returns the first non-zero value parsed from the auxiliary
    // map, or 0. Example: {"f1": 0, "f2": 42} with fields [f1, f2] gives 42.
    public static long getFlexFieldValue(List<String> flexFields, LinkedHashMap<String, Object> vAssgrpValueMap) {
        long flexFieldValue = 0L;
        if (CadEmptyUtils.isEmpty(flexFields) ||
                CadEmptyUtils.isEmpty(vAssgrpValueMap)) {
            return flexFieldValue;
        }
        for (String flexField : flexFields) {
            if (vAssgrpValueMap.get(flexField) != null) {
                flexFieldValue = Long.parseLong(String.valueOf(vAssgrpValueMap.get(flexField)));
                if (!CadEmptyUtils.isEmpty(Long.valueOf(flexFieldValue)))
                    break;
            }
        }
        return flexFieldValue;
    }

    /**
     * 判断凭证是否被引入
     */
    private static boolean isVoucherRepeat(String onlyKey, Map<String, Object> paramMap) {
        // Returns false and records the key the first time, true afterwards. "repeatSchSet" must
        // have been put by buildGlBills.
        Set<String> repeatSchSet = (HashSet) paramMap.get("repeatSchSet");
        if (repeatSchSet.contains(onlyKey)) {
            return true;
        }
        repeatSchSet.add(onlyKey);
        return false;
    }

    /**
     * 按成本中心的组织职能填充分配类型
     */
    private static void fillAllocMold(DynamicObject mfgFeeBill, Map<String, Object> paramMap, DynamicObject mfgFeeImpSchRow) {
        // An allocation type already set is kept, and a missing cost center gives A. Otherwise the
        // type is derived from the cost center's org duty and cached per cost center under
        // "costCenterDutyMap".
        if (!StringUtils.isEmpty(mfgFeeBill.getString("allocmold"))) {

            return;
        }
        Long costCenterId = mfgFeeBill.getLong("costcenter");
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            mfgFeeBill.set("allocmold", "A");
            return;
        }
        Map<Long, String> costCenterDutyMap = (Map<Long, String>) paramMap.get("costCenterDutyMap");
        if (CadEmptyUtils.isEmpty(costCenterDutyMap)) {
            costCenterDutyMap = new HashMap(10);
            paramMap.put("costCenterDutyMap", costCenterDutyMap);
        }
        String allocMold = costCenterDutyMap.get(costCenterId);
        if (!StringUtils.isEmpty(allocMold)) {
            mfgFeeBill.set("allocmold", allocMold);
            // A cached C still needs this bill's own product group, because the cache holds only
            // the type.
            if ("C".equals(allocMold)) {
                setProductGroup(mfgFeeBill, mfgFeeImpSchRow);
            }
            return;
        }
        DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "orgduty.number AS orgduty", new QFilter[]{
                new QFilter("id", "=", costCenterId)});
        String orgduty = costCenter.getString("orgduty");

        // "4" gives C with the scheme's product group, "5" gives B, and any other duty A.
        if ("4".equals(orgduty)) {
            allocMold = "C";
            setProductGroup(mfgFeeBill, mfgFeeImpSchRow);
        } else if ("5".equals(orgduty)) {
            allocMold = "B";
        } else {
            allocMold = "A";
        }
        mfgFeeBill.set("allocmold", allocMold);
        costCenterDutyMap.put(costCenterId, allocMold);
    }

    private static void setProductGroup(DynamicObject mfgFeeBill, DynamicObject mfgFeeImpSchRow) {
        if (mfgFeeBill == null || mfgFeeImpSchRow == null) {
            return;
        }
        DynamicObject productGroup = mfgFeeImpSchRow.getDynamicObject("productgroup");
        if (productGroup != null) {
            mfgFeeBill.set("productgroup", Long.valueOf(productGroup.getLong("id")));
        }
    }

    /**
     * 將凭证资料写入引入资料
     */
    private static DynamicObject setEntityValue(DynamicObject mfgFeeBill, List<DynamicObject> vouchers, DynamicObject mfgFeeImpSch, Map<String, Object> paramMap) {
        // Uses the scheme's first entry row, which carries the amount types and product group.
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow = (DynamicObject) entreaties.get(0);
        return setFillEntity(mfgFeeBill, mfgFeeImpSch, paramMap, vouchers, mfgFeeImpSchRow);
    }

    /**
     * 取得金额栏位
     */
    private static List<String> getAmountTypeList(DynamicObject mfgFeeImpSchRow) {
        // Splits the comma-separated amount setting and drops blanks. Example: "a,,b" gives [a,
        // b].
        String amountTypes = mfgFeeImpSchRow.getString("amount");
        String[] amountTypeArr = amountTypes.split(",");
        List<String> amountTypeList = new ArrayList();
        for (String amountType : amountTypeArr) {
            if (!StringUtils.isEmpty(amountType)) {
                amountTypeList.add(amountType);
            }
        }
        return amountTypeList;
    }

    /**
     * 填充制造费用单字段并按币种换算金额，生产组织不一致时返回 null
     */
    private static DynamicObject setFillEntity(DynamicObject mfgFeeBill, DynamicObject mfgFeeImpSch, Map<String, Object> paramMap, List<DynamicObject> vouchers, DynamicObject mfgFeeImpSchRow) {
        Map<Long, Long> centerManuMap = (Map<Long, Long>) paramMap.get("centerManuMap");
        mfgFeeBill.set("billstatus", "C");
        mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
        mfgFeeBill.set("impschid", Long.valueOf(mfgFeeImpSch.getLong("id")));
        mfgFeeBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        mfgFeeBill.set("createtime", paramMap.get("currDate"));
        mfgFeeBill.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        mfgFeeBill.set("modifytime", paramMap.get("currDate"));
        mfgFeeBill.set("org", mfgFeeImpSch.get("org"));
        mfgFeeBill.set("costaccount", mfgFeeImpSch.get("costaccount"));
        DynamicObject manuOrg = mfgFeeImpSch.getDynamicObject("manuorg");
        // A conflict between the cost center's mapped production org and the scheme's returns null
        // instead of a bill.
        if (centerManuMap != null && centerManuMap.get(Long.valueOf(mfgFeeBill.getLong("costcenter"))) != null) {
            long manuOrgId = centerManuMap.get(mfgFeeBill.getLong("costcenter"));
            if (manuOrg != null && manuOrg.getLong("id") != manuOrgId) {
                logger.info("成本中心对应的生产组织和引入方案上的生产组织不一致,引入方案==>{},成本中心==>{},凭证==>{}", new Object[]{Long.valueOf(mfgFeeImpSch.getLong("id")), Long.valueOf(mfgFeeBill.getLong("costcenter")), vouchers.get(0).get("voucherentry")});
                return null;
            }
            mfgFeeBill.set("manuorg", Long.valueOf(manuOrgId));
        } else {
            mfgFeeBill.set("manuorg", mfgFeeImpSch.get("manuorg"));
        }
        Object periodId = paramMap.get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id"));
        mfgFeeBill.set("period", periodId);
        mfgFeeBill.set("bookdate", paramMap.get("period@" + periodId));
        mfgFeeBill.set("currency", paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")));
        // Precision of the cost account currency, used to round each voucher amount before any
        // conversion.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_currency", "amtprecision", new QFilter[]{
                new QFilter("id", "=", paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")))});
        // Source fields come from the first voucher. toMfgFeeBill passes exactly one.
        mfgFeeBill.set("srcbillnum", vouchers.get(0).getString("srcbillnum"));
        mfgFeeBill.set("srcsys", vouchers.get(0).get("sourcesys"));
        mfgFeeBill.set("srcbillid", Long.valueOf(vouchers.get(0).getLong("id")));
        mfgFeeBill.set("appnum", paramMap.get("appnum"));
        mfgFeeBill.set("srcbilltype", "VOUCHER");
        mfgFeeBill.set("voucherentry", vouchers.get(0).get("voucherentry"));
        mfgFeeBill.set("account", vouchers.get(0).get("accountId"));
        mfgFeeBill.set("sourcetype", "SYS");
        fillAllocMold(mfgFeeBill, paramMap, mfgFeeImpSchRow);
        // Each voucher overwrites totalamount. With the single voucher passed in, the bill carries
        // that entry's amount.
        for (DynamicObject voucher : vouchers) {
            List<String> amountTypeList = getAmountTypeList(mfgFeeImpSchRow);
            BigDecimal amountValue = getVoucherDcAmount(voucher, amountTypeList);
            // Rounded to the currency precision first. Example: 10.456 at precision 2 becomes
            // 10.46.
            if (dynamicObject != null) {
                amountValue = amountValue.setScale(dynamicObject.getInt("amtprecision"), RoundingMode.HALF_UP);
            }
            long accBookCurreyId = mfgFeeImpSch.getLong("accountbook.basecurrency.id");
            long curreyId = ((Long) paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id"))).longValue();
            long rateTableId = mfgFeeImpSch.getLong("accountbook.exratetable.id");
            Date bookDate = voucher.getDate("bookeddate");
            // Converts only when the cost account currency differs from the account book base
            // currency. The rate is cached by book currency, cost currency, rate table and booked
            // date. quoteType true divides and false multiplies, at 10 decimals with HALF_UP. A
            // missing or zero rate gives 0.00.
            if (curreyId != accBookCurreyId) {
                String rateKey = accBookCurreyId + "@" + curreyId + "@" + rateTableId + "@" + bookDate.toString();
                Map<String, Object> exchangeRateByRules;
                if (paramMap.get(rateKey) == null) {
                    exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(Long.valueOf(accBookCurreyId), Long.valueOf(curreyId), Long.valueOf(rateTableId), bookDate);
                    paramMap.put(rateKey, exchangeRateByRules);
                } else {
                    exchangeRateByRules = (Map<String, Object>) paramMap.get(rateKey);
                }
                logger.info("总账引入数据,成本账簿与会计账簿币种不一致,引入方案ID==>{},汇率==>{}", Long.valueOf(mfgFeeImpSch.getLong("id")), exchangeRateByRules);
                Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
                BigDecimal rate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                    logger.info("总账引入数据,调用接口获取汇率为空,接口key==>{},汇率==>{}", rateKey, exchangeRateByRules);
                    amountValue = new BigDecimal("0.00");
                }else if (quoteType.booleanValue()) {
                    amountValue = amountValue.divide(rate, 10, RoundingMode.HALF_UP);
                } else {
                    amountValue = amountValue.multiply(rate).setScale(10, RoundingMode.HALF_UP);
                }
            }
            mfgFeeBill.set("totalamount", amountValue);
        }
        return mfgFeeBill;
    }

    // Signs the amount by the account direction dc ("1" or "-1") and the chosen amount types.
    // Debit only gives debit, negated for -1. Credit only gives credit, negated for 1. Both give
    // debit minus credit for 1 and the reverse for -1. Example: dc 1, debit 100, credit 30 and
    // both types give 70. Other cases give 0.
    public static BigDecimal getVoucherDcAmount(DynamicObject voucher, List<String> amountTypeList) {
        BigDecimal amountValue = BigDecimal.ZERO;
        String dc = voucher.getString("dc");
        if (amountTypeList.size() == 1) {
            if (ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue().equals(amountTypeList.get(0))) {
                if ("1".equals(dc)) {
                    amountValue = voucher.getBigDecimal("debitlocal");
                }
                if ("-1".equals(dc)) {
                    amountValue = voucher.getBigDecimal("debitlocal").multiply(new BigDecimal(-1));
                }
            } else if (ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue().equals(amountTypeList.get(0))) {
                if ("1".equals(dc)) {
                    amountValue = voucher.getBigDecimal("creditlocal").multiply(new BigDecimal(-1));
                }
                if ("-1".equals(dc)) {
                    amountValue = voucher.getBigDecimal("creditlocal");
                }
            }
        } else if (amountTypeList.size() == 2) {
            if ("1".equals(dc)) {
                amountValue = voucher.getBigDecimal("debitlocal").subtract(voucher.getBigDecimal("creditlocal"));
            }
            if ("-1".equals(dc)) {
                amountValue = voucher.getBigDecimal("creditlocal").subtract(voucher.getBigDecimal("debitlocal"));
            }
        }
        return amountValue;
    }

    /**
     * 获取核算维度的别名映射
     * @return Map<key, value>(key:核算维度标识, value:核算维度标识所对应的别名列表)
     */
    private static Map<String, List<String>> getFlexFieldMap() {
        // Default dimensions: cost center, expense item, project, work center, org, admin org and
        // profit center.
        return getFlexFieldMap(new String[]{"bos_costcenter","er_expenseitemedit","bd_project",
                "mpdm_workcentre","bos_org","bos_adminorg","bd_profitcenter"});
    }

    /**
     * 获取核算维度的别名映射
     * @param entityArr 核算维度标识数组
     * @return Map<key, value>(key:核算维度标识, value:核算维度标识所对应的别名列表)
     */
    public static Map<String, List<String>> getFlexFieldMap(String[] entityArr) {
        // Maps each value source entity number to the flex field names of the assistant accounting
        // types that use it. Several types for one source add several names.
        Map<String, List<String>> map = new HashMap<>();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_asstacttype",
                "number, flexfield, valuesource.number AS valuesourceNum",
                new QFilter[]{new QFilter("valuesource.number","in",entityArr)});
        for (DynamicObject dynamicObject: dynamicObjects) {
            map.computeIfAbsent(dynamicObject.getString("valuesourceNum"),
                    r -> new ArrayList<>()).add(dynamicObject.getString("flexfield"));
        }
        return map;
    }

    /**
     * 获取凭证信息
     * @param mfgFeeImpSch 制造费用导入方案
     * @param paramMap 参数信息
     * @param srcBillMap 分录信息
     * @return Map<key, value>
     */
    private static Map<String, List<DynamicObject>> getVoucher(DynamicObject mfgFeeImpSch,
                                                               Map<String, Object> paramMap,
                                                               Map<String, List<DynamicObject>> srcBillMap) {
        // 获取导入来源成本项
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        // Looks up the pre-grouped voucher entries for the scheme's leaf accounts in the current
        // period, book type and book org. It drops zero-amount entries and those failing the
        // auxiliary conditions, and groups the rest by voucher id. Returns null when no key
        // matches.
        DynamicObject mfgFeeImpSchRow = entreaties.get(0);
        // 获取核算组织对应的当前期间
        Long currPeriod = (Long) paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
        Long accountBookOrg = mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id");
        // The "accountBookType@" key is filled by buildGlBills before any scheme is matched.
        String booksType = paramMap.get("accountBookType@"+mfgFeeImpSch.getString("accountbook.bookstype.id")).toString();
        List<DynamicObject> srcBillList = new ArrayList<>();
        // 导入条件：选择科目信息
        DynamicObjectCollection collection = mfgFeeImpSch.getDynamicObjectCollection("accountviews");
        Set<Long> accountViewsId = new HashSet<>();
        for (DynamicObject dynamicObject : collection) {
            Long accountViewId = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
            accountViewsId.add(accountViewId);
        }
        Set<Long> transAccountViewIds = tranAccountViewIds(accountViewsId, currPeriod);
        // 将科目信息转换为最末级的科目
        Set<Long> leafAccountIds = AccountViewHelper.getLeafAccountViewByIds(Sets.newHashSet(transAccountViewIds));
        // 按科目、期间、账簿类型、账簿组织取出凭证分录
        for (Long accountViewId: leafAccountIds) {
            // The key format must equal the one built in getAllSrcBillByImpSch,
            // "account@period@accountType@org".
            List<DynamicObject> list = srcBillMap.get(accountViewId+"@"+currPeriod+"@"+booksType+"@"+accountBookOrg);
            if(!CadEmptyUtils.isEmpty(list)) {
                srcBillList.addAll(list);
            }
        }
        if(srcBillList.isEmpty()){
            return null;
        }
        // 凭证金额类型
        List<String> amountTypeList = getAmountTypeList(mfgFeeImpSchRow);
        // Map<key, value>(key:凭证分录id, value:凭证分录)
        Map<String, List<DynamicObject>> voucherMap = new HashMap<>(16);
        for (DynamicObject voucher: srcBillList) {
            // 所选金额类型的金额为零则过滤
            if(isAmountZero(voucher,amountTypeList)){
                continue;
            }
            // 凭证辅助资料：根据选择辅助资料条件字段过滤
            filterAssgrp(voucher, voucherMap, mfgFeeImpSch);
        }
        return voucherMap;
    }

    /**
     * 凭证辅助资料：根据选择辅助资料条件字段过滤
     * @param voucher 凭证分录
     * @param voucherMap 凭证分录集合
     * @param mfgFeeImpSch 制造费用导入方案
     */
    @SuppressWarnings({"unchecked"})
    private static void filterAssgrp(DynamicObject voucher, Map<String, List<DynamicObject>> voucherMap,
                                     DynamicObject mfgFeeImpSch) {
        // 辅助资料组字段:key, value
        String assgrpValue = voucher.getString("assgrpValue");
        // Keeps the voucher, grouped by voucher id, when the scheme has no auxiliary conditions,
        // or when isFilterAssgrp returns false for the voucher's auxiliary values.
        LinkedHashMap<String,Object> vAssgrpValueMap = new LinkedHashMap<>();
        if(!StringUtils.isEmpty(assgrpValue)){
            vAssgrpValueMap = (LinkedHashMap<String,Object>) SerializationUtils.fromJsonString(assgrpValue,Map.class);
        }
        // 导入方案的辅助资料条件为空时不需要过滤
        boolean isAll = false;
        // 选择辅助资料条件字段
        String assgrp = mfgFeeImpSch.getString("assgrp");
        if (StringUtils.isEmpty(assgrp)){
            isAll = true;
        }
        else {
            Map<String, List<String>> srcAssgrpMap = (Map<String, List<String>>)
                    SerializationUtils.fromJsonString(assgrp,Map.class);
            if(CadEmptyUtils.isEmpty(srcAssgrpMap)){
                isAll = true;
            }
        }
        if(isAll){
            // 不需要过滤
            voucherMap.computeIfAbsent(voucher.getString("id"),
                    s -> new ArrayList<>()).add(voucher);
        }
        else {
            // 需要过滤，则凭证辅助资料：根据选择辅助资料条件字段过滤
            Map<String, List<String>> assgrpMap = (Map<String, List<String>>)
                    SerializationUtils.fromJsonString(assgrp,Map.class);
            // 选择辅助资料条件字段:条件运算符
            String assgrpCondition = mfgFeeImpSch.getString("assgrpcondition");
            Map<String, String> assgrpConditionMap;
            if(CadEmptyUtils.isEmpty(assgrpCondition)){
                // 辅助资料条件运算符为空
                assgrpConditionMap = new HashMap<>(8);
            }
            else {
                assgrpConditionMap = (Map<String, String>)
                        SerializationUtils.fromJsonString(assgrpCondition,Map.class);
            }
            // 根据选择的辅助资料组和条件运算符判断凭证是否需要过滤
            boolean filterAssgrp = isFilterAssgrp(vAssgrpValueMap,assgrpMap,assgrpConditionMap);
            if (filterAssgrp) {
                return;
            }
            voucherMap.computeIfAbsent(voucher.getString("id"), s -> new ArrayList<>()).add(voucher);
        }
    }

    /**
     * 根据选择的辅助资料组和条件运算符判断凭证是否需要过滤
     * @param vAssgrpValueMap 凭证分录信息
     * @param assgrpMap 选择的辅助资料组
     * @param assgrpConditionMap 辅助资料条件运算符
     * @return true:过滤该凭证
     */
    public static boolean isFilterAssgrp(LinkedHashMap<String, Object> vAssgrpValueMap,
                                         Map<String, List<String>> assgrpMap,
                                         Map<String, String> assgrpConditionMap){
        // Vouchers without auxiliary values are filtered out. For each key with configured values:
        // blank or "in" requires membership and "not in" forbids it. "=" requires a single
        // configured value equal to the voucher's, and "!=" rejects only that equality. Unknown
        // operators pass.
        if(CadEmptyUtils.isEmpty(vAssgrpValueMap)){
            return true;
        }
        List<String> list;
        for (Map.Entry<String, Object> entry : vAssgrpValueMap.entrySet()) {
            // 凭证分录信息
            String voucherKey = entry.getKey();
            // Values are compared as text, so numeric ids match configured strings. Example:
            // {"f1": ["42"]} with "=" filters a voucher whose f1 is 43.
            String voucherValue = String.valueOf(entry.getValue());
            // 选择的辅助资料组
            list = assgrpMap.get(voucherKey);
            if(CadEmptyUtils.isEmpty(list)) {
                continue;
            }
            // 条件运算符
            String condition = assgrpConditionMap.get(voucherKey);
            if (StringUtils.isBlank(condition) || "in".equals(condition)) {
                if (!list.contains(voucherValue)) {
                    return true;
                }
            } else {
                if ("not in".equals(condition)) {
                    if (list.contains(voucherValue)) {
                        return true;
                    }
                } else if ("=".equals(condition)) {
                    if (list.size() > 1 || !list.get(0).equals(voucherValue)) {
                        return true;
                    }
                } else if ("!=".equals(condition)) {
                    if (list.size() == 1 && list.get(0).equals(voucherValue)) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * 判断凭证金额是否为零
     * @param voucher 凭证分录信息
     * @param amoutTypeList 金额类型（本位币借方金额或本位币贷方金额）
     * @return true:金额为零
     */
    private static boolean isAmountZero(DynamicObject voucher,List<String> amoutTypeList) {
        // 一个金额类型
        if(amoutTypeList.size()==1){
            // Tests the same columns getVoucherDcAmount uses: a single debit or credit type checks
            // that column, and both types check debit minus credit. Example: debit 50 and credit
            // 50 with both types count as zero.
            if(ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue().equals(amoutTypeList.get(0)) &&
                    BigDecimal.ZERO.compareTo(voucher.getBigDecimal("debitlocal"))==0 ){
                return true;
            }
            if(ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue().equals(amoutTypeList.get(0)) &&
                    BigDecimal.ZERO.compareTo(voucher.getBigDecimal("creditlocal"))==0){
                return true;
            }
        }
        else if(amoutTypeList.size()==2){
            // 两个金额类型：借方减贷方
            BigDecimal amoutValue = voucher.getBigDecimal("debitlocal").
                    subtract(voucher.getBigDecimal("creditlocal"));
            if (BigDecimal.ZERO.compareTo(amoutValue)==0) {
                return true;
            }
        }
        return false;
    }
    /**
     * 将参数信息放入配置集合
     * @param collection 导入方案信息
     * @param paramMap 核算组织的期间信息
     * @param report 执行结果
     */
    private static void addToConfig(DynamicObjectCollection collection, Map<String, Object> paramMap, MfgFeeImportReport report){
        // A null collection adds nothing. Otherwise each scheme yields a config with cost account,
        // its current period when present, account book and source bill, added to the report's
        // config set.
        if(collection != null){
            Long periodId;
            Set<MfgFeeReportConfig> configList = new HashSet<>(collection.size());
            for (DynamicObject dynamicObject : collection) {
                MfgFeeReportConfig config = new MfgFeeReportConfig();
                config.setAccountOrgId(dynamicObject.getLong("costaccount"));
                Object period = paramMap.get(dynamicObject.getString("costaccount"));
                if(null != period){
                    periodId = Long.parseLong(String.valueOf(period));
                    config.setPeriodId(periodId);
                }
                config.setAccountBook(dynamicObject.getLong("accountbook"));
                config.setSrcBill(dynamicObject.getString("srcbill"));

                configList.add(config);
            }
            report.getMfgFeeReportConfigSet().addAll(configList);
        }
    }

}
