package kd.macc.cad.common.helper;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.MfgFeeReportConfig;
import kd.macc.cad.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
@SuppressWarnings({"unchecked", "rawtypes"})
public class MfgfeeBillImportHelper {

    /**
     * 获取核算维度的别名映射
     * @return Map<key, value>(key:核算维度标识, value:核算维度标识所对应的别名列表)
     */
    private static Map<String, List<String>> getFlexFieldMap() {
        return getFlexFieldMap(new String[]{"bos_costcenter","er_expenseitemedit","bd_project",
                "mpdm_workcentre","bos_org","bos_adminorg","bd_profitcenter"});
    }

    /**
     * 获取核算维度的别名映射
     * @param entityArr 核算维度标识数组
     * @return Map<key, value>(key:核算维度标识, value:核算维度标识所对应的别名列表)
     */
    public static Map<String, List<String>> getFlexFieldMap(String[] entityArr) {
        Map<String, List<String>> map = new HashMap<>();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_asstacttype",
                "number, flexfield, valuesource.number AS valuesourceNum",
                new QFilter[]{new QFilter("valuesource.number","in",entityArr)});
        for (DynamicObject dynamicObject: dynamicObjects) {
            // Several assist types with the same value source share one list, and sources that are
            // not found get no key.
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
        // Only the first entry row supplies the amount types, so the scheme needs at least one
        // row.
        DynamicObject mfgFeeImpSchRow = entreaties.get(0);
        // 获取核算组织对应的当前期间
        Long currPeriod = (Long) paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
        Long accountBookOrg = mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id");
        // paramMap must hold this book type key, because toString is called on the value without a
        // null check.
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
            // Entries are looked up by "account@period@bookType@org", e.g. account 10, period 20,
            // book type 1 and org 30 give "10@20@1@30".
            List<DynamicObject> list = srcBillMap.get(accountViewId+"@"+currPeriod+"@"+booksType+"@"+accountBookOrg);
            if(!CadEmptyUtils.isEmpty(list)) {
                srcBillList.addAll(list);
            }
        }
        if(srcBillList.isEmpty()){
            // Returns null rather than an empty map when no entry matches the accounts, period,
            // book type and org.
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
            // A condition that parses to an empty map is handled like having no condition, and
            // every entry is kept.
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
            // Without operators every configured key falls back to "in".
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
            // Entries are grouped by entry id, so an id collected more than once ends up as
            // several items in one list.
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
        // A voucher entry with no assist values is always dropped here, so once the scheme sets
        // any assist condition, entries without assist data are never imported.
        if(CadEmptyUtils.isEmpty(vAssgrpValueMap)){
            return true;
        }
        List<String> list;
        for (Map.Entry<String, Object> entry : vAssgrpValueMap.entrySet()) {
            // 凭证分录信息
            String voucherKey = entry.getKey();
            // Values are compared as strings, so the configured lists must hold the string form of
            // each assist value.
            String voucherValue = String.valueOf(entry.getValue());
            // 选择的辅助资料组
            list = assgrpMap.get(voucherKey);
            // Assist keys the scheme does not configure put no limit on the entry.
            if(CadEmptyUtils.isEmpty(list)) {
                continue;
            }
            // 条件运算符
            String condition = assgrpConditionMap.get(voucherKey);
            // A blank operator is treated as "in", so a key with values but no operator must match
            // one of its values.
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
                    // "=" keeps the entry only when exactly one value is configured and it
                    // matches; with two or more configured values the entry is always dropped.
                    if (list.size() > 1 || !list.get(0).equals(voucherValue)) {
                        return true;
                    }
                } else if ("!=".equals(condition)) {
                    // "!=" drops the entry only when exactly one configured value matches; with
                    // two or more configured values it never drops.
                    if (list.size() == 1 && list.get(0).equals(voucherValue)) {
                        return true;
                    }
                }
            }
        }
        // The entry is kept only if every configured key passes; an unrecognised operator lets its
        // key pass.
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
            // With both amount types the net amount decides, e.g. debit 100 and credit 100 give 0
            // and the entry is skipped.
            if (BigDecimal.ZERO.compareTo(amoutValue)==0) {
                return true;
            }
        }
        // An amount type list that is empty or has more than two items never skips an entry.
        return false;
    }
    /**
     * 将参数信息放入配置集合
     * @param collection 导入方案信息
     * @param paramMap 核算组织的期间信息
     * @param report 执行结果
     */
    private static void addToConfig(DynamicObjectCollection collection, Map<String, Object> paramMap, MfgFeeImportReport report){
        // A null collection leaves the report unchanged.
        if(collection != null){
            Long periodId;
            Set<MfgFeeReportConfig> configList = new HashSet<>(collection.size());
            for (DynamicObject dynamicObject : collection) {
                MfgFeeReportConfig config = new MfgFeeReportConfig();
                config.setAccountOrgId(dynamicObject.getLong("costaccount"));
                Object period = paramMap.get(dynamicObject.getString("costaccount"));
                // If the cost account has no period in paramMap, the config is added without a
                // period id.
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
