package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MfgfeeBillImportHelper {
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    /**
     * Builds one manufacturing fee bill per voucher row, using only the first schedule entry row,
     * so entryentity must not be empty. A row is skipped when a matched cost center or expense
     * item resolves to 0, when the production organization mismatches, or when it was already
     * imported.
     */
    private static void toMfgFeeBill(DynamicObject mfgFeeImpSch, List<DynamicObject> billList, Map<String, List<DynamicObject>> voucherMap, Map<String, Object> paramMap, Map<String, List<String>> flexFieldMap, Map<String, List<DynamicObject>> costCenterSourceDataListMap) {
        MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        Long orgId = mfgFeeImpSch.getLong("org.id");
        Long costAccountId = mfgFeeImpSch.getLong("costaccount.id");
        DynamicObject mfgFeeImpSchRow = (DynamicObject) entreaties.get(0);
        String costCenterType = mfgFeeImpSchRow.getString("costcentertype");
        String expenseType = mfgFeeImpSchRow.getString("expenseitemtype");
        String projectType = mfgFeeImpSchRow.getString("projectnumbertype");
        LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap(16);
        String groupField = mfgFeeImpSch.getString("groupfield");
        String srcField = mfgFeeImpSch.getString("srcfield");
        // Both groupfield and srcfield must be set before the matched flex value is copied into
        // srcField.
        boolean isDealOtherField = !CadEmptyUtils.isEmpty(groupField) && !CadEmptyUtils.isEmpty(srcField);

        for (Map.Entry<String, List<DynamicObject>> entry : voucherMap.entrySet()) {
            List<DynamicObject> voucherRows = entry.getValue();
            for (DynamicObject voucher : voucherRows) {
                DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
                vAssgrpValueMap.clear();
                String assgrpValue = voucher.getString("assgrpValue");
                if (!StringUtils.isEmpty(assgrpValue)) {
                    // A voucher without assgrpValue leaves the map empty, so every matched lookup
                    // below resolves to 0.
                    vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                }
                logger.info("vAssgrpValueMap ==>{}", vAssgrpValueMap);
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
                    // Fallback chain for the cost center: the direct flex field first, then the
                    // cost center mapped to the work centre, then the admin org, then the org.
                    // Each mapping must be effective at the period end date. The first non-zero
                    // result wins.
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
                            // Skips the whole voucher row, so no bill is produced for it.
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
                    // The first flex field holding a non-zero id wins. An unmatched expense item
                    // skips the voucher.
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
                    List<String> flexFields = flexFieldMap.get("bd_project");
                    // Unlike the expense item, an unmatched project is stored as 0 and the voucher
                    // is kept.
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

                // The profit center is set only when the org enables it, and it stays 0 when no
                // flex field matches.
                if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
                    List<String> profitCenterFlexFields = flexFieldMap.get("bd_profitcenter");
                    long profitCenter = getFlexFieldValue(profitCenterFlexFields, vAssgrpValueMap);
                    if (ProfitCenterHelper.isProfitCenterCostAccount(costAccountId)) {
                    }
                    mfgFeeBill.set("profitcenter", Long.valueOf(profitCenter));
                }
                mfgFeeBill = setEntityValue(mfgFeeBill, Collections.singletonList(voucher), mfgFeeImpSch, paramMap);
                if (mfgFeeBill == null) {
                    continue;
                }
                // The key is checked only after setEntityValue succeeds, so a voucher rejected for
                // a production organization mismatch never enters repeatSchSet. The key joins cost
                // account id and voucher entry id, e.g. "1001@55".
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
            // Expense items are swapped for their master ids in one batch after all bills are
            // built.
            List<Long> expenseitemIdList = new ArrayList();
            billList.forEach(x -> expenseitemIdList.add(Long.valueOf(x.getLong("expenseitem"))));
            Map<Long, Long> expenseitemMap = expenseitemIdToMasterId(expenseitemIdList);
            if (!CadEmptyUtils.isEmpty(expenseitemMap)) {
                billList.forEach(x -> x.set("expenseitem", expenseitemMap.get(x.getLong("expenseitem"))));
            }
        }
    }

    /**
     * Uses the half-open range effectdate <= date < expdate, so a record whose expdate equals the
     * date does not match. The first match in list order wins. Returns 0 when the date is null,
     * the list is null or empty, or nothing matches.
     */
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

    /**
     * Returns the first non-zero value in flexFields order. Absent fields are skipped, and 0 is
     * returned when none match or either input is empty. A non-numeric value makes Long.parseLong
     * throw NumberFormatException.
     */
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
        // paramMap must already hold repeatSchSet. It is shared across calls, so the first caller
        // with a key records it and gets false.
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
        // An allocation type that is already set is kept.
        if (!StringUtils.isEmpty(mfgFeeBill.getString("allocmold"))) {

            return;
        }
        Long costCenterId = mfgFeeBill.getLong("costcenter");
        // A bill without a cost center defaults to "A".
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            mfgFeeBill.set("allocmold", "A");
            return;
        }
        // The cache maps cost center ids to allocation types and is created lazily in paramMap. It
        // is reused for later bills with the same cost center.
        Map<Long, String> costCenterDutyMap = (Map<Long, String>) paramMap.get("costCenterDutyMap");
        if (CadEmptyUtils.isEmpty(costCenterDutyMap)) {
            costCenterDutyMap = new HashMap(10);
            paramMap.put("costCenterDutyMap", costCenterDutyMap);
        }
        String allocMold = costCenterDutyMap.get(costCenterId);
        if (!StringUtils.isEmpty(allocMold)) {
            mfgFeeBill.set("allocmold", allocMold);
            // Only the type is cached, so a cache hit of "C" still needs the product group set
            // here.
            if ("C".equals(allocMold)) {
                setProductGroup(mfgFeeBill, mfgFeeImpSchRow);
            }
            return;
        }
        DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "orgduty.number AS orgduty", new QFilter[]{
                new QFilter("id", "=", costCenterId)});
        String orgduty = costCenter.getString("orgduty");

        // Org duty "4" maps to "C" with the product group, "5" maps to "B", and anything else maps
        // to "A".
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
        DynamicObjectCollection entreaties = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow = (DynamicObject) entreaties.get(0);
        return setFillEntity(mfgFeeBill, mfgFeeImpSch, paramMap, vouchers, mfgFeeImpSchRow);
    }

    /**
     * 取得金额栏位
     */
    private static List<String> getAmountTypeList(DynamicObject mfgFeeImpSchRow) {
        // Splits on commas and drops empty pieces, so ",x," gives [x].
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
        // Imported bills are created with status "C" and a system source.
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
        // A cost center mapped to a production organization must agree with the schedule's
        // manuorg. A mismatch returns null and the caller skips the voucher. Unmapped cost centers
        // take the schedule's manuorg.
        if (centerManuMap != null && centerManuMap.get(Long.valueOf(mfgFeeBill.getLong("costcenter"))) != null) {
            long manuOrgId = ((Long) centerManuMap.get(Long.valueOf(mfgFeeBill.getLong("costcenter")))).longValue();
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
        // Precision is read per bill. When no currency record is found, the amount keeps its
        // voucher scale.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_currency", "amtprecision", new QFilter[]{
                new QFilter("id", "=", paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")))});
        mfgFeeBill.set("srcbillnum", vouchers.get(0).getString("srcbillnum"));
        mfgFeeBill.set("srcsys", vouchers.get(0).get("sourcesys"));
        mfgFeeBill.set("srcbillid", Long.valueOf(vouchers.get(0).getLong("id")));
        mfgFeeBill.set("appnum", paramMap.get("appnum"));
        mfgFeeBill.set("srcbilltype", "VOUCHER");
        mfgFeeBill.set("voucherentry", vouchers.get(0).get("voucherentry"));
        mfgFeeBill.set("account", vouchers.get(0).get("accountId"));
        mfgFeeBill.set("sourcetype", "SYS");
        fillAllocMold(mfgFeeBill, paramMap, mfgFeeImpSchRow);
        for (DynamicObject voucher : vouchers) {
            List<String> amountTypeList = getAmountTypeList(mfgFeeImpSchRow);
            BigDecimal amountValue = getVoucherDcAmount(voucher, amountTypeList);
            if (dynamicObject != null) {
                amountValue = amountValue.setScale(dynamicObject.getInt("amtprecision"), RoundingMode.HALF_UP);
            }
            long accBookCurreyId = mfgFeeImpSch.getLong("accountbook.basecurrency.id");
            long curreyId = ((Long) paramMap.get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id"))).longValue();
            long rateTableId = mfgFeeImpSch.getLong("accountbook.exratetable.id");
            Date bookDate = voucher.getDate("bookeddate");
            if (curreyId != accBookCurreyId) {
                // Rates are cached in paramMap under the key
                // "bookCurrency@costCurrency@rateTable@date". Each key is fetched once per
                // paramMap.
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
                // A missing or zero rate yields 0.00 rather than an exception. A true quoteType
                // divides and false multiplies, both at scale 10. For example, an amount of 100
                // with rate 8 gives 12.5 when dividing and 800 when multiplying.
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

    /**
     * With one amount type, the sign follows dc: debit is kept for "1" and negated for "-1", while
     * credit is negated for "1" and kept for "-1". With two types the result is the net: debit 100
     * and credit 30 give 70 for dc "1" and -70 for "-1". Any other dc or list size returns ZERO.
     */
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

}
