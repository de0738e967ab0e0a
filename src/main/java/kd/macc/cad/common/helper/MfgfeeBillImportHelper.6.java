package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MfgfeeBillImportHelper {
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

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
        // With no schemes, an empty list is returned and paramMap is left untouched.
        List<DynamicObject> resultBillList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(glCollect)) {
            return resultBillList;
        }
        Map<String, DynamicObjectCollection> cacheMap = new HashMap<>();
        // The same map instance is placed in paramMap, so entries added later through paramMap
        // stay visible here.
        paramMap.put("cacheMap", cacheMap);
        QFilter impIdQFilter = new QFilter("id", "in", toArrIds(glCollect));
        // The order "level asc, auditdate desc" sets the order in which bills are generated and
        // merged. It also decides which scheme's srcfield wins for a shared groupfield.
        DynamicObject[] mfgFeeImpSachs = BusinessDataServiceHelper.load("sca_mfgfeeimpsch",
                "id,billno,org,costaccount,manuorg,srcbizsys,accountbook,groupfield,srcfield,srcbill,accountview,accountviews,assgrp,assgrpcondition,entryentity.costcentertype,costcenter,expenseitemtype,expenseitem,projectnumbertype,projectnumber,amount,productgroup",
                impIdQFilter.toArray(), "level asc,auditdate desc");
        List<DynamicObject> dynamicObjects = Arrays.asList(mfgFeeImpSachs);
        Set<String> costCenterIdSet = new HashSet<>(16);
        if (costCenterIdList != null && !costCenterIdList.isEmpty()) {
            costCenterIdList.forEach(id -> costCenterIdSet.add(id.toString()));
        }
        Set<String> repeatSchSet = new HashSet<>();
        paramMap.put("repeatSchSet", repeatSchSet);
        // paramMap must carry a MfgFeeImportReport under "report". Without it, the first
        // logReportDetail call fails.
        MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
        report.logReportDetail(ResManager.loadKDString("\u83b7\u53d6\u5df2\u5bfc\u5165\u7684\u6e90\u5355\u3002",
                "MfgfeeBillImportHelper_25", "macc-cad-common", new Object[0]));
        Map<Long, Set<Long>> existBillGlVoucherIds = new HashMap<>(16);
        Map<Long, Map<Long, Date>> existMfgBills = new HashMap<>(16);
        // Both maps are handed over empty and are read afterwards: voucher entry id to {bill id to
        // date}, and bill id to its voucher entry ids.
        Set<Long> voucherEntryIds = getImportedSrcBillEntryIds(orgId, costAccountSet, paramMap, existBillGlVoucherIds,
                existMfgBills);
        // Only an operation value exactly equal to "check" counts as a check. A null or any other
        // value runs the deletions.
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
                // Only the first bill recorded for a voucher entry is compared and deleted. A bill
                // is replaced when the voucher's post time is strictly later than that bill's
                // date. Equal times keep the bill.
                if (s.get("posttime") != null && !CadEmptyUtils.isEmpty(existBillDateMap) && s.getDate("posttime")
                        .getTime() > existBillDateMap.values().iterator().next().getTime()) {
                    long mfgBillId = existBillDateMap.keySet().iterator().next();
                    deleteMfgBillIds.add(mfgBillId);
                    if (!CadEmptyUtils.isEmpty(existBillGlVoucherIds.get(mfgBillId))) {
                        // All voucher entries of the bill being deleted are taken out of
                        // voucherEntryIds. The later source query then no longer counts them as
                        // already imported, so they are imported again.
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
                // This stores the number of deleted bills, not their ids.
                paramMap.put("deleteMfgBillIds", deleteMfgBillIds.size());
                MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
                // Deletion happens before any new bill is built, so replaced bills and their
                // regenerated bills never exist at the same time. A check run skips this whole
                // block and deletes nothing.
                DeleteServiceHelper.delete(dt, deleteMfgBillIds.toArray());
            }
        }
        Map<String, List<DynamicObject>> costCenterSourceDataListMap = getCostCenterSourceDataMap(costCenterIdList);
        report.logCheckDesc(String.format(ResManager.loadKDString("\u83b7\u53d6\u5230\u5df2\u5b58\u5728\u7684\u5355\u636e%s\u6761\u3002",
                "MfgfeeBillImportHelper_26", "macc-cad-common", new Object[0]), voucherEntryIds.size()));
        report.logReportDetail(ResManager.loadKDString("\u67e5\u8be2\u51ed\u8bc1\u5e76\u6309\u79d1\u76ee\u548c\u671f\u95f4\u5bf9\u51ed\u8bc1\u6570\u636e\u5206\u7ec4\u3002",
                "MfgfeeBillImportHelper_35", "macc-cad-common", new Object[0]));
        Map<Long, Long> vouIdToAccountMap = new HashMap<>(16);
        // voucherEntryIds is passed after the deletion passes have removed the entries to
        // re-import.
        Map<String, List<DynamicObject>> srcBillMap = getAllSrcBill(orgId, paramMap, mfgFeeImpSachs, dynamicObjects,
                voucherEntryIds, vouIdToAccountMap);
        report.logCheckDesc(String.format(ResManager.loadKDString("\u5171\u83b7\u5f97\u51ed\u8bc1\u5206\u7ec4\u6570\u636e%s\u7ec4\u3002",
                "MfgfeeBillImportHelper_36", "macc-cad-common", new Object[0]), srcBillMap.size()));
        logger.info("importMfgFeeBillBySys getAllSrcBillByImpSch size ==>{}", srcBillMap.keySet());
        Map<String, List<String>> flexFieldMap = getFlexFieldMap();
        logger.info("getFlexFieldMap result ==>{}", flexFieldMap);
        Set<Long> booksTypeIds = new HashSet<>(10);
        Map<String, String> groupFieldSrcKeyMap = new HashMap<>(4);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each scheme's books type id is collected so its accounttype can be stored in
            // paramMap as "accountBookType@<id>".
            booksTypeIds.add(dynamicObject.getLong("accountbook.bookstype.id"));
            if (!CadEmptyUtils.isEmpty(dynamicObject.getString("groupfield"))
                    && !CadEmptyUtils.isEmpty(dynamicObject.getString("srcfield"))) {
                // A later scheme in load order overwrites an earlier one that has the same
                // groupfield.
                groupFieldSrcKeyMap.put(dynamicObject.getString("groupfield"), dynamicObject.getString("srcfield"));
            }
        }
        if (!CadEmptyUtils.isEmpty(groupFieldSrcKeyMap)) {
            Map<String, List<String>> groupFlexFieldMap = getFlexFieldMap(groupFieldSrcKeyMap.keySet()
                    .toArray(new String[0]));
            flexFieldMap.putAll(groupFlexFieldMap);
            logger.info("groupFlexFieldMap result ==>{}", flexFieldMap);
        }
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
            if (entreaties.size() == 0) {
                continue;
            }
            // Only the first entry row decides the scheme's cost center. A scheme with no cost
            // center there is never filtered out at this step.
            DynamicObject mfgFeeImpSchRow = entreaties.get(0);
            Long schCostCenterId = mfgFeeImpSchRow.getLong("costcenter.id");
            if (!CadEmptyUtils.isEmpty(schCostCenterId) && !costCenterIdSet.contains(schCostCenterId.toString())) {
                logger.info("\u7b26\u5408\u7684\u6210\u672c\u4e2d\u5fc3\u96c6\u5408==>{},\u5f53\u524d\u6210\u672c\u4e2d\u5fc3==>{}",
                        costCenterIdSet, schCostCenterId);
                continue;
            }
            report.logReportDetail(String.format(ResManager.loadKDString("\u5bfc\u5165\u65b9\u6848\u201c%s\u201d\u5f00\u59cb\u5339\u914d\u51ed\u8bc1\u3002",
                    "MfgfeeBillImportHelper_37", "macc-cad-common", new Object[0]), mfgFeeImpSch.getString("billno")));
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
            // billList is shared across all schemes, so this count is the running total, not the
            // number from this scheme alone.
            report.logCheckDesc(String.format(ResManager.loadKDString("\u5bfc\u5165\u65b9\u6848\u201c%1$s\u201d\u751f\u6210\u5f52\u96c6\u5355%2$s\u6761\u3002",
                    "MfgfeeBillImportHelper_60", "macc-cad-common", new Object[0]), mfgFeeImpSch.getString("billno"),
                    billList.size()));
        }
        report.logReportDetail(ResManager.loadKDString("\u5f00\u59cb\u5408\u5355", "MfgfeeBillImportHelper_42",
                "macc-cad-common", new Object[0]));
        Map<String, DynamicObject> groupBillMap = new HashMap<>(16);
        Map<String, Integer> billCurrCountMap = new HashMap<>(16);
        // One builder is reused for every bill passed to generateGroupBill.
        StringBuilder groupKey = new StringBuilder();
        Map<String, Set<String>> srcSysCombMap = new HashMap<>(16);
        // A merged bill holds up to this many entries. The limit defaults to 1300 when the
        // parameter is unset.
        int entryMaxSize = CadBgParamUtils.getCadParamForInt("mfg_entry_capacity", 1300);
        for (DynamicObject bill : billList) {
            long costCenterId = bill.getLong("costcenter");
            // Generated bills are filtered again by cost center. When costCenterIdList is null or
            // empty, costCenterIdSet is empty, so every bill is skipped here.
            if (!costCenterIdSet.contains(Long.toString(costCenterId))) {
                logger.info("\u6210\u672c\u4e2d\u5fc3\u4e0d\u6ee1\u8db3\u8981\u6c42,\u81ea\u52a8\u8df3\u8fc7==>{}",
                        costCenterId);
                continue;
            }
            generateGroupBill(groupBillMap, bill, groupKey, billCurrCountMap, srcSysCombMap, vouIdToAccountMap,
                    groupFieldSrcKeyMap, entryMaxSize);
        }
        fillMulSrcSys(groupBillMap, srcSysCombMap);
        // fillMulSrcSys runs first, so it also fills bills that this step then drops for a zero
        // total.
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
        // When the schemes' books types map to more than one account type, sources are fetched
        // separately for each cost account group. putAll lets a later group overwrite an earlier
        // group's entry under the same key.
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
                // The key has the form "sourcetype@sourcedataId". One source map is listed under
                // every key its entries produce, and one key can collect several source maps.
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
        Map<String, DynamicObject> resultMap = new HashMap<>();
        for (Map.Entry<String, DynamicObject> entry : groupBillMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            BigDecimal amount = dynamicObject.getBigDecimal("totalamount");
            // compareTo ignores scale, so a total of 0.00 is also dropped.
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
        // The gl row is added only when an application numbered "gl" has deploystatus "2".
        // Otherwise mulsrcsys is left unchanged.
        QFilter filter = new QFilter("number", "=", "gl");
        filter.and("deploystatus", "=", "2");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", filter.toArray());
        if (dynamicObject != null) {
            String sourceSysId = dynamicObject.getString("id");
            for (DynamicObject bill : groupBillMap.values()) {
                DynamicObjectCollection mulSrcSys = bill.getDynamicObjectCollection("mulsrcsys");
                // One new row is appended to each merged bill, with no check for an existing row.
                DynamicObject srcSys = mulSrcSys.addNew();
                srcSys.set("fbasedataid", sourceSysId);
            }
        }
    }
}
