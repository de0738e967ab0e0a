package kd.macc.cad.common.helper;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Deprecated SDK helper that reads audited payables bills for manufacturing fee import and
 * resolves the cost objects their source order lines point to.
 */
@SdkDeprecated
public class MfgfeeBillImportHelper {

    /**
     * Used as a prefix for DataSet algo keys so these queries can be told apart in the algo
     * engine.
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgfeeBillImportHelper.class.getCanonicalName();
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    /**
     * 根据源单查成本对象
     */
    private static void queryCostObject(Long orgId, DataSet busData, DataSet fiData,
                                        Map<String, Object> paramMap, List<Object> costCenterIdList, Set<Long> costAccountSet, Map<Long, Long> manftechIdToWorkMap, Map<Long, Long> apEntryIdToManftechMap) {
        if (busData.isEmpty() && fiData.isEmpty()) {
            return;
        }
        // With several ids this keeps whichever one the set yields last, so the choice follows set
        // iteration order. An empty set leaves 0.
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
        Map<Long, Long> coreBillToApMap = new HashMap<>(16);
        while (busIterator.hasNext()) {
            Row next = busIterator.next();
            srcBillIds.add(next.getLong("corebillid"));
            seqIds.add(next.getLong("corebillentryid"));
            // Key is core bill number plus "@" plus line seq, for example "PO001@2". It has to
            // match the key built from the order queries below, or the line stays in
            // noPomCoreBillSeq.
            allCoreBillSeq.add(next.getString("corebillno") + "@" + next.getString("corebillentryseq"));
            materialIds.add(next.getLong("material"));
            // Keyed by core bill entry id. If two AP rows share one core line, the later row's AP
            // entry id wins.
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
        // Ids and entry ids are matched as two separate sets, so a line passes if its header and
        // entry ids each appear anywhere in the AP rows. Only audited ("C") bills are read.
        QFilter outFilter = new QFilter("id", "in", srcBillIds);
        outFilter.and("billentry.id", "in", seqIds);
        outFilter.and("billstatus", "=", "C");
        DynamicObjectCollection omMftOrderDynamicObj = QueryServiceHelper.query("pm_purorderbill", "billno,billentry.id as entryid,billentry.seq as seq,billentry.mftorderentryseq as omseq,billentry.mftordernumber as ombillno,billentry.mftorderid ombillid,billentry.mftorderentryid ombillentryid", outFilter.toArray());
        QFilter pomFilter = new QFilter("id", "in", srcBillIds);
        pomFilter.and("billentry.id", "in", seqIds);
        pomFilter.and("billstatus", "=", "C");
        DynamicObjectCollection pomMftOrderDynamicObj = QueryServiceHelper.query("pm_om_purorderbill", "billno as billno,billentry.id as entryid,billentry.seq as seq,billentry.mftorderentryseq as pomseq,billentry.mftordernumber as pombillno,billentry.mftorderid pombillid,billentry.mftorderentryid pombillentryid,billentry.oprentryid oprentryid", pomFilter.toArray());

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
            // Only outsourcing order lines with a non-empty operation entry id link an AP entry to
            // an operation. The others still feed billObjMap below.
            if (coreBillToApMap.containsKey(entryId) && !CadEmptyUtils.isEmpty(oprEntryId)) {
                apEntryIdToManftechMap.put(coreBillToApMap.get(entryId), oprEntryId);
                oprEntryIds.add(oprEntryId);
            }
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long pomBillEntryId = dynamicObject.getLong("pombillentryid");
            // Outsourcing order lines run after purchase order lines, so for an equal billno@seq
            // key the outsourcing order's manufacturing entry id replaces the earlier one.
            billObjMap.put(key, pomBillEntryId);
            hasPomCoreBillSeq.add(key);
            objSrcBillEntryIds.add(pomBillEntryId);
            mftOrderInfoMap.put(pomBillEntryId, dynamicObject.getString("pombillno") + "@" + dynamicObject.getString("pomseq"));
        }
        if (!CadEmptyUtils.isEmpty(oprEntryIds)) {
            QFilter qFilter = new QFilter("oprentryentity.id", "in", oprEntryIds);
            // The "id" read back is the operation entry id, not the routing header id.
            // manftechIdToWorkMap therefore maps operation entry id to work center.
            DataSet manftechDs = QueryServiceHelper.queryDataSet("getmanftech", "sfc_manftech", "oprentryentity.id id,oprentryentity.oprworkcenter oprworkcenter", qFilter.toArray(), null);
            manftechDs.forEach(s -> {
                manftechIdToWorkMap.put(s.getLong("id"), s.getLong("oprworkcenter"));
            });
        }
        paramMap.put("mftOrderInfoMap", mftOrderInfoMap);
        Set<Long> pzCostCenterIds = new HashSet<>(16);
        if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
            List<Long> costCenterIds = new ArrayList<>();
            // Each element goes through String.valueOf and then parseLong, so any non-numeric
            // element throws NumberFormatException.
            costCenterIdList.forEach(s -> {
                costCenterIds.add(Long.parseLong(String.valueOf(s)));
            });
            Map<String, DynamicObject> ruleMap = CostObjectHelper.getRulesMap(orgId, costCenterIds);
            String org = String.valueOf(orgId);
            DynamicObject orgRule = ruleMap.get(org);
            costCenterIds.forEach(s -> {
                // The rule key is the org id text directly followed by the cost center id text,
                // for example org 100 and center 200 give "100200". When no centre rule exists,
                // the rule stored under the org id alone is used.
                DynamicObject rule = ruleMap.get(org.concat(String.valueOf(s)));
                String bizType = "";
                if (rule != null) {
                    bizType = rule.getString("biztype");
                } else if (orgRule != null) {
                    bizType = orgRule.getString("biztype");
                }
                // Only cost centers whose effective biz type is the PZ value get the
                // material-based cost object lookup further down.
                if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(bizType)) {
                    pzCostCenterIds.add(s);
                }
            });
        }
        // After removal, what is left are the core lines found in neither order query. The set is
        // published as noPomCoreBillSeq.
        allCoreBillSeq.removeAll(hasPomCoreBillSeq);
        paramMap.put("noPomCoreBillSeq", allCoreBillSeq);
        // billObjMap and billDynamicObjMap are only put when some order line matched.
        if (!billObjMap.isEmpty()) {
            paramMap.put("billObjMap", billObjMap);
            QFilter filter4 = new QFilter("billstatus", "=", "C");
            filter4.and("probill", "in", objSrcBillEntryIds);
            QFilter groupFilter = GroupCostHelper.getGroupCropOrgCostaccountQFilter(orgId, costAccountId, "cad_costobject", Boolean.FALSE);
            Map<Long, DynamicObject> map = new HashMap<>(50);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costobject", "id,probill,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty,isoutsource", new QFilter[]{filter4, groupFilter});
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long proBillEntryId = dynamicObject.getLong("probill");
                    // Keyed by manufacturing entry id (probill). If several cost objects share
                    // one, the last row returned wins.
                    map.put(proBillEntryId, dynamicObject);
                }
            }
            paramMap.put("billDynamicObjMap", map);
        }
        // Runs only when at least one PZ cost center and one material exist. Otherwise
        // pzBillDynamicObjMap is not put.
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
                    // One cost object per material. Rows from different PZ cost centers with the
                    // same material overwrite each other.
                    map.put(materialId, costObject);
                }
            }
            paramMap.put("pzBillDynamicObjMap", map);
        }
    }

    /**
     * type "fi" reads ap_finapbill lines. Any other value reads ap_busbill lines. Both return the
     * same core columns plus importtype.
     */
    private static DataSet queryApData(Long orgId, Map<String, Object> paramMap, String type, DynamicObject mfgFeeImpSch) {
        Long costAccountId = mfgFeeImpSch.getLong("costaccount.id");
        String srcBill = mfgFeeImpSch.getString("srcbill");
        String algoKey = ALGO_KEY_CLASS_NAME + ".queryApData()";
        // paramMap maps the cost account id text to a period id, and that period id text to a
        // begin-to-end date map. Both entries must be present.
        String periodId = String.valueOf(paramMap.get(mfgFeeImpSch.getString("costaccount.id")));
        Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId);
        QFilter generalFilter = new QFilter("billstatus", "=", "C");
        generalFilter.and("biztype.domain", "=", "5");
        long expenId = 0L;
        boolean isProcess = SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill);
        if (isProcess) {
            DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
            // Uses the expense item of the first scheme entry as a constant column, so the scheme
            // needs at least one entry. The lines picked are those without an expense item.
            expenId = entreaties.get(0).getLong("expenseitem.id");
        }
        // Each entry ANDs its own from/to bounds on bookdate. Several entries therefore narrow the
        // range to their overlap, and an empty map adds no date bound.
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            generalFilter.and("bookdate", ">=", entry.getKey());
            generalFilter.and("bookdate", "<=", entry.getValue());
        }
        // "0" (default) keeps only bills whose org or settlement org is the given org. Any other
        // value drops the org condition.
        String mfgfeeFilterByOrg = CadBgParamUtils.getCadBgParamForString("mfgfeefilterbyorg", "0");
        if ("fi".equals(type)) {
            String profitCostCenterField = "";
            if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
                profitCostCenterField = ",detailentry.profitcenter profitcenter";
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
            String filterIstanspay = CadBgParamUtils.getCadBgParamForString("filterIstanspay", "1");
            // Default "1" excludes rows flagged istanspay.
            if ("1".equals(filterIstanspay)) {
                generalFilter.and("istanspay", "=", Boolean.FALSE);
            }
            DataSet fiDataSet = QueryServiceHelper.queryDataSet(algoKey, "ap_finapbill", field, new QFilter[]{generalFilter, orgFilter}, null);
            if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD)) {
                Set<Long> billIds = new HashSet<>(32);
                // Iterating a copy keeps fiDataSet unread for the join below.
                for (Row row : fiDataSet.copy()) {
                    Long fiId = row.getLong("id");
                    billIds.add(fiId);
                }
                if (!CadEmptyUtils.isEmpty(billIds)) {
                    QFilter asstFilter = new QFilter("entry.e_billid", "in", billIds);
                    //查询日期不空时，按开始成本的启用期间扣减已核销金额
                    if (!CadEmptyUtils.isEmpty(dataRange)) {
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
                        // Verified amounts are deducted only when an enabled start cost with a
                        // known begin date exists. Otherwise rows keep their full amounts.
                        if (startDate != null) {
                            //获取开始日期及之前的核销记录
                            asstFilter.and("billdate", "<=", startDate);
                            // Sums local verified amounts per AP entry on records dated up to the
                            // start period begin date.
                            try (DataSet vr4Assets = QueryServiceHelper.queryDataSet("queryVR4Asst", "ap_verifyrecord", "entry.e_billentryid as entryid,entry.e_localverifyamt verifyamount", new QFilter[]{asstFilter}, null).groupBy(new String[]{"entryid"}).sum("verifyamount").finish()) {
                                fiDataSet = fiDataSet.leftJoin(vr4Assets).on("entryid", "entryid").select(fiDataSet.getRowMeta().getFieldNames(), new String[]{"verifyamount"}).finish();
                                // The same local verified sum is taken off both amounts. For
                                // example, e_amount 1000, e_localamt 1000 and verified 300 give
                                // 700 and 700. Entries with no record keep their amounts.
                                fiDataSet = fiDataSet.select("id,billno,currency,exratedate,exratetableid,entryid,billtype,expenseitem,material,"
                                        + "case when verifyamount is null then e_amount else e_amount-verifyamount end e_amount,case when verifyamount is null then e_localamt else e_localamt-verifyamount end e_localamt,"
                                        + "corebillno,corebillentryseq,corebillid,corebillentryid,importtype");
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
        // With CHECK_AP_RECORD on and a start date found, only bus bills dated on or after the
        // start period begin date are read.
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
            // Rows with a source bus entry are the write-off lines. They are checked against the
            // date of the line they reverse. The copy leaves busDataSet readable for the filter
            // below.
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
                        // Write-off lines are dropped when the line they reverse is dated before
                        // the begin date. A null date keeps them.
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
            // More than one character means at least one id. The substring drops the trailing
            // comma, so ids 11 and 12 give "srcbusentryid not in(11,12)".
            if (sb.length() > 1) {
                String filterStr = "srcbusentryid not in(" + sb.substring(0, sb.length() - 1) + ")";
                busDataSet = busDataSet.filter(filterStr);
            }
        }
        return busDataSet;
    }
}
