package kd.macc.cad.common.helper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Builds manufacturing fee bills from payable estimate and finance payable detail, passing shared
 * state through string keys in paramMap.
 */
@SdkDeprecated
public class MfgfeeBillImportHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    /**
     * Row limit per createSaveBill call within one group.
     */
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

        Map<String, BigDecimal> beforeBusAmount = new HashMap<>();

        if (!dataSet.isEmpty()) {
            // 是否启用利润中心
            boolean isEnableProfitCenter = ProfitCenterHelper.isEnableProfitCenter(orgId);

            long impSachId = mfgFeeImpSch.getLong("id");

            Set<String> srcNumbers = new HashSet<>(50);
            Set<Long> seqs = new HashSet<>(50);
            Set<String> coreBillNoSeq = new HashSet<>(128);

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
                // Pair key as "no@seq", for example "A001@2". queryHistoryBusBill uses it to leave
                // out history entries already in the current detail.
                coreBillNoSeq.add(coreBillNo.concat("@").concat(String.valueOf(coreBillSeq)));
            }

            String srcBill = mfgFeeImpSch.getString("srcbill");
           
            // Precondition: paramMap holds the period under the cost account id, and that period's
            // date range under the period id as a string.
            String periodId = String.valueOf(paramMap.get(mfgFeeImpSch.getString("costaccount.id")));
            Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId);

            QFilter generalFilter = new QFilter("billstatus", "=", "C");
            generalFilter.and("org", "=", orgId);
            generalFilter.and("biztype.domain", "=", "5");

            for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
                // Each date-range entry adds its own "bookdate <" condition. All of them are
                // ANDed, so with several entries the earliest start date decides.
                generalFilter.and("bookdate", "<", entry.getKey());
            }

            // Bill numbers and sequences are filtered as separate "in" lists, so any listed number
            // can pair with any listed sequence. Exact pairs exist only in coreBillNoSeq.
            generalFilter.and("entry.e_corebillno", "in", srcNumbers);
            generalFilter.and("entry.e_corebillentryseq", "in", seqs);

            String ccfbcorporation = CadBgParamUtils.getCadBgParamForString("ccfbcorporation", "0");
            if ("0".equals(ccfbcorporation)) {
                Long costAccountIdForOwner = mfgFeeImpSch.getLong("costaccount.id");
                QFilter extraFilter = ImportServiceHelper.getExtraFiltersBySourceBill("ap_busbill"
                        , costAccountIdForOwner, orgId);
                generalFilter.and(extraFilter);
            }

            Set<Long> historyEntryIds = queryHistoryBusBill(paramMap, orgId, coreBillNoSeq,dataRange);

            long expenId = 0L;
            // In this mode the expense item comes from the first scheme entry and is selected as a
            // constant column. The query keeps only entries without an expense item, and the
            // scheme needs at least one entry.
            boolean isProcess = SrcBillEnum.AMOUNT_CREDITLOCAL.getValue().equals(srcBill);
            if (isProcess) {
                DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
                expenId = entreaties.get(0).getLong("expenseitem.id");
            }

            String profitCostCenterField = "";
            if (isEnableProfitCenter) {
                profitCostCenterField = ",entry.profitcenter profitcenter";
            }

            String field;

            if (isProcess) {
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

                // These ids were already returned by the main query. Removing them keeps the
                // second query from adding the same entries twice.
                historyEntryIds.removeAll(idList);

                // Only the entry-id filter applies here, so status, org, date and owner conditions
                // do not restrict these history rows.
                DynamicObjectCollection dynamicObjects2 = QueryServiceHelper.query("ap_busbill", field, new QFilter("entry.id", "in", historyEntryIds).toArray(), null);

                dynamicObjects.addAll(dynamicObjects2);
                logger.info("获取前期暂估单信息 {}", historyEntryIds);
            }

            // Without an "@rate" entry for this scheme, amounts are summed as stored, with no
            // currency conversion.
            if (paramMap.get(impSachId + "@rate") == null) {
                for (DynamicObject dynamicObject : dynamicObjects) {

                    BigDecimal eAmount;
                    // intercostamt is used unless empty, in which case the local amount is taken.
                    if (CadEmptyUtils.isEmpty(dynamicObject.getBigDecimal("e_amount"))) {
                        eAmount = dynamicObject.getBigDecimal("e_localamt");
                    } else {
                        eAmount = dynamicObject.getBigDecimal("e_amount");
                    }

                    String orderObjKey = dynamicObject.getString("corebillno") + "@" + dynamicObject.getString("corebillentryseq");
                    Long costObjKey = getCostObjectKey(paramMap, orderObjKey);

                    String key;
                    if (isEnableProfitCenter) {
                        // Key layout is costObject@expenseItem, with @profitCenter added when
                        // profit centers are on, e.g. "12@34@56".
                        key = costObjKey + "@" + dynamicObject.getString("expenseitem") + "@" + dynamicObject.getLong("profitcenter");
                    } else {
                        key = costObjKey + "@" + dynamicObject.getString("expenseitem");
                    }

                    beforeBusAmount.merge(key, eAmount, (a, b) -> b.add(a));
                }
           } else {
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

                    // Rates are cached in paramMap by currency@target@table@date, so repeated
                    // combinations query only once. exratedate must not be null here.
                    String rateKey = currency + "@" + mfgCurrency + "@" + reteTableId + "@" + rateDate.toString();
                    Map<String, Object> exchangeRateByRules;
                    if (paramMap.get(rateKey) == null) {
                        exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency, mfgCurrency, reteTableId, rateDate);
                        paramMap.put(rateKey, exchangeRateByRules);
                    } else {
                        exchangeRateByRules = (Map<String, Object>) paramMap.get(rateKey);
                    }

                    logger.info("获取前期暂估单汇率信息,汇率key==>{},汇率==>{}", rateKey, exchangeRateByRules);
                    
                    Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
                    BigDecimal rate = (BigDecimal) exchangeRateByRules.get("exchangeRate");

                    // 获取不到汇率
                    if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                        // 获取不到汇率默认为0
                        beforeBusAmount.put(key, new BigDecimal("0.00"));
                    } else if (quoteType) {
                        // A quote-type rate divides, e.g. 100 / 7 = 14.2857142857 at scale 10.
                        // Otherwise the amount is multiplied, e.g. 100 × 0.14 = 14.0000000000.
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

        // Always stored, and an empty detail leaves an empty map.
        paramMap.put("beforeBusAmountMap", beforeBusAmount);
    }

    /**
     * Collects ap_busbill entry ids tied to earlier-period fee bills of the cached cost objects.
     * It also records order "billno@seq" to manufacturing order entry ids in billObjMap. It
     * returns an empty set when billDynamicObjMap is empty.
     */
    private static Set<Long> queryHistoryBusBill(Map<String, Object> paramMap, Long orgId, Set<String> coreBillNoSeq, Map<Date, Date> dataRange) {
        Set<Long> historyEntryIds = new HashSet<>(16);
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
        // beginDate ends up as the key of the last entry the map iterates. With an empty range it
        // stays at the current time, so every earlier fee bill qualifies.
        for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
            beginDate = entry.getKey();
        }
        filter.and("bookdate", "<", beginDate);
        filter.and("costobject", "in", costObjectIds);
        DataSet beforeMfgDs = QueryServiceHelper.queryDataSet("querybeforemfg", "cad_mfgfeebill", "costobject,srcbillid", new QFilter[]{filter}, null);
        Set<Long> apBusIds = new HashSet<>(256);
        beforeMfgDs.forEach(s -> {
            String srcBillId = s.getString("srcbillid");
            // srcbillid holds '@'-joined ap_busbill ids, the same form billBuild writes when it
            // merges bills. Every non-empty part must parse as a long.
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
            // Nothing is collected when coreBillNoSeq is empty. Otherwise only history entries
            // whose "no@seq" pair is absent from the current detail are kept.
            if (!CadEmptyUtils.isEmpty(coreBillNo) && !CadEmptyUtils.isEmpty(coreBillNoSeq) && !coreBillNoSeq.contains(coreBillNo.concat("@").concat(String.valueOf(coreBillSeq)))) {
                historyEntryIds.add(s.getLong("entryid"));
                srcBillIds.add(s.getLong("corebillid"));
                seqIds.add(s.getLong("corebillentryid"));
            }
        });
        // This pulls every ap_busbill entry that points at the same source bills and source
        // entries, not only those already linked to fee bills. The two "in" lists are matched
        // independently.
        apQFilter = new QFilter("entry.corebillid", "in", srcBillIds);
        apQFilter.and("entry.corebillentryid", "in", seqIds);
        busDataSet = QueryServiceHelper.queryDataSet("getBusInfo", "ap_busbill", "entry.id as entryid", apQFilter.toArray(), null);
        busDataSet.forEach(s -> historyEntryIds.add(s.getLong("entryid")));
        QFilter outFilter = new QFilter("id", "in", srcBillIds);
        outFilter.and("billentry.id", "in", seqIds);
        outFilter.and("billstatus", "=", "C");
        // The same ids are looked up as purchase orders and as outsourced purchase orders. Both
        // write "billno@seq" keys into billObjMap, and for an equal key the second loop's value
        // wins.
        DynamicObjectCollection omMftOrderDynamicObj = QueryServiceHelper.query("pm_purorderbill", "billno,billentry.seq as seq,billentry.mftorderentryid ombillentryid", outFilter.toArray());
        QFilter pomFilter = new QFilter("id", "in", srcBillIds);
        pomFilter.and("billentry.id", "in", seqIds);
        pomFilter.and("billstatus", "=", "C");
        DynamicObjectCollection pomMftOrderDynamicObj = QueryServiceHelper.query("pm_om_purorderbill", "billno,billentry.seq as seq,billentry.mftorderentryid pombillentryid", pomFilter.toArray());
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

        Map<Long, DynamicObject> costObjectMap = (Map<Long, DynamicObject>) paramMap.get("billDynamicObjMap");
        Map<Long, DynamicObject> pzCostObjectMap = new HashMap<>(16);

        if (paramMap.get("pzBillDynamicObjMap") != null) {
            pzCostObjectMap = (Map<Long, DynamicObject>) paramMap.get("pzBillDynamicObjMap");
        }

        List<DynamicObject> resultList = new ArrayList<>(16);
        Map<String, List<Row>> busMap = new HashMap<>(20);
        Map<String, List<Row>> fiMap = new HashMap<>(20);

        Iterator<Row> busIterator = busDataSet.iterator();

        Set<String> busBillNoSet = new HashSet<>();

        while (busIterator.hasNext()) {
            Row row = busIterator.next();
            // 暂估单分录内码
            long entryId = row.getLong("entryid");
            String orderObjKey = row.getString("corebillno") + "@" + row.getString("corebillentryseq");
            Long costObjKey = getCostObjectKey(paramMap, orderObjKey);

            String key;
            if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
                // Group key is costObject@expenseItem@manftech[@profitCenter]. An entry absent
                // from apEntryIdToManftechMap contributes "null" to the key.
                key = costObjKey + "@" + row.getString("expenseitem") + "@" + apEntryIdToManftechMap.get(entryId) + "@" + row.getLong("profitcenter");
            } else {
                key = costObjKey + "@" + row.getString("expenseitem") + "@" + apEntryIdToManftechMap.get(entryId);
            }

            busMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
            // These pairs drive buildMfgFeeMapCosObj when prior amounts are requested.
            busBillNoSet.add(row.getString("corebillno") + "@" + row.getString("corebillentryseq"));
        }

        // 仅在需要关联上期发生额时构建
        Map<String, BigDecimal> mfgCostMap = new HashMap<>(16);
        if (isMfgDealBeforeAmount) {
            mfgCostMap = buildMfgFeeMapCosObj(busBillNoSet, paramMap, mfgApFeeImpSach);
        }

        Iterator<Row> fiIterator = fiDataSet.iterator();
        while (fiIterator.hasNext()) {
            Row row = fiIterator.next();
            // 分录内码
            long entryId = row.getLong("entryid");
            String key;
            if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
                // Finance payable rows are grouped by source bill number and sequence, not by cost
                // object.
                key = row.getString("corebillno") + "@" + row.getString("corebillentryseq") + "@" + row.getString("expenseitem") + "@" + apEntryIdToManftechMap.get(entryId) + "@" + row.getLong("profitcenter");
            } else {
                key = row.getString("corebillno") + "@" + row.getString("corebillentryseq") + "@" + row.getString("expenseitem") + "@" + apEntryIdToManftechMap.get(entryId);
            }
            fiMap.computeIfAbsent(key, s -> new ArrayList<>()).add(row);
        }

        if (!busMap.isEmpty()) {
            // The value in paramMap is "bus" during the bus loop and switches to "fi" before the
            // finance loop.
            paramMap.put("apBillType", "bus");
            List<Long> expenseitemIdList = new ArrayList<>(16);
            for (Map.Entry<String, List<Row>> entry : busMap.entrySet()) {
                // Expense item is part of the group key, so the first row stands for the whole
                // group.
                expenseitemIdList.add(entry.getValue().get(0).getLong("expenseitem"));
            }

            Map<Long, Long> expenseitemMap = expenseitemIdToMasterId(expenseitemIdList);
            for (Map.Entry<String, List<Row>> entry : busMap.entrySet()) {
                // Reset for every bus group. The finance loop leaves whatever value the last call
                // set.
                paramMap.put("isMerge", false);
                // Groups over BATCH_SIZE are split, e.g. 200 rows give batches of 85, 85 and 30,
                // each a separate createSaveBill call.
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
                        // Finance rows pass no prior-amount map and no expense master map.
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
        Map<String, Integer> billCurrCountMap = new HashMap<>(16); //相同条件已创建制造费单据计数

        Set<String> noPomCoreBillSeq = (Set<String>) paramMap.get("noPomCoreBillSeq");
        // Merging happens only when noPomCoreBillSeq is non-empty; otherwise every bill is kept
        // unchanged.
        if (resultList.size() > 0 && !CadEmptyUtils.isEmpty(noPomCoreBillSeq)) {

            resultList.forEach(s -> {
                // 无成本对象的单据按相同条件合并
                if (s.get("costobject") == null) {
                    // Bills without a cost object merge when account, period, cost center, expense
                    // item, source bill type and outsource type all match.
                    String mergeKey = String.format("%s@%s@%s@%s@%s@%s", s.get("costaccount")
                            , s.get("period"), s.get("costcenter"), s.get("expenseitem"), s.get("srcbilltype"), s.get("outsourcetype"));
                    if (!billCurrCountMap.containsKey(mergeKey)) {
                        billCurrCountMap.put(mergeKey, 1);
                    }

                    // Bills with the same merge key fill bucket "@1" first. Once the joined
                    // srcbillid passes entryMaxSize, the counter moves on and the next bill opens
                    // "@2". The bill that crossed the limit keeps its appended id, so a merged
                    // srcbillid can exceed entryMaxSize. For example, with a limit of 1300 and
                    // 1290 characters already joined, adding "@" plus a 19-digit id gives 1310.
                    // That id stays in "@1" and the next bill goes to "@2".
                    String currBillKey = mergeKey + "@" + billCurrCountMap.get(mergeKey);
                    if (mergeBills.containsKey(currBillKey)) {
                        DynamicObject mergeMfgBill = mergeBills.get(currBillKey);
                        String srcBillId = mergeMfgBill.getString("srcbillid");
                        String srcBillNum = mergeMfgBill.getString("srcbillnum");
                        srcBillId = srcBillId + "@" + s.getString("srcbillid");
                        // Ids are joined with '@' and numbers with ',', and totalamount is summed
                        // into the first bill of the bucket.
                        srcBillNum = srcBillNum + "," + s.getString("srcbillnum");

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
                        // The first bill of a bucket becomes the merge target and is changed in
                        // place.
                        mergeBills.put(currBillKey, s);
                    }
                } else {
                    finalResultList.add(s);
                }
            });
        } else {
            finalResultList.addAll(resultList);
        }

        if (!CadEmptyUtils.isEmpty(mergeBills)) {
            // Merged bills follow the unmerged ones, in HashMap order.
            finalResultList.addAll(mergeBills.values());
        }

        return finalResultList;
    }


}
