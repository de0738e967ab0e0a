/*
 * Static helpers for cost objects in cost accounting. They find the enabled cost object rules for
 * an accounting org and its cost centers. They build new cost object records from production order
 * entries or from materials. They give each existing cost object a match key and pick cost centers
 * for orders from date-bounded source mappings. They also find which cost objects are referenced
 * elsewhere or settled. getCostObjectRulesMap builds keys of the form
 * org[@costcenter]@method@dimension, which getRuleBy and getCalDimensionIds split again. The build
 * and match-key methods resolve auxiliary properties through getEffectCostAuxptyNew, which depends
 * on the per-material flags from getAssistMap. The only shared state is the logger and the
 * read-only blacklist of referencing form ids.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.CostDimensionConstant;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 成本对象助手
 *
 */
public class CostObjectHelper {

    private static final Log logger = LogFactory.getLog(CostObjectHelper.class);
    /**
     * Production number stored on an SO-method cost object built by wrapMaterialObject4Save when
     * the params give no producenum; it is then added to the name but not to the code.
     */
    public static final String PNO_DEF_VALUE = "000001";

    /**
     * 根据核算组织和成本中心得到匹配的核算规则
     *
     * @param acctOrgId    核算组织主键
     * @param costCenterId 成本中心主键
     * @return 成本对象核算规则
     */
    public static DynamicObject getRuleBy(Object acctOrgId, Object costAccount, Object costCenterId) {
        // Passes a null app number, so getCostObjectRulesMap excludes project (XM) and WBS method
        // rules and only ordinary manufacturing rules can be returned.
        return getRuleBy(acctOrgId, costAccount, costCenterId, null);
    }

    public static DynamicObject getRuleBy(Object acctOrgId, Object costAccount, Object costCenterId, String appNum) {
        // A null business type means no method filter; the WBS-dimension preference below then
        // decides among rules that share an org or org+cost-center slot.
        return getRuleBy(acctOrgId, costAccount, costCenterId, appNum, null);
    }

    public static DynamicObject getRuleBy(Object acctOrgId, Object costAccount, Object costCenterId, String appNum, String biztype) {
        // Each id is parsed from its string form into a Long, so every argument must print as a
        // whole number. A null id becomes the text "null" and throws NumberFormatException.
        Map<String, DynamicObject> costObjectRulesMap = CostObjectHelper.getCostObjectRulesMap(Long.valueOf(String.valueOf(acctOrgId)), Long.valueOf(String.valueOf(costAccount)), Lists.newArrayList(Long.parseLong(String.valueOf(costCenterId))), appNum);
        if (costObjectRulesMap == null || costObjectRulesMap.isEmpty()) {
            return null;
        }
        Map<String, DynamicObject> newCostObjectRulesMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObject> entry : costObjectRulesMap.entrySet()) {
            String keyStr = entry.getKey();
            DynamicObject rule = entry.getValue();
            if (rule == null) {
                continue;
            }
            // The rule keys carry 3 parts (org@method@dimension) for org-wide rules and 4 parts
            // (org@costcenter@method@dimension) for cost-center rules. Both are collapsed to the
            // plain concatenation used in the lookup below. For example "100@200@RO@5" becomes
            // "100200" and "100@RO@5" becomes "100". Keys with any other number of parts are
            // ignored.
            String[] split = keyStr.split("@");
            String key;
            if (split.length == 3) {
                key = split[0];
            } else if (split.length == 4) {
                key = split[0].concat(split[1]);
            } else {
                continue;
            }
            // With a business type given, only rules of that method are kept. If several such
            // rules collapse to one slot, the last one seen in map iteration order wins.
            if (biztype != null) {
                if (biztype.equals(rule.getString("biztype"))) {
                    newCostObjectRulesMap.put(key, rule);
                }
                continue;
            }
            // Without a business type, a slot already holding a rule whose costcalcdimension
            // equals WBS_ID is not overwritten. Any other earlier occupant is replaced by the next
            // rule for the same slot.
            if (newCostObjectRulesMap.containsKey(key) && CostDimensionConstant.WBS_ID.equals(newCostObjectRulesMap.get(key).getLong("costcalcdimension"))) {
                continue;
            }
            newCostObjectRulesMap.put(key, rule);
        }
        // The cost-center-specific slot (org id then cost center id, no separator) is tried first,
        // then the org-wide slot. Null is returned when neither holds a rule.
        DynamicObject rule = newCostObjectRulesMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
        if (rule == null) {
            rule = newCostObjectRulesMap.get(String.valueOf(acctOrgId));
        }
        return rule;
    }

    /**
     * 根据核算组织下成本中心所对应的成本核算规则进行归类
     *
     * @param acctOrgId         核算组织
     * @param enableCostCenters 当前生效可启用的成本中心
     * @param objRules          成本对象核算规则
     * @return 当前核算组织按照成本对象核算规则归类的可生成成本对象的成本中心
     */
    public static Map<String, List<Long>> groupCostCenterByRules(Long acctOrgId, List<Long> enableCostCenters, Map<String, DynamicObject> objRules) {
        // Groups the enabled cost centers by the method of the rule that applies to each. A rule
        // keyed by org+cost center is preferred over the org-wide rule. Cost centers with neither
        // are dropped. The group key is the org id followed by the method text, e.g. org 100 with
        // method "RO" gives "100RO".
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = new HashMap<>(16);
        for (Long costCenterId : enableCostCenters) {
            String key = String.valueOf(acctOrgId).concat(String.valueOf(costCenterId));
            DynamicObject rule = objRules.get(key);
            if (rule == null) {
                rule = objRules.get(String.valueOf(acctOrgId));
            }
            if (rule == null) {
                continue;
            }
            String costCalMethod = rule.getString("biztype");
            acctOrgCalmethodCostCentersMap.computeIfAbsent(acctOrgId + costCalMethod, p -> new ArrayList<>()).add(costCenterId);
        }
        return acctOrgCalmethodCostCentersMap;
    }


    /**
     * 根据核算组织和成本中心获取对应的成本核算规则
     *
     * @param acctOrgId     核算组织
     * @param costCenterIds 成本中心，先进行过滤
     * @return Map<核算组织[成本中心], 成本对象核算规则>
     */
    @SdkDeprecated
    public static Map<String, DynamicObject> getRulesMap(Long acctOrgId, List<Long> costCenterIds) {
        // The list of ids is copied before 0 is added, so the caller's list is untouched. The
        // query matches rules bound to one of the cost centers as well as rules stored with cost
        // center 0. Keys here have no separators: org id alone for rules whose cost center reads
        // as empty, otherwise org id followed by cost center id. When two rows share a key, the
        // later row overwrites the earlier one.
        Map<String, DynamicObject> acctOrgRulesMap = new HashMap<>(16);
        List<Long> costCenter0 = new ArrayList<>(costCenterIds);
        costCenter0.add(0L);
        List<QFilter> filters = new ArrayList<>();
        QFilter acctOrgQf = new QFilter("accountorg", QCP.equals, acctOrgId);
        filters.add(acctOrgQf);
        QFilter enableQf = new QFilter("enable", QCP.equals, Boolean.TRUE);
        filters.add(enableQf);
        QFilter statusQf = new QFilter("status", QCP.equals, "C");
        filters.add(statusQf);
        // 匹配所有的成本中心维度：0
        QFilter costCenterQf = new QFilter("costcenter", QCP.in, costCenter0);
        filters.add(costCenterQf);
        DynamicObjectCollection rules = QueryServiceHelper.query("cad_costobjectrule", "id,accountorg,costcenter,costcalcdimension,biztype,sotype,rule,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass,rulenumberext,rulenameext",
                filters.toArray(new QFilter[0]));
        for (DynamicObject rule : rules) {
            String accountOrg = rule.getString("accountorg");
            String costCenter = rule.getString("costcenter");
            if (CadEmptyUtils.isEmpty(costCenter)) {
                acctOrgRulesMap.put(accountOrg, rule);
                continue;
            }
            acctOrgRulesMap.put(accountOrg.concat(costCenter), rule);
        }
        return acctOrgRulesMap;
    }


    /**
     * 按成本对象核算规则对成本中心进行归类，具体到成本中心的规则优先，其余成本中心归入不具体到成本中心的规则
     *
     * @param enableCostCenters 当前生效可启用的成本中心
     * @param objRules          成本对象核算规则
     * @return 当前核算组织按照成本对象核算规则归类的可生成成本对象的成本中心
     */
    public static Map<String, List<Long>> groupCostCenterByRules(List<Long> enableCostCenters, Map<String, DynamicObject> objRules) {
        // Works in two passes over the rule values; the map keys are not used. The first pass
        // assigns each enabled cost center that has its own rule to org+method of that rule. Those
        // cost centers are then removed from the working copy. The second pass adds every
        // remaining cost center to each rule whose cost center is empty. A remaining cost center
        // can therefore appear under several methods when several org-wide rules exist.
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = new HashMap<>(16);
        List<Long> costCenterIds = new ArrayList<>(enableCostCenters);
        List<Long> hashRuleCostCenters = new ArrayList<>(10);
        for (Map.Entry<String, DynamicObject> objectEntry : objRules.entrySet()) {
            DynamicObject rule = objectEntry.getValue();
            String calMethod = rule.getString("biztype");
            Long accountOrg = rule.getLong("accountorg");
            Long costCenterId = rule.getLong("costcenter");
            if (!costCenterIds.contains(costCenterId)) {
                continue;
            }
            // 只生成存在成本规则的成本中心
            acctOrgCalmethodCostCentersMap.computeIfAbsent(accountOrg + calMethod, p -> new ArrayList<>()).add(costCenterId);
            hashRuleCostCenters.add(costCenterId);
        }
        costCenterIds.removeAll(hashRuleCostCenters);
        for (Map.Entry<String, DynamicObject> objectEntry : objRules.entrySet()) {
            DynamicObject rule = objectEntry.getValue();
            String calMethod = rule.getString("biztype");
            Long accountOrg = rule.getLong("accountorg");
            Long costCenterId = rule.getLong("costcenter");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                costCenterIds.forEach(ccs -> {
                    acctOrgCalmethodCostCentersMap.computeIfAbsent(accountOrg + calMethod, p -> new ArrayList<>()).add(ccs);
                });

            }
        }
        return acctOrgCalmethodCostCentersMap;
    }

    /**
     * 查询所有生效的成本对象规则
     *
     * @param acctOrgId     核算组织
     * @param costCenterIds 成本中心，先进行过滤
     * @return Map<核算组织[@成本中心]@核算方法@成本核算维度, 成本对象核算规则>
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long acctOrgId, Long costAccountId, List<Long> costCenterIds) {
        return getCostObjectRulesMap(acctOrgId, costAccountId, costCenterIds, null);
    }


    /**
     * 查询所有生效的成本对象规则
     * Map<核算组织[@成本中心]@核算方法@成本核算维度, 成本对象核算规则>
     *
     * @param acctOrgId     核算组织
     * @param costCenterIds 成本中心，先进行过滤
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long acctOrgId, Long costAccountId, List<Long> costCenterIds, String appnum) {
        // Copies the cost center list and adds 0 so org-wide rules are fetched together with
        // specific ones. The cost account filter accepts the given account, account 0 or no
        // account, so both account-specific and shared rules come back.
        Map<String, DynamicObject> acctOrgRulesMap = new HashMap<>(16);
        List<Long> costCenter0 = new ArrayList<>(costCenterIds);
        costCenter0.add(0L);
        List<QFilter> filters = new ArrayList<>();
        QFilter acctOrgQf = new QFilter("accountorg", QCP.equals, acctOrgId);
        filters.add(acctOrgQf);
        QFilter enableQf = new QFilter("enable", QCP.equals, Boolean.TRUE);
        filters.add(enableQf);
        QFilter statusQf = new QFilter("status", QCP.equals, "C");
        filters.add(statusQf);
        QFilter costAccountQf = new QFilter("costaccount", QCP.equals, costAccountId);
        costAccountQf.or(new QFilter("costaccount", QCP.equals, 0L).or(new QFilter("costaccount", QCP.is_null, null)));
        // 匹配所有的成本中心维度：0
        QFilter costCenterQf = new QFilter("costcenter", QCP.in, costCenter0);
        filters.add(costAccountQf);
        filters.add(costCenterQf);
        //项目制造核算只取项目/WBS核算方法的规则，其他应用排除这些规则
        String[] biztype = new String[]{CostObjectEnum.BIZTYPE_XM.getValue(), CostObjectEnum.BIZTYPE_WBS.getValue()};
        // Only the "pct" app gets project (XM) and WBS method rules; every other app value,
        // including null, gets all other methods.
        if ("pct".equals(appnum)) {
            filters.add(new QFilter("biztype", QCP.in, biztype));
        } else {
            filters.add(new QFilter("biztype", QCP.not_in, biztype));
        }
        DynamicObjectCollection rules = QueryServiceHelper.query("cad_costobjectrule", "id,accountorg,costaccount,costcenter,costcalcdimension,biztype,sotype,rule,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass,rulenumberext,rulenameext",
                filters.toArray(new QFilter[0]), "costaccount desc");
        // 同一核算组织下的成本核算规则，具体到成本中心则为四元组，不具体到成本中心则为三元组
        for (DynamicObject rule : rules) {
            String accountOrg = rule.getString("accountorg");
            //增加成本核算维度作为key区分存在多行的情况
            String costCenter = rule.getString("costcenter");
            String bizType = rule.getString("biztype");
            String costCalcDimension = rule.getString("costcalcdimension");
            String actORKey = "";
            // Example keys: org 100, method RO and dimension 5 give "100@RO@5" when the rule has
            // no cost center, and "100@200@RO@5" with cost center 200. Because rows arrive ordered
            // by cost account descending and only the first row per key is kept, a rule tied to a
            // positive cost account wins over an account-0 rule with the same key.
            if (CadEmptyUtils.isEmpty(costCenter)) {
                actORKey = accountOrg.concat("@").concat(bizType).concat("@").concat(costCalcDimension);
            } else {
                actORKey = accountOrg.concat("@").concat(costCenter).concat("@").concat(bizType).concat("@").concat(costCalcDimension);
            }
            if (!acctOrgRulesMap.containsKey(actORKey)) {
                acctOrgRulesMap.put(actORKey, rule);
            }
        }
        return acctOrgRulesMap;
    }

    /**
     * 生成成本对象
     *
     * @param costCenterId 成本中心ID
     * @param rule         成本对象核算规则
     * @param proBill      生产工单
     * @return 成本对象
     */
    public static DynamicObject wrapBillObject4Save(Long costCenterId, DynamicObject rule, DynamicObject proBill, Map<String, Set<Long>> existCostObjectManuEntryIdsMap) {
        // Passes null params, so the new cost object gets cost account 0.
        return wrapBillObject4Save(costCenterId, rule, proBill, existCostObjectManuEntryIdsMap, null);
    }

    /**
     * 生成成本对象
     *
     * @param costCenterId 成本中心ID
     * @param rule         成本对象核算规则
     * @param proBill      生产工单
     * @return 成本对象
     */
    public static DynamicObject wrapBillObject4Save(Long costCenterId, DynamicObject rule, DynamicObject proBill, Map<String, Set<Long>> existCostObjectManuEntryIdsMap, Map<String, Object> params) {
        // Builds an unsaved cost object for one production order entry under a rule. It returns
        // null when the entry id is already in existCostObjectManuEntryIdsMap for the rule's
        // accounting org. The cost center is loaded from cache and must exist, because its number
        // and name are read without a null check.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter");
        String ruleAss = rule.getString("objruleass");// 编码前缀
        String ccNumber = costCenter.getString("number") + "-";// 成本中心编码
        // Builds the code prefix. With no rule prefix it is just the cost center number and a
        // dash, e.g. "CC1-". With rule prefix "P" it is "P-CC1-".
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;// 成本中心编码
        String ruleNameAss = rule.getString("objrulenameass");// 名称前缀
        String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";// 成本中心名称
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;// 成本中心名称
        // The rule's number and name extensions are comma-separated switch lists. The switches
        // tested below decide whether material number (CR_CPBM), model number (CR_GGXH/CRN_GGXH)
        // and material name (CRN_CPMC) are appended.
        String[] ruleNumberExt = rule.getString("rulenumberext").split(",");//核算组织-成本对象-编码扩展
        String[] ruleNameExt = rule.getString("rulenameext").split(",");//核算组织-成本对象-名称扩展
        String srcNum = proBill.getString("billno");// 源单编号
        String srcRow = proBill.getString("entryseq");// 源单分录
        String materialNumber = proBill.getString("materialNumber");
        String materialName = proBill.getString("materialName");
        String materialModelnum = proBill.getString("materialModelnum");
        //编码 = 编码前缀 + 源单编码 + 源单行号
        String billNo = ruleAss + srcNum + '-' + srcRow;
        //开关控制-产品编码
        if (Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(materialNumber)) {
            billNo = billNo + "-" + materialNumber;
        }
        //开关控制-规格型号
        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
            billNo = billNo + "-" + materialModelnum;
        }
        // The existing-entry map is keyed by the accounting org id as a string, matching the keys
        // written by getExistCostObjectManuEntryIdsMap. The check runs before any id is generated,
        // so a skipped entry consumes no sequence value.
        Set<Long> manuEntryIds = existCostObjectManuEntryIdsMap.get(rule.getString("accountorg"));
        if (!CadEmptyUtils.isEmpty(manuEntryIds)) {
            if (manuEntryIds.contains(proBill.getLong("entryId"))) {
                return null;
            }
        }
        Long costAccountId = 0L;
        // Cost account comes only from params. Its string form must parse as a long; otherwise it
        // stays 0.
        if (params != null && params.containsKey("costaccount")) {
            costAccountId = Long.parseLong(String.valueOf(params.get("costaccount")));
        }
        String biztype = rule.getString("biztype");
        String entity = "cad_costobject";
        // Project (XM) and WBS method rules create the object in pct_costobject, and ispct records
        // that choice. All other methods use cad_costobject.
        if (CostObjectEnum.BIZTYPE_XM.getValue().equals(biztype) || CostObjectEnum.BIZTYPE_WBS.getValue().equals(biztype)) {
            entity = "pct_costobject";
        }
        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject(entity);
        // The id is generated from the target entity's sequence before saving, so callers can link
        // to the object before it is persisted.
        costObject.set("id", DB.genLongId(entity));
        costObject.set("ispct", "pct_costobject".equals(entity));
        costObject.set("costobjectrule", rule.get("id"));
        costObject.set("org", rule.get("accountorg"));
        costObject.set("costaccount", costAccountId);
        costObject.set("billstatus", "C");
        costObject.set("costcenter", costCenterId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        // 成本核算顺序
        costObject.set("rule", rule.getString("rule"));
        // 成本对象来源
        costObject.set("originype", CostObjectEnum.ORIGINYPE_EXCEL.getValue());
        costObject.set("biztype", rule.getString("biztype"));
        costObject.set("probill", proBill.get("entryId")); // 来源单据
        costObject.set("srcbillnumber", proBill.get("billno")); // 来源单据编号
        costObject.set("srcbillrow", proBill.get("entryseq"));// 源单来源行号
        costObject.set("material", proBill.get("material")); // 来源单据物料
        costObject.set("producttype", proBill.get("producttype")); // 来源单据产品类型
        costObject.set("manuorg", proBill.get("org")); // 来源单据制造组织
        costObject.set("isoutsource", Boolean.FALSE);
        costObject.set("weight", 1);
        costObject.set("configuredcode", proBill.get("configuredcode"));// 配置编码
        costObject.set("tracknumber", proBill.get("tracknumber")); // 跟踪号
        costObject.set("isrework", proBill.getBoolean("isrework"));
        //区分生产订单、委外订单、流程订单
        String billtype = proBill.getString("billtype");
        if ("om_mftorder".equals(billtype)) {
            costObject.set("isoutsource", Boolean.TRUE);
        }
        if (billtype.equals("prop_mftorder")) {
            costObject.set("sotype", "PPB");
        } else {
            costObject.set("sotype", rule.getString("sotype"));
        }
        // The BOM version is stored only when the order says material versioning is enabled;
        // otherwise the field keeps its default.
        if (proBill.getBoolean("isenablematerialversion")) {
            costObject.set("bomversion", proBill.getLong("bom"));
        }
        Long acctOrg = 0L;
        // org and material may hold either a loaded reference object or a raw id, depending on
        // what was set, so both shapes are handled to get the numeric ids.
        if (costObject.get("org") instanceof DynamicObject) {
            acctOrg = costObject.getLong("org.id");
        } else {
            acctOrg = costObject.getLong("org");
        }
        Long materialId = 0L;
        if (costObject.get("material") instanceof DynamicObject) {
            materialId = costObject.getLong("material.id");
        } else {
            materialId = costObject.getLong("material");
        }
        // The assist map is fetched for this single material, in a fresh set because getAssistMap
        // shrinks the set it receives. The RO flag is always true here. A material not flagged in
        // the map therefore keeps only its price-affecting auxiliary properties, or gets 0 when
        // none affect price.
        Map<Long, Boolean> materialMap = getAssistMap(Sets.newHashSet(materialId), acctOrg, costAccountId);
        DynamicObject srcAuxpty = CostObjectHelper.getAuxptyByManuBill(billtype, proBill.getLong("entryId"));
        costObject.set("auxpty", CostObjectHelper.getEffectCostAuxptyNew(CostObjectHelper.getMaterialById(proBill.getLong("material")), srcAuxpty, materialMap, true));// 辅助属性
        // 编码 = 编码前缀 + 源单编号 + 源单行号
        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);
        // 名称
        String billName = ruleNameAss + srcNum + '-' + srcRow;
        if (Arrays.asList(ruleNameExt).contains("CRN_CPMC") && !CadEmptyUtils.isEmpty(materialName)) {
            billName = billName + "-" + materialName;
        }
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
            billName = billName + "-" + materialModelnum;
        }
        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", billName);
        // Creator and auditor are both the current user, and createtime and auditdate share one
        // timestamp, because the object is created already in status C.
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("bookdate", proBill.getDate("transmittime")); // 入账日期
        Date date = new Date();
        costObject.set("createtime", date);
        costObject.set("auditor", RequestContext.get().getUserId());
        costObject.set("auditdate", date);
        return costObject;
    }

    /**
     * 获取成本对象（成本对象的生成规则：来源单据不关联源单）
     * 生成成本对象
     *
     * @param rule 成本对象核算规则
     * @param mat  物料对象
     * @return 成本对象
     */
    public static DynamicObject wrapMaterialObject4Save(Map<Long, Long> costCenterAndManuOrgMap, Long costCenterId, DynamicObject rule, Map<String, Object> params, DynamicObject mat) {
        // Builds an unsaved cost object for a material without a source order. It returns null
        // when the same org, with cost account 0 or the given account, already has an object with
        // the code built so far. A missing cost center yields empty prefix parts and cost center
        // 0. A null material yields an empty number and name.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter");
        String ruleAss = rule.getString("objruleass");// 编码前缀
        String ccNumber = costCenter == null ? "" : (costCenter.getString("number") + "-");// 成本中心编码
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;// 成本中心编码
        String ruleNameAss = rule.getString("objrulenameass");// 名称前缀
        String ccName = costCenter == null ? "" : (costCenter.getLocaleString("name").getLocaleValue() + "-");// 成本中心名称
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;// 成本中心名称
        String matNumber = mat == null ? "" : mat.getString("number");// 物料编码
        String modelnum = mat == null ? "" : mat.getString("modelnum");// 物料规格型号
        String[] ruleNumberExt = rule.getString("rulenumberext").split(",");// 核算组织-成本对象-编码扩展
        String[] ruleNameExt = rule.getString("rulenameext").split(",");// 核算组织-成本对象-名称扩展
        // 编码 = 核算组织-成本对象-编码前缀 + 物料编码
        String billNo = ruleAss + matNumber;
        String srcNo = "";
        // A producenum in params, when its text is not empty, is appended to both code and name.
        if (!CadEmptyUtils.isEmpty(params) && !CadEmptyUtils.isEmpty(Objects.toString(params.get("producenum"), ""))) {
            srcNo = params.get("producenum").toString();
        }
        // 追加生产编号
        if (!CadEmptyUtils.isEmpty(srcNo)) {
            billNo = billNo + "-" + srcNo;
        }
        // 开关控制-规格型号
        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
            billNo = billNo + "-" + modelnum;
        }
        //项目/WBS核算时编码取项目(及WBS)编码
        String biztype = rule.getString("biztype");
        if (CostObjectEnum.BIZTYPE_XM.getValue().equals(biztype)) {
            // Project (XM) rules replace the whole code with the project number, and WBS rules
            // with project number plus WBS number. params must then carry projectnumber, and wbs
            // for WBS, as loaded objects, or the cast and dereference fail.
            billNo = ((DynamicObject) params.get("projectnumber")).getString("number");
        }
        if (CostObjectEnum.BIZTYPE_WBS.getValue().equals(biztype)) {
            billNo = ((DynamicObject) params.get("projectnumber")).getString("number") + "-"
                    + ((DynamicObject) params.get("wbs")).getString("number");
        }
        String entity = "cad_costobject";
        if (CostObjectEnum.BIZTYPE_XM.getValue().equals(biztype) || CostObjectEnum.BIZTYPE_WBS.getValue().equals(biztype)) {
            entity = "pct_costobject";
        }
        Long costAccountId = 0L;
        if (params != null && params.containsKey("costaccount")) {
            costAccountId = Long.parseLong(String.valueOf(params.get("costaccount")));
        }
        // The duplicate check covers objects with cost account 0 as well as the current account,
        // matching the account scope used by the existing-object queries below.
        QFilter orgFilter = new QFilter("org", "=", rule.get("accountorg"));
        orgFilter.and(new QFilter("costaccount", QCP.in, new Long[]{0l, costAccountId}));
        // 编码不重复
        QFilter billNoFiler = new QFilter("billno", QCP.equals, billNo);
        if (QueryServiceHelper.exists(entity, new QFilter[]{orgFilter, billNoFiler})) {
            return null;
        }
        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject(entity);
        costObject.set("costobjectrule", rule.get("id"));
        costObject.set("org", rule.get("accountorg"));
        costObject.set("costaccount", costAccountId);
        costObject.set("billstatus", "C");
        costObject.set("costcenter", costCenter == null ? 0L : costCenter.getPkValue());
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", rule.getString("sotype"));
        // 成本核算顺序
        costObject.set("rule", rule.getString("rule"));
        // 成本对象来源
        costObject.set("originype", CostObjectEnum.ORIGINYPE_EXCEL.getValue());
        costObject.set("biztype", rule.getString("biztype"));
        // The manufacturing org comes from the cost center mapping and falls back to 0 when the
        // cost center has no entry.
        Long manuOrg = costCenterAndManuOrgMap.get(costCenterId) == null ? 0L : costCenterAndManuOrgMap.get(costCenterId);
        costObject.set("manuorg", manuOrg); // 制造组织
        // Only SO-method objects store a production number. If none was given they get
        // PNO_DEF_VALUE. Since the code was already built, that default shows up only in the name,
        // e.g. code "CC1-M001" but name "CC1-Steel-000001".
        if (StringUtils.isEmpty(srcNo) && CostObjectEnum.BIZTYPE_SO.getValue().equals(rule.getString("biztype"))) {
            srcNo = CostObjectHelper.PNO_DEF_VALUE;
        }
        if (CostObjectEnum.BIZTYPE_SO.getValue().equals(rule.getString("biztype"))) {
            costObject.set("producenum", srcNo); // 生产订单编号
        } else {
            costObject.set("producenum", null); // 生产订单编号
        }
        costObject.set("material", mat == null ? 0L : mat.get("masterid")); // 物料
        // Every params entry is written onto the object as a property of the same name. This may
        // overwrite values set above, such as producenum or costaccount, and it is also how
        // auxpty, projectnumber and wbs reach the object. Each key must be a property of the
        // target entity.
        if (!CadEmptyUtils.isEmpty(params)) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                costObject.set(key, value);
            }
        }

        Long acctOrg = 0L;
        if (costObject.get("org") instanceof DynamicObject) {
            acctOrg = costObject.getLong("org.id");
        } else {
            acctOrg = costObject.getLong("org");
        }
        Long materialId = 0L;
        if (costObject.get("material") instanceof DynamicObject) {
            materialId = costObject.getLong("material.id");
        } else {
            materialId = costObject.getLong("material");
        }
        Map<Long, Boolean> materialMap = getAssistMap(Sets.newHashSet(materialId), acctOrg, costAccountId);
        // The auxiliary property set through params is resolved with the RO flag false. The
        // effective value is therefore the params value only when the assist map marks the
        // material true; otherwise it is 0.
        DynamicObject auxptyObj = costObject.getDynamicObject("auxpty");
        costObject.set("auxpty", CostObjectHelper.getEffectCostAuxptyNew(CostObjectHelper.getMaterialById(materialId), auxptyObj, materialMap, false));
        Long auxpty = 0L;
        if (!CadEmptyUtils.isEmpty(auxptyObj)) {
            auxpty = auxptyObj.getLong("id");
        }
        // The code suffix uses the auxiliary property from params, not the resolved one, and is
        // skipped for RO rules. Only its last five digits are kept, e.g. id 1234567890 gives
        // "-67890". The suffix is added after the project or WBS override, so project codes can
        // carry it too.
        String auxptyIdStr = "";
        if (!CadEmptyUtils.isEmpty(auxpty) && !CostObjectEnum.BIZTYPE_RO.getValue().equals(rule.getString("biztype"))) {
            auxptyIdStr = String.valueOf(auxpty);
            if (auxptyIdStr.length() > 5) {
                auxptyIdStr = auxptyIdStr.substring(auxptyIdStr.length() - 5);
            }
        }
        if (!CadEmptyUtils.isEmpty(auxptyIdStr)) {
            billNo = billNo + "-" + auxptyIdStr;
        }
        // 编码 = 核算组织-成本对象-编码前缀 + 物料编码
        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);
        // 核算组织-成本对象-名称前缀 + 物料名称
        String matName = mat == null ? "" : mat.getString("name");// 物料名称
        String billName = ruleNameAss + matName;
        // 追加生产编号
        if (!CadEmptyUtils.isEmpty(srcNo)) {
            billName = billName + "-" + srcNo;
        }
        // 开关控制-规格型号
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
            billName = billName + "-" + modelnum;
        }
        if (!CadEmptyUtils.isEmpty(auxptyIdStr)) {
            billName = billName + "-" + auxptyIdStr;
        }
        //项目/WBS核算时名称取项目(及WBS)名称
        if (CostObjectEnum.BIZTYPE_XM.getValue().equals(biztype)) {
            billName = ((DynamicObject) params.get("projectnumber")).getString("name");
        }
        if (CostObjectEnum.BIZTYPE_WBS.getValue().equals(biztype)) {
            billName = ((DynamicObject) params.get("projectnumber")).getString("name") + "-"
                    + ((DynamicObject) params.get("wbs")).getString("name");
        }
        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", billName);
        costObject.set("ispct", "pct_costobject".equals(entity));
        costObject.set("producttype", "C"); // 产品类型
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        // Classification (FL) rules and version-enabled materials stay in status A. All others
        // keep status C with auditor and audit date filled. The inner branch differs only in
        // setting C again when the material uses auxiliary properties and the object ended up with
        // a non-zero auxiliary property.
        if (CostObjectEnum.BIZTYPE_FL.getValue().equals(rule.getString("biztype")) || (mat != null && mat.getBoolean("isenablematerialversion"))) {
            // 分类法或启用物料版本时生成暂存态
            costObject.set("billstatus", "A");
        } else {
            // 其他暂且默认为是审核态
            if (mat != null && !mat.getBoolean("isenablematerialversion") && mat.getBoolean("isuseauxpty") && !CadEmptyUtils.isEmpty(costObject.getLong("auxpty"))) {
                costObject.set("billstatus", "C");
                // 审核人、审核日期
                costObject.set("auditor", RequestContext.get().getUserId());
                costObject.set("auditdate", new Date());
            } else {
                // 审核人、审核日期
                costObject.set("auditor", RequestContext.get().getUserId());
                costObject.set("auditdate", new Date());
            }
        }
        return costObject;
    }


    /**
     * 获取成本对象（成本对象的生成规则：来源单据不关联源单）
     * 生成成本对象
     *
     * @param costCenterId 成本中心ID
     * @param rule         成本对象核算规则
     * @param srcBill      来源单据
     * @return 成本对象
     */
    public static DynamicObject wrapMaterialObject4Save(Long costCenterId, DynamicObject rule, DynamicObject srcBill) {
        // Builds an unsaved cost object from a source bill row with origin type RULE. Unlike the
        // other builders, the id is a global id, the cost center must exist, and the object always
        // goes to cad_costobject with no cost account set.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter");
        String ruleAss = rule.getString("objruleass");// 编码前缀
        String ccNumber = costCenter.getString("number") + "-";// 成本中心编码
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;// 成本中心编码
        String ruleNameAss = rule.getString("objrulenameass");// 名称前缀
        String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";// 成本中心名称
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;// 成本中心名称
        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
        costObject.set("id", DB.genGlobalLongId());
        costObject.set("costobjectrule", rule.get("id"));
        costObject.set("org", rule.get("accountorg"));
        costObject.set("billstatus", "C");
        costObject.set("costcenter", costCenter.getPkValue());
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", rule.getString("sotype"));
        // 成本核算顺序
        costObject.set("rule", rule.getString("rule"));
        // 成本对象来源
        costObject.set("originype", CostObjectEnum.ORIGINYPE_RULE.getValue());
        costObject.set("biztype", rule.getString("biztype"));
        costObject.set("manuorg", srcBill.getLong("org")); // 制造组织
        String srcNo = "";
        // For SO rules the bill's productnum becomes both the producenum field and the code and
        // name suffix. Other methods store no production number and add no suffix.
        if (CostObjectEnum.BIZTYPE_SO.getValue().equals(rule.getString("biztype"))) {
            costObject.set("producenum", srcBill.getString("productnum")); // 生产订单编号
            srcNo = srcBill.getString("productnum");
        } else {
            costObject.set("producenum", null); // 生产订单编号
        }
        costObject.set("material", srcBill.getLong("material")); // 物料
        String matNumber = srcBill.getString("materialNumber");// 物料编码
        String modelnum = srcBill.getString("materialModelnum");// 物料规格型号
        String[] ruleNumberExt = rule.getString("rulenumberext").split(",");// 核算组织-成本对象-编码扩展
        String[] ruleNameExt = rule.getString("rulenameext").split(",");// 核算组织-成本对象-名称扩展
        // 编码 = 核算组织-成本对象-编码前缀 + 物料编码
        String billNo = ruleAss + matNumber;
        // 追加生产编号
        if (!CadEmptyUtils.isEmpty(srcNo)) {
            billNo = billNo + "-" + srcNo;
        }
        // 开关控制-规格型号
        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
            billNo = billNo + "-" + modelnum;
        }
        // 编码不重复
        QFilter billNoFiler = new QFilter("billno", QCP.equals, billNo);
        // Here the duplicate check compares the code across all cad_costobject rows, with no org
        // or cost account scope, and runs before truncation to 255 characters.
        if (QueryServiceHelper.exists("cad_costobject", new QFilter[]{billNoFiler})) {
            return null;
        }
        // 编码 = 核算组织-成本对象-编码前缀 + 物料编码
        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);
        // 核算组织-成本对象-名称前缀 + 物料名称
        String matName = srcBill.getString("materialName");// 物料名称
        String billName = ruleNameAss + matName;
        // 追加生产编号
        if (!CadEmptyUtils.isEmpty(srcNo)) {
            billName = billName + "-" + srcNo;
        }
        // 开关控制-规格型号
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
            billName = billName + "-" + modelnum;
        }
        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", billName);
        costObject.set("producttype", "C"); // 产品类型
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        if (srcBill.getBoolean("isenablematerialversion")) {
            costObject.set("bomversion", srcBill.getLong("bomversion"));
        }
        String billtype = srcBill.getString("billtype");
        // The auxiliary property is resolved with the older getEffectCostAuxpty, which strips
        // non-price-affecting properties without consulting the assist dimension map.
        DynamicObject srcAuxpty = CostObjectHelper.getAuxptyByManuBill(billtype, srcBill.getLong("entryId"));
        costObject.set("auxpty", CostObjectHelper.getEffectCostAuxpty(CostObjectHelper.getMaterialById(srcBill.getLong("material")), srcAuxpty));// 辅助属性
        // Only classification (FL) rules start in status A. Every other method is created in
        // status C with auditor and audit date filled.
        if (CostObjectEnum.BIZTYPE_FL.getValue().equals(rule.getString("biztype"))) {
            // 分类法生成暂存态
            costObject.set("billstatus", "A");
        } else {
            // 其他暂且默认为是审核态
            // 审核人、审核日期
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());

        }
        return costObject;
    }

    /**
     * 获取成本对象辅助属性：移除物料中不影响成本价格的辅助属性后，返回剩余辅助属性对应的辅助属性id
     *
     * @param mat       物料
     * @param srcAuxpty 来源单据的辅助属性
     * @return 辅助属性id，0表示品种
     */
    public static Long getEffectCostAuxpty(DynamicObject mat, DynamicObject srcAuxpty) {
        // Returns 0 when the material or source property is missing or the material has no
        // auxiliary entries. It returns the source id when every entry affects price. Otherwise
        // the keys of non-price-affecting properties are removed from the source JSON, e.g. {A,B}
        // with B non-affecting leaves {A}. The remaining JSON is matched to an existing
        // bd_flexauxprop row by value, or saved as a new row in its own requiresNew transaction,
        // and that id is returned. If nothing remains, 0 is returned.
        logger.info("获取辅助属性。参数：物料{}，源单辅助属性{}", mat == null ? "null" : mat.getPkValue(), srcAuxpty == null ? "null" : srcAuxpty.getPkValue());
        Set<Long> auxptyIdSet = new HashSet<>(16);
        if (srcAuxpty == null || mat == null) {
            return 0L;//品种
        }
        DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject price : isaffectprices) {
            Long auxptyId = price.getLong("auxpty.id");
            if (!price.getBoolean("isaffectprice")) {
                auxptyIdSet.add(auxptyId);
            }
        }
        if (CadEmptyUtils.isEmpty(isaffectprices)) {
            return 0L;// 品种
        }
        // 全部影响成本价格，直接取源单辅助属性
        if (CadEmptyUtils.isEmpty(auxptyIdSet)) {
            return srcAuxpty.getLong("id");
        }
        logger.info("获取辅助属性-移除不影响成本的辅助属性。参数：物料{}，源单辅助属性{}", mat.getPkValue(), srcAuxpty.getPkValue());
        // The second property of the source auxiliary object is read as the JSON text of its
        // property values and parsed so that keys can be removed.
        String auxStr = (String) srcAuxpty.get(1);
        JSONObject auxptyJsonObject = (JSONObject) JSON.parse(auxStr);
        DynamicObject[] auxproperty = BusinessDataServiceHelper.load("bd_auxproperty", "flexfield", new QFilter[]{new QFilter("id", QCP.in, auxptyIdSet)});
        for (DynamicObject aux : auxproperty) {
            auxptyJsonObject.remove(aux.getString("flexfield"));
        }
        if (auxptyJsonObject.size() == 0) {
            return 0L;//品种
        }
        String jsonString = auxptyJsonObject.toJSONString();
        DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache("bd_flexauxprop", "id", new QFilter[]{new QFilter("value", "=", jsonString)});
        //辅助属性表中的值jsonString存在查询其id
        if (auxptyObj != null) {
            return auxptyObj.getLong("id");
        }
        auxptyObj = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
        auxptyObj.set("id", DB.genLongId("t_bd_flexauxpropdata"));
        auxptyObj.set("value", jsonString);
        auxptyObj.set("createtime", new Date());
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{auxptyObj});
        }
        return auxptyObj.getLong("id");
    }

    /**
     * 获取成本对象辅助属性,考虑不影响成本的场景
     *
     * @param mat       物料
     * @param srcAuxpty 来源单据的辅助属性
     * @return
     */
    public static Long getEffectCostAuxptyNew(DynamicObject mat, DynamicObject srcAuxpty, Map<Long, Boolean> materialMap, String calmethod) {
        // Converts a method code into the RO flag: only the RO method text yields true, and a null
        // code yields false.
        return getEffectCostAuxptyNew(mat, srcAuxpty, materialMap, CostObjectEnum.BIZTYPE_RO.getValue().equals(calmethod));
    }

    /**
     * Decides in this order. A null material or source gives 0. A material marked true in
     * materialMap (assist dimension configured) keeps the source id unchanged. Otherwise, when the
     * RO flag is set and at least one entry affects price, non-affecting properties are stripped
     * and the stripped JSON is found or created as in getEffectCostAuxpty. Every other case gives
     * 0. For a non-RO object whose material is not flagged, the auxiliary property is therefore
     * ignored in the key.
     */
    public static Long getEffectCostAuxptyNew(DynamicObject mat, DynamicObject srcAuxpty, Map<Long, Boolean> materialMap, Boolean isBizTypeRO) {
        logger.info("获取辅助属性。参数：物料{}，源单辅助属性{}", mat == null ? "null" : mat.getPkValue(), srcAuxpty == null ? "null" : srcAuxpty.getPkValue());
        Set<Long> auxptyIdSet = new HashSet<>(16);
        if (srcAuxpty == null || mat == null) {
            return 0L;//品种
        } else {
            long id = mat.getLong("id");
            DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
            Boolean isAffectPriceFlag = false;
            Boolean isAffectPrice = false;
            for (DynamicObject price : isaffectprices) {
                Long auxptyId = price.getLong("auxpty.id");
                boolean isaffectprice = price.getBoolean("isaffectprice");
                if (!isaffectprice) {
                    auxptyIdSet.add(auxptyId);
                } else {
                    isAffectPrice = isaffectprice;
                }
            }
            if (!CadEmptyUtils.isEmpty(materialMap) && materialMap.containsKey(id)) {
                isAffectPriceFlag = materialMap.get(id);
            }
            if (isAffectPriceFlag) {
                return srcAuxpty.getLong("id");// 品种
            }
            // 移除未勾选影响成本价格的辅助属性
            if (isBizTypeRO && isAffectPrice) {
                logger.info("获取辅助属性-移除不影响成本的辅助属性。参数：物料{}，源单辅助属性{}", mat.getPkValue(), srcAuxpty.getPkValue());
                String auxStr = (String) srcAuxpty.get(1);
                JSONObject auxptyJsonObject = (JSONObject) JSON.parse(auxStr);
                DynamicObject[] auxproperty = BusinessDataServiceHelper.load(("bd_auxproperty"), "flexfield", new QFilter[]{new QFilter("id", QCP.in, auxptyIdSet)});
                for (DynamicObject aux : auxproperty) {
                    auxptyJsonObject.remove(aux.getString("flexfield"));
                }
                if (auxptyJsonObject.size() == 0) {
                    return 0L;//品种
                }
                String jsonString = auxptyJsonObject.toJSONString();
                DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache("bd_flexauxprop", "id", new QFilter[]{new QFilter("value", "=", jsonString)});
                //辅助属性表中的值jsonString存在查询其id
                if (auxptyObj != null) {
                    return auxptyObj.getLong("id");
                }
                auxptyObj = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
                auxptyObj.set("id", DB.genLongId("t_bd_flexauxpropdata"));
                auxptyObj.set("value", jsonString);
                auxptyObj.set("createtime", new Date());
                try (TXHandle txHandle = TX.requiresNew()) {
                    SaveServiceHelper.save(new DynamicObject[]{auxptyObj});
                }
                return auxptyObj.getLong("id");
            } else {
                return 0L;//品种
            }
        }
    }


    /**
     * Keeps the source auxiliary property unchanged whenever the material has any auxiliary
     * entries, and returns 0 when either input is null or there are no entries. No price-affecting
     * check is made.
     */
    public static Long getAuxpty(DynamicObject mat, DynamicObject srcAuxpty) {
        logger.info("获取辅助属性。参数：物料{}，源单辅助属性{}", mat == null ? "null" : mat.getPkValue(), srcAuxpty == null ? "null" : srcAuxpty.getPkValue());
        if (srcAuxpty == null || mat == null) {
            return 0L;//品种
        } else {
            DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
            if (CadEmptyUtils.isEmpty(isaffectprices)) {
                return 0L;// 品种
            }
            return srcAuxpty.getLong("id");// 辅助属性
        }

    }


    /**
     * 获取工单查询范围：工作中心、制造组织、行政组织
     *
     * @param entryIdsForWorkCenter 工作中心对应的工单分录id
     * @param orgs                  制造组织
     * @param adminOrgIds           行政组织
     * @param isConsiderWorkCenters 是否考虑工作中心范围
     * @return
     */
    public static QFilter getWcOrOrgOrAoQFByWay(List<Long> entryIdsForWorkCenter, List<Long> orgs, List<Long> adminOrgIds, Boolean isConsiderWorkCenters) {
        // Builds one OR filter over order entries. Work-center entry ids are split into chunks of
        // 30000, and each chunk matches either an entry id or a parent entry id. Manufacturing
        // orgs and producing departments are then ORed in. Returns null when work centers are not
        // considered or empty and both org lists are empty.
        QFilter wcOrOrgOrAoQF = null;
        if (isConsiderWorkCenters && !CadEmptyUtils.isEmpty(entryIdsForWorkCenter)) {
            // 工单分录分组
            List<List<Long>> partition = Lists.partition(entryIdsForWorkCenter, 30000);
            // 工作中心
            for (List<Long> list : partition) {
                if (wcOrOrgOrAoQF == null) {
                    wcOrOrgOrAoQF = new QFilter("treeentryentity.id", QCP.in, list);
                    wcOrOrgOrAoQF.or("treeentryentity.pid", QCP.in, list);
                } else {
                    wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("treeentryentity.id", QCP.in, list));
                    wcOrOrgOrAoQF.or("treeentryentity.pid", QCP.in, list);
                }
            }
        }
        if (!CadEmptyUtils.isEmpty(orgs)) {
            // 制造组织
            if (wcOrOrgOrAoQF == null) {
                wcOrOrgOrAoQF = new QFilter("org", QCP.in, orgs);
            } else {
                wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("org", QCP.in, orgs));
            }
        }
        if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
            // 行政组织
            if (wcOrOrgOrAoQF == null) {
                wcOrOrgOrAoQF = new QFilter("treeentryentity.producedept", QCP.in, adminOrgIds);
            } else {
                wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("treeentryentity.producedept", QCP.in, adminOrgIds));
            }
        }
        return wcOrOrgOrAoQF;
    }

    /**
     * 根据核算组织和成本中心查询成本核算规则，若具体到成本中心则以具体到的获取，若不具体到成本中心，获取成本中心为0的其他核算维度的规则。
     *
     * @param accountOrg  核算组织
     * @param costcenter  成本中心
     * @return
     */
    public static String getCostCalMethod(Long accountOrg, Long costcenter) {
        // 查询条件
        List<QFilter> filters = new ArrayList<>();

        // 具体到成本中心的规则优先
        QFilter costcenterQF = new QFilter("costcenter", "=", costcenter);
        // Runs up to two single-row queries: first a rule bound to this exact cost center, then a
        // rule stored with cost center 0. It returns the method of the first hit, or null. The
        // cost account is not filtered, and when several rules match, queryOne decides which row
        // is read.
        filters.add(new QFilter("accountorg", "=", accountOrg));
        filters.add(costcenterQF);
        filters.add(new QFilter("enable", "=", true));
        filters.add(new QFilter("status", "=", "C"));

        DynamicObject rule = QueryServiceHelper.queryOne("cad_costobjectrule",
                "id,accountorg,costcenter,biztype,sotype,rule,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass", filters.toArray(new QFilter[0]));
        if (rule != null) {
            return rule.getString("biztype");
        }
        // 不具体到成本中心的规则且成本中心规则为0的值
        filters.remove(costcenterQF);
        costcenterQF = new QFilter("costcenter", "=", 0L);
        filters.add(costcenterQF);
        rule = QueryServiceHelper.queryOne("cad_costobjectrule",
                "id,accountorg,costcenter,biztype,sotype,rule,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass", filters.toArray(new QFilter[0]));
        if (rule != null) {
            return rule.getString("biztype");
        }
        return null;
    }

    /**
     * 判断成本对象规则是否存在
     *
     * @param accountOrg
     * @return
     */
    public static boolean isExistCostObjectRule(Long accountOrg) {
        // Checks only org and status C; the enable flag is not tested, so a disabled rule still
        // counts.
        QFilter filter = new QFilter("accountorg", "=", accountOrg);
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject rule = QueryServiceHelper.queryOne("cad_costobjectrule", "id", new QFilter[]{filter});
        if (rule == null) {
            return false;
        }
        return true;
    }

    /**
     * Form ids skipped when collecting references to cost objects, because their references come
     * from the cost object itself and its account records.
     */
    private static List<String> relatedBlacklist = Arrays.asList( // 不能作为关联单据的单据列表
            "cad_costobjectf7",
            "cad_costobjectaccount");

    /**
     * 获取成本对象相关的单据
     *
     * @param dataEntitys
     * @return K = 被引用的数据实体 V = 引用单据名称
     */
    @SuppressWarnings("serial")
    public static Map<ExtendedDataEntity, String> getCostObjectRelatedInfo(Map<Long, ExtendedDataEntity> dataEntitys) {

        // Reads metadata references to the cost object type from the meta route. It keeps one
        // referencing form per table and queries each table for the given cost object ids. Each
        // referenced data entity is mapped to the display name of the referencing form in 【】
        // brackets. Returns null when no reference metadata exists. Errors for one table are
        // logged and that table is skipped.
        String sql = "SELECT FObjectTypeId, FTableName, FFieldName FROM T_META_OBJECTTYPEREF WHERE FREFOBJECTTYPEID = 'cad_costobjectf7' AND FTableName !=' '";

        ResultSetHandler<Map<String, Map<String, String>>> handler = new ResultSetHandler<Map<String, Map<String, String>>>() {

            @Override
            public Map<String, Map<String, String>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, String>> dataMapAll = new HashMap<>(16);
                while (rs.next()) {
                    String objectId = rs.getString("FObjectTypeId");
                    if (StringUtils.isEmpty(objectId) || relatedBlacklist.contains(objectId)) {
                        continue;
                    }
                    String table = rs.getString("FTableName");
                    String fieldName = rs.getString("FFieldName");

                    Map<String, String> itemMap = dataMapAll.computeIfAbsent(table, s -> new HashMap<>());
                    // When several forms share a physical table, the form with the shortest id is
                    // kept. For example, "abc" wins over "abc_ext", so each table is queried once.
                    if (itemMap.get("entity") == null || objectId.length() < itemMap.get("entity").length()) {
                        itemMap.put("entity", objectId);
                        itemMap.put("table", table);
                        itemMap.put("fieldname", fieldName);
                    }
                    dataMapAll.put(table, itemMap);
                }
                return dataMapAll;
            }
        };

        Map<String, Map<String, String>> dataMapAll = DB.query(DBRoute.meta, sql, handler);

        logger.info("获取引用了成本核算对象的单据名的数据集合大小：" + dataMapAll.size());

        if (CadEmptyUtils.isEmpty(dataMapAll)) {
            return null;
        }

        Map<ExtendedDataEntity, String> infoMap = new HashMap<>(16);

        for (Entry<String, Map<String, String>> entry : dataMapAll.entrySet()) {

            String table = entry.getKey();
            Map<String, String> dataMap = entry.getValue();
            String entity = dataMap.get("entity");
            String fieldName = dataMap.get("fieldname");

            // Tables from the forward table, difference roll-out and project fee transfer result
            // forms are left out of the reference check.
            if (StringUtils.isEmpty(table) || (entity != null && (entity.equals("sca_forwardtable") || entity.equals("sca_diffrolloutbill") || entity.equals("pct_feetransresult")))) {
                continue;
            }

            try {

                MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
                // The cost object ids are joined into an IN list in the SQL text, and the query
                // runs on the database route of the referencing entity.
                String costObjectSql = "select " + fieldName + " from " + table + " where " + fieldName + " in (" + org.apache.commons.lang3.StringUtils.join(dataEntitys.keySet(), ",") + ")";
                DataSet dataSet = DB.queryDataSet("getCostObjectRelatedInfo", DBRoute.of(type.getDBRouteKey()), costObjectSql);
                if (dataSet.isEmpty()) {
                    continue;
                }
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long costObject = row.getLong(fieldName);
                    StringBuilder sb = new StringBuilder();
                    // An entity referenced by several tables ends up with the display name of
                    // whichever table is processed last.
                    infoMap.put(dataEntitys.get(costObject), sb.append('【').append(type.getDisplayName()).append('】').toString());
                }
            } catch (Exception e) {
                logger.error("获取引用成本核算对象的单据错误。异常信息如下：", e);
            }
        }

        return infoMap;
    }


    /**
     * 获取被其他单据引用的成本对象
     *
     * @param costObjectIds 成本对象id
     * @return 被引用的成本对象id
     */
    @SuppressWarnings("serial")
    public static Set<Long> getRelatedCostObjectIds(Set<Long> costObjectIds) {
        // Same reference discovery as getCostObjectRelatedInfo, but it returns the ids that are
        // referenced anywhere. Unlike that method, pct_feetransresult is not skipped here. Returns
        // null when no reference metadata exists.
        String sql = "SELECT FObjectTypeId, FTableName, FFieldName FROM T_META_OBJECTTYPEREF WHERE FREFOBJECTTYPEID = 'cad_costobjectf7' AND FTableName !=' '";

        ResultSetHandler<Map<String, Map<String, String>>> handler = new ResultSetHandler<Map<String, Map<String, String>>>() {

            @Override
            public Map<String, Map<String, String>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, String>> dataMapAll = new HashMap<>(16);
                while (rs.next()) {
                    String objectId = rs.getString("FObjectTypeId");
                    if (StringUtils.isEmpty(objectId) || relatedBlacklist.contains(objectId)) {
                        continue;
                    }
                    String table = rs.getString("FTableName");
                    String fieldName = rs.getString("FFieldName");

                    Map<String, String> itemMap = dataMapAll.computeIfAbsent(table, s -> new HashMap<>());
                    if (itemMap.get("entity") == null || objectId.length() < itemMap.get("entity").length()) {
                        itemMap.put("entity", objectId);
                        itemMap.put("table", table);
                        itemMap.put("fieldname", fieldName);
                    }
                    dataMapAll.put(table, itemMap);
                }
                return dataMapAll;
            }
        };

        Map<String, Map<String, String>> dataMapAll = DB.query(DBRoute.meta, sql, handler);

        logger.info("获取引用了成本核算对象的单据名的数据集合大小：" + dataMapAll.size());

        if (CadEmptyUtils.isEmpty(dataMapAll)) {
            return null;
        }

        Set<Long> refCostObjectIds = new HashSet<>(16);

        for (Entry<String, Map<String, String>> entry : dataMapAll.entrySet()) {

            String table = entry.getKey();
            Map<String, String> dataMap = entry.getValue();
            String entity = dataMap.get("entity");
            String fieldName = dataMap.get("fieldname");

            if (StringUtils.isEmpty(table)
                    || (entity != null && (entity.equals("sca_forwardtable") || entity.equals("sca_diffrolloutbill")))) {
                continue;
            }

            // Ids already found are removed from the caller's set before each table, so later
            // queries ask only for unresolved ids and the loop ends once none remain. The set
            // passed in is modified in place.
            costObjectIds.removeAll(refCostObjectIds);
            if (CadEmptyUtils.isEmpty(costObjectIds)) {
                break;
            }

            try {

                MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
                String costObjectSql = "select " + fieldName + " from " + table + " where " + fieldName + " in (" + org.apache.commons.lang3.StringUtils.join(costObjectIds, ",") + ")";
                DataSet dataSet = DB.queryDataSet("getCostObjectRelatedInfo", DBRoute.of(type.getDBRouteKey()), costObjectSql);
                if (dataSet.isEmpty()) {
                    continue;
                }
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long costObject = row.getLong(fieldName);
                    refCostObjectIds.add(costObject);
                }
            } catch (Exception e) {
                logger.error("获取引用成本核算对象的单据错误。异常信息如下：", e);
            }
        }

        return refCostObjectIds;
    }


    /**
     * 获取成本对象源单分录id
     *
     * @param objIds
     * @return key：表单标识 values：分录id
     */
    public static Map<String, Set<Long>> getProbillEntryIds(Object[] objIds) {
        // Routes each cost object's source entry id to an order form: outsourced objects go to
        // om_mftorder, sotype PPB to prop_mftorder, and the rest to pom_mftorder. This mirrors how
        // wrapBillObject4Save marks those objects.
        Map<String, Set<Long>> probillEntryIdMap = new HashMap<>(10);
        QFilter filter = new QFilter("id", QCP.in, objIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject", "id,probill,sotype,isoutsource", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }
        for (DynamicObject row : rows) {
            String probEntryKey = "";
            String soType = row.getString("sotype");
            if (row.getBoolean("isoutsource")) {
                probEntryKey = "om_mftorder";
            } else if (CostObjectEnum.SOTYPE_PPB.getValue().equals(soType)) {
                probEntryKey = "prop_mftorder";
            } else {
                probEntryKey = "pom_mftorder";
            }
            probillEntryIdMap.computeIfAbsent(probEntryKey, p -> new HashSet<>(10)).add(row.getLong("probill"));
        }
        return probillEntryIdMap;
    }


    /**
     * 上查源单
     *
     * @param view
     * @param probillEntryIdMap
     */
    public static void uplook(IFormView view, Map<String, Set<Long>> probillEntryIdMap) {
        // Shows a "no related data" error for an empty map; otherwise opens the source view once
        // per order form.
        if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
            view.showErrorNotification(
                    ResManager.loadKDString("没有关联的数据。", "CostObjectHelper_9", "macc-cad-common", new Object[0]));
            return;
        }
        for (Entry<String, Set<Long>> probill : probillEntryIdMap.entrySet()) {
            uplookBySource(view, probill.getValue(), probill.getKey());
        }
    }

    /**
     * 上查源单
     *
     * @param view
     * @param probillEntryIds 源单分录id
     * @param entity          实体标识
     */
    public static void uplookBySource(IFormView view, Set<Long> probillEntryIds, String entity) {
        // Picks the no-permission message for the three known order forms before the metadata
        // check. Unknown forms fall back to the "no related data" text when loading metadata
        // fails.
        String msg = "";
        if ("pom_mftorder".equals(entity)) {
            msg = ResManager.loadKDString("生产工单没有权限查看，请联系管理员。", "CostObjectHelper_10", "macc-cad-common", new Object[0]);
        } else if ("om_mftorder".equals(entity)) {
            msg = ResManager.loadKDString("委外工单没有权限查看，请联系管理员。", "CostObjectHelper_11", "macc-cad-common", new Object[0]);
        } else if ("prop_mftorder".equals(entity)) {
            msg = ResManager.loadKDString("流程生产工单没有权限查看，请联系管理员。", "CostObjectHelper_12", "macc-cad-common", new Object[0]);
        }
        try {
            MetadataServiceHelper.getDataEntityType(entity);
        } catch (Exception e) {
            logger.error("没有权限查看", e);
            if (org.apache.commons.lang3.StringUtils.isEmpty(msg)) {
                msg = ResManager.loadKDString("没有关联的数据。", "CostObjectHelper_9", "macc-cad-common", new Object[0]);
            }
            view.showErrorNotification(msg);
            return;
        }

        // Entry ids are turned into distinct header ids, because the source shower opens headers
        // and several entries can belong to one order.
        QFilter filter = new QFilter("treeentryentity.id", QCP.in, probillEntryIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,org,treeentryentity.id entryid", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(rows)) {
            view.showErrorNotification(
                    ResManager.loadKDString("没有关联的数据。", "CostObjectHelper_9", "macc-cad-common", new Object[0]));
            return;
        }
        // 按表单id分类
        Map<Object, Object> probillIds = new HashMap<>();
        rows.forEach(s -> {
            probillIds.put(s.get("id"), s.get("org"));
        });
        SrcBillShowerUtils.showSearchUpBillOrList(view, entity, Lists.newArrayList(probillIds.keySet()), null);
    }


    /**
     * 判断成本对象是否已结算
     *
     * @param costObject
     * @return
     */
    public static boolean isSettlement(Long costObject) {
        // A cost object counts as settled when any of its cost object account rows has business
        // status B.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costobject", QCP.equals, costObject));
        qfList.add(new QFilter("bizstatus", QCP.equals, "B"));
        if (QueryServiceHelper.exists("cad_costobjectaccount", qfList.toArray(new QFilter[0]))) {
            return true;
        }
        return false;
    }


    /**
     * 根据条件，获取已结算成本对象
     *
     * @param costObjects
     * @return
     */
    public static List<Long> getSettlCostObject(List<Long> costObjects) {
        // Ids are queried in chunks of 50000. The result holds one id per matching account row, so
        // an object with several settled rows appears more than once.
        QFilter bizFilter = new QFilter("bizstatus", QCP.equals, "B");
        List<List<Long>> splitLists = Lists.partition(costObjects, 50000);
        List<Long> costObjectIds = new ArrayList<>(10);
        for (List<Long> list : splitLists) {
            QFilter objFiler = new QFilter("costobject", QCP.in, list);
            DynamicObjectCollection costObjectAccounts = QueryServiceHelper.query("cad_costobjectaccount", "costobject", new QFilter[]{objFiler, bizFilter});
            for (DynamicObject costObject : costObjectAccounts) {
                costObjectIds.add(costObject.getLong("costobject"));
            }
        }
        return costObjectIds;
    }

    /**
     * 根据成本核算主键获取结算成本对象
     *
     * @param costAccountId
     * @return
     */
    public static Set<Long> getSettlCostObject(Long costAccountId) {
        // Unlike the list overload, the result is a set, so each settled cost object appears once.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costaccount", QCP.equals, costAccountId));
        qfList.add(new QFilter("bizstatus", QCP.equals, "B"));
        DynamicObjectCollection costObjectAccounts = QueryServiceHelper.query("cad_costobjectaccount", "costobject", qfList.toArray(new QFilter[0]));
        Set<Long> costObjectIds = new HashSet<>(16);
        for (DynamicObject costObject : costObjectAccounts) {
            costObjectIds.add(costObject.getLong("costobject"));
        }
        return costObjectIds;
    }

    /**
     * 根据工单的组织、工作中心、生产部门查询成本中心对应关系
     *
     * @param manuBills
     * @param costCenters
     * @return
     */
    public static Map<String, List<DynamicObject>> getCenterByManuBill(DynamicObject[] manuBills, List<Long> costCenters, Map<Long, Long> manuEntryIdAndWorkCenterMap, List<Map<String, Date>> importScopeDate) {
        // Collects each order's org, producing department and work center, using the routing work
        // center from the map for procedure orders. It then loads cost center source mappings of
        // those three types. The query runs only when importScopeDate is given; otherwise the map
        // stays empty. Results are keyed "sourceId@sourceType", e.g. "300@bos_org", with one row
        // per matching mapping entry.
        Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
        Set<Long> org1 = new HashSet<>(50);
        Set<Long> workCenters = new HashSet<>(50);
        Set<Long> adminOrgs = new HashSet<>(50);
        for (DynamicObject manu : manuBills) {
            org1.add(manu.getLong("org"));
            adminOrgs.add(manu.getLong("producedept"));
            boolean isprocedure = manu.getBoolean("isprocedure");
            if (isprocedure) {
                workCenters.add(manuEntryIdAndWorkCenterMap.get(manu.getLong("entryId")));
            } else {
                workCenters.add(manu.getLong("workcenter"));
            }

        }
        if (CadEmptyUtils.isEmpty(org1) && CadEmptyUtils.isEmpty(workCenters) && CadEmptyUtils.isEmpty(adminOrgs)) {
            return costCenterSourceDataListMap;
        }
        QFilter qfDataId = new QFilter("entryentity.sourcedata", QCP.in, org1.toArray());
        qfDataId.and("entryentity.sourcetype", QCP.equals, "bos_org");
        if (CollectionUtils.isNotEmpty(workCenters)) {
            QFilter qfWorkCenter = new QFilter("entryentity.sourcedata", QCP.in, workCenters.toArray());
            qfWorkCenter.and("entryentity.sourcetype", QCP.equals, "mpdm_workcentre");
            qfDataId.or(qfWorkCenter);
        }
        if (CollectionUtils.isNotEmpty(adminOrgs)) {
            QFilter qfAdminOrg = new QFilter("entryentity.sourcedata", QCP.in, adminOrgs.toArray());
            qfAdminOrg.and("entryentity.sourcetype", QCP.equals, "bos_adminorg");
            qfDataId.or(qfAdminOrg);
        }
        QFilter ccFilter = new QFilter("costcenter", QCP.in, costCenters);
        QFilter enableFilter = new QFilter("costcenter.enable", QCP.equals, true);
        // Restricts to enabled cost centers whose org duty id is 4.
        QFilter qfOrgduty = new QFilter("costcenter.orgduty", QCP.equals, 4L);
        if (!CadEmptyUtils.isEmpty(importScopeDate)) {
            Date startDate = importScopeDate.get(0).get("start");
            Date endDate = importScopeDate.get(0).get("end");
            // A mapping overlaps a window when it starts before the window end and expires after
            // the window start. A second window, if present, is ORed in, so mappings overlapping
            // either period are kept.
            QFilter dateFilter = new QFilter("effectdate", QCP.less_than, endDate).and(new QFilter("expdate", QCP.large_than, startDate));
            if (importScopeDate.size() > 1) {
                Date nextStartDate = importScopeDate.get(1).get("start");
                Date nextEndDate = importScopeDate.get(1).get("end");
                QFilter nextDateFilter = new QFilter("effectdate", QCP.less_than, nextEndDate).and(new QFilter("expdate", QCP.large_than, nextStartDate));
                dateFilter = dateFilter.or(nextDateFilter);
            }
            DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap", "id,costcenter,costcenter.accountorg org,effectdate,expdate,entryentity.sourcetype,entryentity.sourcedata", new QFilter[]{qfDataId, ccFilter, enableFilter, qfOrgduty, dateFilter});
            if (CadEmptyUtils.isEmpty(centerSourceMap)) {
                return costCenterSourceDataListMap;
            }
            for (DynamicObject sourceMap : centerSourceMap) {
                String mapKey = sourceMap.getLong("entryentity.sourcedata") + "@" + sourceMap.getString("entryentity.sourcetype");
                costCenterSourceDataListMap.computeIfAbsent(mapKey, s -> new ArrayList<>()).add(sourceMap);
            }
        }
        return costCenterSourceDataListMap;
    }

    /**
     * 按一定的顺序获取成本中心
     *
     * @param manuBill
     * @param costInfo
     * @return
     */
    public static DynamicObject getCostCenter(DynamicObject manuBill, Map<String, List<DynamicObject>> costInfo, Map<Long, Long> manuEntryIdAndWorkCenterMap) {
        // Tries the order's org first, then its work center, then its producing department, each
        // against the order's transmit time. For procedure orders the entry's routing work center
        // is tried first, then the work center of the parent node entry.
        Date bizDate = manuBill.getDate("transmittime");
        DynamicObject costCenter = getCostCenterBySrcBillDate(bizDate, costInfo.get(manuBill.getLong("org") + "@" + "bos_org"));
        boolean isprocedure = manuBill.getBoolean("isprocedure");
        if (costCenter == null) {
            if (isprocedure) {
                costCenter = getCostCenterBySrcBillDate(bizDate, costInfo.get(manuEntryIdAndWorkCenterMap.get(manuBill.getLong("entryId")) + "@" + "mpdm_workcentre"));
                if (costCenter == null) {
                    costCenter = getCostCenterBySrcBillDate(bizDate, costInfo.get(manuEntryIdAndWorkCenterMap.get(manuBill.getLong("pnodeId")) + "@" + "mpdm_workcentre"));
                }
            } else {
                costCenter = getCostCenterBySrcBillDate(bizDate, costInfo.get(manuBill.getLong("workcenter") + "@" + "mpdm_workcentre"));
            }
        }
        if (costCenter == null) {
            costCenter = getCostCenterBySrcBillDate(bizDate, costInfo.get(manuBill.getLong("producedept") + "@" + "bos_adminorg"));
        }
        return costCenter;
    }

    /**
     * 根据出入库日期查询成本中心
     *
     * @param bizDate
     * @param costCenterSourceList
     * @return
     */
    public static DynamicObject getCostCenterBySrcBillDate(Date bizDate, List<DynamicObject> costCenterSourceList) {
        // A mapping matches when effectdate is at or before the date and expdate is after it, so
        // the expiry day is exclusive. A null date uses the current time. The first match in list
        // order wins.
        if (CadEmptyUtils.isEmpty(costCenterSourceList)) {
            // 中心对应关系表数据不存在
            return null;
        }
        // 计算日期为空取当前日期
        if (bizDate == null) {
            bizDate = new Date();
        }
        for (DynamicObject costCenterSource : costCenterSourceList) {
            if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime() && costCenterSource.getDate("expdate").getTime() > bizDate.getTime()) {
                return costCenterSource;
            }
        }
        // 找不到匹配的成本中心
        return null;
    }


    /**
     * 查询工作中心
     *
     * @param manuBills 工单
     * @return
     */
    public static Map<Long, Long> getManuEntryIdAndWorkCenterMap(DynamicObjectCollection manuBills) {
        // Only procedure entries are looked up. Work centers come from audited routings of both
        // routing forms, excluding invalid operations. When an entry has several operations, the
        // row read last sets its work center.
        Map<Long, Long> manuEntryIdAndWorkCenterMap = new HashMap<>(200);
        if (CadEmptyUtils.isEmpty(manuBills)) {
            return manuEntryIdAndWorkCenterMap;
        }
        Set<Long> entryIds = new HashSet<>(200);
        for (DynamicObject manuBill : manuBills) {
            if (manuBill.getBoolean("isprocedure")) {
                entryIds.add(manuBill.getLong("entryId"));
            }
        }
        if (CadEmptyUtils.isEmpty(entryIds)) {
            return manuEntryIdAndWorkCenterMap;
        }
        QFilter workCenterQf = new QFilter("mftentryseq.id", QCP.in, entryIds);
        QFilter billStatusQf = new QFilter("billstatus", QCP.equals, "C");
        QFilter oprinvalQf = new QFilter("oprentryentity.oprinvalid", QCP.equals, false);
        DynamicObjectCollection manfTechs = QueryServiceHelper.query("sfc_manftech", "id,mftentryseq.id entryid,oprentryentity.oprworkcenter oprworkcenter", new QFilter[]{workCenterQf, billStatusQf, oprinvalQf});
        DynamicObjectCollection manfTechnics = QueryServiceHelper.query("om_mfttechnics", "id,mftentryseq.id entryid,oprentryentity.oprworkcenter oprworkcenter", new QFilter[]{workCenterQf, billStatusQf, oprinvalQf});
        if (!CadEmptyUtils.isEmpty(manfTechnics)) {
            manfTechs.addAll(manfTechnics);
        }
        manfTechs.forEach(p -> {
            if (!CadEmptyUtils.isEmpty(p.getLong("entryid"))) {
                manuEntryIdAndWorkCenterMap.put(p.getLong("entryid"), p.getLong("oprworkcenter"));
            }
        });
        return manuEntryIdAndWorkCenterMap;
    }

    /**
     * 获取主产品id
     *
     * @param proBills 源单
     * @return
     */
    public static Set<Object> getMainMatIds(List<DynamicObject> proBills) {
        // Only rows with product type C contribute their material; duplicates collapse in the set.
        Set<Object> matIds = new HashSet<>();
        for (DynamicObject proBill : proBills) {
            if ("C".equals(proBill.getString("producttype"))) {
                matIds.add(proBill.get("material"));
            }
        }
        return matIds;
    }


    /**
     * 获取物料
     *
     * @param matId
     * @return
     */
    public static DynamicObject getMaterialById(final Long matId) {
        return BusinessDataServiceHelper.loadSingleFromCache(matId, "bd_material");
    }

    /**
     * 获取来源单据属性
     *
     * @param entity        来源单据表单标识
     * @param propertyField 属性字段
     * @param qFilter       筛选条件
     * @return
     */
    public static DynamicObject getPropertyBySrcbill(String entity, String propertyField, QFilter qFilter) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, propertyField, new QFilter[]{qFilter});
    }


    /**
     * 根据来源单据查询源单录辅助属性
     *
     * @param entity  来源单据表单标识
     * @param entryId 来源单据分录id
     * @return
     */
    public static DynamicObject getAuxptyByManuBill(String entity, Long entryId) {
        // Loads the order header with its tree entries and returns the auxiliary property of the
        // entry whose id equals entryId. Returns null when the order or entry is not found.
        QFilter filter = new QFilter("treeentryentity.id", QCP.equals, entryId);
        DynamicObject srcAuxpty = CostObjectHelper.getPropertyBySrcbill(entity, "treeentryentity.auxproperty", filter);
        if (srcAuxpty != null) {
            DynamicObjectCollection treeEntryEntity = srcAuxpty.getDynamicObjectCollection("treeentryentity");
            if (treeEntryEntity != null && !treeEntryEntity.isEmpty()) {
                for (DynamicObject dynamicObject : treeEntryEntity) {
                    if (entryId == dynamicObject.getLong("id")) {
                        return dynamicObject.getDynamicObject("auxproperty");
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取当前核算组织已存在的RO成本对象的源单分录id
     *
     * @param org
     * @param costAccount
     * @param costCenters
     * @param mftOrderEntryIds
     * @return <核算组织id,已存在成本对象源单分录id>
     */
    public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(Long org, Long costAccount, List<Long> costCenters, List<Long> mftOrderEntryIds) {
        return getExistCostObjectManuEntryIdsMap(org, costAccount, costCenters, mftOrderEntryIds, null);
    }

    /**
     * 获取当前核算组织已存在的RO成本对象的源单分录id
     *
     * @param org
     * @param costAccount
     * @param costCenters
     * @param mftOrderEntryIds
     * @return <核算组织id,已存在成本对象源单分录id>
     */
    public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(Long org, Long costAccount, List<Long> costCenters, List<Long> mftOrderEntryIds, Map<Long, Long> probillCostcenterMap) {
        // Finds RO cost objects for the org with the given cost account or account 0, optionally
        // limited to the listed order entries in IN batches of 20000. Entry ids are grouped under
        // the org id as a string. When probillCostcenterMap is given, it is filled with entry id
        // to cost center; a later row for the same entry overwrites an earlier one.
        Map<String, Set<Long>> existCostObjectManuEntryIdsMap = new HashMap<>(16);
        QFilter filters = new QFilter("org", "=", org);
        filters.and(new QFilter("biztype", "in", "RO"));
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, new Long[]{costAccount, 0l});// 当前核算主体及核算主体为0的成本对象
        filters.and(costAccountFilter);
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            filters.and(InFilterHelper.getQFilterByBachSize("probill", new ArrayList<>(mftOrderEntryIds), QCP.in, 20000));
        }
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "org,costcenter,probill", new QFilter[]{filters});
        costObjects.forEach(costObject -> {
            existCostObjectManuEntryIdsMap.computeIfAbsent(costObject.getString("org"), p -> {
                return new HashSet<>();
            }).add(costObject.getLong("probill"));
            if (probillCostcenterMap != null) {
                probillCostcenterMap.put(costObject.getLong("probill"), costObject.getLong("costcenter"));
            }
        });
        return existCostObjectManuEntryIdsMap;
    }

    /**
     * 获取指定核算组织和成本中心下已存在成本对象的源单分录id
     *
     * @param acctOrgId
     * @param costCenterIds
     * @return
     */
    public static Map<String, Set<Long>> getExistCostObjectProBillEntryids(Long acctOrgId, Set<Long> costCenterIds) {
        // Keys are org id followed directly by cost center id, e.g. "100" + "200" gives "100200".
        QFilter filter = new QFilter("org", QCP.equals, acctOrgId);
        filter.and(new QFilter("costcenter", QCP.in, costCenterIds));
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject", "org,costcenter,probill", new QFilter[]{filter});
        Map<String, Set<Long>> proBIllIds = new HashMap<>(16);
        rows.forEach(p -> proBIllIds.computeIfAbsent(p.getString("org") + p.getString("costcenter"), r -> new HashSet<>()).add(p.getLong("probill")));
        return proBIllIds;
    }

    /**
     * 获取指定核算组织对应的物料品种
     *
     * @param acctOrgId     核算组织
     * @param costAccountId 核算主体
     * @param isUnSettle    是否只查询未结算
     * @return
     */
    public static Map<String, List<String>> getExistCostObjectMaterialMap(Long acctOrgId, Long costAccountId, List<Long> costCenterIds, Boolean isUnSettle) {
        // Values are "material@bomversion@auxpty" strings per org+cost-center key, e.g.
        // "3001@0@0". They are taken raw, without the auxiliary-property reduction used for match
        // keys.
        Map<String, List<String>> matMap = new HashMap<>(200);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, new Long[]{costAccountId, 0l});// 当前核算主体及核算主体为0的成本对象
        filters.add(costAccountFilter);
        if (isUnSettle) {
            filters.add(new QFilter("bizstatus", QCP.equals, CostObjectEnum.BIZSTATUS_UNSETTLE.getValue()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
                "org,costcenter,material,bomversion,auxpty", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(rows)) {
            return matMap;
        }
        for (DynamicObject row : rows) {
            matMap.computeIfAbsent(row.getString("org") + row.getString("costcenter"), p -> new ArrayList<>(1000)).add(row.getString("material").concat("@").concat(row.getString("bomversion")).concat("@").concat(row.getString("auxpty")));
        }
        return matMap;
    }

    /**
     * 获取指定成本核算主体和核算组织存在的成本对象物料品种
     *
     * @param acctOrgId     核算组织
     * @param costaccountId 成本核算主体
     * @param costCenterIds 成本中心
     * @param appNum        应用编码
     * @return 成本中心@物料@版本@辅助属性
     */
    public static Map<String, DynamicObject> getExistCostObjectMapForMaterial(Long acctOrgId, Long costaccountId, List<Long> costCenterIds, String appNum) {
        // Keyed "costcenter@material@bomversion@auxpty". The "sca" app sees only unsettled
        // objects, and a later row with the same key replaces the earlier one.
        Map<String, DynamicObject> matMap = new HashMap<>(200);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        filters.add(new QFilter("costaccount", QCP.in, new Long[]{costaccountId, 0l}));
        filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        if ("sca".equals(appNum)) {
            filters.add(new QFilter("bizstatus", QCP.equals, CostObjectEnum.BIZSTATUS_UNSETTLE.getValue()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
                "id,org,costcenter,producenum,material,bomversion,auxpty", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(rows)) {
            return matMap;
        }
        for (DynamicObject row : rows) {
            matMap.put(row.getString("costcenter").concat("@").concat(row.getString("material")).concat("@").concat(row.getString("bomversion")).concat("@").concat(row.getString("auxpty")), row);
        }
        return matMap;
    }

    /**
     * 获取指定核算组织对应的物料品种
     *
     * @param acctOrgId
     * @param costAccountId 核算主体
     * @return
     */
    public static Map<String, List<String>> getExistCostObjectMaterialMapForFP(Long acctOrgId, Long costAccountId, List<Long> costCenterIds, String appNum) {
        // Like getExistCostObjectMaterialMap but the value also ends with "@producenum", and
        // unsettled-only filtering depends on the "sca" app rather than a flag.
        Map<String, List<String>> matMap = new HashMap<>(200);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", acctOrgId));
        filters.add(new QFilter("costcenter", "in", costCenterIds));
        QFilter costAccountFilter = new QFilter("costaccount", QCP.equals, costAccountId);
        costAccountFilter = costAccountFilter.or(new QFilter("costaccount", QCP.equals, 0L));// 当前核算主体及核算主体为0的成本对象
        filters.add(costAccountFilter);
        if ("sca".equals(appNum)) {
            filters.add(new QFilter("bizstatus", QCP.equals, CostObjectEnum.BIZSTATUS_UNSETTLE.getValue()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
                "org,costcenter,producenum,material,bomversion,auxpty", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(rows)) {
            return matMap;
        }
        for (DynamicObject row : rows) {
            matMap.computeIfAbsent(row.getString("org") + row.getString("costcenter"), p -> new ArrayList<>(1000)).add(row.getString("material").concat("@").concat(row.getString("bomversion")).concat("@").concat(row.getString("auxpty")).concat("@").concat(row.getString("producenum")));
        }
        return matMap;
    }


    /**
     * <核算组织%成本中心, <成本中心%物料%版本%辅助属性,成本对象数据>>
     *
     * @param acctOrgId     核算组织
     * @param costAccountId 核算主体
     * @param costCenterIds 成本中心
     * @param selectFields  获取字段集合 字段之间用,隔开
     * @param appNum        应用编码
     * @return
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long acctOrgId, Long costAccountId,
                                                                                List<Long> costCenterIds, String selectFields, String appNum) {
        // Passes no order-entry filter, no method filter and, through the next overloads, status
        // C.
        return getExistCostObjectMap(acctOrgId, costAccountId, costCenterIds, selectFields, appNum, null);
    }

    /**
     * 生产物料
     *
     * @param acctOrgId
     * @param costAccountId
     * @param costCenterIds
     * @param selectFields
     * @return
     */
    public static Map<String, Map<String, DynamicObject>> getEcaExistCostObjectMap(Long acctOrgId, Long costAccountId, List<Long> costCenterIds, String selectFields, String calcMethod) {
        // <成本中心%物料%版本%辅助属性或者成本对象，成本对象数据>>
        Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(200);
        // Returns an empty map when no select fields are given. Otherwise it loads cost objects
        // for the org, the given or 0 cost account, the listed cost centers and the method. Each
        // object is keyed by getCostObjectStrNew over the select fields. The outer key is the org
        // when no cost centers are given, otherwise org + cost center + method, e.g. "100200RO".
        if (CadEmptyUtils.isEmpty(selectFields)) {
            return existCostObjectMap;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        QFilter costAccountFilter = new QFilter("costaccount", QCP.equals, costAccountId);
        costAccountFilter = costAccountFilter.or(new QFilter("costaccount", QCP.equals, 0L));// 当前核算主体及核算主体为0的成本对象
        filters.add(costAccountFilter);
        // 指定成本中心时按成本中心过滤
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        }
        if (!CadEmptyUtils.isEmpty(calcMethod)) {
            filters.add(new QFilter("biztype", QCP.equals, calcMethod));
        }

        Set<String> selKeyFields = new HashSet<>(10);
        for (String field : selectFields.split(",")) {
            if (field.trim().isEmpty())
                continue;
            selKeyFields.add(field.trim());
        }

        // The columns needed for key building and grouping are added only when the caller did not
        // already select them, so no column is requested twice.
        String otherFields = "id,org,costcenter,calckeycol";
        if (!selKeyFields.contains("configuredcode")) {
            otherFields += ",configuredcode";
        }
        if (!selKeyFields.contains("tracknumber")) {
            otherFields += ",tracknumber";
        }
        if (!selKeyFields.contains("projectnumber")) {
            otherFields += ",projectnumber";
        }
        if (!selKeyFields.contains("lot")) {
            otherFields += ",lot";
        }
        if (!selKeyFields.contains("material")) {
            otherFields += ",material";
        }
        if (!selKeyFields.contains("bomversion")) {
            otherFields += ",bomversion";
        }
        if (!selKeyFields.contains("auxpty")) {
            otherFields += ",auxpty";
        }
        if (!selKeyFields.contains("isoutsource")) {
            otherFields += ",isoutsource";
        }
        if (!selKeyFields.contains("biztype")) {
            otherFields += ",biztype";
        }
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", otherFields + "," + selectFields, filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return existCostObjectMap;
        }
        Set<Long> materialIds = new HashSet<>(10);
        Map<Boolean, List<DynamicObject>> soBillMap = new HashMap<>(16);
        for (DynamicObject costObject : costObjects) {
            // Objects are split by whether their method is SO, and that boolean is passed to
            // getCostObjectStrNew as its RO flag.
            soBillMap.computeIfAbsent(CostObjectEnum.BIZTYPE_SO.getValue().equals(costObject.getString("biztype")), p -> new ArrayList<>()).add(costObject);
            long material = costObject.getLong("material");
            if (!CadEmptyUtils.isEmpty(material)) {
                materialIds.add(material);
            }
        }
        Map<Long, Boolean> materialMap = getAssistMap(materialIds, acctOrgId, costAccountId);
        // 未指定成本中心时按核算组织分组
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            for (Entry<Boolean, List<DynamicObject>> soBill : soBillMap.entrySet()) {
                List<DynamicObject> values = soBill.getValue();
                for (DynamicObject costObject : values) {
                    String strkey = getCostObjectStrNew(costObject, selectFields, ",", materialMap, soBill.getKey());
                    existCostObjectMap.computeIfAbsent(costObject.getString("org"), p -> new HashMap<>(200)).put(strkey, costObject);
                }
            }
            return existCostObjectMap;
        }
        for (Entry<Boolean, List<DynamicObject>> soBill : soBillMap.entrySet()) {
            List<DynamicObject> values = soBill.getValue();
            for (DynamicObject costObject : values) {
                String strkey = getCostObjectStrNew(costObject, selectFields, ",", materialMap, soBill.getKey());
                existCostObjectMap.computeIfAbsent(costObject.getString("org") + costObject.getString("costcenter") + costObject.getString("biztype"), p -> new HashMap<>(200)).put(strkey, costObject);
            }
        }
        return existCostObjectMap;
    }

    /**
     * <核算组织%成本中心, <成本中心%物料%版本%辅助属性或者成本对象，成本对象数据>>
     *
     * @param acctOrgId     核算组织
     * @param costAccountId 核算主体
     * @param costCenterIds 成本中心
     * @param selectFields  获取字段集合 字段之间用,隔开
     * @param appNum        应用编码
     * @return <成本中心%物料%版本%辅助属性或者成本对象，成本对象数据>>
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long acctOrgId, Long costAccountId, List<Long> costCenterIds, String selectFields, String appNum, List<Long> mftOrderEntryIds) {
        return getExistCostObjectMap(acctOrgId, costAccountId, costCenterIds, selectFields, appNum, mftOrderEntryIds, null);
    }

    /**
     * <核算组织%成本中心, <成本中心%物料%版本%辅助属性或者成本对象，成本对象数据>>
     *
     * @param acctOrgId     核算组织
     * @param costAccountId 核算主体
     * @param costCenterIds 成本中心
     * @param selectFields  获取字段集合 字段之间用,隔开
     * @param appNum        应用编码
     * @return <成本中心%物料%版本%辅助属性或者成本对象，成本对象数据>>
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long acctOrgId, Long costAccountId,
                                                                                List<Long> costCenterIds, String selectFields, String appNum, List<Long> mftOrderEntryIds, String calMethod) {
        // Defaults the bill status filter to C, so only objects in status C are matched.
        return getExistCostObjectMap(acctOrgId, costAccountId, costCenterIds, selectFields, appNum, mftOrderEntryIds,
                calMethod, "C");
    }

    /**
     * <核算组织%成本中心, <成本中心%物料%版本%辅助属性或者成本对象，成本对象数据>>
     *
     * @param acctOrgId     核算组织
     * @param costAccountId 核算主体
     * @param costCenterIds 成本中心
     * @param selectFields  获取字段集合 字段之间用,隔开
     * @param appNum        应用编码
     * @return <成本中心%物料%版本%辅助属性或者成本对象，成本对象数据>>
     */
    public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(Long acctOrgId, Long costAccountId,
                                                                                List<Long> costCenterIds, String selectFields, String appNum, List<Long> mftOrderEntryIds, String calMethod, String billStatus) {
        // <成本中心%物料%版本%辅助属性或者成本对象，成本对象数据>>
        Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(200);
        // Returns an empty map when no select fields are given. Otherwise it applies the org, cost
        // account (given or 0), status, cost center, order entry and method filters. ispct is true
        // only for the "pct" app. Each object's match key comes from getCostObjectStrNew over the
        // select fields. Outer keys are the org, or org + cost center when cost centers are
        // listed. Duplicate match keys keep the last object.
        if (CadEmptyUtils.isEmpty(selectFields)) {
            return existCostObjectMap;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, new Long[]{costAccountId, 0L});// 当前核算主体及核算主体为0的成本对象
        filters.add(costAccountFilter);
        if (!CadEmptyUtils.isEmpty(billStatus)) {
            filters.add(new QFilter("billstatus", QCP.equals, billStatus));
        }
        // 指定成本中心时按成本中心过滤
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        }
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            filters.add(new QFilter("probill", QCP.in, mftOrderEntryIds));
        }
        if (!CadEmptyUtils.isEmpty(calMethod)) {
            filters.add(new QFilter("biztype", QCP.equals, calMethod));
        }
        if ("pct".equals(appNum)) {
            filters.add(new QFilter("ispct", QCP.equals, true));
        } else {
            filters.add(new QFilter("ispct", QCP.equals, false));
        }
        Set<String> selKeyFields = new HashSet<>(10);
        for (String field : selectFields.split(",")) {
            if (field.trim().isEmpty())
                continue;
            selKeyFields.add(field.trim());
        }
        // 规则字段
        String otherFields = "id,org,costcenter,profitcenter,calckeycol,keycolfield";
        if (!selKeyFields.contains("configuredcode")) {
            otherFields += ",configuredcode";
        }
        if (!selKeyFields.contains("tracknumber")) {
            otherFields += ",tracknumber";
        }
        if (!selKeyFields.contains("projectnumber")) {
            otherFields += ",projectnumber";
        }
        // 增加项目制造的wbs
        if (!selKeyFields.contains("wbs")) {
            otherFields += ",wbs";
        }
        if (!selKeyFields.contains("lot")) {
            otherFields += ",lot";
        }
        if (!selKeyFields.contains("material")) {
            otherFields += ",material";
        }
        if (!selKeyFields.contains("bomversion")) {
            otherFields += ",bomversion";
        }
        if (!selKeyFields.contains("auxpty")) {
            otherFields += ",auxpty";
        }
        if (!selKeyFields.contains("isoutsource")) {
            otherFields += ",isoutsource";
        }
        if (!selKeyFields.contains("biztype")) {
            otherFields += ",biztype";
        }
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", otherFields + "," + selectFields, filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return existCostObjectMap;
        }
        Set<Long> materialIds = new HashSet<>(10);
        Map<Boolean, List<DynamicObject>> soBillMap = new HashMap<>(16);
        for (DynamicObject costObject : costObjects) {
            // Objects are split by whether their method is RO. Only the RO group strips
            // non-price-affecting auxiliary properties from its keys, matching the flag source
            // rows would use.
            soBillMap.computeIfAbsent(CostObjectEnum.BIZTYPE_RO.getValue().equals(costObject.getString("biztype")), p -> new ArrayList<>()).add(costObject);
            long material = costObject.getLong("material");
            if (!CadEmptyUtils.isEmpty(material)) {
                materialIds.add(material);
            }
        }
        // 一次性获取所有物料的辅助属性核算维度，用于判断用那条辅助属性(0值，或者有值)
        Map<Long, Boolean> materialMap = getAssistMap(materialIds, acctOrgId, costAccountId);
        // 未指定成本中心时按核算组织分组，否则按核算组织+成本中心分组
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            for (Entry<Boolean, List<DynamicObject>> soBill : soBillMap.entrySet()) {
                List<DynamicObject> values = soBill.getValue();
                for (DynamicObject costObject : values) {
                    String strkey = getCostObjectStrNew(costObject, selectFields, ",", materialMap, soBill.getKey());
                    existCostObjectMap.computeIfAbsent(costObject.getString("org"), p -> new HashMap<>(200)).put(strkey, costObject);
                }
            }
            return existCostObjectMap;
        }
        for (Entry<Boolean, List<DynamicObject>> soBill : soBillMap.entrySet()) {
            List<DynamicObject> values = soBill.getValue();
            for (DynamicObject costObject : values) {
                String strkey = getCostObjectStrNew(costObject, selectFields, ",", materialMap, soBill.getKey());
                existCostObjectMap.computeIfAbsent(costObject.getString("org") + costObject.getString("costcenter"), p -> new HashMap<>(200)).put(strkey, costObject);
            }
        }
        return existCostObjectMap;
    }


    /**
     * 忽略成本中心
     * <p>
     * PCT--<核算组织, <适用成本对象核算规则字段集合,成本对象数据>>
     *
     * @param acctOrgId     核算组织
     * @param costAccountId 核算主体
     * @param selectFields  获取字段集合 字段之间用,隔开
     * @param calMethod     核算方法
     * @return
     */
    public static Map<String, Map<String, DynamicObject>> getPctExistCostObjectMap(Long acctOrgId, Long costAccountId, String selectFields, String calMethod) {
        // Project variant: ignores cost centers, keeps status C objects with ispct true, and
        // groups every key under the org id.
        Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(200);
        if (CadEmptyUtils.isEmpty(selectFields)) {
            return existCostObjectMap;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, acctOrgId));
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, new Long[]{costAccountId, 0L});// 当前核算主体及核算主体为0的成本对象
        filters.add(costAccountFilter);
        filters.add(new QFilter("billstatus", QCP.equals, "C"));
        if (!CadEmptyUtils.isEmpty(calMethod)) {
            filters.add(new QFilter("biztype", QCP.equals, calMethod));
        }
        filters.add(new QFilter("ispct", QCP.equals, true));

        Set<String> selKeyFields = new HashSet<>(10);
        for (String field : selectFields.split(",")) {
            if (field.trim().isEmpty())
                continue;
            selKeyFields.add(field.trim());
        }
        // 规则字段
        String otherFields = "id,org,costcenter,profitcenter,calckeycol,keycolfield";
        if (!selKeyFields.contains("configuredcode")) {
            otherFields += ",configuredcode";
        }
        if (!selKeyFields.contains("tracknumber")) {
            otherFields += ",tracknumber";
        }
        if (!selKeyFields.contains("projectnumber")) {
            otherFields += ",projectnumber";
        }
        // 增加项目制造的wbs
        if (!selKeyFields.contains("wbs")) {
            otherFields += ",wbs";
        }
        if (!selKeyFields.contains("lot")) {
            otherFields += ",lot";
        }
        if (!selKeyFields.contains("material")) {
            otherFields += ",material";
        }
        if (!selKeyFields.contains("bomversion")) {
            otherFields += ",bomversion";
        }
        if (!selKeyFields.contains("auxpty")) {
            otherFields += ",auxpty";
        }
        if (!selKeyFields.contains("isoutsource")) {
            otherFields += ",isoutsource";
        }
        if (!selKeyFields.contains("biztype")) {
            otherFields += ",biztype";
        }
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", otherFields + "," + selectFields, filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return existCostObjectMap;
        }
        Map<Boolean, List<DynamicObject>> soBillMap = new HashMap<>(16);
        for (DynamicObject costObject : costObjects) {
            soBillMap.computeIfAbsent(CostObjectEnum.BIZTYPE_RO.getValue().equals(costObject.getString("biztype")), p -> new ArrayList<>()).add(costObject);
        }

        for (Entry<Boolean, List<DynamicObject>> soBill : soBillMap.entrySet()) {
            List<DynamicObject> values = soBill.getValue();
            for (DynamicObject costObject : values) {
                // An empty assist map is passed, so no material keeps its full auxiliary property
                // by assist dimension. Only RO objects strip to price-affecting properties; the
                // rest get 0.
                String strkey = getCostObjectStrNew(costObject, selectFields, ",", new HashMap<>(10), soBill.getKey());
                existCostObjectMap.computeIfAbsent(costObject.getString("org"), p -> new HashMap<>(200)).put(strkey, costObject);
            }
        }
        return existCostObjectMap;
    }

    /**
     * 按字段拼接成本对象匹配键，辅助属性移除不影响成本的部分
     *
     * @param row
     * @param str
     * @param split
     * @return
     */
    @Deprecated
    public static String getCostObjectStr(DynamicObject row, String str, String split) {
        // Older key builder. It joins the listed non-null fields with "@" and reduces the
        // auxiliary property with getEffectCostAuxpty. Unlike getCostObjectStrNew, empty string
        // values are still included.
        String strRes = "";
        if (CadEmptyUtils.isEmpty(str)) {
            return strRes;
        }
        String[] strings = str.split(split);
        Long materialId = 0L;
        Long auxpt = 0L;
        Long version = 0L;
        for (String s : strings) {
            if (row.get(s) != null && "material".equals(s)) {
                if (row.get("material") instanceof DynamicObject) {
                    materialId = row.getLong("material.id");
                } else {
                    materialId = row.getLong("material");
                }
                long auxId = row.getLong("auxpty");
                DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxId, "bd_flexauxprop");
                auxpt = CostObjectHelper.getEffectCostAuxpty(CostObjectHelper.getMaterialById(materialId), auxptyObj);
                version = row.getLong("bomversion");
            }
        }
        for (String s : strings) {
            if (row.get(s) != null) {
                if (CadEmptyUtils.isEmpty(strRes)) {
                    if ("material".equals(s)) {
                        strRes = String.valueOf(materialId);
                    } else if ("bomversion".equals(s)) {
                        strRes = String.valueOf(version);
                    } else if ("auxpty".equals(s)) {
                        strRes = String.valueOf(auxpt);
                    } else {
                        strRes = row.getString(s);
                    }
                } else {
                    if ("material".equals(s)) {
                        strRes = strRes + "@" + materialId;
                    } else if ("bomversion".equals(s)) {
                        strRes = strRes + "@" + version;
                    } else if ("auxpty".equals(s)) {
                        strRes = strRes + "@" + auxpt;
                    } else {
                        strRes = strRes + "@" + row.getString(s);
                    }
                }
            }
        }
        return strRes;
    }

    /**
     * 按字段拼接成本对象匹配键，考虑辅助属性影响成本的场景
     *
     * @param row
     * @param str
     * @param split
     * @return
     */
    public static String getCostObjectStrNew(DynamicObject row, String str, String split, Map<Long, Boolean> materialMap, Boolean isBizTypeRO) {
        // Returns "" for no fields. When "material" is listed and set, the material id, bom
        // version and reduced auxiliary property are computed once. Listed fields that are null or
        // empty are skipped, and the rest are joined with "@" in the order given. Example:
        // "material,auxpty,lot" with material 3001, reduced auxpty 0 and lot L1 gives "3001@0@L1".
        // If "material" is not listed, listed bomversion and auxpty fields contribute 0.
        String strRes = "";
        if (CadEmptyUtils.isEmpty(str)) {
            return strRes;
        }
        String[] strings = str.split(split);
        Long materialId = 0L;
        Long auxpt = 0L;
        Long version = 0L;
        for (String s : strings) {
            if (row.get(s) != null && "material".equals(s)) {
                if (row.get("material") instanceof DynamicObject) {
                    materialId = row.getLong("material.id");
                } else {
                    materialId = row.getLong("material");
                }
                long auxId = row.getLong("auxpty");
                DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxId, "bd_flexauxprop");
                auxpt = CostObjectHelper.getEffectCostAuxptyNew(CostObjectHelper.getMaterialById(materialId), auxptyObj, materialMap, isBizTypeRO);
                version = row.getLong("bomversion");
            }
        }
        for (String s : strings) {
            if (row.get(s) == null || CadEmptyUtils.isEmpty(row.getString(s))) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(strRes)) {
                if ("material".equals(s)) {
                    strRes = String.valueOf(materialId);
                } else if ("bomversion".equals(s)) {
                    strRes = String.valueOf(version);
                } else if ("auxpty".equals(s)) {
                    strRes = String.valueOf(auxpt);
                } else {
                    strRes = row.getString(s);
                }
            } else {
                if ("material".equals(s)) {
                    strRes = strRes + "@" + materialId;
                } else if ("bomversion".equals(s)) {
                    strRes = strRes + "@" + version;
                } else if ("auxpty".equals(s)) {
                    strRes = strRes + "@" + auxpt;
                } else {
                    strRes = strRes + "@" + row.getString(s);
                }
            }
        }
        return strRes;
    }

    /**
     * 根据来源单据的一笔数据生成成本对象匹配键
     *
     * @param srcBill
     * @param collConfigRuleMappingMap
     * @return
     */
    @Deprecated
    public static String getCostObjectHashCodeBySrcBill(DynamicObject srcBill, TreeMap<String, String> collConfigRuleMappingMap) {
        // Older form of getCostObjectHashCodeBySrcBillNew that reduces auxiliary properties with
        // getEffectCostAuxpty and has no assist group handling.
        String strRes = "";
        if (CadEmptyUtils.isEmpty(collConfigRuleMappingMap)) {
            return strRes;
        }
        Long materialId = 0L;
        Long version = 0L;
        Long auxpty = 0L;
        if (collConfigRuleMappingMap.containsKey("material")) {
            String material1Field = collConfigRuleMappingMap.get("material");
            if (!CadEmptyUtils.isEmpty(material1Field)) {
                materialId = Long.parseLong(srcBill.get(material1Field).toString());
                String versionField = collConfigRuleMappingMap.get("bomversion");
                String auxptyField = collConfigRuleMappingMap.get("auxpty");
                if (StringUtils.isEmpty(auxptyField) && StringUtils.isEmpty(versionField)) {
                    // 为空则不判断
                } else {
                    DynamicObject material = CostObjectHelper.getMaterialById(materialId);
                    if (material != null) {
                        boolean isuseauxpty = material.getBoolean("isuseauxpty");
                        if (isuseauxpty) {
                            if (!CadEmptyUtils.isEmpty(auxptyField)) {
                                long auxId = srcBill.getLong(auxptyField);
                                DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxId, "bd_flexauxprop");
                                auxpty = CostObjectHelper.getEffectCostAuxpty(material, auxptyObj);
                            }
                        }
                        boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
                        if (isenablematerialversion) {
                            if (!CadEmptyUtils.isEmpty(versionField)) {
                                version = srcBill.getLong(versionField);
                            }
                        }
                    }
                }
            }
        }
        for (Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()) {
            String costField = configRule.getKey();
            String srcField = configRule.getValue();
            if (!CadEmptyUtils.isEmpty(strRes)) {
                if ("material".equals(costField)) {
                    strRes = strRes + "@" + materialId;
                } else if ("bomversion".equals(costField)) {
                    strRes = strRes + "@" + version;
                } else if ("auxpty".equals(costField)) {
                    strRes = strRes + "@" + auxpty;
                } else {
                    strRes = strRes + "@" + srcBill.getString(srcField);
                }
            } else {
                if ("material".equals(costField)) {
                    strRes = String.valueOf(materialId);
                } else if ("bomversion".equals(costField)) {
                    strRes = String.valueOf(version);
                } else if ("auxpty".equals(costField)) {
                    strRes = String.valueOf(auxpty);
                } else {
                    if (srcBill.containsProperty(srcField)) {
                        strRes = srcBill.getString(srcField);
                    }
                }
            }
        }
        return strRes;
    }

    /**
     * 根据来源单据的一笔数据生成成本对象匹配键
     *
     * @param srcBill
     * @param collConfigRuleMappingMap
     * @return
     */
    public static String getCostObjectHashCodeBySrcBillNew(DynamicObject srcBill, TreeMap<String, String> collConfigRuleMappingMap, Map<Long, Boolean> materialMap, Boolean isBizTypeRO) {
        // Builds the source-side match key. The TreeMap visits cost fields in ascending key order,
        // so a key lines up with getCostObjectStrNew only when the select fields are listed in
        // that same order. The bom version is read only for materials with versioning enabled, and
        // the auxiliary property only for materials using auxiliary properties; otherwise each
        // stays 0.
        String strRes = "";
        if (CadEmptyUtils.isEmpty(collConfigRuleMappingMap)) {
            return strRes;
        }
        Long materialId = 0L;
        Long version = 0L;
        Long auxpty = 0L;
        if (collConfigRuleMappingMap.containsKey("material")) {
            String material1Field = collConfigRuleMappingMap.get("material");
            if (!CadEmptyUtils.isEmpty(material1Field)) {
                // The material field must be present on the source row; its value is parsed as a
                // long, so a missing value fails here.
                materialId = Long.parseLong(srcBill.get(material1Field).toString());
                String versionField = collConfigRuleMappingMap.get("bomversion");
                String auxptyField = collConfigRuleMappingMap.get("auxpty");
                if (StringUtils.isEmpty(auxptyField) && StringUtils.isEmpty(versionField)) {
                    // 为空则不判断
                } else {
                    DynamicObject material = CostObjectHelper.getMaterialById(materialId);
                    if (material != null) {
                        boolean isuseauxpty = material.getBoolean("isuseauxpty");
                        if (isuseauxpty) {
                            if (!CadEmptyUtils.isEmpty(auxptyField)) {
                                long auxId = srcBill.getLong(auxptyField);
                                DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxId, "bd_flexauxprop");
                                auxpty = CostObjectHelper.getEffectCostAuxptyNew(material, auxptyObj, materialMap, isBizTypeRO);
                            }
                        }
                        boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
                        if (isenablematerialversion) {
                            if (!CadEmptyUtils.isEmpty(versionField)) {
                                version = srcBill.getLong(versionField);
                            }
                        }
                    }
                }
            }
        }
        // The WBS and project flex field layouts are loaded only when some mapping reads the
        // assist group field entries.assgrp.
        Map<String, List<String>> flexFieldMap = new HashMap<>(16);
        for (Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()) {
            String srcField = configRule.getValue();
            if ("entries.assgrp".equals(srcField)) {
                flexFieldMap = MfgfeeBillImportHelper.getFlexFieldMap(new String[]{"bd_wbs", "bd_project"});
            }
        }
        for (Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()) {
            String costField = configRule.getKey();
            String srcField = configRule.getValue();
            if (!CadEmptyUtils.isEmpty(strRes)) {
                if ("material".equals(costField)) {
                    strRes = strRes + "@" + materialId;
                } else if ("bomversion".equals(costField)) {
                    strRes = strRes + "@" + version;
                } else if ("auxpty".equals(costField)) {
                    strRes = strRes + "@" + auxpty;
                } else if ("entries.assgrp".equals(srcField)) {
                    String assgrpValue = srcBill.getString("assgrpValue");
                    if (!StringUtils.isEmpty(assgrpValue)) {
                        if ("wbs".equals(costField)) {
                            LinkedHashMap<String, Object> vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                            long assgrpValueId = MfgfeeBillImportHelper.getFlexFieldValue(flexFieldMap.get("bd_wbs"), vAssgrpValueMap);
                            strRes = strRes + "@" + assgrpValueId;
                        } else if ("projectnumber".equals(costField)) {
                            LinkedHashMap<String, Object> vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                            long assgrpValueId = MfgfeeBillImportHelper.getFlexFieldValue(flexFieldMap.get("bd_project"), vAssgrpValueMap);
                            strRes = strRes + "@" + assgrpValueId;
                        }
                    }
                } else {
                    strRes = strRes + "@" + srcBill.getString(srcField);
                }
            } else {
                if ("material".equals(costField)) {
                    strRes = String.valueOf(materialId);
                } else if ("bomversion".equals(costField)) {
                    strRes = String.valueOf(version);
                } else if ("auxpty".equals(costField)) {
                    strRes = String.valueOf(auxpty);
                } else if ("entries.assgrp".equals(srcField)) {
                    String assgrpValue = srcBill.getString("assgrpValue");
                    if (!StringUtils.isEmpty(assgrpValue)) {
                        if ("wbs".equals(costField)) {
                            LinkedHashMap<String, Object> vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                            long assgrpValueId = MfgfeeBillImportHelper.getFlexFieldValue(flexFieldMap.get("bd_wbs"), vAssgrpValueMap);
                            strRes = String.valueOf(assgrpValueId);
                        } else if ("projectnumber".equals(costField)) {
                            LinkedHashMap<String, Object> vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                            long assgrpValueId = MfgfeeBillImportHelper.getFlexFieldValue(flexFieldMap.get("bd_project"), vAssgrpValueMap);
                            strRes = String.valueOf(assgrpValueId);
                        }
                    }
                } else {
                    if (srcBill.containsProperty(srcField)) {
                        strRes = srcBill.getString(srcField);
                    }
                }
            }
        }
        return strRes;
    }

    /**
     * 成本核算维度字段与来源单据字段的映射
     *
     * @param config
     * @return
     */
    public static Map<String, String> getCollConfigRuleMappingMap(DynamicObject config, Boolean isOnlyParseField) {
        // Maps each cost object field to its source bill field. Rows with no source field are
        // skipped, and when only parse fields are wanted, rows without the parsefield flag are
        // skipped too. A repeated cost field keeps the last source field.
        Map<String, String> collConfigRuleMappingMap = new HashMap<>(16);
        DynamicObjectCollection costRuleInfoEntity = config.getDynamicObjectCollection("costruleinfoentity");
        if (CadEmptyUtils.isEmpty(costRuleInfoEntity)) {
            return collConfigRuleMappingMap;
        }
        for (DynamicObject field : costRuleInfoEntity) {
            if (isOnlyParseField && !field.getBoolean("parsefield")) {
                continue;
            }
            String costfield = field.getString("costobjfield");
            String sourcefield = field.getString("srcbillfield");
            if (CadEmptyUtils.isEmpty(sourcefield)) {
                continue;
            }
            collConfigRuleMappingMap.put(costfield, sourcefield);
        }
        return collConfigRuleMappingMap;
    }

    /**
     * 获取成本对象配置面字段
     *
     * @param dimension 核算维度
     * @return
     */
    public static Set<String> getCostObjectFields(String dimension) {
        // Turns comma-separated dimension codes into cost object field names. For example "CP,PH"
        // gives material, bomversion, auxpty and lot. Unknown non-empty codes are taken as field
        // names as they are.
        Set<String> costObjectFields = new HashSet<>(10);
        if (CadEmptyUtils.isEmpty(dimension)) {
            return costObjectFields;
        }
        String[] dimensionStr = dimension.split(",");
        for (String dim : dimensionStr) {
            switch (dim) {
                case "YDDH":
                    costObjectFields.add("srcbillnumber");
                    break;
                case "YDHH":
                    costObjectFields.add("srcbillrow");
                    break;
                case "CP":
                    costObjectFields.add("material");
                    costObjectFields.add("bomversion");
                    costObjectFields.add("auxpty");
                    break;
                case "XMH":
                    costObjectFields.add("projectnumber");
                    break;

                case "GZH":
                    costObjectFields.add("tracknumber");
                    break;
                case "PZH":
                    costObjectFields.add("configuredcode");
                    break;
                case "SCBH":
                    costObjectFields.add("producenum");
                    break;
                case "PH":
                    costObjectFields.add("lot");
                    break;
                case "WBS":
                    costObjectFields.add("projectnumber");
                    costObjectFields.add("wbs");
                    break;
                default:
                    if (!CadEmptyUtils.isEmpty(dim)) {
                        costObjectFields.add(dim);
                    }
                    break;
            }
        }
        return costObjectFields;
    }


    /**
     * 根据标识获取成本对象算核方法下拉值
     *
     * @param appId
     * @return
     */
    public static List<ComboItem> getCalMthodComboItem(String appId) {
        // The linked map keeps the options in insertion order. sca, eca and pct get their own
        // method lists; any other app id gets the five general methods.
        Map<String, LocaleString> itemMap = new LinkedHashMap<>(3);
        if ("sca".equals(appId)) {
            itemMap.put(CostObjectEnum.BIZTYPE_RO.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_RO.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_CU.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_CU.getValue())));
        } else if ("eca".equals(appId)) {
            itemMap.put(CostObjectEnum.BIZTYPE_SW.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_SW.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_SP.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_SP.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_CU.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_CU.getValue())));
        } else if ("pct".equals(appId)) {
            itemMap.put(CostObjectEnum.BIZTYPE_XM.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_XM.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_WBS.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_WBS.getValue())));
        } else {
            itemMap.put(CostObjectEnum.BIZTYPE_RO.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_RO.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_SO.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_SO.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_PZ.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_PZ.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_FL.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_FL.getValue())));
            itemMap.put(CostObjectEnum.BIZTYPE_CU.getValue(), new LocaleString(CostObjectEnum.getName(CostObjectEnum.BIZTYPE_CU.getValue())));
        }
        List<ComboItem> comboItems = new ArrayList<>(itemMap.size());
        for (Entry<String, LocaleString> entry : itemMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            comboItems.add(item);
        }
        return comboItems;
    }

    /**
     * 根据核算组织和成本中心查询对应的核算维度id
     *
     * @param orgId
     * @param enableCostCenters
     * @param objRules
     * @return
     */
    public static Set<Long> getCalDimensionIds(Long orgId, List<Long> enableCostCenters, Map<String, DynamicObject> objRules) {
        // Parses the org[@costcenter]@method@dimension keys into dimension ids per org or org+cost
        // center. Each enabled cost center uses its own dimensions if it has a specific rule,
        // otherwise the org-wide ones. Example: org 100 with "100@RO@5" and "100@200@RO@7" gives
        // {7} for cost center 200, {5} for 300, and {5,7} for the list [200,300].
        Set<Long> calDimensionIds = new HashSet<>(16);
        Map<String, Set<Long>> orgCcsDimenMap = new HashMap<>(16);
        for (Entry<String, DynamicObject> rule : objRules.entrySet()) {
            String key = rule.getKey();
            String[] split = key.split("@");
            if (split.length == 3) {
                orgCcsDimenMap.computeIfAbsent(split[0], p -> new HashSet<>()).add(Long.parseLong(split[2]));
            }
            if (split.length == 4) {
                orgCcsDimenMap.computeIfAbsent(split[0].concat(split[1]), p -> new HashSet<>()).add(Long.parseLong(split[3]));
            }
        }
        for (Long enableCostCenter : enableCostCenters) {
            String key = String.valueOf(orgId).concat(String.valueOf(enableCostCenter));
            if (!orgCcsDimenMap.containsKey(key)) {
                key = String.valueOf(orgId);
            }
            if (orgCcsDimenMap.get(key) != null) {
                calDimensionIds.addAll(orgCcsDimenMap.get(key));
            }
        }
        return calDimensionIds;
    }

    /**
     * 获取成本对象关联的成本对象核算维度集合
     *
     * @param objRules
     * @return
     */
    public static Set<Long> getCalDimensionIds(Map<String, DynamicObject> objRules) {
        // Takes every key's last "@" segment as a dimension id, so each segment must parse as a
        // long.
        Set<Long> calDimensionIds = new HashSet<>(16);
        for (Entry<String, DynamicObject> rule : objRules.entrySet()) {
            String key = rule.getKey();
            String[] split = key.split("@");
            if (!CadEmptyUtils.isEmpty(split)) {
                // 核算维度为key的最后一段
                calDimensionIds.add(Long.parseLong(split[split.length - 1]));
            }
        }
        return calDimensionIds;
    }

    /**
     * Each entry is "costCenterId@costObjectId" and becomes one parameter pair of a batch update
     * on the "cal" route. Both parts are bound as BIGINT from their text, and an entry with fewer
     * than two parts throws when indexed.
     */
    public static void updateCostObject(Set<String> centerObjs) {
        if (centerObjs == null || centerObjs.isEmpty()) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(centerObjs.size());
        for (String centerObj : centerObjs) {
            String[] centerObjArray = org.apache.commons.lang3.StringUtils.split(centerObj, "@");
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter("fcostcenterid", java.sql.Types.BIGINT, centerObjArray[0]);
            params[1] = new SqlParameter("fid", java.sql.Types.BIGINT, centerObjArray[1]);
            paramsList.add(params);
        }
        String sql = "update t_cad_costobject set fcostcenterid=? where fid = ?";
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }


    /**
     * Returns only true entries; a material that is absent counts as not keyed by auxiliary
     * property.
     */
    public static Map<Long, Boolean> getAssistAffectPriceMatMap(Set<Long> materialIds, Long orgId) {
        return getAssistAffectPriceMatMap(materialIds, orgId, 0L, false);
    }

    public static Map<Long, Boolean> getAssistAffectPriceMatMap(Set<Long> materialIds, Long orgId, Long costAccountId, Boolean isPo) {
        Map<Long, Boolean> assistAffectPriceMatMap = new HashMap<>(10);
        Set<Long> hasAuxptyKeyMat = getHasAuxptyDimMat(orgId, costAccountId, materialIds, isPo);
        if (!CadEmptyUtils.isEmpty(hasAuxptyKeyMat)) {
            for (Long affectPriceD : hasAuxptyKeyMat) {
                assistAffectPriceMatMap.put(affectPriceD, true);
            }
        }
        return assistAffectPriceMatMap;
    }

    /**
     * Returns distinct ids of the given materials that use auxiliary properties and have at least
     * one price-affecting auxiliary entry.
     */
    public static Set<Long> getAffectPriceDs(Set<Long> materialIdSet) {
        QFilter filter = new QFilter("id", QCP.in, materialIdSet);
        filter.and("isuseauxpty", QCP.equals, true);
        filter.and("auxptyentry.isaffectprice", QCP.equals, true);
        DataSet ds = QueryServiceHelper.queryDataSet("effectpricemat", "bd_material", "id as effectpricemat", new QFilter[]{filter}, null).distinct();
        Set<Long> auxptyAffectPriceIds = new HashSet<>(10);
        for (Row row : ds) {
            auxptyAffectPriceIds.add(row.getLong("effectpricemat"));
        }
        return auxptyAffectPriceIds;
    }

    /**
     * Uses cost account 0, which leaves the cost-range filter off.
     */
    public static Map<Long, Boolean> getAssistMap(Set<Long> materialIds, Long orgId) {
        return getAssistMap(materialIds, orgId, 0L);
    }

    /**
     * 查询物料辅助属性维度，物料组维度辅助属性的情况
     *
     * @param materialIds
     * @param orgId
     * @return
     */
    public static Map<Long, Boolean> getAssistMap(Set<Long> materialIds, Long orgId, Long costaccountId) {
        // Builds material id to "assist in dimension" flags from active, enabled dimension
        // settings for the org, scoped to the cost account when it is non-zero. Id 0 is added to
        // the query so group-level rows are fetched too. A material-level row wins over group
        // rows. Materials with no own row inherit from their nearest configured material group
        // under each group standard. Materials found directly are removed from the caller's set.
        QFilter filter = new QFilter("calorg", QCP.equals, orgId);
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, "1");
        if (!CadEmptyUtils.isEmpty(costaccountId)) {
            filter.and("calrange.costaccount", QCP.equals, costaccountId);
        }
        List<Long> matIds = new ArrayList<>(10);
        matIds.addAll(materialIds);
        matIds.add(0L);
        QFilter matFilter = new QFilter("entry.material", QCP.in, matIds);

        DataSet dataSet = QueryServiceHelper.queryDataSet("getAssistMap#1", "cal_bd_materialdimension"
                , "entry.material as material,entry.materialgroup as materialgroup,entry.materialgroup.standard.id as standard,entry.materialgroup.number as groupnum,entry.caldimension.caldimension as caldimension", new QFilter[]{filter, matFilter}, null);
        //精确到物料的核算维度
        Map<Long, Boolean> materialMap = new HashMap<>(10);
        Map<String, Boolean> groupMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long material = row.getLong("material");
            Long materialGroup = row.getLong("materialgroup");
            String caldimension = row.getString("caldimension");
            if (!CadEmptyUtils.isEmpty(material)) {
                // A dimension counts as keyed by auxiliary property when its dimension text
                // contains "assist".
                materialMap.put(material, caldimension.contains("assist"));
                //精确到物料的核算维度优先
                continue;
            }
            if (!CadEmptyUtils.isEmpty(materialGroup)) {
                groupMap.put(row.getString("standard") + "@" + row.getString("groupnum"), caldimension.contains("assist"));
            }
        }
        //把物料所属的物料组查出来，物料组存在不同标准，需考虑标准范围；
        //比如物料1,物料维度无辅助属性，物料组维度有辅助属性；此时物料1将获取到物料组的核算维度，把是否是辅助属性放入此map
        // key为物料 value为是不是辅助属性：true表示是，false表示否
        //物料获取到的辅助属性设置数据，先从物料维度本身带入，如果没有通过再到物料组维度获取
        //key为物料组标准+物料组编码  ；   value为是不是辅助属性：true表示是，false表示否
        //移除物料维度已经获取到的
        materialIds.removeAll(materialMap.keySet());
        if (materialIds.isEmpty()) {
            return materialMap;
        }
        QFilter stdFilter = new QFilter("material", QCP.in, materialIds);
        DataSet stdDataSet = QueryServiceHelper.queryDataSet("getAssistMap#2", "bd_materialgroupdetail"
                , "standard,group,group.longnumber as longnumber,material", new QFilter[]{stdFilter}, null);
        while (stdDataSet.hasNext()) {
            Row next = stdDataSet.next();
            String standard = next.getString("standard");
            String longNumber = next.getString("longnumber");
            if (CadEmptyUtils.isEmpty(longNumber)) {
                //没有给物料分组则后续不用考虑
                continue;
            }
            Long material = next.getLong("material");
            // The group long number runs from root to leaf separated by "!". Reversing it checks
            // the deepest group first. For example "A!A01!A0101" is tried as A0101, then A01, then
            // A, stopping at the first configured one.
            String[] split = longNumber.split("!");
            logger.info("stdDataSet material ==>{},standard ==>{},longNumber ==>{}", material, standard, longNumber);
            reverseArray(split);
            for (String groupNum : split) {
                if (groupMap.get(standard + "@" + groupNum) != null) {
                    //从最末级物料组向上，取第一个配置了核算维度的物料组
                    materialMap.put(material, groupMap.get(standard + "@" + groupNum));
                    break;
                }
            }
        }
        return materialMap;
    }

    /**
     * Loads the given materials that use auxiliary properties and notes which have a
     * price-affecting entry. The result is the subset whose assist dimension is configured true,
     * plus, when isPo is set, every price-affecting one. When none use auxiliary properties, an
     * empty set is returned.
     */
    public static Set<Long> getHasAuxptyDimMat(Long orgId, Long costaccount, Set<Long> materialIds, boolean isPo) {
        QFilter filter = new QFilter("id", QCP.in, materialIds);
        filter.and("isuseauxpty", QCP.equals, true);
        DataSet ds = QueryServiceHelper.queryDataSet("effectpricemat", "bd_material", "id,auxptyentry.isaffectprice isaffectprice", new QFilter[]{filter}, null).distinct();
        Set<Long> enableMatIds = new HashSet<>(10);
        Set<Long> affectMatIds = new HashSet<>(10);
        for (Row row : ds) {
            Long id = row.getLong("id");
            enableMatIds.add(id);
            boolean affectPrice = row.getBoolean("isaffectprice");
            if (affectPrice) {
                affectMatIds.add(id);
            }
        }
        if (enableMatIds.isEmpty()) {
            return affectMatIds;
        }

        Map<Long, Boolean> matAssitMap = getAssistMap(enableMatIds, orgId, costaccount);
        Set<Long> hasAuxptyKeyMat = new HashSet<>(10);
        for (Map.Entry<Long, Boolean> entry : matAssitMap.entrySet()) {
            if (entry.getValue()) {
                hasAuxptyKeyMat.add(entry.getKey());
            }
        }
        if (isPo) {
            hasAuxptyKeyMat.addAll(affectMatIds);
        }
        return hasAuxptyKeyMat;
    }

    public static DataSet getHasAuxptyDimMatDs(Long orgId, Long costaccount, Set<Long> materialIds, boolean isPo) {
        // Wraps the material ids from getHasAuxptyDimMat in a one-column long DataSet named
        // effectpricemat.
        Set<Long> hasAuxptyKeyMat = getHasAuxptyDimMat(orgId, costaccount, materialIds, isPo);
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("effectpricemat", DataType.LongType)});
        DataSetBuilder builder = Algo.create("getHasAuxptyKeyMatDs").createDataSetBuilder(rowMeta);
        for (Long matId : hasAuxptyKeyMat) {
            builder.append(new Object[]{matId});
        }
        return builder.build();
    }

    private static void reverseArray(Object[] array) {
        // Swaps elements from both ends toward the middle; an odd middle element stays in place.
        int i = 0, j = array.length - 1;
        for (; j > i; j--, i++) {
            Object tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
        }
    }

    /**
     * 获取成本对象名称
     *
     * @param costObject
     * @param dimension
     * @return
     */
    public static String[] getCostObjectName(DynamicObject costObject, String dimension) {
        // Starts from the cost center number and name, then appends "-" and a value for each
        // dimension code. Example: cost center CC1/Assembly with "CP,PH", material M1/Steel and
        // lot L7 gives "CC1-M1-L7" and "Assembly-Steel-L7". A missing cost center returns two
        // empty strings. A failure while appending, including a null dimension, is logged and the
        // text built so far is returned.
        StringBuilder sbNumber = new StringBuilder();
        StringBuilder sbName = new StringBuilder();
        DynamicObject costcenter = costObject.getDynamicObject("costcenter");
        if (costcenter == null) {
            return new String[]{sbNumber.toString(), sbName.toString()};
        } else {
            sbNumber.append(costcenter.getString("number"));
            sbName.append(costcenter.getString("name"));
        }
        try {
            String[] dimensionStr = dimension.split(",");
            for (String dim : dimensionStr) {
                switch (dim) {
                    case "YDDH": {
                        sbNumber.append("-").append(
                                costObject.get("srcbillnumber") == null ? "null" : costObject.getString("srcbillnumber"));
                        sbName.append("-").append(
                                costObject.get("srcbillnumber") == null ? "null" : costObject.getString("srcbillnumber"));
                        break;
                    }
                    case "YDHH": {
                        sbNumber.append("-")
                                .append(costObject.get("srcbillrow") == null ? "null" : costObject.getString("srcbillrow"));
                        sbName.append("-")
                                .append(costObject.get("srcbillrow") == null ? "null" : costObject.getString("srcbillrow"));
                        break;
                    }
                    case "CP": {
                        DynamicObject material = costObject.getDynamicObject("material");
                        if (material == null) {
                            break;
                        }
                        sbNumber.append("-").append(material.getString("number"));
                        sbName.append("-").append(material.getString("name"));
                        break;
                    }
                    case "CRN_XMH":
                    case "XMH": {
                        DynamicObject projectnumber = costObject.getDynamicObject("projectnumber");
                        if (projectnumber == null) {
                            break;
                        }
                        sbNumber.append("-").append(projectnumber.getString("number"));
                        sbName.append("-").append(projectnumber.getString("name"));
                        break;
                    }

                    case "GZH": {
                        DynamicObject tracknumber = costObject.getDynamicObject("tracknumber");
                        if (tracknumber == null) {
                            break;
                        }
                        sbNumber.append("-").append(tracknumber.getString("number"));
                        sbName.append("-").append(tracknumber.getString("number"));
                        break;
                    }

                    case "PZH": {
                        DynamicObject configuredcode = costObject.getDynamicObject("configuredcode");
                        if (configuredcode == null) {
                            break;
                        }
                        sbNumber.append("-").append(configuredcode.getString("number"));
                        sbName.append("-").append(configuredcode.getString("number"));
                        break;
                    }
                    case "SCBH": {
                        sbNumber.append("-").append(costObject.getString("producenum"));
                        sbName.append("-").append(costObject.getString("producenum"));
                        break;
                    }
                    case "PH": {
                        sbNumber.append("-").append(costObject.getString("lot"));
                        sbName.append("-").append(costObject.getString("lot"));
                        break;
                    }
                    default:
                        if (CadEmptyUtils.isEmpty(dim)) {
                            break;
                        }
                        Object dyn = costObject.get(dim);
                        if (dyn == null) {
                            break;
                        }
                        String number = "";
                        String name = "";
                        // Reference values use their number, or billno when there is no number.
                        // They use their name when present, else the number. Plain values are used
                        // as text for both.
                        if (dyn instanceof DynamicObject) {
                            DynamicObject dynObj = ((DynamicObject) dyn);
                            if (dynObj.containsProperty("number")) {
                                number = dynObj.getString("number");
                            } else if (dynObj.containsProperty("billno")) {
                                number = dynObj.getString("billno");
                            }
                            if (dynObj.containsProperty("name")) {
                                name = dynObj.getString("name");
                            } else {
                                name = number;
                            }
                        } else {
                            number = costObject.getString(dim);
                            name = costObject.getString(dim);
                        }
                        sbNumber.append("-").append(number);
                        sbName.append("-").append(name);
                        break;
                }
            }
        } catch (Exception ex) {
            logger.error("生成成本对象名称失败", ex);
        }
        return new String[]{sbNumber.toString(), sbName.toString()};
    }

    /**
     * 根据来源单据获取对应的成本对象
     *
     * @param srcBillData              来源单据
     * @param collConfigRuleMappingMap 成本核算匹配字段
     * @param existCostObjectMap       成本对象
     * @return
     */
    public static DynamicObject getPCTCostObject(DynamicObject srcBillData, TreeMap<String, String> collConfigRuleMappingMap, Map<String, DynamicObject> existCostObjectMap) {
        // Resolves the source row's WBS id first and looks it up directly as a key in
        // existCostObjectMap. It falls back to the project id the same way. Each id is read either
        // from a mapped field or, for entries.assgrp, from the assist group JSON. Returns null
        // when neither id finds an object.
        if (existCostObjectMap == null) {
            return null;
        }

        Map<String, List<String>> flexFieldMap = new HashMap<>(16);
        for (Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()) {
            if ("entries.assgrp".equals(configRule.getValue())) {
                flexFieldMap = MfgfeeBillImportHelper.getFlexFieldMap(new String[]{"bd_wbs", "bd_project"});
                break;
            }
        }

        String wbsId = null;
        if (collConfigRuleMappingMap.containsKey("wbs")) {
            String wbsField = collConfigRuleMappingMap.get("wbs");
            if ("entries.assgrp".equals(wbsField)) {
                wbsId = resolveAssgrpValue(srcBillData, flexFieldMap, "bd_wbs");
            } else if (srcBillData != null && srcBillData.containsProperty(wbsField)) {
                wbsId = srcBillData.getString(wbsField);
            }
        }
        if (!CadEmptyUtils.isEmpty(wbsId)) {
            DynamicObject costObject = existCostObjectMap.get(wbsId);
            if (costObject != null) {
                return costObject;
            }
        }


        String projectNumberId = null;
        if (collConfigRuleMappingMap.containsKey("projectnumber")) {
            String projectNumberField = collConfigRuleMappingMap.get("projectnumber");
            if ("entries.assgrp".equals(projectNumberField)) {
                projectNumberId = resolveAssgrpValue(srcBillData, flexFieldMap, "bd_project");
            } else if (srcBillData != null && srcBillData.containsProperty(projectNumberField)) {
                projectNumberId = srcBillData.getString(projectNumberField);
            }
        }
        if (!CadEmptyUtils.isEmpty(projectNumberId)) {
            DynamicObject costObject = existCostObjectMap.get(projectNumberId);
            if (costObject != null) {
                return costObject;
            }
        }

        return null;
    }

    /**
     * 从辅助属性值中解析项目/WBS字段值
     */
    private static String resolveAssgrpValue(DynamicObject srcBillData, Map<String, List<String>> flexFieldMap, String entityKey) {
        // Reads the row's assgrpValue JSON and returns the id found for the given flex entity as
        // text. A null row or empty JSON gives null.
        if (srcBillData == null) {
            return null;
        }
        String assgrpValue = srcBillData.getString("assgrpValue");
        if (StringUtils.isEmpty(assgrpValue)) {
            return null;
        }
        LinkedHashMap<String, Object> vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
        long assgrpValueId = MfgfeeBillImportHelper.getFlexFieldValue(flexFieldMap.get(entityKey), vAssgrpValueMap);
        return String.valueOf(assgrpValueId);
    }

}
