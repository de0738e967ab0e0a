/*
 * Static helper that imports material-use collect entries between cost centers into allocation
 * bills, assigns each bill a cost driver, runs allocation through a remote service and feeds
 * confirmed results into analysis bills. The import path starts with getSrcBillEntryId, which
 * finds period entries not yet imported and groups them by a merge key. partition then batches the
 * IDs, getExtraFieldMap and getSelectFields build the query columns, and fillBillField and
 * fillBillExtraField copy each entry into a bill. getCostCenterMatAllocStandard builds a
 * key-to-"driverId@allocDim" map, and setBillCostDriver probes it with generateKey, so both sides
 * must format keys identically. coAlloc, doAlloc and matCostcenterAlloc call the service and
 * record outcomes in an AllocReport, while the remaining queries supply check and import data.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.dto.CostCenterMatAllocParam;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本中心间材料耗用分析、分摊 帮助类
 **/
public class CostCenterAllocHelper {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(CostCenterAllocHelper.class);
    /**
     * 成本中心分摊单
     */
    public static final String COST_CENTER_ALLOC = "cad_costcenteralloc";
    /**
     * 成本中心间材料耗用汇总单
     */
    public static final String ACA_MAT_USE_COLLECT = "aca_matusecollect";
    /**
     * 成本中心间材料耗用分析单
     */
    public static final String ACA_MAT_USE_ALLOC = "aca_matalloc";
    /**
     * 成本中心间材料耗用分配标准单
     */
    public static final String COST_CENTER_ALLOC_STANDARD = "cad_costcenterallocstd";
    /**
     * 成本表
     */
    public static final String COST_RECORD = "cal_costrecord_subentity";
    /**
     * 成本中心间材料耗用分配标准查询字段
     */
    public static final String COST_CENTER_ALLOC_STANDARD_SELECT_FIELDS =
            "id, org, costaccount, entryentity.costcenter AS costcenter, entryentity.material AS material, " +
                    "entryentity.auxpty AS auxpty, entryentity.materialgroup AS materialgroup, " +
                    "entryentity.materialgroup.standard.id AS entrymaterialstandard, " +
                    "entryentity.materialgroup.longnumber AS materialgrouplongnumber, " +
                    "entryentity.costdriver AS costdriver, entryentity.allocdim AS allocdim";
    /**
     * 成本中心间材料耗用汇总单查询字段
     */
    public static final String MAT_USE_COLLECT_SELECT_FIELDS =
            "id,billno,bookdate as bizdate,org,manuorg,costcenter,biztype,srcbiztype,appnum,sourcebillid," +
                    "srcbilltype,processentryid,collconfig,costaccount,costaccount.number," +
                    "entryentity.id As entryid, entryentity.seq As seq, " +
                    "entryentity.material As material, entryentity.material.baseunit As baseunit," +
                    " entryentity.material.isenablematerialversion AS isusematver, " +
                    "entryentity.material.isuseauxpty AS isuseauxpty, " +
                    "entryentity.material.group As materialgroup, " +
                    "entryentity.matversion AS matversion," +
                    "entryentity.auxpty AS auxpty,entryentity.productnum AS productnum," +
                    "entryentity.subproductnum AS subproductnum,entryentity.lotcoderule AS lotcoderule," +
                    "entryentity.configuredcode AS configuredcode," +
                    "entryentity.tracknumber AS tracknumber,entryentity.project AS project," +
                    "entryentity.wbs AS wbs," +
                    "entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location," +
                    "entryentity.costobject AS costobject, entryentity.costobject.material.id AS promaterial," +
                    "entryentity.unit AS unit,entryentity.productgroup AS productgroup,entryentity.sourcebillentryid " +
                    "AS sourcebillentryid,entryentity.isrework AS isrework,entryentity.product AS product," +
                    "entryentity.profitcenter AS profitcenter," +
                    "entryentity.keycolid AS keycolid,entryentity.keycol AS keycol";
    /**
     * 成本中心间材料耗用分摊单查询字段
     */
    public static final String COST_CENTER_ALLOC_SELECT_FIELDS =
            "id, billno, org, costcenter, profitcenter, costaccount, currency, bizdate, period, srcbiztype, " +
                    "vouchernum, appnum, srcbilltype, matversion, unit,material, auxpty, project, wbs, " +
                    "configuredcode, tracknumber, lotcoderule, baseunit, baseqty, amount, productgroup, " +
                    "returnitem, srcauxpty, allocdim, calckeycol, costrecordentryid, keycolfield, productnum, " +
                    "subproductnum, warehouse, location," +
                    "entryentity.id AS entryid, entryentity.seq AS seq, entryentity.benefcostcenter AS " +
                    "benefcostcenter, entryentity.allocqty AS allocqty, entryentity.allocamount AS allocamount, " +
                    "entryentity.allocvalue AS allocvalue," +
                    "srcbillentryentity.id AS srcentryinfoid, srcbillentryentity.srcbillid AS srcbillid, " +
                    "srcbillentryentity.srcbillentryid AS srcbillentryid, srcbillentryentity.srcqty AS srcqty, " +
                    "srcbillentryentity.srcamount AS srcamount";

    /**
     * 成本表查询字段
     */
    public static final String COST_RECORD_SELECT_FIELD =
            "biztype.number biztypenum,bizbillid,entry.bizbillentryid bizbillentryid,entry.actualcost actualcost," +
                    "entry.material material," +
                    "entry.assist assist," +
                    "entry.caldimension.caldimension caldimension," +
                    "entry.noupdatecalfields noupdatecalfields";

    /**
     * 收发调整单查询字段，与成本表格式有相同也有不同的部分
     */
    public static final String COST_ADJUST_SELECT_FIELD =
            "id,entryentity.id entryid,entryentity.adjustamt actualcost,entryentity.material material," +
                    "entryentity.assist assist,entryentity.caldimension.caldimension caldimension," +
                    "entryentity.noupdatecalfields noupdatecalfields";

    /**
     * 判断参数是否为空
     * @param param 控制参数
     * @return true 为空 false 不为空
     */
    public static boolean paramIsEmpty(CostCenterMatAllocParam param) {
        // Returns true when the parameter is null or when CadEmptyUtils finds its org, cost
        // account or period empty. Callers react to true differently: getSelectFields returns ""
        // while getSrcBillEntryId and getCostCenterMatAllocStandard return null, so their callers
        // must handle both.
        return param == null
                || CadEmptyUtils.isEmpty(param.getOrgId())
                || CadEmptyUtils.isEmpty(param.getCostAccountId())
                || CadEmptyUtils.isEmpty(param.getPeriodId());
    }

    /**
     * 获取单据中除了主键和核算维度以外 cad_costcenteralloc 和 aca_matusecollect都存在的字段
     *
     * @return 包含字段key-name的Map
     */
    public static Map<String, IDataEntityProperty> getExtraFieldMap() {
        // Only header fields are compared: any field whose parent entity is not the allocation
        // bill itself (for example an entry field) is removed before the collect bill's fields are
        // matched against it.
        MainEntityType costCenterAllocType = MetadataServiceHelper.getDataEntityType(COST_CENTER_ALLOC);
        Map<String, IDataEntityProperty> costCenterAllocFields = costCenterAllocType.getAllFields();
        costCenterAllocFields.entrySet().removeIf(data -> !CadEmptyUtils.equals(data.getValue().getParent().toString(), COST_CENTER_ALLOC));

        MainEntityType matUseCollectType = MetadataServiceHelper.getDataEntityType(ACA_MAT_USE_COLLECT);
        Map<String, IDataEntityProperty> matUseCollectFields = matUseCollectType.getAllFields();

        // Prunes the collect bill's field map in place through its iterator, so removal during the
        // loop is legal. A field survives only if it is a header field, its key contains "_", the
        // allocation bill has a header field with the same key, and both have the same property
        // type. For example, a hypothetical "k_remark" is kept only when the allocation bill also
        // has a header "k_remark" of the same type.
        Iterator<Map.Entry<String, IDataEntityProperty>> iterator = matUseCollectFields.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, IDataEntityProperty> data = iterator.next();

            if (!CadEmptyUtils.equals(data.getValue().getParent().toString(), ACA_MAT_USE_COLLECT)) {
                // 非主实体字段，忽略
                iterator.remove();
                continue;
            }

            // Keys without an underscore are dropped here, so plain fields such as "org" or
            // "costcenter" never reach the extra-field map; fillBillField copies those explicitly.
            if (!data.getKey().contains("_")) {
                // 非扩展字段，忽略
                iterator.remove();
                continue;
            }

            if (!costCenterAllocFields.containsKey(data.getKey())) {
                // 成本中心间材料耗用分摊单中没有对应的字段，忽略
                iterator.remove();
                continue;
            }

            // The property types are compared by reference, so a field is kept only when both
            // entities report the identical type object.
            if (costCenterAllocFields.get(data.getKey()).getPropertyType() != data.getValue().getPropertyType()) {
                // 字段类型不一致，忽略
                iterator.remove();
            }
        }

        // The pruned collect-bill map is returned, keyed by field key. getSelectFields uses it to
        // add query columns and fillBillExtraField uses the same keys to copy values, so both must
        // receive this same map.
        return matUseCollectFields;
    }

    /**
     * 获取成本中心间材料耗用汇总单查询字段
     *
     * @param param         参数
     * @param extraFieldMap 单据中除了主键和核算维度以外 cad_costcenteralloc 和 aca_matusecollect都存在的字段
     * @param calcKeys      核算维度
     * @return String
     */
    public static String getSelectFields(CostCenterMatAllocParam param, Map<String, IDataEntityProperty> extraFieldMap,
                                         Set<String> calcKeys) {
        // An empty parameter yields an empty column list rather than null.
        if (paramIsEmpty(param)) {
            return "";
        }

        // The extension key columns come from calcKeys through CalcKeycolHelper. They are appended
        // first and later used to skip extra fields that would otherwise be selected twice.
        List<String> extraCalcKeys = CalcKeycolHelper.getExtendKeyCol(calcKeys);

        StringBuilder extraSelectFields = new StringBuilder();

        // The fixed column list MAT_USE_COLLECT_SELECT_FIELDS always comes first; each fragment
        // appended afterwards is produced by CalcKeycolHelper.getEntityUseFields against the
        // collect bill's metadata.
        extraSelectFields.append(MAT_USE_COLLECT_SELECT_FIELDS);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(CostCenterAllocHelper.ACA_MAT_USE_COLLECT);

        if (!CadEmptyUtils.isEmpty(extraCalcKeys)) {
            for (String extKey : extraCalcKeys) {
                extraSelectFields.append(CalcKeycolHelper.getEntityUseFields(entityType, extKey));
            }
        }

        // Extra fields are appended only when their key is not already one of the extension key
        // columns, so a field that is both a calc key and an extra field appears once.
        if (!CadEmptyUtils.isEmpty(extraFieldMap)) {
            for (Map.Entry<String, IDataEntityProperty> entry : extraFieldMap.entrySet()) {
                if (!extraCalcKeys.contains(entry.getKey())) {
                    extraSelectFields.append(CalcKeycolHelper.getEntityUseFields(entityType, entry.getKey()));
                }
            }
        }
        return extraSelectFields.toString();
    }

    /**
     * 筛选出需要导入的成本中心间材料耗用汇总单id
     *
     * @param param 控制参数
     * @return String-成本中心间材料耗用汇总单merge的key Long-成本中心间材料耗用汇总单entryId
     */
    public static Map<String, Set<Long>> getSrcBillEntryId(CostCenterMatAllocParam param) {
        // Returns null, not an empty map, for an empty parameter and later for a missing period;
        // callers must check for null before iterating.
        if (paramIsEmpty(param)) {
            return null;
        }

        QFilter orgFilter = new QFilter("org", "=", param.getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", param.getCostAccountId());
        QFilter periodFilter = new QFilter("period", "=", param.getPeriodId());
        QFilter appFilter = new QFilter("appnum", "=", param.getApp());

        // Collects the source entry IDs already referenced by allocation bills of the same org,
        // cost account, period and app. Entries found here are skipped below, so running the
        // import again does not create a second bill for the same collect entry.
        DataSet existAllocBills =
                QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.CostCenterAllocHelper.getSrcBillEntryId#1",
                        COST_CENTER_ALLOC,
                        "srcbillentryentity.srcbillentryid as matcollectentryid",
                        new QFilter[] {orgFilter, costAccountFilter, periodFilter, appFilter}, null);

        Set<Long> existAllocBillIdSet = new HashSet<>(32);

        for (Row row : existAllocBills) {
            existAllocBillIdSet.add(row.getLong("matcollectentryid"));
        }

        // 获取期间起止日期
        DynamicObject period = QueryServiceHelper.queryOne("bd_period",
                "begindate, enddate",
                new QFilter("id", "=", param.getPeriodId()).toArray());

        // Without the period row there are no dates to filter by, so the method logs and stops.
        if (period == null) {
            logger.info("成本中心间材料分配导入未获取到当前期间。");
            return null;
        }

        // bookdate must fall inside the period with both ends inclusive; e.g. a period from the
        // 1st to the 31st admits entries booked on either of those days.
        QFilter dateFilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        dateFilter = dateFilter.and("bookdate", "<=", period.getDate("enddate"));
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // Collect bills whose cost center has orgduty 4 or 5 are excluded; when cost center IDs
        // are given below, the "in" condition is added to this same filter, so both conditions
        // apply.
        QFilter costCenterFilter = new QFilter("costcenter.orgduty", "not in", new Long[] {4L, 5L});

        // 仅导入指定成本中心范围
        if (!CadEmptyUtils.isEmpty(param.getCostCenterIds())) {
            // A non-empty cost center list narrows the import; an empty or null list leaves every
            // eligible cost center in scope.
            costCenterFilter = costCenterFilter.and("costcenter", "in", param.getCostCenterIds());
        }

        // 拼装条件
        QFilter[] filters = {orgFilter, costAccountFilter, appFilter, dateFilter, statusFilter
                , costAccountFilter, costCenterFilter};

        StringBuilder filterStr = new StringBuilder();

        // The filter text is built only for the log line; null entries are skipped.
        for (QFilter filter : filters) {
            if (filter != null) {
                filterStr.append(filter.toString()).append(" ");
            }
        }

        logger.info("成本中心间材料分配导入条件：{}", filterStr);

        Map<String, Set<Long>> idMap = new HashMap<>(1024);
        // Reads each collect entry with the fields that make up the merge key below, restricted by
        // the filter array assembled above.
        DataSet dataSet =
                QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.CostCenterAllocHelper.getSrcBillEntryId#2",
                        ACA_MAT_USE_COLLECT,
                        "org, costaccount, costcenter, srcbilltype, collconfig," +
                                "entryentity.id AS entryid, entryentity.keycolid AS calckeycol, " +
                                "entryentity.productgroup AS productgroup, entryentity.isrework AS isrework, " +
                                "entryentity.product AS product, entryentity.material material",
                        filters, null);

        // 按匹配条件归类成本中心间材料耗用汇总单
        for (Row row : dataSet) {
            Long entryId = row.getLong("entryid");

            // An entry already referenced by an allocation bill is not offered again.
            if (existAllocBillIdSet.contains(entryId)) {
                // 已导入的过滤掉
                continue;
            }
            // Builds the grouping key from cost center, source bill type, calc key column, product
            // group, rework flag, collect config and material; getLongValue turns a null ID into
            // 0. For example, cost center 101, bill type T, no key column, no product group,
            // rework false, config 7 and material 500 give "101@T@0@0@false@7@500".
            String mergeKey =
                    String.format("%s@%s@%s@%s@%s@%s@%s", getLongValue(row, "costcenter"), row.getString("srcbilltype"),
                            getLongValue(row, "calckeycol"), getLongValue(row, "productgroup"),
                            row.getBoolean("isrework"), getLongValue(row, "collconfig"),
                            getLongValue(row, "material"));
            // Entries sharing a merge key collect into one set; partition later keeps each set
            // together within a single batch.
            idMap.computeIfAbsent(mergeKey, k -> new HashSet<>(16)).add(entryId);
        }

        // The logged count is idMap.size(), the number of merge groups, not the number of entries
        // inside them.
        logger.info("成本中心间材料分配需要导入的分录数量：{}", idMap.size());

        return idMap;
    }

    /**
     * 获取成本中心间材料耗用分配标准维护的分配标准
     *
     * @param param       参数
     * @param allocDimSet 需分配的核算维度字段Key缓存
     * @return String-组织@核算体系@成本中心@物料@辅助属性@物料组（物料组匹配的是该组及其子组下的物料ID和0）->分配标准
     */
    public static Map<String, String> getCostCenterMatAllocStandard(CostCenterMatAllocParam param,
                                                                    Set<String> allocDimSet) {
        if (paramIsEmpty(param)) {
            return null;
        }

        // Each value is "costDriverId@allocDim". The keys are either five-part
        // org@account@center@material@auxpty strings or six-part group-derived strings ending in
        // "@0@0".
        Map<String, String> costDriverMap = new HashMap<>(32);
        QFilter orgFilter = new QFilter("org", "=", param.getOrgId());
        // Standards saved with cost account 0 are also read; setBillCostDriver reaches them
        // through its fallback keys that put 0 in the cost account position.
        QFilter costAccountFilter =
                new QFilter("costaccount", "=", param.getCostAccountId()).or("costaccount", "=", 0);
        QFilter appFilter = new QFilter("appnum", "=", param.getApp());
        // Only standards whose expiry date is today or later are used; the filter compares against
        // the current time.
        QFilter dateFilter = new QFilter("expdate", ">=", new Date());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");

        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.macc.cad.common.helper.CostCenterAllocHelper.getCostCenterMatAllocStandard",
                COST_CENTER_ALLOC_STANDARD, COST_CENTER_ALLOC_STANDARD_SELECT_FIELDS,
                new QFilter[]{orgFilter, costAccountFilter, appFilter, dateFilter, statusFilter}, null);

        for (Row row : dataSet) {
            String allocDim = row.getString("allocdim");
            // A null material group reads as 0, which the isEmpty check below treats as the
            // no-group case.
            Long materialGroupId = getLongValue(row, "materialgroup");
            // 成本动因
            String costDriverKey = String.format("%s@%s", getLongValue(row, "costdriver"), allocDim);

            if (!CadEmptyUtils.isEmpty(allocDim)) {
                // allocdim holds comma-separated field names. For example "lot,,project" adds
                // "lotcoderule" and "project" to allocDimSet and skips the empty piece.
                // allocDimSet gets every dimension of every standard read, whether or not the
                // standard is later matched.
                String[] split = allocDim.split(",");
                for (String dim : split) {
                    String field = dim;
                    if (CadEmptyUtils.isEmpty(dim)) {
                        continue;
                    }
                    // The dimension "lot" is stored under the bill field "lotcoderule"; other
                    // names are kept as written. allocDimSet is optional.
                    if ("lot".equals(dim)) {
                        field = "lotcoderule";
                    }
                    if (allocDimSet != null) {
                        allocDimSet.add(field);
                    }
                }
            }

            // Without a material group the key is five parts and includes the row's own auxiliary
            // property. If several rows give the same key, put keeps the one read last.
            if (CadEmptyUtils.isEmpty(materialGroupId)) {
                String key = String.format("%s@%s@%s@%s@%s", getLongValue(row, "org"),
                        getLongValue(row, "costaccount"),
                        getLongValue(row, "costcenter"),
                        getLongValue(row, "material"),
                        getLongValue(row, "auxpty"));
                costDriverMap.put(key, costDriverKey);
            } else {
                // 物料组不为空时按组下物料生成key，辅助属性记为0
                String materialGroupLongNumber = row.getString("materialgrouplongnumber");
                Long materialGroupStandard = getLongValue(row, "entrymaterialstandard");
                // With a material group, every material in the group or its descendant groups gets
                // a six-part key, for example "1@2@3@500@0@0" for org 1, account 2, center 3 and
                // material 500. This is exactly what generateKey(..., 0L, true) builds in
                // setBillCostDriver.
                Set<Long> materialIdSet = getMaterialByMaterialGroup(materialGroupId, materialGroupLongNumber,
                        materialGroupStandard);

                // A group with no classified materials adds no keys; the row still contributed its
                // dimensions to allocDimSet above.
                if (!CadEmptyUtils.isEmpty(materialIdSet)) {
                    for (Long material : materialIdSet) {
                        String key =
                                String.format("%s@%s@%s@%s@0@0", getLongValue(row, "org"),
                                        getLongValue(row, "costaccount"),
                                        getLongValue(row, "costcenter"), material);
                        costDriverMap.put(key, costDriverKey);
                    }
                }
            }
        }

        return costDriverMap;
    }

    /**
     * 通过物料组获取包含的物料
     *
     * @param materialGroupId         物料组id
     * @param materialGroupLongNumber 物料组长编码
     * @param materialGroupStandard   物料分类标准id
     * @return 物料id集合
     */
    private static Set<Long> getMaterialByMaterialGroup(Long materialGroupId, String materialGroupLongNumber,
                                                        Long materialGroupStandard) {
        // 包含物料组的所有子物料组
        Set<Long> groupIds = Sets.newHashSet();
        // The requested group is always included, so its own materials are found even when no
        // descendants are searched.
        groupIds.add(materialGroupId);
        // Descendant groups are searched only when a long number is available; otherwise just the
        // given group is used.
        if (StringUtils.isNotEmpty(materialGroupLongNumber)) {
            // The delimiter comes from the parent property's long-number setting when it is a
            // ParentBasedataProp and defaults to "!". With long number "01" and "!", the pattern
            // "01!%" matches "01!02" and "01!02!03" but not "010".
            DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup")
                    .getProperty("parent");
            GroupProp group = (GroupProp) property;
            String longNumberDLM = "!";
            if (property instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp) property).getLongNumberDLM();
            }
            // Descendants are searched only within the same material classification standard as
            // the entry's group.
            QFilter groupFilter = new QFilter("standard", "=", materialGroupStandard);
            groupFilter.and("longnumber", "like", materialGroupLongNumber + longNumberDLM + "%");
            DataSet groupDs =
                    QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroup",
                            "id,number,standard", groupFilter.toArray(), null);
            for (Row row : groupDs) {
                groupIds.add(row.getLong("id"));
            }
        }
        // bd_materialgroupdetail links materials to groups; collecting them in a set removes a
        // material listed under several of the groups.
        QFilter filter = new QFilter("group", "in", groupIds);
        DataSet classifiedMaterialDataSet =
                QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
                        "bd_materialgroupdetail", "material", filter.toArray(), null);
        Set<Long> materialIds = Sets.newHashSet();
        for (Row row : classifiedMaterialDataSet) {
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }

    /**
     * 获取成本表记录
     *
     * @param costAccountId 核算体系
     * @param sourceBillIds 源单id
     * @return Map<Long, DynamicObject> 业务单据分录id-成本记录
     */
    public static Map<Long, DynamicObject> getCostRecordBySourceBillId(Long costAccountId, List<Long> sourceBillIds) {
        // Reads confirmed cost record entries for the cost account and the given business bills,
        // excluding datatype "A". The result is keyed by business bill entry ID, so rows sharing
        // an entry ID keep only the last one read.
        DynamicObjectCollection collection = QueryServiceHelper.query(CostCenterAllocHelper.COST_RECORD,
                CostCenterAllocHelper.COST_RECORD_SELECT_FIELD, new QFilter[] { new QFilter("costaccount", "=", costAccountId),
                        new QFilter("bizbillid", "in", sourceBillIds),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("datatype", "!=", "A") });
        // A null query result yields an immutable empty map, so callers must not add to it.
        if (collection == null) {
            return Collections.emptyMap();
        }

        Map<Long, DynamicObject> existCostRecordMap = new HashMap<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            existCostRecordMap.put(dynamicObject.getLong("bizbillentryid"), dynamicObject);
        }

        return existCostRecordMap;
    }

    /**
     * 获取收发调整单
     *
     * @param costAccountId  核算体系
     * @param sourceAdjustBillIds 收发调整单id
     * @return Map<Long, DynamicObject>
     */
    public static Map<Long, DynamicObject> getCostAdjustBySourceBillId(
            Long costAccountId, List<Long> sourceAdjustBillIds) {
        // Aliases adjustamt as actualcost and uses the same names for material, assist,
        // caldimension and noupdatecalfields as the cost record query, so callers can read both
        // kinds of row alike. The map key here is the adjust entry ID ("entryid") instead of
        // bizbillentryid.
        DynamicObjectCollection costAdjusts =
                QueryServiceHelper.query("cal_costadjust_subentity", COST_ADJUST_SELECT_FIELD,
                        new QFilter[] {new QFilter("id", "in", sourceAdjustBillIds),
                                new QFilter("costaccount", "=", costAccountId),
                                new QFilter("billstatus", "=", "C")});

        Map<Long, DynamicObject> result = new HashMap<>();

        for (DynamicObject costAdjust : costAdjusts) {
            result.put(costAdjust.getLong("entryid"), costAdjust);
        }

        return result;
    }

    /**
     * 填充分摊单单据字段
     *
     * @param targetBill    目标分摊单单据
     * @param sourceBill    源头成本中心间材料耗用汇总单明细
     * @param param         控制参数
     */
    public static void fillBillField(DynamicObject targetBill, DynamicObject sourceBill, Date createTime,
                                     CostCenterMatAllocParam param) {
        // Returns without changes if either bill is null; param is read below without a check, so
        // it must be non-null.
        if (targetBill == null || sourceBill == null) {
            return;
        }

        targetBill.set("org", sourceBill.get("org"));
        targetBill.set("costcenter", sourceBill.get("costcenter"));
        targetBill.set("profitcenter", sourceBill.get("profitcenter"));
        targetBill.set("costaccount", sourceBill.get("costaccount"));
        // Currency and period come from the parameter rather than the source row, so every bill
        // built in one run shares them.
        targetBill.set("currency", param.getCurrencyId());
        targetBill.set("bizdate", sourceBill.get("bizdate"));
        targetBill.set("period", param.getPeriodId());
        targetBill.set("srcbiztype", sourceBill.get("srcbiztype"));

        targetBill.set("appnum", sourceBill.get("appnum"));
        // 物料
        targetBill.set("material", sourceBill.get("material"));
        targetBill.set("auxpty", sourceBill.get("auxpty"));
        targetBill.set("project", sourceBill.get("project"));
        targetBill.set("wbs", sourceBill.get("wbs"));
        targetBill.set("configuredcode", sourceBill.get("configuredcode"));
        targetBill.set("tracknumber", sourceBill.get("tracknumber"));
        targetBill.set("lotcoderule", sourceBill.get("lotcoderule"));
        targetBill.set("baseunit", sourceBill.get("baseunit"));
        targetBill.set("unit", sourceBill.get("unit"));
        targetBill.set("productgroup", sourceBill.get("productgroup"));
        // 是否返工入库
        targetBill.set("returnitem", sourceBill.get("isrework"));

        // New bills start with allocstatus "0", alloctype "1" and, below, billstatus "A". The
        // confirmed-bill queries later look for allocstatus "2".
        targetBill.set("allocstatus", "0");
        targetBill.set("alloctype", "1");
        // The current user is recorded as allocator, creator and modifier, and the one createTime
        // fills both create and modify times.
        targetBill.set("alloctor", RequestContext.getOrCreate().getCurrUserId());

        // 源成本中心间材料耗用汇总单明细
        targetBill.set("matcollectentryid", sourceBill.get("entryid"));

        // 产品
        targetBill.set("productnum", sourceBill.get("productnum"));
        targetBill.set("subproductnum", sourceBill.get("subproductnum"));
        targetBill.set("srcbilltype", sourceBill.get("srcbilltype"));


        targetBill.set("matversion", sourceBill.get("matversion"));
        targetBill.set("location", sourceBill.get("location"));
        targetBill.set("warehouse", sourceBill.get("warehouse"));

        targetBill.set("billstatus", "A");
        targetBill.set("creator", RequestContext.getOrCreate().getCurrUserId());
        targetBill.set("createtime", createTime);
        targetBill.set("modifier", RequestContext.getOrCreate().getCurrUserId());
        targetBill.set("modifytime", createTime);

        // The bill number joins source bill number, entry sequence and cost account number, so
        // each collect entry gives a distinct number per cost account. For example "B1", 3 and
        // "N1" give "B1_3_N1".
        targetBill.set("billno", sourceBill.get("billno") + "_" + sourceBill.get("seq") + "_" + param.getCostAccountNumber());

        // 核算维度
        targetBill.set("calckeycol", sourceBill.get("keycolid"));
        targetBill.set("keycolfield", sourceBill.get("keycol"));
    }

    /**
     * 填充单据除了主键和核算维度以外 cad_costcenteralloc 和 aca_matusecollect都存在的字段
     *
     * @param targetBill    目标分摊单单据
     * @param sourceBill    源头成本中心间材料耗用汇总单明细
     * @param extraFieldMap 单据中除了主键和核算维度以外 cad_costcenteralloc 和 aca_matusecollect都存在的字段
     */
    public static void fillBillExtraField(DynamicObject targetBill, DynamicObject sourceBill,
                                          Map<String, IDataEntityProperty> extraFieldMap) {
        // Each extra field is copied under its own key, so the source row must have been queried
        // with getSelectFields using the same extraFieldMap. Otherwise the keys would be missing
        // from the row.
        if (targetBill == null || sourceBill == null || CadEmptyUtils.isEmpty(extraFieldMap)) {
            return;
        }

        for (Map.Entry<String, IDataEntityProperty> entry : extraFieldMap.entrySet()) {
            targetBill.set(entry.getKey(), sourceBill.get(entry.getKey()));
        }
    }

    /**
     * 设置分摊单成本动因及分摊维度
     *
     * @param bill           分摊单单据
     * @param costDriverMap  key-成本中心间材料耗用分配标准主键,value-成本动因
     * @return key
     */
    public static String setBillCostDriver(DynamicObject bill, Map<String, String> costDriverMap) {
        // An empty string means no standard matched; the bill is then left without a driver.
        if (bill == null || CadEmptyUtils.isEmpty(costDriverMap)) {
            return "";
        }

        String key = "";

        Long org = getLongValue(bill, "org");
        Long costAccount = getLongValue(bill, "costaccount");
        Long costCenter = getLongValue(bill, "costcenter");
        Long material = getLongValue(bill, "material");
        Long auxPty = getLongValue(bill, "auxpty");

        // Probes sixteen keys from most to least specific and stops at the first hit. Within a
        // material it tries account and center, then account 0, then center 0, then both 0; the
        // same four follow with material 0. Each step tries the exact auxiliary-property key
        // before the group key. For org 1, account 2, center 3, material 500 and aux 9 the first
        // probes are "1@2@3@500@9" and then "1@2@3@500@0@0".
        key = generateKey(org, costAccount, costCenter, material, auxPty, false);

        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        // Group-derived keys always carry auxiliary property 0, so the group probe ignores the
        // bill's own value.
        key = generateKey(org, costAccount, costCenter, material, 0L, true);

        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        // Cost account 0 matches standards saved without a cost account, which the or-filter in
        // getCostCenterMatAllocStandard lets through.
        key = generateKey(org, 0L, costCenter, material, auxPty, false);

        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, 0L, costCenter, material, 0L, true);

        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        // Cost center 0 matches standards that name no cost center; getLongValue stores a null
        // center as 0 when the map is built.
        key = generateKey(org, costAccount, 0L, material, auxPty, false);

        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, costAccount, 0L, material, 0L, true);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, 0L, 0L, material, auxPty, false);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, 0L, 0L, material, 0L, true);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        // Material 0 matches standards that name neither a material nor a group. Their keys are
        // built with material and auxiliary property both read as 0.
        key = generateKey(org, costAccount, costCenter, 0L, 0L, false);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, costAccount, costCenter, 0L, 0L, true);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, 0L, costCenter, 0L, 0L, false);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, 0L, costCenter, 0L, 0L, true);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, costAccount, 0L, 0L, 0L, false);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, costAccount, 0L, 0L, 0L, true);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        // The last two probes fix only the org, so a standard naming just the org acts as the
        // catch-all.
        key = generateKey(org, 0L, 0L, 0L, 0L, false);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        key = generateKey(org, 0L, 0L, 0L, 0L, true);
        if (costDriverMap.containsKey(key)) {
            setBillCostDriver(bill, costDriverMap.get(key));
            return key;
        }

        // No key matched: the bill is not changed and an empty key is returned.
        return "";
    }

    /**
     * 设置分摊单成本动因及分摊维度
     *
     * @param bill           分摊单单据
     * @param costDriverInfo 成本动因及分摊维度
     */
    public static void setBillCostDriver(DynamicObject bill, String costDriverInfo) {
        // Nothing is set when the bill is null or the value is empty.
        if (bill == null || CadEmptyUtils.isEmpty(costDriverInfo)) {
            return;
        }

        // The value is "costDriverId@allocDim" as built in getCostCenterMatAllocStandard. Example:
        // "300@lot,project" sets cost driver 300 and allocation dimensions "lot,project".
        String[] info = costDriverInfo.split("@");
        // A non-numeric driver part is logged and neither costdriver nor allocdim is set. Any part
        // after a second "@" is ignored.
        try {
            bill.set("costdriver", Long.valueOf(info[0]));
            // A standard without dimensions gives an empty or "null" second part, which is skipped.
            if (info.length > 1 && !"null".equals(info[1])) {
                bill.set("allocdim", info[1]);
            }
        } catch (NumberFormatException e) {
            logger.error("成本中心间材料耗用分配导入，成本动因转换异常：{}", costDriverInfo);
        }
    }

    /**
     * 拼接key
     *
     * @return 成本中心间材料耗用分配标准key
     */
    private static String generateKey(Long org, Long costAccount, Long costCenter, Long material, Long auxpty,
                                      boolean isMaterialGroup) {
        // Must stay in step with the String.format calls in getCostCenterMatAllocStandard. For
        // example (1, 2, 3, 500, 0, true) gives "1@2@3@500@0@0" and (1, 2, 3, 500, 9, false) gives
        // "1@2@3@500@9".
        if (isMaterialGroup) {
            return org + "@" + costAccount + "@" + costCenter + "@"
                    + material + "@" + auxpty + "@0";
        } else {
            return org + "@" + costAccount + "@" + costCenter + "@"
                    + material + "@" + auxpty;
        }
    }

    /**
     * A null amount reads as zero, so callers can add values without null checks.
     */
    public static BigDecimal getBigDecimalValue(DynamicObject dynamicObject, String fieldName) {
        BigDecimal val = dynamicObject.getBigDecimal(fieldName);
        return val == null ? BigDecimal.ZERO : val;
    }

    /**
     * 获取行中的Long值
     *
     * @param row 数据行
     * @return 0或值
     */
    public static Long getLongValue(Row row, String fieldName) {
        // A null ID reads as 0, so keys built from rows print "0" instead of "null" and line up
        // with the 0L fallbacks.
        Long val = row.getLong(fieldName);

        return val == null ? 0L : val;
    }

    /**
     * 获取单据中的Long值
     *
     * @param dynamicObject 单据
     * @return 0或值
     */
    public static Long getLongValue(DynamicObject dynamicObject, String fieldName) {
        // A base-data field yields its referenced "id" and a Long is used directly. Any other
        // value, including null or a non-Long number, yields 0.
        Long result = null;
        Object value = dynamicObject.get(fieldName);
        if (value instanceof DynamicObject) {
            result = ((DynamicObject) value).getLong("id");
        } else if (value instanceof Long) {
            result = (Long) value;
        }

        return result == null ? 0L : result;
    }

    /**
     * 将分录分组
     *
     * @param srcEntryIdMap 合并key-分录id集合
     * @param batchSize     每批数量
     * @return 分组结果
     */
    public static List<List<Long>> partition(Map<String, Set<Long>> srcEntryIdMap, int batchSize) {
        // An empty map or a batch size of zero or less gives an empty list, which is immutable.
        if (CadEmptyUtils.isEmpty(srcEntryIdMap) || batchSize <= 0) {
            return Collections.emptyList();
        }

        List<List<Long>> result = new ArrayList<>(10);

        List<Long> curList = new ArrayList<>(batchSize);

        // The IDs of one merge group always stay in one batch. For example, with batchSize 3 and
        // groups of 4, 1, 2 and 1 IDs, the batches are [4 IDs], [1+2 IDs] and [1 ID]. A small
        // group is never split, so a batch can exceed batchSize: 2 buffered IDs plus a group of 2
        // flush as 4. Batch order follows the map's iteration order.
        for (Map.Entry<String, Set<Long>> key2EntryId : srcEntryIdMap.entrySet()) {
            Set<Long> ids = key2EntryId.getValue();

            // A group at or above the batch size becomes its own batch without being split, and
            // the partly filled buffer is kept for later groups.
            if (ids.size() >= batchSize) {
                result.add(new ArrayList<>(ids));
                continue;
            }

            curList.addAll(ids);

            if (curList.size() >= batchSize) {
                result.add(curList);
                curList = new ArrayList<>(batchSize);
            }
        }

        if (!curList.isEmpty()) {
            result.add(curList);
        }

        return result;
    }

    /**
     * 获取需要导入的已确认成本中心间材料分摊单源单分录主键
     *
     * @param costAccountMap 参数
     * @return List
     */
    public static List<Long> getImportDataEntryId(Map<String, Object> costAccountMap) {
        // Reads the keys "org", "currentperiodId", "costaccountId", "appnum" and "costCenterId"
        // from the map. The last is cast unchecked to Set<Long>, so a different type there fails
        // at the cast.
        QFilter orgFilter = new QFilter("org", "=", costAccountMap.get("org"));
        QFilter periodFilter = new QFilter("period", "=", costAccountMap.get("currentperiodId"));
        QFilter costAccountFilter = new QFilter("costaccount", "=", costAccountMap.get("costaccountId"));
        QFilter appFilter = new QFilter("appnum", "=", costAccountMap.get("appnum"));
        // The cost center filter stays null when no cost centers are given.
        QFilter costCenterFilter = null;
        Set<Long> costCenterIds = (Set<Long>) costAccountMap.get("costCenterId");

        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
        }

        // Collects the source entry IDs already carried by analysis bills of the same scope;
        // matching allocation entries are skipped below, so the same entry is not imported twice.
        DataSet existBillEntryDataSet =
                QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.CostCenterAllocHelper.getImportDataEntryId#1",
                        ACA_MAT_USE_ALLOC,
                        "srcmergeentry.srcmermatcollid matcollect",
                        new QFilter[]{orgFilter, periodFilter, costAccountFilter, appFilter, costCenterFilter}, null);

        Set<Long> existEntryId = new HashSet<>(1024);

        for (Row row : existBillEntryDataSet) {
            existEntryId.add(row.getLong("matcollect"));
        }

        // The variable is reused with a new meaning: it now filters allocation bills by the
        // beneficiary cost center's orgduty number and, when given, by the requested cost centers
        // as beneficiaries.
        costCenterFilter = new QFilter("entryentity.benefcostcenter.orgduty.number", "=", "4");

        // 仅导入指定成本中心范围
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            costCenterFilter = costCenterFilter.and("entryentity.benefcostcenter", "in", costCenterIds);
        }

        // Only allocation bills with allocstatus "2" are offered, the same value
        // getConfirmCostCenterMatAllocBillDataSet filters on.
        QFilter statusFilter = new QFilter("allocstatus", "=", "2");

        DataSet importData =
                QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.CostCenterAllocHelper.getImportDataEntryId#1",
                        COST_CENTER_ALLOC,
                        "srcbillentryentity.srcbillentryid As entryid",
                        new QFilter[] {orgFilter, periodFilter,
                                costAccountFilter, appFilter,
                                costCenterFilter, statusFilter},
                        null);

        List<Long> ids = new ArrayList<>(1024);

        for (Row row : importData) {
            // A null entry ID reads as 0, and 0 is kept unless an analysis bill also carries 0.
            Long entryId = getLongValue(row, "entryid");

            if (existEntryId.contains(entryId)) {
                continue;
            }

            ids.add(entryId);
        }

        return ids;
    }

    /**
     * 成本中心间材料耗用分析单导入字段
     *
     * @param extraFieldMap 单据中除了主键和核算维度以外 cad_costcenteralloc 和 aca_matalloc都存在的字段
     * @param calcKeys      核算维度
     * @return String
     */
    public static String getMatUseAllocImportFields(Map<String, IDataEntityProperty> extraFieldMap,
                                                    Set<String> calcKeys) {
        // Same construction as getSelectFields but against the allocation bill's metadata and
        // without the parameter check. It always starts from COST_CENTER_ALLOC_SELECT_FIELDS.
        List<String> extraCalcKeys = CalcKeycolHelper.getExtendKeyCol(calcKeys);
        StringBuilder extraSelectFields = new StringBuilder();
        extraSelectFields.append(COST_CENTER_ALLOC_SELECT_FIELDS);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(CostCenterAllocHelper.COST_CENTER_ALLOC);

        if (!CadEmptyUtils.isEmpty(extraCalcKeys)) {
            for (String extKey : extraCalcKeys) {
                extraSelectFields.append(CalcKeycolHelper.getEntityUseFields(entityType, extKey));
            }
        }

        if (!CadEmptyUtils.isEmpty(extraFieldMap)) {
            for (Map.Entry<String, IDataEntityProperty> entry : extraFieldMap.entrySet()) {
                if (!extraCalcKeys.contains(entry.getKey())) {
                    extraSelectFields.append(CalcKeycolHelper.getEntityUseFields(entityType, entry.getKey()));
                }
            }
        }

        return extraSelectFields.toString();
    }

    /**
     * 获取单据除了主键和核算维度以外 cad_costcenteralloc 和 aca_matalloc都存在的字段
     *
     * @return 包含字段key-name的Map
     */
    public static Map<String, IDataEntityProperty> getExtraFieldMapWithMatUseAlloc() {
        // Same pruning as getExtraFieldMap, but the allocation bill's header fields are matched
        // against the analysis bill instead of the collect bill.
        MainEntityType costCenterAllocType = MetadataServiceHelper.getDataEntityType(COST_CENTER_ALLOC);
        Map<String, IDataEntityProperty> costCenterAllocFields = costCenterAllocType.getAllFields();
        costCenterAllocFields.entrySet().removeIf(data -> !CadEmptyUtils.equals(data.getValue().getParent().toString(), COST_CENTER_ALLOC));

        MainEntityType matUseCollectType = MetadataServiceHelper.getDataEntityType(ACA_MAT_USE_ALLOC);
        Map<String, IDataEntityProperty> matUseCollectFields = matUseCollectType.getAllFields();

        Iterator<Map.Entry<String, IDataEntityProperty>> iterator = matUseCollectFields.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, IDataEntityProperty> data = iterator.next();

            if (!CadEmptyUtils.equals(data.getValue().getParent().toString(), ACA_MAT_USE_ALLOC)) {
                // 非主实体字段，忽略
                iterator.remove();
                continue;
            }

            if (!data.getKey().contains("_")) {
                // 非扩展字段，忽略
                iterator.remove();
                continue;
            }

            if (!costCenterAllocFields.containsKey(data.getKey())) {
                // 成本中心间材料耗用分摊单中没有对应的字段，忽略
                iterator.remove();
                continue;
            }

            if (costCenterAllocFields.get(data.getKey()).getPropertyType() != data.getValue().getPropertyType()) {
                // 字段类型不一致，忽略
                iterator.remove();
            }
        }

        return matUseCollectFields;
    }

    /**
     * 设置分析单扩展字段
     *
     * @param targetBill    目标分析单
     * @param bill    分摊单
     * @param createTime    创建时间
     * @param extraFieldMap 单据除了主键和核算维度以外 cad_costcenteralloc 和 aca_matalloc都存在的字段
     */
    public static void setMatAllocBillInfo(DynamicObject targetBill,
                                           DynamicObject bill,
                                           Date createTime,
                                           Map<String, IDataEntityProperty> extraFieldMap) {
        // The source is an allocation bill row whose "seq" is its entry sequence, so "B1_3_N1"
        // with entry 2 becomes "B1_3_N1_2": one analysis bill per beneficiary entry.
        targetBill.set("billno", bill.get("billno") + "_" + bill.get("seq"));
        targetBill.set("creator", RequestContext.getOrCreate().getCurrUserId());
        targetBill.set("createtime", createTime);
        targetBill.set("modifier", RequestContext.getOrCreate().getCurrUserId());
        targetBill.set("modifytime", createTime);
        targetBill.set("billstatus", "A");
        targetBill.set("org", bill.get("org"));
        // 受益成本中心
        targetBill.set("costcenter", bill.get("benefcostcenter"));
        targetBill.set("profitcenter", bill.get("profitcenter"));
        targetBill.set("costaccount", bill.get("costaccount"));
        targetBill.set("currency", bill.get("currency"));
        targetBill.set("bizdate", bill.get("bizdate"));
        targetBill.set("period", bill.get("period"));
        targetBill.set("srcbiztype", bill.get("srcbiztype"));
        targetBill.set("appnum", bill.get("appnum"));
        // 产出产品
        targetBill.set("product", bill.get("material"));
        targetBill.set("productnum", bill.get("productnum"));
        targetBill.set("srcbilltype", bill.get("srcbilltype"));
        // Every analysis bill built here is marked as merged.
        targetBill.set("merge", true);

        // 材料
        targetBill.set("material", bill.get("material"));
        targetBill.set("baseunit", bill.get("baseunit"));
        targetBill.set("matversion", bill.get("matversion"));
        targetBill.set("auxpty", bill.get("auxpty"));
        targetBill.set("configuredcode", bill.get("configuredcode"));
        targetBill.set("tracknumber", bill.get("tracknumber"));
        targetBill.set("project", bill.get("project"));
        targetBill.set("wbs", bill.get("wbs"));
        targetBill.set("lotcoderule", bill.get("lotcoderule"));
        targetBill.set("subproductnum", bill.get("subproductnum"));
        targetBill.set("unit", bill.get("unit"));
        // 用量=分摊数量
        targetBill.set("useqty", bill.get("allocqty"));
        // 用额=分摊金额
        targetBill.set("useamount", bill.get("allocamount"));


        targetBill.set("productgroup", bill.get("productgroup"));
        // 是否返工入库
        targetBill.set("isreturnitem", bill.get("returnitem"));
        targetBill.set("allocdim", bill.get("allocdim"));
        targetBill.set("calckeycol", bill.get("calckeycol"));
        targetBill.set("keycolfield", bill.get("keycolfield"));
        targetBill.set("warehouse", bill.get("warehouse"));
        targetBill.set("location", bill.get("location"));

        // Extra fields are copied under their own keys; the allocation row must have been queried
        // through getMatUseAllocImportFields with the same map so that those keys exist.
        if (!CadEmptyUtils.isEmpty(extraFieldMap)) {
            for (Map.Entry<String, IDataEntityProperty> entry : extraFieldMap.entrySet()) {
                targetBill.set(entry.getKey(), bill.get(entry.getKey()));
            }
        }
    }

    /**
     * 获取已存在分摊单源单分录主键
     *
     * @param context 控制参数
     * @return DataSet
     */
    public static DataSet getCostCenterMatAllocBillDataSet(CalcCheckContext context) {
        // Returns one row per allocation bill source entry in the given scope. The aliases
        // ccbillno, cccostcenter and srcentryid keep these columns distinct from those of other
        // data sets they are combined with.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("appnum", "=", context.getAppNum());

        return QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.CostCenterAllocHelper.getCostCenterMatAllocBillDataSet",
                COST_CENTER_ALLOC, "billno ccbillno, costcenter cccostcenter, srcbillentryentity.srcbillentryid srcentryid",
                filter.toArray(), null);
    }

    /**
     * 获取未确认的分摊单
     *
     * @param context 控制参数
     * @return DataSet
     */
    public static DataSet getUnConfirmCostCenterMatAllocBillDataSet(CalcCheckContext context) {
        // Selects allocation bills in scope whose allocstatus is anything other than "2",
        // returning only bill number and cost center.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("appnum", "=", context.getAppNum());
        filter.and("allocstatus", "!=", "2");

        return QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.CostCenterAllocHelper.getUnConfirmCostCenterMatAllocBillDataSet",
                COST_CENTER_ALLOC, "billno, costcenter",
                filter.toArray(), null);
    }

    /**
     * 获取已确认的分摊单
     *
     * @param context 控制参数
     * @return DataSet
     */
    public static DataSet getConfirmCostCenterMatAllocBillDataSet(CalcCheckContext context) {
        // The constant column "1 AS count" gives each row a count of 1, so callers can sum rows
        // per group.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("appnum", "=", context.getAppNum());
        filter.and("allocstatus", "=", "2");
        // 受益成本中心的组织职能编码为4
        filter.and("entryentity.benefcostcenter.orgduty.number", "=", "4");

        return QueryServiceHelper.queryDataSet(
                "kd.macc.cad.common.helper.CostCenterAllocHelper.getUnConfirmCostCenterMatAllocBillDataSet",
                COST_CENTER_ALLOC, "billno, costcenter,"
                        + " entryentity.benefcostcenter AS benefcostcenter,"
                        + " 1 AS count",
                filter.toArray(), null);
    }

    /**
     * 获取未关联汇总配置的已存在分析单
     *
     * @param context 控制参数
     * @return DataSet
     */
    public static DataSet getExistsMatAllocBillFromCostCenterMatAlloc(CalcCheckContext context) {
        // Selects analysis bills with collconfig 0, again with a constant count column for
        // summing.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("appnum", "=", context.getAppNum());
        filter.and("collconfig", "=", 0L);

        return QueryServiceHelper.queryDataSet(
                "kd.macc.cad.common.helper.CostCenterAllocHelper.getExistsMatAllocBillFromCostCenterMatAlloc",
                ACA_MAT_USE_ALLOC, "billno, costcenter, 1 AS count",
                filter.toArray(), null);
    }

    /**
     * 共享分摊
     *
     * @param dyns  分析单据数据
     * @param param 成本核算参数
     * @param report 报告
     */
    public static void coAlloc(List<DynamicObject> dyns, CostCenterMatAllocParam param, AllocReport report) {
        // Check item "2" is registered before scanning, so the report lists it even when every
        // bill has a driver.
        AllocReportHelper.addCheckItem(report, "2", ResManager.loadKDString("物料未找到分配标准。", "CostCenterAllocHelper_0", "macc-cad-common", new Object[0]));
        // 待分配分析单
        List<Long> toAllocBills = new ArrayList<>();
        String costdriverMsg = ResManager.loadKDString("未匹配到分配标准，请检查。", "CostCenterAllocHelper_1", "macc-cad-common", new Object[0]);
        // 遍历单据数据, 获取动因
        dyns.forEach(t -> {
            // A bill whose driver ID CadEmptyUtils treats as empty is reported under item "2" with
            // its bill number and is left out of allocation.
            if (CadEmptyUtils.isEmpty(Long.valueOf(t.getLong("costdriver")))) {
                AllocReportHelper.addCheckDatail(report, "2", t.getLong("costcenter"),
                        t.getString("billno") + costdriverMsg);
            } else {
                toAllocBills.add(t.getLong("id"));
            }
        });
        // No bill with a driver means the remote service is not called at all.
        if (toAllocBills.isEmpty()) {
            return;
        }
        doAlloc(toAllocBills, param, report);
    }
    /**
     * 分配
     *
     * @param toAllocBills 待分配单据
     * @param param        参数
     * @param report        分配报告
     */
    public static void doAlloc(List<Long> toAllocBills, CostCenterMatAllocParam param, AllocReport report) {
        // The list-based overload passes no extra parameters to the service.
        doAlloc(toAllocBills, param.getOrgId(), param.getCostAccountId(), param.getPeriodId(), report, null);
    }

    /**
     * 分配
     *
     * @param toAllocBills 待分配单据
     * @param orgId        组织
     * @param costAccountId 核算体系
     * @param periodId     核算期间
     * @param report       分配报告
     * @param params       分配参数
     */
    public static void doAlloc(List<Long> toAllocBills, Long orgId, Long costAccountId, Long periodId, AllocReport report, Map<String, Object> params) {
        // 调用成本中心间材料分配服务
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("macc", "cad", "MatCostcenterAllocService",
                        "matCostcenterAlloc", new Object[] {orgId, costAccountId, periodId, toAllocBills, params});
        // 服务无返回结果
        if (result == null) {
            // When the service returns nothing, the method stops here, before check items "6", "3"
            // and "4" are added to the report.
            return;
        }
        // 错误信息
        List<Object[]> errorMsgs = (List<Object[]>) result.get("errorMsg");
        // 获取复合成本动因分配标准值
        AllocReportHelper.addCheckItem(report, "6",
                ResManager.loadKDString("获取复合成本动因分配标准值。", "CostCenterAllocHelper_2", "macc-cad-common", new Object[0]));
        // 未维护分配标准或未匹配到分配标准值
        AllocReportHelper.addCheckItem(report, "3",
                ResManager.loadKDString("未维护分配标准或未匹配到分配标准值。", "CostCenterAllocHelper_3", "macc-cad-common", new Object[0]));
        // 分配标准值合计值等于0
        AllocReportHelper.addCheckItem(report, "4",
                ResManager.loadKDString("分配标准值合计值等于0。", "CostCenterAllocHelper_4", "macc-cad-common", new Object[0]));
        // The three check items are added whether or not there are errors; details follow only
        // when the service returned error entries.
        if (CadEmptyUtils.isEmpty(errorMsgs)) {
            return;
        }
        // Each error entry is read as [item code String, cost center Long, message String]; for
        // example {"3", 101L, "text"} adds a detail under item "3" for cost center 101.
        for (Object[] errorMsg : errorMsgs) {
            AllocReportHelper.addCheckDatail(report,
                    (String) errorMsg[0], (Long) errorMsg[1], (String) errorMsg[2]);
        }
    }

    /**
     * 成本中心间材料耗用分配
     *
     * @param dynamicObject 动态对象
     * @return 执行结果
     */
    public static AllocResult matCostcenterAlloc(DynamicObject dynamicObject) {
        AllocResult result = new AllocResult();
        // IDs are read through base-data paths; the bill's own cost driver is passed to the
        // service keyed by the bill ID.
        Long orgId = dynamicObject.getLong("org.id"); // 组织id
        Long costaccountId = dynamicObject.getLong("costaccount.id"); // 核算体系id
        Long periodId = dynamicObject.getLong("period.id"); // 期间id
        Long id = dynamicObject.getLong("id"); // 主键id
        Long costdriverId = dynamicObject.getLong("costdriver.id"); // 成本动因id
        Map<Long, Long> costdriverMap = new HashMap<>();
        costdriverMap.put(id, costdriverId);
        String error = null;
        // A fresh report is created for this single-bill run and is saved in the finally block
        // whatever happens.
        AllocReport report =
                AllocReportHelper.initReport(orgId, costaccountId, periodId, 0L, "10", "aca");
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("costdriver", costdriverMap);
            // Besides the driver map, the service receives status "1" in its parameter map.
            params.put("status", "1");
            // Runs the same service call as batch allocation, but for this one bill only.
            doAlloc(Collections.singletonList(id), orgId, costaccountId, periodId, report, params);
        } catch (Exception ex) {
            logger.error("分配出现异常", ex);
            // The exception message is kept so the finally block can add it to the report. The
            // finally block runs before the early return and fills in the same result object, so
            // the caller still sees the flags.
            error = ex.getMessage();
            return result;
        } finally {
            if (!CadEmptyUtils.isEmpty(error)) {
                AllocReportHelper.addCheckDatail(report, null, 0L, error);
            }
            AllocReportHelper.saveReport(report);
            // Success means the saved report's status is "1"; any other status marks the result as
            // containing errors.
            result.setReportContainError(!"1".equals(report.getStatus()));
            result.setSuccess("1".equals(report.getStatus()));
        }
        return result;
    }

    /**
     * 根据核算体系获取不发生的业务类型id
     *
     * @param costAccountId 核算体系id
     * @return 业务类型id集合
     */
    public static Set<Long> getNegateBizTypeIdSetByCostAccount(Long costAccountId) {
        // An immutable empty set is returned when there is no cost account or no parameter rows,
        // so callers must not add to it.
        Set<Long> bizTypeIdSet = Collections.emptySet();

        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return bizTypeIdSet;
        }

        // Reads the multi-select base data negatebiztype from the system parameters of this cost
        // account, one row per selected business type.
        DynamicObjectCollection bizTypeIdCollection =
                QueryServiceHelper.query("cad_sysparam", "negatebiztype.fbasedataid", new QFilter(
                        "costaccount", "=", costAccountId).toArray());

        if (!CadEmptyUtils.isEmpty(bizTypeIdCollection)) {
            bizTypeIdSet = new HashSet<>(bizTypeIdCollection.size());
            for (DynamicObject dynamicObject : bizTypeIdCollection) {
                bizTypeIdSet.add(dynamicObject.getLong("negatebiztype.fbasedataid"));
            }
        }

        return bizTypeIdSet;
    }

    /**
     * 根据核算体系获取不发生的业务类型编号
     *
     * @param costAccountId 核算体系Id
     * @return 业务类型编号
     */
    public static Set<String> getNegateBizTypeNumberSetByCostAccount(Long costAccountId) {
        Set<String> bizTypeNumberSet = Collections.emptySet();

        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return bizTypeNumberSet;
        }

        // Resolves the IDs first, then turns them into business type numbers through bd_biztype.
        Set<Long> bizTypeIdSet = getNegateBizTypeIdSetByCostAccount(costAccountId);

        if (CadEmptyUtils.isEmpty(bizTypeIdSet)) {
            return bizTypeNumberSet;
        }

        DynamicObjectCollection bizTypeCollection =
                QueryServiceHelper.query("bd_biztype", "number", new QFilter("id", "in",
                        bizTypeIdSet).toArray());

        if (!CadEmptyUtils.isEmpty(bizTypeCollection)) {
            bizTypeNumberSet = new HashSet<>(bizTypeIdSet.size());
            for (DynamicObject dynamicObject : bizTypeCollection) {
                bizTypeNumberSet.add(dynamicObject.getString("number"));
            }
        }

        return bizTypeNumberSet;
    }

    /**
     * 根据核算体系获取不发生的业务类型编号,返回字符拼接形式
     *
     * @param costAccountId 核算体系Id
     * @return 业务类型编号
     */
    public static String getNegateBizTypeNumberByCostAccount(Long costAccountId) {
        // Returns null when there are no numbers. Otherwise each number is quoted and joined, so
        // {"A1", "B2"} gives "('A1','B2')" in set iteration order.
        Set<String> bizTypeNumberSet = getNegateBizTypeNumberSetByCostAccount(costAccountId);

        if (CadEmptyUtils.isEmpty(bizTypeNumberSet)) {
            return null;
        }

        StringBuilder bizType = new StringBuilder();
        bizType.append("(");
        for (String type : bizTypeNumberSet) {
            bizType.append("'");
            bizType.append(type);
            bizType.append("',");
        }
        // Removes the comma left after the last quoted number before closing the parenthesis.
        bizType.deleteCharAt(bizType.length() - 1);
        bizType.append(")");

        return bizType.toString();
    }
}
