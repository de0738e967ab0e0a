/*
 * Assigns accounting-dimension (keycol) ids to cost objects, material allocation bills, material
 * use collect entries, WIP bills and half-product structures, and records which dimension fields
 * each record uses. Each flow first reads the dimension keys set for the org and cost account
 * through getCostaccountKeyCols or its reduct variant. It then narrows those keys per record by
 * the record's own dimension string and its JSON setnull list. Next it builds a sorted value map
 * of material plus those dimensions and asks CalcKeyHelper.getCalcKey for the matching Keycol.
 * Batch flows query rows in id partitions, cache Keycols by the value map's text within one call,
 * and write ids with JDBC batches on the cal route, while the single-object flows only set fields
 * on the DynamicObject passed in. Group cost accounts write to the grp or crop columns instead of
 * the base ones.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CalcKeycolHelper {
    private static final Log logger = LogFactory.getLog(CalcKeycolHelper.class);
    // 差异分配维度参数默认值
    public static final String DEFAULT_DIFFCOL = "calorg";
    /**
     * Dimension keys outside this list count as extended keys. getExtendKeyCol strips these from a
     * key set, and the rest is passed to CalcKeyHelper.getCalcKey separately. For material
     * allocation the extended values are read from the material use collect entry rather than the
     * allocation row.
     */
    public static final String[] CALCMATERIAL_DEFAULT_DIM_COLS = {"material", "auxpty","configuredcode" ,
            "tracknumber", "project", "lot", "productnum", "wbs", "profitcenter"};
    /**
     * Keys removed from the standard-cost difference allocation setting in getCostaccountKeyCols.
     * With the default setting "calorg", the sca key set therefore ends up empty.
     */
    public static final String[] CLASSIFY_DIM = {"calorg", "storageorgunit", "ownertype", "owner",
            "warehouse", "location", "invtype", "invstatus"};

    // 成本对象核算维度更新sql
    public static final String COSTOBJECT_UPDATE_CALCKEY_SQL = "update t_cad_costobject set fcalckeycolid=?,fkeycolfield=?,fnoupdatecostfields=? where fid=?";
    /**
     * Same as the statement above but without the keycol id column; its parameters are
     * keycolfield, noupdatecostfields and fid, the order updateCostobjectKeycolFields builds.
     */
    public static final String COSTOBJECT_UPDATECOL_CALCKEY_SQL = "update t_cad_costobject set fkeycolfield=?,fnoupdatecostfields=? where fid=?";

    /**
     * Group (grp) and crop-group (crop) counterparts of the two cost object statements.
     * getUpdateCalcKeySql and getUpdateColSql pick among them, and every variant binds
     * noupdatecostfields and fid in the same trailing positions.
     */
    public static final String COSTOBJECT_GRP_UPDATE_CALCKEY_SQL = "update t_cad_costobject set FGRPCALCKEYCOLID=?,FGRPKEYCOLFIELD=?,fnoupdatecostfields=? where fid=?";
    public static final String COSTOBJECT_GRP_UPDATECOL_CALCKEY_SQL = "update t_cad_costobject set FGRPKEYCOLFIELD=?,fnoupdatecostfields=? where fid=?";
    public static final String COSTOBJECT_CROP_UPDATE_CALCKEY_SQL = "update t_cad_costobject set FCROPCALCKEYCOLID=?,FCROPKEYCOLFIELD=?,fnoupdatecostfields=? where fid=?";
    public static final String COSTOBJECT_CROP_UPDATECOL_CALCKEY_SQL = "update t_cad_costobject set FCROPKEYCOLFIELD=?,fnoupdatecostfields=? where fid=?";

    /**
     * Subentry and entry updates used by dealKeyColGen; each binds the new keycol id first and the
     * row id second.
     */
    public static final String WIPENTRY_UPDATE_CALCKEY_SQL = "update t_aca_ewipentersubentry set fcalckeycolid=? where FDetailID=?";
    public static final String WIPINIT_UPDATE_CALCKEY_SQL = "update t_aca_wipcostinitsubentry set fcalckeycolid=? where FDetailID=?";
    public static final String WIPADJUST_UPDATE_CALCKEY_SQL = "update t_aca_wipadjustbilldetail set fcalckeycolid=? where FDetailID=?";
    public static final String HALFSTRUCTBILL_UPDATE_CALCKEY_SQL = "update t_sca_halfprdstructure set fcalckeycolid=? where fid=?";
    public static final String HALFSTRUCTENTRY_UPDATE_CALCKEY_SQL = "update t_sca_halfprdstructentry set fsubcalckeycolid=? where fentryid=?";
    // 材料分配单更新核算维度
    public static final String MATALLOC_UPDATE_CALCKEY_SQL = "update t_sca_matalloc set fcalckeycolid=?,fkeycolfield=? where fid=?";


    /**
     * Returns the appnum of the first sca_startstdcost row whose entry references the cost
     * account, or an empty string when none does. With several matches the pick follows query
     * order.
     */
    public static String getCostaccountAppnum(Long costaccountId) {
        QFilter filter = new QFilter("entryentity.costaccount","=",costaccountId);
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost","entryentity.costaccount as costaccountid,appnum", filter.toArray());
        if(CollectionUtils.isNotEmpty(costAccountIds)) {
            return costAccountIds.iterator().next().getString("appnum");
        }
        return "";
    }

    /**
     * Builds the filter from org, an optional cost account, tab costaccounttabpage and an optional
     * appnum, then takes a cached cad_sysparam hit. It returns null when no parameter exists or
     * its reduct flag is off, so callers must read null as "generate nothing"; only otherwise does
     * it delegate to getCostaccountKeyCols.
     */
    public static Set<String> getCostaccountReductKeyCols(Long orgId,Long costaccount,String appnum) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            qFilter.and(new QFilter("costaccount", "=", costaccount));
        }
        qFilter.and(new QFilter("tab", "=", "costaccounttabpage"));
        if (!StringUtils.isEmpty(appnum)) {
            qFilter.and(new QFilter("appnum", "=", appnum));
        }

        // loadFromCache returns a map keyed by primary key and only its first value is read, so
        // with several matching parameters the choice follows the map's iteration order.
        Map<Object, DynamicObject> params = BusinessDataServiceHelper.loadFromCache(
                "cad_sysparam",
                qFilter.toArray());
        if (params.isEmpty()) {
            return null;
        }

        DynamicObject costParamDyn = params.values().iterator().next();
        boolean reductcalckeycol = false;
        // Standard cost (sca) reads its own flag, reductrestorekeycol; every other appnum reads
        // reductcalckeycol.
        if ("sca".equals(appnum)) {
            reductcalckeycol = costParamDyn.getBoolean("reductrestorekeycol");
        } else {
            reductcalckeycol = costParamDyn.getBoolean("reductcalckeycol");
        }
        if (!reductcalckeycol) {
            return null;
        }

        return getCostaccountKeyCols(orgId, costaccount, appnum);
    }


    /**
     * For sca the keys come from the org's difference allocation setting:
     * "calorg,material,assist,lot" becomes {auxpty, lot, material}, with assist renamed and the
     * classify dimensions dropped. For aca they come from the calckeyfield string of the matching
     * cad_sysparam, or nothing when none exists. For any other appnum the field stays null and
     * getKeySet turns it into an empty set, so the result is never null.
     */
    public static Set<String> getCostaccountKeyCols(Long orgId,Long costaccount,String appnum) {
        String costAccountKeyField = null;
        if ("sca".equals(appnum)) {
            costAccountKeyField = getDiffAllocDimConfig(orgId);
            Set<String> fields = getKeySet(costAccountKeyField);
            // Set.remove reports whether assist was present, so auxpty is added only as its
            // replacement and never introduced on its own.
            if (fields.remove("assist")) {
                fields.add("auxpty");
            }
            fields.removeAll(Arrays.asList(CLASSIFY_DIM));
            return fields;
        } else if ("aca".equals(appnum)) {
            QFilter qFilter = new QFilter("org", "=", orgId);
            if (!CadEmptyUtils.isEmpty(costaccount)) {
                qFilter.and(new QFilter("costaccount", "=", costaccount));
            }
            qFilter.and(new QFilter("tab", "=", "costaccounttabpage"));
            if (!StringUtils.isEmpty(appnum)) {
                qFilter.and(new QFilter("appnum", "=", appnum));
            }

            Map<Object, DynamicObject> params = BusinessDataServiceHelper.loadFromCache(
                    "cad_sysparam",
                    qFilter.toArray());
            if (params.isEmpty()) {
                costAccountKeyField = "";
            } else {
                DynamicObject costParamDyn = params.values().iterator().next();
                costAccountKeyField = costParamDyn == null ? "" : costParamDyn.getString("calckeyfield");
            }
        }

        return getKeySet(costAccountKeyField);
    }

    /**
     * Copies the keys and drops the default dimension columns; for example {lot, material,
     * version} gives [version]. The input set is left unchanged, and the list follows its
     * iteration order.
     */
    public static List<String> getExtendKeyCol(Set<String> calcKeyCols) {
        List<String> copyKeyCols = new ArrayList<>(calcKeyCols);
        for (String key : CALCMATERIAL_DEFAULT_DIM_COLS) {
            copyKeyCols.remove(key);
        }
        return copyKeyCols;
    }

    /**
     * String form of the merge: both comma lists go through getKeySet first, so empty pieces and
     * duplicates fall away before intersecting.
     */
    public static Set<String> dealFeycolMerge(String costKeyFieldStr, String srcKeyFieldStr) {
        Set<String> costKeyFields = getKeySet(costKeyFieldStr);
        Set<String> srcKeyFields = getKeySet(srcKeyFieldStr);
        return dealFeycolMerge(costKeyFields, srcKeyFields);
    }

    /**
     * Splits a comma list into a sorted TreeSet, skipping empty pieces: "project,,lot,lot" gives
     * {lot, project}, and null or empty input gives an empty mutable set. The sorting keeps
     * keycolfield strings and value-map text in a stable order downstream.
     */
    public static Set<String> getKeySet(String costKeyFieldStr) {
        Set<String> costKeyFields = new TreeSet<>();
        if (costKeyFieldStr == null || StringUtils.isEmpty(costKeyFieldStr)) {
            return costKeyFields;
        }
        String[] keys = costKeyFieldStr.split(",");
        for (String key : keys) {
            if (!StringUtils.isEmpty(key)) {
                costKeyFields.add(key);
            }
        }
        return costKeyFields;
    }

    /**
     * Intersects the account keys with the record's own keys after renaming assist to auxpty in
     * the record set. For example, cost {auxpty, lot, project} and source {assist, lot} give
     * {auxpty, lot}. The source set itself is modified, while the cost set is copied and left as
     * is.
     */
    public static Set<String> dealFeycolMerge(Set<String> costKeyFields, Set<String> srcKeyFields) {
        if (srcKeyFields.remove("assist")) {
            srcKeyFields.add("auxpty");
        }
        Set<String> newKeys = new TreeSet<>(costKeyFields);
        newKeys.retainAll(srcKeyFields);
        return newKeys;
    }

    /**
     * 获取组织的标准成本差异分配维度配置，未配置时取默认值
     */
    public static String getDiffAllocDimConfig(Long orgId) {
        // The parameter value is cast to String and read as a comma list of keys; an empty or
        // missing value falls back to DEFAULT_DIFFCOL.
        String diffAllocDims = (String) SystemParamServiceHelper
                .getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "diffalloccols");
        if (StringUtils.isEmpty(diffAllocDims)) {
            diffAllocDims = DEFAULT_DIFFCOL;
        }
        return diffAllocDims;
    }

    /**
     * 计算物料明细（差异分配维度）获取
     *
     * @return 维度组合
     */
    public static Set<String> getDiffMaterialCalcDim(Long orgId) {
        // Unlike getCostaccountKeyCols, this keeps the raw keys. Blank pieces are skipped, but
        // assist is not renamed and classify dimensions such as calorg stay, so the default
        // setting gives {calorg}.
        String diffAllocDims = getDiffAllocDimConfig(orgId);
        String[] diffAllocDimArr = diffAllocDims.split(",");
        Set<String> pamFields = new HashSet<>(10);
        for (String dim : diffAllocDimArr) {
            if (StringUtils.isBlank(dim)) {
                continue;
            }
            pamFields.add(dim);
        }

        return pamFields;
    }

    /**
     * Writes only the keycolfield text, plus the unchanged noupdatecostfields, for cost objects
     * listed in keycolfieldUpdateSet. It is used when the account has no dimensions set, so no
     * keycol id is produced. A null or empty update set writes nothing.
     */
    private static void updateCostobjectKeycolFields(Map<Long, Tuple2<String, String>> costobjectKeyColMap, Set<Long> keycolfieldUpdateSet, String appnum, boolean isExtMarkup, String costaccuntType) {
        if (CadEmptyUtils.isEmpty(keycolfieldUpdateSet)) {
            return;
        }
        String keycolfield = "material";
        List<Object[]> cbaddParams = new ArrayList<>(100);
        // Standard cost records plain material for every object in the update set.
        if ("sca".equals(appnum)) {
            for (Map.Entry<Long, Tuple2<String, String>> entry : costobjectKeyColMap.entrySet()) {
                if (!keycolfieldUpdateSet.contains(entry.getKey())) {
                    continue;
                }

                cbaddParams.add(new Object[]{keycolfield, entry.getValue().t2, entry.getKey()});
            }
        } else {
            for (Map.Entry<Long, Tuple2<String, String>> entry : costobjectKeyColMap.entrySet()) {
                if (!keycolfieldUpdateSet.contains(entry.getKey())) {
                    continue;
                }
                // An object with no dimension string of its own also falls back to material.
                // Otherwise its dimensions minus the setnull keys are written; for example,
                // "lot,project" with setnull ["lot"] gives "material,project".
                if (StringUtils.isBlank(entry.getValue().t1)) {
                    cbaddParams.add(new Object[]{keycolfield, entry.getValue().t2, entry.getKey()});
                    continue;
                }
                Set<String> calDims = getKeySet(entry.getValue().t1);
                Set<String> nullFields = getNotUpdateFields(entry.getValue().t2);
                calDims.removeAll(nullFields);
                cbaddParams.add(new Object[]{getKeycolField(calDims), entry.getValue().t2, entry.getKey()});
            }
        }

        if (!cbaddParams.isEmpty()) {
            String sql = getUpdateColSql(isExtMarkup,costaccuntType);
            // Batches of 1000 keep each JDBC batch bounded; the parameter order matches the
            // UPDATECOL statements: keycolfield, noupdatecostfields, fid.
            List<List<Object[]>> groupList = Lists.partition(cbaddParams, 1000);
            for (List<Object[]> list : groupList) {
                executeBatch(DBRoute.of("cal"), sql, list);
            }
        }
    }

    /**
     * Recomputes keycol ids for the given cost objects or, when none are given, for those of the
     * current period. A missing cost account is resolved from org and appnum, and the method stops
     * if that fails or no current period exists. The ids are then reloaded with their dimension
     * text and setnull JSON and passed on with isRecal true, so objects that already hold a keycol
     * id are recomputed too.
     */
    public static void costobjectRecalKeycol(Long orgId, Long costaccount, Set<Long> costobject, String appnum) {
        Set<Long> costobjectIds = new HashSet<>(10);
        Long costaccountId = costaccount;
        if (CadEmptyUtils.isEmpty(costaccount)) {
            costaccountId = CostAccountHelper.getCostAccountByOrg(orgId, appnum);
            if (CadEmptyUtils.isEmpty(costaccountId)) {
                return;
            }
        }
        //判断是否是群组 获取群组信息
        Tuple2<Boolean, String> tuple = GroupCostHelper.getGroupCostaccountType(costaccountId);
        boolean isExtMarkup = tuple.t1;
        String costaccuntType = tuple.t2;
        if (CadEmptyUtils.isEmpty(costobject)) {
            DynamicObject periodDyn = PeriodHelper.getCurrentPeriod(costaccountId);
            if (periodDyn == null) {
                return;
            }

            Long currentPeriodId = periodDyn.getLong("id");
            // Standard cost collects objects with calc results in the previous period plus objects
            // booked on or after the current period's start; the set removes duplicates between
            // the two.
            if ("sca".equals(appnum)) {
                //标准
                DynamicObject prePeriodDyn = PeriodHelper.getPreviousPeriod(currentPeriodId);
                if (prePeriodDyn != null) {
                    QFilter qFilter = new QFilter("org", "=", orgId);
                    qFilter.and("costaccount", "=", costaccountId);
                    qFilter.and("period", "=", prePeriodDyn.getLong("id"));
                    DataSet ds = QueryServiceHelper.queryDataSet("getCurDiffResult",
                            "sca_calcresult", "costobject",
                            qFilter.toArray(), null);
                    for (Row row : ds) {
                        costobjectIds.add(row.getLong("costobject"));
                    }
                }

                Date[] startDates = PeriodHelper.getPeriodStartAndEndTime(currentPeriodId);
                // The cost object filter comes from GroupCostHelper using the group mark and type,
                // then is narrowed to book dates from the current period start.
                QFilter qFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_costobject", isExtMarkup, costaccuntType);
                qFilter.and("bookdate", ">=", startDates[0]);
                DataSet ds = QueryServiceHelper.queryDataSet("getCurDiffResult",
                        "cad_costobject", "id",
                        qFilter.toArray(), null);
                for (Row row : ds) {
                    costobjectIds.add(row.getLong("id"));
                }
            } else if ("aca".equals(appnum)) {
                // Actual cost asks the aca service for the period's calculated cost objects. Any
                // other appnum leaves the set empty, and the method ends at the empty-map check
                // below.
                costobjectIds = (Set<Long>) DispatchServiceHelper.invokeBizService("macc", "aca", "ActCostCalcService", "getPeriodCalcCostObjetIds"
                        , new Object[]{orgId, costaccountId, currentPeriodId, 0L});
            }
        } else {
            costobjectIds.addAll(costobject);
        }

        QFilter qFilter = new QFilter("id", "in", costobjectIds);
        // Reads the dimension column matching the account type, aliased as keycolfield, so every
        // map tuple holds (dimension string, noupdatecostfields JSON).
        DataSet result = QueryServiceHelper.queryDataSet("getCurDiffResult",
                "cad_costobject", "id," + getKeycolFieldKey(isExtMarkup, costaccuntType) + " as keycolfield,noupdatecostfields",
                qFilter.toArray(), null);
        Map<Long, Tuple2<String, String>> costobjectKeyColMap = new HashMap<>(10);
        for (Row row : result) {
            costobjectKeyColMap.put(row.getLong("id"), new Tuple2<>(row.getString("keycolfield"), row.getString("noupdatecostfields")));
        }

        if (costobjectKeyColMap.isEmpty()) {
            return;
        }

        costobjectGenKeyCol(orgId, costaccountId, appnum, costobjectKeyColMap, null, true, isExtMarkup, costaccuntType);

    }

    /**
     * Picks the cost object column holding the dimension list: grp or crop only for group-marked
     * accounts of those two types, otherwise the base column, which includes a null type.
     */
    private static String getKeycolFieldKey(boolean isExtMarkup, String costaccuntType) {
        if (isExtMarkup) {
            if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)) {
                return "grpkeycolfield";
            } else if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(costaccuntType)) {
                return "cropkeycolfield";
            }
        }
        return "keycolfield";
    }

    /**
     * Same selection for the keycol id column that costobjectGenKeyCol filters on when not
     * recalculating.
     */
    private static String getKeycolKey(boolean isExtMarkup, String costaccuntType) {
        if (isExtMarkup) {
            if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)) {
                return "grpcalckeycol";
            } else if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(costaccuntType)) {
                return "cropcalckeycol";
            }
        }
        return "calckeycol";
    }

    /**
     * Same selection for the update statement without the keycol id column.
     */
    private static String getUpdateColSql(boolean isExtMarkup, String costaccuntType) {
        String sql = COSTOBJECT_UPDATECOL_CALCKEY_SQL;
        if (isExtMarkup) {
            if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)) {
                sql = COSTOBJECT_GRP_UPDATECOL_CALCKEY_SQL;
            } else if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(costaccuntType)) {
                sql = COSTOBJECT_CROP_UPDATECOL_CALCKEY_SQL;
            }
        }
        return sql;
    }

    /**
     * Same selection for the statement that also writes the keycol id; its parameters are keycol
     * id, keycolfield, noupdatecostfields and fid.
     */
    private static String getUpdateCalcKeySql(boolean isExtMarkup, String costaccuntType) {
        String sql = COSTOBJECT_UPDATE_CALCKEY_SQL;
        if (isExtMarkup) {
            if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)) {
                sql = COSTOBJECT_GRP_UPDATE_CALCKEY_SQL;
            } else if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(costaccuntType)) {
                sql = COSTOBJECT_CROP_UPDATE_CALCKEY_SQL;
            }
        }
        return sql;
    }

    /**
     * Non-recalc entry point: only cost objects whose keycol id is still 0 are processed, and the
     * group type is looked up from the cost account.
     */
    public static void costobjectGenKeyCol(Long orgId, Long costaccount, String appnum, Map<Long, Tuple2<String, String>> costobjectKeyColMap, Set<Long> keycolfieldUpdateSet) {
        costobjectGenKeyCol(orgId, costaccount, appnum, costobjectKeyColMap, keycolfieldUpdateSet, false, false, null);
    }

    /**
     * Same group-type lookup, with recalculation chosen by the caller; true also reprocesses
     * objects that already hold a keycol id.
     */
    public static void costobjectGenKeyCol(Long orgId, Long costaccount, String appnum, Map<Long, Tuple2<String, String>> costobjectKeyColMap, Set<Long> keycolfieldUpdateSet, boolean isRecal) {
        costobjectGenKeyCol(orgId, costaccount, appnum, costobjectKeyColMap, keycolfieldUpdateSet, isRecal, false, null);
    }

    /**
     * 成本对象维度生成
     * @param isExtMarkup 是否群组
     * @param costaccuntType 群组成本账户类型
     */
    public static void costobjectGenKeyCol(Long orgId, Long costaccount, String appnum, Map<Long, Tuple2<String, String>> costobjectKeyColMap, Set<Long> keycolfieldUpdateSet, boolean isRecal, boolean isExtMarkup, String costaccuntType) {
        // A null type triggers the lookup and overrides whatever isExtMarkup the caller passed.
        // Both shorter overloads always take this path, while costobjectRecalKeycol passes its
        // type in.
        if (costaccuntType == null) {
            Tuple2<Boolean, String> tuple = GroupCostHelper.getGroupCostaccountType(costaccount);
            isExtMarkup = tuple.t1;
            costaccuntType = tuple.t2;
        }

        if (CadEmptyUtils.isEmpty(costobjectKeyColMap)) {
            return;
        }

        // With no dimensions set, the method only refreshes the keycolfield text for objects in
        // keycolfieldUpdateSet and assigns no keycol id.
        Set<String> calcKeys = getCostaccountKeyCols(orgId, costaccount, appnum);
        // 未配置核算维度时只更新维度字段
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            updateCostobjectKeycolFields(costobjectKeyColMap, keycolfieldUpdateSet, appnum, isExtMarkup, costaccuntType);
            return;
        }

        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        // 单据id、物料、差异分配维度字段
        StringBuilder selectFields = new StringBuilder("id,material");
        for (String key : calcKeys) {
            selectFields.append(",");
            if ("project".equals(key)) {
                selectFields.append("projectnumber as project");
            } else if ("productnum".equals(key)) {
                selectFields.append("producenum as productnum");
            } else {
                selectFields.append(key);
            }
        }

        // Ids go in batches of 1000. keyColMap lives across batches, so a value combination seen
        // earlier reuses its Keycol without another getCalcKey call.
        List<List<Long>> groupList = Lists.partition(new ArrayList<>(costobjectKeyColMap.keySet()), 1000);
        Map<String, Keycol> keyColMap = new HashMap<>(10);
        String calckeycolField = getKeycolKey(isExtMarkup, costaccuntType);
        logger.info("成本对象：核算组织{}，获取到的维度信息{}，单据数{}，分批数{}", orgId, calcKeys, costobjectKeyColMap.size(), groupList.size());
        for (List<Long> group : groupList) {
            List<Object[]> cbaddParams = new ArrayList<>(100);
            QFilter filter = new QFilter("id", "in", group);
            // Without recalculation, the query skips objects that already hold a keycol id in the
            // account-type column.
            if (!isRecal) {
                filter.and(calckeycolField, "=", 0L);
            }

            DynamicObjectCollection costobjectDs = QueryServiceHelper.query("cad_costobject", selectFields.toString(), filter.toArray());
            for (DynamicObject dynObj : costobjectDs) {
                Long id = dynObj.getLong("id");
                Set<String> cbDims = null;
                Tuple2<String, String> tuple = costobjectKeyColMap.get(id);
                // Every queried id came from costobjectKeyColMap, so the tuple is present; its
                // second part is the setnull JSON.
                Set<String> nullFields = getNotUpdateFields(tuple.t2);
                String keycolfield = "material";
                // For sca, the dimensions are the account's minus the setnull keys: {lot, project}
                // with setnull ["lot"] gives {project} and keycolfield "material,project". For
                // aca, the object's own dimensions minus setnull give the keycolfield, and the
                // keycol uses only those also set on the account. Other appnums leave cbDims null,
                // and the row is skipped.
                if ("sca".equals(appnum)) {
                    if (nullFields.isEmpty()) {
                        cbDims = calcKeys;
                    } else {
                        cbDims = new TreeSet<>(calcKeys);
                        cbDims.removeAll(nullFields);
                    }
                    keycolfield = getKeycolField(cbDims);
                } else if ("aca".equals(appnum)) {
                    Set<String> calDims = getKeySet(tuple.t1);
                    calDims.removeAll(nullFields);
                    keycolfield = getKeycolField(calDims);
                    cbDims = dealFeycolMerge(calcKeys, calDims);
                }

                if (cbDims == null) {
                    continue;
                }

                // A TreeMap keeps keys sorted, so equal values produce the same text and that text
                // can serve as the cache key. auxpty is stored as auxproperty, the name passed to
                // the keycol lookup.
                Map<String, Object> values = new TreeMap<>();
                values.put("material", dynObj.get("material"));
                for (String key : cbDims) {
                    if ("auxpty".equals(key)) {
                        values.put("auxproperty", dynObj.get(key));
                    } else {
                        values.put(key, dynObj.get(key));
                    }
                }
                String valueKey = values.toString();
                Keycol keycol = keyColMap.get(valueKey);
                if (keycol == null) {
                    keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, true);
                }
                // A missing keycol or an id of 0 is logged and the row is not written, so it keeps
                // its current keycol id.
                if (keycol == null || keycol.getId() == 0) {
                    logger.info("costobjectGenKeyCol error:{},{}", id, cbDims);
                    continue;
                }
                keyColMap.putIfAbsent(valueKey, keycol);
                // Parameter order matches getUpdateCalcKeySql: keycol id, keycolfield, the
                // unchanged setnull JSON, then the cost object id.
                cbaddParams.add(new Object[]{keycol.getId(), keycolfield, tuple.t2, id});
            }
            if (!cbaddParams.isEmpty()) {
                executeBatch(DBRoute.of("cal"), getUpdateCalcKeySql(isExtMarkup, costaccuntType), cbaddParams);
            }
        }
    }

    /**
     * Builds the comma list stored as keycolfield, led by material when the dimensions lack it.
     * Null gives "material", and {lot, project} gives "material,lot,project", in the set's
     * iteration order.
     */
    private static String getKeycolField(Set<String> dims) {
        StringBuilder sb = new StringBuilder();
        if (dims == null || !dims.contains("material")) {
            sb.append("material");
        }
        if (dims != null) {
            for (String dim : dims) {
                sb.append(",");
                sb.append(dim);
            }
        }
        return sb.toString();
    }

    /**
     * 获取不进行更新的维度
     */
    private static Set<String> getNotUpdateFields(String noupdatecalfields) {
        // Parses the stored JSON and returns the strings of its setnull array; for example
        // {"setnull":["lot","project"]} gives {lot, project}. Empty text, a missing key or an
        // empty array give an empty mutable set, which callers then remove from their dimension
        // sets.
        if (StringUtils.isEmpty(noupdatecalfields)) {
            return new HashSet<>(10);
        }

        JSONObject jsonObj = JSON.parseObject(noupdatecalfields);
        JSONArray arr = jsonObj.getJSONArray("setnull");
        if (arr == null || arr.isEmpty()) {
            return new HashSet<>(10);
        }
        Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
        for (int i = 0; i < arr.size(); i++) {
            nullFields.add(arr.getString(i));
        }

        return nullFields;
    }

    /**
     * Only sets keycolfield on the bill object in memory, and only for non-sca records that carry
     * a dimension string; it is used when the account has no dimensions set.
     */
    private static void updateMatAllocKeycolField(String calKeyStr, String noupdatecalfields, DynamicObject matallocDyn, String appnum) {
        if ("sca".equals(appnum)) {
            return;
        }

        if (StringUtils.isEmpty(calKeyStr)) {
            return;
        }

        Set<String> calDims = getKeySet(calKeyStr);
        Set<String> nullFields = getNotUpdateFields(noupdatecalfields);

        calDims.removeAll(nullFields);
        matallocDyn.set("keycolfield", getKeycolField(calDims));
    }

    /**
     * 材料分配单分批查询后生成维度
     */
    public static void genGroupMatAllocCalcKey(List<Long> ids, Long orgId, Long costaccounId, Long periodId, String appnum) {
        // Stops when the account has no dimensions. With ids null, it loads every aca_matalloc of
        // the org, account and period whose keycol is still 0. The list is then processed in
        // batches of 1000, all sharing the same key set.
        Set<String> calcKeys = getCostaccountKeyCols(orgId, costaccounId, appnum);
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }

        if (ids == null) {
            ids = new ArrayList<>(10);
            QFilter qfilter = new QFilter("org", "=", orgId);
            qfilter.and("costaccount", "=", costaccounId);
            qfilter.and("period", "=", periodId);
            qfilter.and("calckeycol", "=", 0L);
            DataSet allocDs = QueryServiceHelper.queryDataSet("calckeycol-matalloc", "aca_matalloc", "id", qfilter.toArray(), null);
            for (Row row : allocDs) {
                ids.add(row.getLong("id"));
            }
            logger.info("查询到材料分配单：{}", ids.size());
        }
        List<List<Long>> groupList = Lists.partition(new ArrayList<>(ids), 1000);
        logger.info("材料分配单：{}，分批数：{}", ids.size(), groupList.size());
        for (List<Long> list : groupList) {
            genGroupMatAllocCalcKey(list, orgId, costaccounId, periodId, appnum, calcKeys);
        }
    }

    /**
     * 材料分配单生成核算维度
     */
    public static void genGroupMatAllocCalcKey(List<Long> ids, Long orgId, Long costaccounId, Long periodId, String appnum, Set<String> calcKeys) {
        // Resolves one batch in three reads: the allocation rows with their source entry and
        // material collect ids, the period's cost records for those source entries, and, when
        // extended keys exist, the material use collect entries.
        QFilter qfilter = new QFilter("id", "in", ids);
        DataSet allocDs = QueryServiceHelper.queryDataSet("calckeycol-matalloc", "aca_matalloc", "id,matusesrcbillentryid as srcEntryId,matcollect", qfilter.toArray(), null);
        List<Long> srcEntryIds = new ArrayList<>(10);
        List<Long> matcollectIds = new ArrayList<>(10);
        // Iterating a DataSet consumes it, so the id lists are taken from a copy and the original
        // stays usable for the join below.
        DataSet copyAllocDs = allocDs.copy();
        for (Row row : copyAllocDs) {
            srcEntryIds.add(row.getLong("srcEntryId"));
            matcollectIds.add(row.getLong("matcollect"));
        }

        DataSet costRecordDs = getCostRecordDs(orgId, costaccounId, periodId, srcEntryIds);
        // The left join keeps every allocation id. Rows without a cost record get null dimension
        // text and setnull JSON, which getKeySet and getNotUpdateFields treat as empty. With
        // several cost records for one source entry, the last one read wins in the map.
        DataSet resultDs = allocDs.leftJoin(costRecordDs).on("srcEntryId", "bizbillentryid")
                .select(new String[]{"id"}, costRecordDs.getRowMeta().getFieldNames()).finish();

        Map<Long, Tuple2<String, String>> matKeyColMap = new HashMap<>(10);
        for (Row row : resultDs) {
            matKeyColMap.put(row.getLong("id"), new Tuple2<>(row.getString("caldimension"), row.getString("noupdatecalfields")));
        }

        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        // Allocation rows supply only the non-extended keys, with lot and productnum read from
        // lotcoderule and subproductnum.
        StringBuilder selectFields = new StringBuilder("id,matcollect,material");
        for (String key : calcKeys) {
            if (extCalcKeys.contains(key)) {
                continue;
            }
            selectFields.append(",");
            if ("lot".equals(key)) {
                selectFields.append("lotcoderule as lot");
            } else if ("productnum".equals(key)) {
                selectFields.append("subproductnum as productnum");
            } else {
                selectFields.append(key);
            }
        }

        DataSet matUseCollect = null;
        // Extended keys are read from aca_matusecollect entries at their metadata paths and joined
        // on matcollect = entry id, so each allocation row gains those columns under the key
        // names.
        if (!extCalcKeys.isEmpty()) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_matusecollect");
            StringBuilder extSelFields = new StringBuilder();
            extSelFields.append("entryentity.id As entryid");
            for (String extKey : extCalcKeys) {
                extSelFields.append(getEntityUseFields(entityType, extKey));
            }

            QFilter filter = new QFilter("entryentity.id", "in", matcollectIds);
            matUseCollect = QueryServiceHelper.queryDataSet("calcKeycolMatusecollect", "aca_matusecollect", extSelFields.toString(), filter.toArray(), null);
        }


        QFilter filter = new QFilter("id", "in", ids);
        DataSet matAllocDs = QueryServiceHelper.queryDataSet("calcKeycolMatalloc", "aca_matalloc", selectFields.toString(), filter.toArray(), null);
        //匹配物料使用汇总
        if (matUseCollect != null) {
            matAllocDs = matAllocDs.leftJoin(matUseCollect).on("matcollect", "entryid")
                    .select(matAllocDs.getRowMeta().getFieldNames(), matUseCollect.getRowMeta().getFieldNames())
                    .finish();
        }

        // The per-row rules match costobjectGenKeyCol, but the Keycol cache here is limited to
        // this batch.
        Map<String, Keycol> keyColMap = new HashMap<>(10);
        List<Object[]> cbaddParams = new ArrayList<>(100);
        for (Row dynObj : matAllocDs) {
            Long id = dynObj.getLong("id");
            Set<String> cbDims = null;
            Tuple2<String, String> tuple = matKeyColMap.get(id);
            Set<String> nullFields = getNotUpdateFields(tuple.t2);
            String keycolfield = "material";
            if ("sca".equals(appnum)) {
                if (nullFields.isEmpty()) {
                    cbDims = calcKeys;
                } else {
                    cbDims = new TreeSet<>(calcKeys);
                    cbDims.removeAll(nullFields);
                }
                keycolfield = getKeycolField(cbDims);
            } else if ("aca".equals(appnum)) {
                Set<String> calDims = getKeySet(tuple.t1);
                calDims.removeAll(nullFields);
                keycolfield = getKeycolField(calDims);
                cbDims = dealFeycolMerge(calcKeys, calDims);
            }

            if (cbDims == null) {
                continue;
            }

            Map<String, Object> values = new TreeMap<>();
            values.put("material", dynObj.get("material"));
            for (String key : cbDims) {
                if ("auxpty".equals(key)) {
                    values.put("auxproperty", dynObj.get(key));
                } else {
                    values.put(key, dynObj.get(key));
                }
            }
            String valueKey = values.toString();
            Keycol keycol = keyColMap.get(valueKey);
            if (keycol == null) {
                keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, true);
            }
            if (keycol == null || keycol.getId() == 0) {
                logger.info("costobjectGenKeyCol error:{},{}", id, cbDims);
                continue;
            }
            keyColMap.putIfAbsent(valueKey, keycol);
            // Parameter order matches MATALLOC_UPDATE_CALCKEY_SQL: keycol id, keycolfield, bill
            // id; this statement has no setnull column.
            cbaddParams.add(new Object[]{keycol.getId(), keycolfield, id});
        }
        if (!cbaddParams.isEmpty()) {
            // The sharding hint routes the batch by org and period on t_sca_matalloc, and
            // try-with-resources closes it after the update.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_matalloc"
                    , new HintCondition[]{new HintCondition("forgid", "=", orgId), new HintCondition("fperiodid", "=", periodId)})) {
                executeBatch(DBRoute.of("cal"), MATALLOC_UPDATE_CALCKEY_SQL, cbaddParams);
            }
        }
    }

    /**
     * 获取期间内已审核成本记录的核算维度及不更新维度
     *
     * @param srcEntryIds   bizbillentryid
     * @return bizbillentryid;caldimension;noupdatecalfields
     */
    private static DataSet getCostRecordDs(Long orgId, Long costaccountId, Long periodId, List<Long> srcEntryIds) {
        // Returns one row per cost record entry of the account whose bizbillentryid is among the
        // source entries, with billstatus C and datatype not A. When the period dates resolve, the
        // book date must also fall between the period's start and end inclusive.
        String fields = "entry.bizbillentryid bizbillentryid,entry.caldimension.caldimension caldimension,entry.noupdatecalfields noupdatecalfields";
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        filter.and("entry.bizbillentryid", "in", srcEntryIds.toArray());
        filter.and("billstatus", "=", "C");
        filter.and("datatype", "!=", 'A');
        Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (periodDate != null) {
            filter.and("bookdate", ">=", periodDate[0]);
            filter.and("bookdate", "<=", periodDate[1]);
        }

        return QueryServiceHelper.queryDataSet("costrecord", "cal_costrecord_subentity", fields, filter.toArray(), null);
    }

    /**
     * 材料分配单核算维度计算
     */
    public static void genMatAllocCalcKey(Set<String> calcKeys, String calKeyStr, String noupdatecalfields, DynamicObject matallocDyn, DynamicObject matusercollectDyn, String appnum) {
        // Works on the given bill objects in memory only. Without account dimensions, only
        // keycolfield is set, and only for non-sca records that have a dimension string. Otherwise
        // keycolfield is always set, and calckeycol is set only when a non-zero keycol is found.
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            updateMatAllocKeycolField(calKeyStr, noupdatecalfields, matallocDyn, appnum);
            return;
        }

        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        Set<String> cbDims = null;
        Set<String> nullFields = getNotUpdateFields(noupdatecalfields);
        String keycolfield = "material";
        if ("sca".equals(appnum)) {
            if (nullFields.isEmpty()) {
                cbDims = calcKeys;
            } else {
                cbDims = new TreeSet<>(calcKeys);
                cbDims.removeAll(nullFields);
            }
            keycolfield = getKeycolField(cbDims);
        } else if ("aca".equals(appnum)) {
            Set<String> calDims = getKeySet(calKeyStr);
            calDims.removeAll(nullFields);
            keycolfield = getKeycolField(calDims);
            cbDims = dealFeycolMerge(calcKeys, calDims);
        }

        matallocDyn.set("keycolfield", keycolfield);
        if (cbDims == null) {
            return;
        }

        // Lot and productnum come from lotcoderule and subproductnum, extended keys from the
        // material use collect object, and the rest from the allocation bill. A HashMap is enough
        // here because no cache key is built.
        Map<String, Object> values = new HashMap<>(10);
        values.put("material", matallocDyn.get("material"));
        for (String key : cbDims) {
            if ("auxpty".equals(key)) {
                values.put("auxproperty", matallocDyn.get(key));
            } else if ("lot".equals(key)) {
                values.put("lot", matallocDyn.get("lotcoderule"));
            } else if ("productnum".equals(key)) {
                values.put("productnum", matallocDyn.get("subproductnum"));
            } else if (extCalcKeys.contains(key)) {
                values.put(key, matusercollectDyn.get(key));
            } else {
                values.put(key, matallocDyn.get(key));
            }
        }
        // Base data on a bill reads as a DynamicObject; the key takes its id.
        values.replaceAll((k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);

        Keycol keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, true);
        if (keycol == null || keycol.getId() == 0) {
            // On failure the bill keeps its previous calckeycol, and only a log line records the
            // bill number and dimensions.
            logger.info("genMatAllocCalcKey error:{},{}", matallocDyn.getString("billno"), cbDims);
        } else {
            matallocDyn.set("calckeycol", keycol.getId());
        }
    }

    /**
     * Same rules as genMatAllocCalcKey for a material use collect entry: the keycol text goes to
     * keycol and the id to keycolid, extended keys come from the bill header, and nothing happens
     * when the account has no dimensions.
     */
    public static void genMatCollectCalcKey(DynamicObject entry, DynamicObject bill, Set<String> calcKeys, String calKeyStr, String noupdatecalfields, String appnum) {
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }

        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        Set<String> cbDims = null;
        Set<String> nullFields = getNotUpdateFields(noupdatecalfields);
        String keycolfield = "material";
        if ("sca".equals(appnum)) {
            if (nullFields.isEmpty()) {
                cbDims = calcKeys;
            } else {
                cbDims = new TreeSet<>(calcKeys);
                cbDims.removeAll(nullFields);
            }
            keycolfield = getKeycolField(cbDims);
        } else if ("aca".equals(appnum)) {
            Set<String> calDims = getKeySet(calKeyStr);
            calDims.removeAll(nullFields);
            keycolfield = getKeycolField(calDims);
            cbDims = dealFeycolMerge(calcKeys, calDims);
        }

        entry.set("keycol", keycolfield);
        if (cbDims == null) {
            return;
        }

        Map<String, Object> values = new HashMap<>(10);
        values.put("material", entry.get("material"));
        for (String key : cbDims) {
            if ("auxpty".equals(key)) {
                values.put("auxproperty", entry.get(key));
            } else if ("lot".equals(key)) {
                values.put("lot", entry.get("lotcoderule"));
            } else if ("productnum".equals(key)) {
                values.put("productnum", entry.get("subproductnum"));
            } else if (extCalcKeys.contains(key)) {
                values.put(key, bill.get(key));
            } else {
                values.put(key, entry.get(key));
            }
        }
        // Base data on a bill reads as a DynamicObject; the key takes its id.
        values.replaceAll((k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);

        Keycol keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, true);
        if (keycol == null || keycol.getId() == 0) {
            logger.error("genMatCollectCalcKey error:{},{}", bill.getString("billno"), cbDims);
        } else {
            entry.set("keycolid", keycol.getId());
        }
    }

    /**
     * Fills keycol ids for WIP entry subentries of the given bills. Null calcKeys loads the aca
     * dimensions, and an empty set stops the method. Material and auxpty come from submateriel and
     * subauxpty, every other key from its metadata path via getEntityUseFields, and dealKeyColGen
     * writes in batches of 500 bills.
     */
    public static void wipEntryGenKeycol(Long orgId, Long costaccountId, List<Long> ids, Set<String> calcKeys) {
        if (calcKeys == null) {
            calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");
        }

        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }

        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_ewipenter");
        StringBuilder selectFields = new StringBuilder("entryentity.subentryentity.id id,entryentity.subentryentity.calckeycol calckeycolid,entryentity.subentryentity.submateriel material");
        for (String key : calcKeys) {
            if ("auxpty".equals(key)) {
                selectFields.append(",entryentity.subentryentity.subauxpty as auxpty");
                continue;
            }
            selectFields.append(getEntityUseFields(entityType, key));
        }

        // The id > 0 filter keeps only rows that reach an actual subentry.
        dealKeyColGen(ids, 500, calcKeys, extCalcKeys, "aca_ewipenter", selectFields.toString(), new QFilter("entryentity.subentryentity.id", ">", 0L),
                WIPENTRY_UPDATE_CALCKEY_SQL);
    }

    /**
     * Same flow for WIP cost initialization subentries, writing through
     * WIPINIT_UPDATE_CALCKEY_SQL.
     */
    public static void wipCostInitGenKeycol(Long orgId, Long costaccountId, List<Long> ids, Set<String> calcKeys) {
        if (calcKeys == null) {
            calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");
        }

        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }

        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_wipcostinit");
        StringBuilder selectFields = new StringBuilder("entryentity.subentryentity.id id,entryentity.subentryentity.calckeycol calckeycolid,entryentity.subentryentity.submateriel material");
        for (String key : calcKeys) {
            if ("auxpty".equals(key)) {
                selectFields.append(",entryentity.subentryentity.subauxpty as auxpty");
                continue;
            }
            selectFields.append(getEntityUseFields(entityType, key));
        }

        QFilter filter = new QFilter("entryentity.subentryentity.id", ">", 0L);
        dealKeyColGen(ids, 500, calcKeys, extCalcKeys,"aca_wipcostinit", selectFields.toString(), filter,
                WIPINIT_UPDATE_CALCKEY_SQL);
    }

    /**
     * Same flow for WIP adjustment subentries, except that auxpty is resolved through metadata
     * like any other key and rows with subdatatype sysImport are left out.
     */
    public static void wipAdjustGenKeycol(Long orgId, Long costaccountId, List<Long> ids, Set<String> calcKeys) {
        if (calcKeys == null) {
            calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");
        }

        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }

        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_wipadjustbill");
        StringBuilder selectFields = new StringBuilder("entryentity.subentryentity.id id,entryentity.subentryentity.calckeycol calckeycolid,entryentity.subentryentity.submaterial material");
        for (String key : calcKeys) {
            selectFields.append(getEntityUseFields(entityType, key));
        }

        QFilter filter = new QFilter("entryentity.subentryentity.id", ">", 0L);
        filter.and("entryentity.subentryentity.subdatatype", "!=", "sysImport");
        dealKeyColGen(ids, 500, calcKeys, extCalcKeys, "aca_wipadjustbill", selectFields.toString(), filter,
                WIPADJUST_UPDATE_CALCKEY_SQL);
    }

    /**
     * Runs two passes over the same bills with the reduct dimensions, which are null when the
     * account's reduct flag is off. Header rows (batch 500, auxprop read as auxpty) update the
     * structure's keycol, then entry rows (batch 100) update each entry's subcalckeycol. Entry
     * keys are looked up as key_s first, then as sub plus key.
     */
    public static void halfPrdStructGenKeycol(Long orgId, Long costaccountId, List<Long> ids, String appnum, Set<String> calcKeys) {
        if (calcKeys == null) {
            calcKeys = getCostaccountReductKeyCols(orgId, costaccountId, appnum);
        }

        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }

        List<String> extCalcKeys = getExtendKeyCol(calcKeys);

        StringBuilder selectFields = new StringBuilder("id,material,calckeycol as calckeycolid");
        for (String key : calcKeys) {
            if ("auxpty".equals(key)) {
                selectFields.append(",auxprop as auxpty");
            } else {
                selectFields.append(",").append(key);
            }
        }

        dealKeyColGen(ids, 500, calcKeys, extCalcKeys, "sca_halfprdstructure", selectFields.toString(), null,
                HALFSTRUCTBILL_UPDATE_CALCKEY_SQL);

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("sca_halfprdstructure");
        selectFields = new StringBuilder("entryentity.id id,entryentity.submaterial material,entryentity.subcalckeycol as calckeycolid");
        for (String key : calcKeys) {
            if ("auxpty".equals(key)) {
                selectFields.append(",entryentity.submaterialauxprop as auxpty");
            } else {
                selectFields.append(getEntityUseFields(entityType, key, "sub"));
            }
        }

        // Only entries with a material and a subelement type of 001 get a keycol.
        QFilter extFilter = new QFilter("entryentity.submaterial", ">", 0L);
        extFilter.and("entryentity.subelement.type", "in", new String[]{"001"});
        dealKeyColGen(ids, 100, calcKeys, extCalcKeys, "sca_halfprdstructure", selectFields.toString(), extFilter,
                HALFSTRUCTENTRY_UPDATE_CALCKEY_SQL);
    }

    /**
     * 获取并生成产品成本附加价核算维度信息
     */
    public static Long getProductExtraPriceGenKeycolId(Long orgId, Long costAccountId, DynamicObject dataEntity, String appNum, Set<String> calcKeys) {
        // Adds material to the key set before building values, which changes a set the caller
        // passed in. Each key is read from dataEntity by name, auxpty is stored as auxproperty,
        // and base data is reduced to its primary key. Returns null when no dimensions apply or no
        // keycol is found, and otherwise the id, which may be 0.
        if (calcKeys == null) {
            calcKeys = getCostaccountReductKeyCols(orgId, costAccountId, appNum);
        }

        if (calcKeys == null || calcKeys.isEmpty()) {
            return null;
        }

        calcKeys.add("material");
        List<String> extCalcKeys = getExtendKeyCol(calcKeys);
        Map<String, Object> values = new TreeMap<>();
        for (String key : calcKeys) {
            String targetKey = key;
            if ("auxpty".equals(key)) {
                targetKey = "auxproperty";
            }

            Object val = dataEntity.get(key);
            if (val instanceof DynamicObject) {
                values.put(targetKey, ((DynamicObject) val).getPkValue());
            } else {
                values.put(targetKey, val);
            }
        }

        Keycol keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, true);
        if (keycol == null || keycol.getId() == 0) {
            logger.info("{} error:{},{}", "aca_proextraprice", dataEntity.getPkValue(), calcKeys);
        }

        return keycol == null ? null : keycol.getId();
    }

    /**
     * Shared batch loop: it partitions ids, queries entity rows with the id filter plus any extra
     * filter, builds the sorted value map and Keycol as costobjectGenKeyCol does, and caches
     * Keycols for the whole call. Every row uses all calcKeys with no setnull handling. Rows whose
     * id is empty or whose keycol lookup fails are skipped.
     */
    private static void dealKeyColGen(List<Long> ids, int batch, Set<String> calcKeys, List<String> extCalcKeys, String entity, String selectFields, QFilter extFilter,
                                      String updateSql) {
        List<List<Long>> groupList = Lists.partition(new ArrayList<>(ids), batch);
        Map<String, Keycol> keyColMap = new HashMap<>(10);
        logger.info("在产品成本初始化:获取到的维度信息{}，单据数{}，分批数{}", calcKeys, ids.size(), groupList.size());
        for (List<Long> group : groupList) {
            List<Object[]> cbaddParams = new ArrayList<>(100);
            QFilter filter = new QFilter("id", "in", group);
            if (extFilter != null) {
                filter.and(extFilter);
            }
            DynamicObjectCollection resultDs = QueryServiceHelper.query(entity, selectFields, filter.toArray());
            for (DynamicObject dynObj : resultDs) {
                Long id = dynObj.getLong("id");
                if (CadEmptyUtils.isEmpty(id)) {
                    continue;
                }

                Set<String> cbDims = calcKeys;
                Map<String, Object> values = new TreeMap<>();
                values.put("material", dynObj.get("material"));

                for (String key : cbDims) {
                    if ("auxpty".equals(key)) {
                        values.put("auxproperty", dynObj.get(key));
                    } else {
                        values.put(key, dynObj.get(key));
                    }
                }
                String valueKey = values.toString();
                Keycol keycol = keyColMap.get(valueKey);
                if (keycol == null) {
                    keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, true);
                }
                if (keycol == null || keycol.getId() == 0) {
                    logger.info("{} error:{},{}", entity, id, calcKeys);
                    continue;
                }
                keyColMap.putIfAbsent(valueKey, keycol);

                // Only changed ids are written; for example, a row already holding keycol 42 that
                // resolves to 42 produces no update, so a rerun leaves current rows alone.
                long calckeycolid = dynObj.getLong("calckeycolid");
                if (keycol.getId() != calckeycolid) {
                    cbaddParams.add(new Object[]{keycol.getId(), id});
                }
            }

            if (!cbaddParams.isEmpty()) {
                executeBatch(DBRoute.of("cal"), updateSql, cbaddParams);
            }
        }
    }

    public static String getEntityUseFields(MainEntityType entityType, String fieldName) {
        return getEntityUseFields(entityType, fieldName, "");
    }

    /**
     * Turns a key into a select fragment with its entry path. With keyPre set, it tries
     * fieldName_s and then keyPre plus fieldName; without keyPre, it looks up only fieldName. A
     * subentry field gives ",<entry>.<subentry>.<property> as <key>", an entry field
     * ",<entry>.<property> as <key>", and a header field ",<property> as <key>". An unknown key
     * gives a single space, which adds no column when appended.
     */
    public static String getEntityUseFields(MainEntityType entityType, String fieldName, String keyPre) {
        IDataEntityProperty property = entityType.findProperty(fieldName + (StringUtils.isEmpty(keyPre) ? "" : "_s"));
        if (property == null) {
            property = entityType.findProperty(keyPre + fieldName);
            if (property == null) {
                return " ";
            }
        }

        IDataEntityType parentProp = property.getParent();
        boolean isEntryProp = parentProp instanceof EntryType;

        StringBuilder exFileds = new StringBuilder();
        exFileds.append(",");
        if (isEntryProp) {
            if (parentProp.getParent() instanceof EntryType) {
                exFileds.append(parentProp.getParent().getName());
                exFileds.append('.');
            }
            exFileds.append(parentProp.getName());
            exFileds.append('.');
        }
        exFileds.append(property.getName());
        exFileds.append(" as ");
        exFileds.append(fieldName);

        return exFileds.toString();

    }

    /**
     * 获取实体字段对应的数据库字段名
     *
     * @return field name in db
     */
    public static String getEntityUseDbFields(MainEntityType entityType, String fieldName, String keyPre) {
        // Same two-step lookup as getEntityUseFields, returning the property's alias, or null when
        // neither name exists.
        IDataEntityProperty property = entityType.findProperty(fieldName + (StringUtils.isEmpty(keyPre) ? "" : "_s"));
        if (property == null) {
            property = entityType.findProperty(keyPre + fieldName);
        }

        if (property == null)
            return null;

        return property.getAlias();
    }

    /**
     * All writes in this class pass through here, and every caller in this class uses the cal
     * route.
     */
    private static void executeBatch(DBRoute route, String sql, List<Object[]> entrys) {
        DB.executeBatch(route, sql, entrys);
    }

    /**
     * 获取在产品调整单维度字段映射
     *
     * @param getMatField   是否获取物料相关字段
     */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Long orgId, Long costaccountId, boolean getMatField) {
        // Uses the account's aca dimensions; getMatField decides whether material, version and
        // auxpty are included.
        Set<String> calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");
        return getWipAdjustKeyColFieldMap(calcKeys, getMatField);
    }

    /**
     * 获取到所有在产品调整单维度字段映射
     */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getAllWipAdjustKeyColFieldMap(boolean getMatField) {
        // Takes every value of the calckeyfield combo on cad_sysparam as a key, giving the map for
        // all selectable dimensions regardless of account settings.
        List<ValueMapItem> comboItems = ((ComboProp) MetadataServiceHelper.getDataEntityType("cad_sysparam").getProperty("calckeyfield")).getComboItems();
        Set<String> calcKeys = new HashSet<>(comboItems.size());
        for (ValueMapItem comboItem : comboItems) {
            calcKeys.add(comboItem.getValue());
        }
        return getWipAdjustKeyColFieldMap(calcKeys, getMatField);
    }

    /**
     * Maps each key to (property name, property) on aca_wipadjustbill. Material, version and
     * auxpty are included only with getMatField, and material maps to submaterial. Other keys are
     * found by name or name_s and kept only when they sit directly in the entry named
     * subentryentity; keys not found are left out.
     */
    private static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Set<String> calcKeys, boolean getMatField) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_wipadjustbill");
        Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = new HashMap<>(10);
        for (String keycol : calcKeys) {
            if ("material".equals(keycol) || "version".equals(keycol) || "auxpty".equals(keycol)) {
                if (!getMatField) {
                    continue;
                }

                String keyField = null;

                if ("material".equals(keycol)) {
                    keyField = "submaterial";
                } else if ("version".equals(keycol)) {
                    keyField = "version";
                } else if ("auxpty".equals(keycol)) {
                    keyField = "auxpty";
                }

                if (keyField == null) {
                    continue;
                }

                IDataEntityProperty entity = entityType.findProperty(keyField);
                if (entity == null) {
                    continue;
                }

                keycolFieldMap.put(keycol, new Tuple2<>(entity.getName(), entity));
                continue;
            }

            IDataEntityProperty entity = entityType.findProperty(keycol);
            if (entity == null) {
                entity = entityType.findProperty(keycol + "_s");
            }
            if (entity == null) {
                continue;
            }

            if (entity.getParent() instanceof EntryType && "subentryentity".equals(entity.getParent().getName())) {
                keycolFieldMap.put(keycol, new Tuple2<>(entity.getName(), entity));
            }
        }

        return keycolFieldMap;
    }

    /**
     * Same mapping over cad_costobject for the account's aca dimensions, but any found property is
     * kept, whether it sits on the header or in an entry.
     */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getCostObjectKeyColFieldMap(Long orgId, Long costaccountId, boolean getMatField) {
        Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = new HashMap<>(10);
        Set<String> calcKeys = getCostaccountKeyCols(orgId, costaccountId, "aca");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cad_costobject");
        for (String keycol : calcKeys) {
            if ("material".equals(keycol) || "version".equals(keycol) || "auxpty".equals(keycol)) {
                if (!getMatField) {
                    continue;
                }

                String keyField = null;

                if ("material".equals(keycol)) {
                    keyField = "submaterial";
                } else if ("version".equals(keycol)) {
                    keyField = "version";
                } else if ("auxpty".equals(keycol)) {
                    keyField = "auxpty";
                }

                if (keyField == null) {
                    continue;
                }

                IDataEntityProperty entity = entityType.findProperty(keyField);
                if (entity == null) {
                    continue;
                }

                keycolFieldMap.put(keycol, new Tuple2<>(entity.getName(), entity));
                continue;
            }

            IDataEntityProperty entity = entityType.findProperty(keycol);
            if (entity == null) {
                entity = entityType.findProperty(keycol + "_s");
            }
            if (entity == null) {
                continue;
            }
            keycolFieldMap.put(keycol, new Tuple2<>(entity.getName(), entity));
        }

        return keycolFieldMap;
    }
}
