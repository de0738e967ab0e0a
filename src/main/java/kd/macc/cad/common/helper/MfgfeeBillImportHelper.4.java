package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MfgfeeBillImportHelper {
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    /**
     * Returns an empty map when the list is empty, when nothing matches, or when the query throws;
     * the exception is only logged at info level. If an id appears twice, the first masterid is
     * kept.
     */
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

    /**
     * Sums earlier fee bills from estimated payables per "probill@expenseitem" key, e.g. two bills
     * for probill 1001 and expense item 7 with 30 and 20 give "1001@7" -> 50.
     */
    private static Map<String, BigDecimal> buildMfgFeeMapCosObj(Set<String> busBillNoSet, Map<String, Object> paramMap, DynamicObject mfgApFeeImpSach) {
        Map<String, BigDecimal> resultMap = new HashMap();
        Set<Long> srcBillEntryIds = new HashSet();

        for (String billNoKey : busBillNoSet) {
            // Bill numbers that are not in billObjMap add a null to srcBillEntryIds, and with no
            // billObjMap the set stays empty.
            Map<String, Long> objMap = (Map)paramMap.get("billObjMap");
            if (objMap != null) {
                srcBillEntryIds.add(objMap.get(billNoKey));
            }
        }

        // The period id is stored in paramMap under the cost account id, and the date range under
        // that period id. The range map must exist or the loop below throws.
        String periodId = String.valueOf(paramMap.get(mfgApFeeImpSach.getString("costaccount.id")));
        Map<Date, Date> dataRange = (Map)paramMap.get(periodId);
        QFilter filter = new QFilter("org", "=", mfgApFeeImpSach.getDynamicObject("org").getLong("id"));
        filter.and("costaccount", "=", mfgApFeeImpSach.getLong("costaccount.id"));
        filter.and("appnum", "=", paramMap.get("appnum"));
        filter.and("srcbilltype", "=", "AP_BUS");
        Iterator iterator = dataRange.entrySet().iterator();

        // Each entry adds its own "begindate earlier than key" condition, so only periods that
        // start before every key are matched.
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

    /**
     * Returns 0L when billObjMap is absent and null when the order key has no entry; callers check
     * both with CadEmptyUtils.isEmpty.
     */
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

    /**
     * Builds at most one fee bill from a group of payable rows and appends it to resultList. Each
     * early return drops the whole group. paramMap is shared state that this method both reads and
     * writes.
     */
    private static void createSaveBill(List<DynamicObject> resultList, List<Row> rows, DynamicObject mfgApFeeImpSach, List<Object> costCenterIdList, Map<Long, DynamicObject> costObjectMap, Map<Long, DynamicObject> pzCostObjectMap, Map<String, Object> paramMap, Map<String, BigDecimal> mfgCostMap, Map<Long, Long> expenseitemMap, Map<Long, Long> apEntryIdToManftechMap, Map<Long, Long> apEntryIdToCostCenterMap) {
        Long orgId = mfgApFeeImpSach.getLong("org.id");
        // rows must not be empty. The first row alone supplies the order key, material, profit
        // center and expense item for the bill.
        Row row = (Row)rows.get(0);
        Long entryId = row.getLong("entryid");
        String orderObjKey = row.getString("corebillno") + "@" + row.getString("corebillentryseq");
        Set<String> noPomCoreBillSeq = (Set)paramMap.get("noPomCoreBillSeq");
        boolean hasCostObject = true;
        Object costCenterId = null;
        DynamicObject dynamicObject = null;
        Long costObjKey = null;
        // noPomCoreBillSeq must be present in paramMap. Order lines listed there get a bill with
        // no cost object and alloc mold "A".
        if (noPomCoreBillSeq.contains(orderObjKey)) {
            hasCostObject = false;
        } else {
            costObjKey = getCostObjectKey(paramMap, orderObjKey);
            if (CadEmptyUtils.isEmpty(costObjKey)) {
                logger.info("未根据采购订单获取到委外工单 ==>{}", orderObjKey);
                return;
            }

            dynamicObject = (DynamicObject)costObjectMap.get(costObjKey);
            if (dynamicObject == null) {
                // With no fallback map, the missing key is added to the shared "noCostObjectPom"
                // set so the caller can report it. Otherwise the cost object is looked up by the
                // row's material.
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
            if (!costCenterIdList.contains(costCenterId)) {
                logger.info("成本核算对象对应的成本中心不在用户权限内 ==>{}", costObjKey);
                return;
            }
        }

        DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
        long costObjectId = 0L;
        if (hasCostObject) {
            mfgFeeBill.set("processentryid", apEntryIdToManftechMap.get(entryId));
            // A cost center mapped from the payable entry takes precedence over the cost object's
            // cost center.
            if (!CadEmptyUtils.isEmpty(apEntryIdToCostCenterMap.get(entryId))) {
                mfgFeeBill.set("costcenter", apEntryIdToCostCenterMap.get(entryId));
            } else {
                mfgFeeBill.set("costcenter", Long.parseLong(String.valueOf(costCenterId)));
            }

            costObjectId = dynamicObject.getLong("id");
            mfgFeeBill.set("costobject", costObjectId);
            String orgDuty = dynamicObject.getString("orgduty");
            if ("4".equals(orgDuty)) {
                mfgFeeBill.set("allocmold", "C");
                DynamicObjectCollection entryEntity = mfgApFeeImpSach.getDynamicObjectCollection("entryentity");
                // The product group is copied only when the scheme has exactly one entry row.
                if (entryEntity != null && entryEntity.size() == 1) {
                    DynamicObject productGroup = ((DynamicObject)entryEntity.get(0)).getDynamicObject("productgroup");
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
        Map<Long, Long> centerManuMap = (Map)paramMap.get("centerManuMap");
        DynamicObject manuOrg = mfgApFeeImpSach.getDynamicObject("manuorg");
        long manuOrgId = 0L;
        // When the cost center maps to a manufacturing org that differs from the scheme's, the
        // bill is still built but dropped after the row loop.
        if (centerManuMap != null && centerManuMap.get(mfgFeeBill.getLong("costcenter")) != null) {
            manuOrgId = (Long)centerManuMap.get(mfgFeeBill.getLong("costcenter"));
            if (manuOrg != null && manuOrg.getLong("id") != manuOrgId) {
                needFilter = true;
            }

            mfgFeeBill.set("manuorg", manuOrgId);
        } else {
            mfgFeeBill.set("manuorg", mfgApFeeImpSach.get("manuorg"));
        }

        Object periodId = paramMap.get(mfgApFeeImpSach.getDynamicObject("costaccount").getString("id"));
        mfgFeeBill.set("bookdate", paramMap.get("period@" + periodId));
        mfgFeeBill.set("period", periodId);
        Long mfgCurrency = (Long)paramMap.get("currency" + mfgApFeeImpSach.getDynamicObject("costaccount").getString("id"));
        mfgFeeBill.set("currency", mfgCurrency);
        mfgFeeBill.set("sourcetype", "SYS");
        mfgFeeBill.set("appnum", paramMap.get("appnum"));
        mfgFeeBill.set("srcsys", mfgApFeeImpSach.getDynamicObject("srcbizsys"));
        DynamicObjectCollection mulSrcSys = mfgFeeBill.getDynamicObjectCollection("mulsrcsys");
        DynamicObject srcSys = (DynamicObject)mulSrcSys.addNew();
        srcSys.set("fbasedataid", mfgApFeeImpSach.getDynamicObject("srcbizsys"));
        BigDecimal amount = BigDecimal.ZERO;
        StringJoiner srcBillId = new StringJoiner("@");
        StringJoiner srcBillNum = new StringJoiner(",");
        StringJoiner voucherentryId = new StringJoiner("@");
        Set<String> srcBillIdSet = new HashSet(16);
        Set<String> srcBillNumSet = new HashSet(16);
        Iterator rowIterator = rows.iterator();

        while(true) {
            while(true) {
                if (!rowIterator.hasNext()) {
                    // The sets remove duplicate ids and bill numbers, and their order follows
                    // HashSet iteration. voucherentry keeps every entry id, including repeats.
                    srcBillIdSet.forEach(srcBillId::add);
                    srcBillNumSet.forEach(srcBillNum::add);
                    // This check waits until after the loop so the log can list every source id in
                    // the group.
                    if (needFilter) {
                        logger.info("成本中心对应的生产组织和引入方案上的生产组织不一致,引入方案==>{},成本中心==>{},源单id==>{}", new Object[]{impSachId, costCenterId, srcBillIdSet});
                        return;
                    }

                    mfgFeeBill.set("srcbillid", srcBillId.toString());
                    mfgFeeBill.set("srcbillnum", srcBillNum.toString());
                    mfgFeeBill.set("voucherentry", voucherentryId.toString());
                    // For estimated payables, only the first bill built while isMerge is false is
                    // reduced by earlier imports. For example, a current 100 minus a history of 60
                    // plus a beforeBusAmount of 10 gives 50. After that, isMerge is set to true
                    // for later bills. isMerge must be present in paramMap here, or unboxing
                    // throws.
                    if (StringUtils.equals((String)paramMap.get("apBillType"), "bus") && mfgCostMap != null) {
                        mfgFeeBill.set("remark", ResManager.loadKDString("从暂估应付单导入", "MfgfeeBillImportHelper_6", "macc-cad-common"));
                        mfgFeeBill.set("srcbilltype", "AP_BUS");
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

                            if (beforeBusAmount != null && beforeBusAmount.get(feeBillKey) != null) {
                                BigDecimal beforeAmount = (BigDecimal)beforeBusAmount.get(feeBillKey);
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
                    // Bills whose total amount is exactly zero are not returned.
                    if (resultAmount.compareTo(BigDecimal.ZERO) != 0) {
                        resultList.add(mfgFeeBill);
                    }

                    return;
                }

                Row dataRow = (Row)rowIterator.next();
                srcBillIdSet.add(dataRow.getString("id"));
                srcBillNumSet.add(dataRow.getString("billno"));
                voucherentryId.add(dataRow.getString("entryid"));
                // When e_amount is empty, the local amount is used instead.
                BigDecimal eAmount = CadEmptyUtils.isEmpty(dataRow.getBigDecimal("e_amount")) ? dataRow.getBigDecimal("e_localamt") : dataRow.getBigDecimal("e_amount");
                // Conversion happens only when paramMap has "<schemeId>@rate". Otherwise amounts
                // are summed as they are.
                if (paramMap.get(impSachId + "@rate") == null) {
                    amount = amount.add(eAmount);
                } else {
                    Long currency = dataRow.getLong("currency");
                    Date rateDate = dataRow.getDate("exratedate");
                    Long reteTableId = dataRow.getLong("exratetableid");
                    // Exchange-rate maps are cached in paramMap under currency@target@table@date,
                    // so repeated rows query once. The rate date must not be null.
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
                    // A missing or zero rate drops the whole group, including rows that were
                    // already added.
                    if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                        logger.info("据采购订单单号及行号获取到汇率为0或为空,采购订单号==>{},汇率==>{}", orderObjKey, exchangeRateByRules);
                        return;
                    }

                    // With quoteType true the rate is a divisor, e.g. 100 / 7 = 14.2857142857.
                    // With quoteType false it is a multiplier, e.g. 100 * 0.14 = 14.0000000000.
                    // Both results keep 10 decimal places.
                    if (quoteType) {
                        amount = amount.add(eAmount.divide(rate, 10, RoundingMode.HALF_UP));
                    } else {
                        amount = amount.add(eAmount.multiply(rate).setScale(10, RoundingMode.HALF_UP));
                    }
                }
            }
        }
    }


}
