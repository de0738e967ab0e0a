/*
 * Copies manufacturing process routes (pdm_route) of production organizations into cost-domain
 * routes (cad_router) for one accounting organization, following a sync rule saved per user.
 * syncRoute resolves the production orgs and reads the rule. It builds route filters with
 * getQFiltersBySyncRule, optionally narrows them by materials from getMaterialIds, and collects
 * candidate ids with getRouteIds. getToSyncIds then drops routes already current against
 * getCadRoute. The rest are mapped in batches by syncPdmProcessRoute and fillBaseInfo and stored
 * through the "save" operation, with ProgressHelper updated at each stage and reset in the finally
 * block.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.EntityUtil;

/**
 * 同步制造工艺路线
 */
public class CostRouterImportHelper {
    private final static Log logger = LogFactory.getLog(CostRouterImportHelper.class);

    // 列表初始容量
    private static final int LIST_INITIAL_CAPACITY = 10;

    /**
     * 同步工艺路线
     *
     * @param useOrgId   核算组织
     * @param manuOrgIds 生产组织
     * @param progressId 进度标识
     * @return 同步结果
     */
    public static Map<String, String> syncRoute(Long useOrgId, List<Long> manuOrgIds, String progressId) {
        logger.info("自动执行-同步制造工艺路线开始。核算组织：{}", useOrgId);
        // The result map carries string values under the keys status, qty, tip and msg; callers
        // read the outcome from these keys rather than from an exception.
        Map<String, String> resultMsgMap = new HashMap<>(16);
        try {
            // A missing accounting org returns an empty map with no status or qty key, and no
            // progress stage is shown; the finally block still resets the progress bar.
            if (CadEmptyUtils.isEmpty(useOrgId)) {
                return resultMsgMap;
            }
            // 1.数据预处理
            ProgressHelper.refreshProgress(ResManager.loadKDString("数据预处理", "CostRouterImportHelper_4", "macc-cad-common"), 1, 4, Boolean.FALSE, progressId);

            // Status defaults to success and qty to 0, so every later early return (no orgs, no
            // rule, nothing to sync) reports success plus a tip rather than a failure.
            resultMsgMap.put("status", "success");
            resultMsgMap.put("qty", "0");
            // 当前核算组织委托方生产组织
            List<Long> orgList = new ArrayList<>(LIST_INITIAL_CAPACITY);
            // When the caller passes no production orgs, they are derived from the org business
            // relation from view type "10" to "04" in the "toorg" direction, including the
            // accounting org itself.
            if (CadEmptyUtils.isEmpty(manuOrgIds)) {
                OrgRelationParam param = new OrgRelationParam();
                param.setFromViewType("10");
                param.setToViewType("04");
                param.setOrgId(useOrgId);
                param.setDirectViewType("toorg");
                param.setIncludeSelf(true);
                orgList.addAll(OrgUnitServiceHelper.getBizRelationOrgIds(param));
            } else {
                orgList.addAll(manuOrgIds);
            }
            logger.info("同步制造工艺路线，获取的生产组织：{}", SerializationUtils.toJsonString(orgList));
            // 未找到生产组织时直接返回提示
            if (CollectionUtils.isEmpty(orgList)) {
                logger.info("当前核算组织未找到委托方生产组织，需要从系统云-基础服务-管控策略-业务单元间协作维护委托受托关系。");
                String tip = ResManager.loadKDString("当前核算组织未找到委托方生产组织，需要从“系统云>基础服务>管控策略>业务单元间协作”维护委托受托关系。", "CostRouterImportHelper_0", "macc-cad-common");
                resultMsgMap.put("tip", tip);
                return resultMsgMap;
            }

            // 查询同步制造工艺路线规则
            Long user = Long.valueOf(RequestContext.get().getUserId());
            // The rule is looked up for the current user with savetype "B"; without such a record
            // nothing is queried and only a tip is returned.
            QFilter userFilter = new QFilter("user", "=", user);
            QFilter saveTypeFilter = new QFilter("savetype", "=", "B");
            DynamicObject syncRuleMS = QueryServiceHelper.queryOne("cad_syncrulesave", "isincrementsync,islatestaudittime,ismainprocroute,processtype,matfilter_tag", new QFilter[] { userFilter, saveTypeFilter });
            if (syncRuleMS == null) {
                logger.info("未设置同步制造工艺路线规则，请点击按钮：更多-同步制造工艺路线规则来设置。");
                String tip = ResManager.loadKDString("未设置同步制造工艺路线规则，请先在“更多>同步制造工艺路线规则”中设置后再进行同步。", "CostRouterImportHelper_1", "macc-cad-common");
                resultMsgMap.put("tip", tip);
                return resultMsgMap;
            }
            Boolean isLatestAuditTime = syncRuleMS.getBoolean("islatestaudittime");
            Boolean isIncrementSync = syncRuleMS.getBoolean("isincrementsync");
            // 构建查询制造工艺路线的过滤条件
            List<QFilter> qFilters = getQFiltersBySyncRule(orgList, syncRuleMS);
            /******************* 遍历物料过滤条件，分批查询 ********************/
            List<Long> materialIds = new ArrayList<>(LIST_INITIAL_CAPACITY);
            // matfilter_tag holds a serialized FilterCondition; when it is blank, or matches no
            // material, materialIds stays empty and the else branch queries routes with no
            // material condition.
            String matFilterStr = syncRuleMS.getString("matfilter_tag");
            if (!CadEmptyUtils.isEmpty(matFilterStr)) {
                materialIds = getMaterialIds(SerializationUtils.fromJsonString(matFilterStr, FilterCondition.class));
            }
            // 获取制造工艺路线
            List<Long> routeIds = new ArrayList<>(LIST_INITIAL_CAPACITY);
            // 按物料过滤条件分批查询
            if (!CadEmptyUtils.isEmpty(materialIds)) {
                // ids分批次
                for (List<Long> materials : Lists.partition(materialIds, 100000)) {
                    // Each batch of up to 100000 ids is appended to the shared filter list,
                    // queried, and removed again; without the remove, the next batch would be
                    // ANDed with the previous one and match nothing.
                    QFilter matFilter = new QFilter("material.masterid", "in", materials);
                    qFilters.add(matFilter);
                    routeIds.addAll(getRouteIds(qFilters, isLatestAuditTime));
                    qFilters.remove(matFilter);
                }
                materialIds.clear();
            } else {
                // 无物料过滤条件，查询所有
                routeIds = getRouteIds(qFilters, isLatestAuditTime);
            }
            /****************** 根据物料过滤条件，分批查询完毕 ********************/
            logger.info("自动执行-同步制造工艺路线，符合规则的制造工艺路线个数：{}", routeIds.size());
            // No route matched the rule filters, so nothing is loaded or saved.
            if (CadEmptyUtils.isEmpty(routeIds)) {
                logger.info("没有需要同步的制造工艺路线。");
                String tip = ResManager.loadKDString("没有需要同步的制造工艺路线。", "CostRouterImportHelper_9", "macc-cad-common");
                resultMsgMap.put("tip", tip);
                return resultMsgMap;
            }
            // 2.获取需要同步的制造工艺路线
            ProgressHelper.refreshProgress(ResManager.loadKDString("获取需要同步的制造工艺路线", "CostRouterImportHelper_5", "macc-cad-common"), 2, 4, Boolean.FALSE, progressId);
            // 已同步的成本域制造工艺路线
            Map<String, Date> existCadRoute = getCadRoute(manuOrgIds);
            // 需要同步的制造工艺路线Ids
            Set<Long> needSyncRouteIds = new HashSet<>(LIST_INITIAL_CAPACITY);
            // 分批过滤需要同步的工艺路线
            Lists.partition(routeIds, 10000).forEach(routeList -> {
                // Routes are loaded in chunks of 10000 ids with only id, number and audittime, the
                // fields getToSyncIds needs; collecting into a Set merges ids found by several
                // material batches.
                QFilter filter = new QFilter("id", "in", routeList);
                DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", "id,number,audittime", new QFilter[] { filter });
                needSyncRouteIds.addAll(getToSyncIds(routes, existCadRoute, isIncrementSync));
            });
            logger.info("需要同步的制造工艺路线个数：{}", needSyncRouteIds.size());
            // Every candidate is already current, so the save loop is skipped.
            if (CadEmptyUtils.isEmpty(needSyncRouteIds)) {
                String tip = ResManager.loadKDString("已经同步到最新了。", "CostRouterImportHelper_2", "macc-cad-common");
                resultMsgMap.put("tip", tip);
                return resultMsgMap;
            }
            // 3.分批同步制造工艺路线
            int index = 1;
            OperationResult msgResult = null;
            List<Object> successPkIds = new ArrayList<>(200);
            // Batch size comes from the background parameter syncRouteBatchSize, defaulting to
            // 5000 routes per save call.
            int syncRouteBatchSize = CadBgParamUtils.getCadParamForInt("syncRouteBatchSize", 5000);
            // The set is copied into a list so it can be partitioned; batch contents follow the
            // set's iteration order.
            for (List<Long> routeIdSubList : Lists.partition(new ArrayList<>(needSyncRouteIds), syncRouteBatchSize)) {
                ProgressHelper.refreshProgress(String.format(ResManager.loadKDString("第%s批制造工艺路线正在同步", "CostRouterImportHelper_6", "macc-cad-common"), index), 1, 0, Boolean.TRUE, progressId);
                List<DynamicObject> res = syncPdmProcessRoute(routeIdSubList, useOrgId);
                // Each batch is saved separately, so a failing batch does not stop the later ones.
                OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_router", res.toArray(new DynamicObject[0]), OperateOption.create());
                // 成功数据
                if (!CadEmptyUtils.isEmpty(operateResult.getSuccessPkIds())) {
                    // Successful ids accumulate across batches; their count becomes qty and the
                    // figure in the completion tip.
                    successPkIds.addAll(operateResult.getSuccessPkIds());
                }
                // 失败信息
                if (!operateResult.isSuccess()) {
                    // The first failed result is kept and later failures are merged into it, so
                    // the final msg holds errors from every failed batch.
                    if (msgResult == null) {
                        msgResult = operateResult;
                    } else {
                        msgResult.mergeOperateResult(operateResult);
                    }
                }
                index++;
            }
            // 4.同步结果
            if (msgResult != null) {
                // When any batch failed, the merged OperationResult is serialized into msg and no
                // tip is set; status stays success in this case.
                resultMsgMap.put("msg", SerializationUtils.toJsonString(msgResult));
            } else {
                logger.info("同步完成，已成功同步%s条数据。");
                String tip = String.format(ResManager.loadKDString("同步完成，已成功同步%s条数据。", "CostRouterImportHelper_3", "macc-cad-common"), successPkIds.size());
                resultMsgMap.put("tip", tip);
            }
            // qty is overwritten with the real success count on both branches.
            resultMsgMap.put("qty", String.valueOf(successPkIds.size()));
        } catch (Exception ex) {
            logger.error("同步制造工艺路线报错。", ex);
            String tip = String.format(ResManager.loadKDString("同步制造工艺路线报错：%s", "CostRouterImportHelper_7", "macc-cad-common"), ex.toString());
            // Any exception marks the run as failed with the exception text in the tip; qty keeps
            // its earlier value, and the finally block still resets progress.
            resultMsgMap.put("status", "fail");
            resultMsgMap.put("tip", tip);
            return resultMsgMap;
        } finally {
            // 进度条结束
            ProgressHelper.refreshProgress(ResManager.loadKDString("", "CostRouterImportHelper_8", "macc-cad-common"), -1, 0, Boolean.FALSE, progressId);
        }
        return resultMsgMap;
    }

    /**
     * 查询制造工艺路线
     *
     * @param qFilters           过滤条件
     * @param isLatestAuditTime  是否只取最近审核时间的
     * @return 制造工艺路线ids
     */
    private static List<Long> getRouteIds(List<QFilter> qFilters, Boolean isLatestAuditTime) {
        // Returns route ids matching all filters, optionally reduced to one route per dimension
        // key.
        List<Long> routeIds = new ArrayList<>(LIST_INITIAL_CAPACITY);
        // 只取最近审核时间的
        if (isLatestAuditTime) {
            // Rows come sorted by audittime descending, so the first row seen for a key is the
            // most recently audited one.
            DataSet results = QueryServiceHelper.queryDataSet("getRouteIds#1", "pdm_route", "id,material,auxproperty,materialgroup,processtype,group,createorg,audittime", qFilters.toArray(new QFilter[0]), "audittime DESC");
            List<String> existMatKey = new ArrayList<>(LIST_INITIAL_CAPACITY);
            while (results.hasNext()) {
                Row row = results.next();
                if (row == null) {
                    continue;
                }
                Long createOrg = row.getLong("createorg");
                Long material = row.getLong("material");
                Long auxproperty = row.getLong("auxproperty");
                Long materialGroup = row.getLong("materialgroup");
                Long group = row.getLong("group");
                String processType = row.getString("processtype");
                // The key joins createorg, material, auxproperty, materialgroup, group and
                // processtype with "@"; null values become the text "null", so two nulls count as
                // equal.
                String key = createOrg + "@" + material + "@" + auxproperty + "@" + materialGroup + "@" + group + "@" + processType;
                // Example: two routes with the same key audited at T1 and later T2; the T2 row
                // arrives first and is kept, the T1 row is skipped.
                if (existMatKey.contains(key)) {
                    continue;
                }
                routeIds.add(row.getLong("id"));
                existMatKey.add(key);
            }
        } else {
            // Without the latest-audit option every matching id is returned, unordered.
            DataSet results = QueryServiceHelper.queryDataSet("getRouteIds#2", "pdm_route", "id", qFilters.toArray(new QFilter[0]), null);
            while (results.hasNext()) {
                Row row = results.next();
                if (row == null) {
                    continue;
                }
                routeIds.add(row.getLong("id"));
            }
        }
        return routeIds;
    }

    /**
     * 制造工艺路线映射为成本域制造工艺路线
     *
     * @param routeIds  制造工艺路线ids
     * @param createOrg 记账组织
     * @return 成本域制造工艺路线
     */
    private static List<DynamicObject> syncPdmProcessRoute(List<Long> routeIds, Long createOrg) {
        // Builds unsaved cad_router objects from full pdm_route records; the caller saves them.
        List<DynamicObject> cadrouters = new ArrayList<>(LIST_INITIAL_CAPACITY);
        DynamicObject[] processroutes = BusinessDataServiceHelper.load(routeIds.toArray(), EntityMetadataCache.getDataEntityType("pdm_route"));
        // If none of the ids load, an empty list is returned and the batch saves nothing.
        if (CadEmptyUtils.isEmpty(processroutes)) {
            return cadrouters;
        }
        // 查询启用辅助属性的物料
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 是否启用辅助属性
        QFilter auxptFilter = new QFilter("isuseauxpty", "=", true);
        // Loads master ids of audited, enabled materials that use auxiliary properties;
        // fillBaseInfo checks material.masterid against this set. The query runs once per batch.
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid as masterId", new QFilter[] { statusFilter, enableFilter, auxptFilter });
        // 启用辅助属性的物料
        Set<Long> matWithAuxpt = new HashSet<>(LIST_INITIAL_CAPACITY);
        for (DynamicObject material : materials) {
            matWithAuxpt.add(material.getLong("masterId"));
        }
        logger.info("同步制造制造工艺路线-查找启用辅助属性的物料，个数{}", matWithAuxpt.size());
        for (DynamicObject processroute : processroutes) {
            DynamicObject cadrouter = BusinessDataServiceHelper.newDynamicObject("cad_router");
            // All source properties except id are copied first, and fillBaseInfo then overrides
            // the fields that differ for a cost route.
            EntityUtil.copyPropertiesWithOutId(cadrouter, processroute);
            // 填充基本信息
            fillBaseInfo(createOrg, cadrouter, processroute, matWithAuxpt);
            // 获取分录集合
            DynamicObjectCollection processentry = processroute.getDynamicObjectCollection("processentry");
            // Entries are matched by index i and j, which assumes the copied entries line up
            // one-to-one with the source entries.
            DynamicObjectCollection cadroutprocessentry = cadrouter.getDynamicObjectCollection("processentry");
            if (processentry != null && processentry.size() > 0) {
                for (int i = 0; i < processentry.size(); i++) {
                    // 遍历分录集合
                    DynamicObjectCollection actentryentity = processentry.get(i).getDynamicObjectCollection("actentryentity");
                    DynamicObjectCollection cadroutentity = cadroutprocessentry.get(i).getDynamicObjectCollection("actentryentity");
                    if (actentryentity == null || actentryentity.size() < 1) {
                        continue;
                    }
                    for (int j = 0; j < actentryentity.size(); j++) {
                        // processstage is taken from each activity entry's referenced activity;
                        // entries without an activity keep the copied value.
                        DynamicObject activity = actentryentity.get(j).getDynamicObject("activity");
                        if (activity != null) {
                            cadroutentity.get(j).set("processstage", activity.get("processstage"));
                        }
                    }
                }
            }
            cadrouters.add(cadrouter);
        }
        return cadrouters;
    }

    /**
     * 获取需要同步的制造工艺路线ID
     *
     * @param routes          制造工艺路线
     * @param existCadRoute   已同步的编码及同步时间
     * @param isIncrementSync 是否增量同步
     * @return List<Long>
     */
    private static List<Long> getToSyncIds(DynamicObject[] routes, Map<String, Date> existCadRoute, Boolean isIncrementSync) {
        // Decides per route whether it needs syncing, using route numbers as the link to existing
        // cad_router records.
        List<Long> ids = new ArrayList<>(LIST_INITIAL_CAPACITY);
        if (CadEmptyUtils.isEmpty(routes)) {
            return ids;
        }
        // 已经同步的成本域制造工艺路线编码集合
        Set<String> existNumbers = existCadRoute.keySet();
        // 增量同步
        if (isIncrementSync) {
            // Incremental mode only adds numbers never synced before; changed routes that were
            // already synced are left alone.
            for (DynamicObject route : routes) {
                String number = route.getString("number");
                // 不存在的要同步
                if (!existNumbers.contains(number)) {
                    ids.add(route.getLong("id"));
                }
            }
        }
        // 全同步
        else {
            // Full mode also resyncs when the route's audittime differs from the stored synctime,
            // which fillBaseInfo sets from that same audittime.
            for (DynamicObject route : routes) {
                String number = route.getString("number");
                // 未同步的直接同步
                if (!existNumbers.contains(number)) {
                    ids.add(route.getLong("id"));
                } else {
                    // 已经同步的，比较同步时间和制造工艺路线审核时间是否相同
                    Date auditTime = route.getDate("audittime");
                    Date syncTime = existCadRoute.get(number);
                    // 审核时间不同的，重新同步
                    if (auditTime != null && !auditTime.equals(syncTime)) {
                        ids.add(route.getLong("id"));
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 获取已同步的
     *
     * @param manuOrgs 生产组织
     * @return 编码及同步时间
     */
    private static Map<String, Date> getCadRoute(List<Long> manuOrgs) {
        // Maps each cad_router number to its latest synctime.
        Map<String, Date> map = new HashMap<>(16);
        // An empty filter array queries all cad_router records.
        QFilter[] qFilters = new QFilter[0];
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            // 生产组织
            qFilters = new QFilter[] { new QFilter("manuorg", "in", manuOrgs) };
        }
        // Sorting by synctime descending means the first row per number holds the latest time, so
        // later rows are ignored.
        DynamicObjectCollection results = QueryServiceHelper.query("cad_router", "number,synctime", qFilters, "synctime DESC");
        for (DynamicObject result : results) {
            String number = result.getString("number");
            // 取同步时间最大的
            if (!map.containsKey(number)) {
                map.put(number, result.getDate("synctime"));
            }
        }
        return map;
    }

    /**
     * 填充部分属性
     *
     * @param createOrg       记账组织
     * @param cadrouter       成本域制造工艺路线
     * @param processRoute    制造工艺路线
     * @param matWithAuxpt    启用辅助属性的物料
     */
    private static void fillBaseInfo(Long createOrg, DynamicObject cadrouter, DynamicObject processRoute, Set<Long> matWithAuxpt) {
        // New cost routes start audited (status C), with the current user as creator and auditor;
        // the auxiliary-property check below can demote them to draft.
        cadrouter.set("status", "C");
        cadrouter.set("creator", RequestContext.getOrCreate().getUserId());
        cadrouter.set("creator_id", RequestContext.getOrCreate().getUserId());
        cadrouter.set("srccreateorg", null);
        cadrouter.set("createtime", new Date());
        cadrouter.set("auditor", RequestContext.getOrCreate().getUserId());
        cadrouter.set("auditor_id", RequestContext.getOrCreate().getUserId());
        cadrouter.set("audittime", new Date());
        // 同步时间记录源工艺路线的审核时间
        cadrouter.set("synctime", processRoute.getDate("audittime"));
        cadrouter.set("sourceid", processRoute.getLong("id"));
        // 同步时间戳
        if (processRoute.getDate("audittime") != null) {
            // synctimestamp is the audittime in epoch milliseconds and is only set when audittime
            // exists.
            cadrouter.set("synctimestamp", processRoute.getDate("audittime").getTime());
        }
        DynamicObject bomversion = processRoute.getDynamicObject("bomversion");
        // 按BOM版本编码取成本BOM
        if (bomversion != null) {
            String number = bomversion.getString("number");
            // Among cost BOMs whose number equals the route's BOM version number, the one with the
            // greatest non-null synctime is chosen.
            DynamicObject[] costbomData = BusinessDataServiceHelper.load("cad_costbom", "id,synctime", new QFilter[] { new QFilter("number", "=", number) });
            // 取同步时间最大的那个结构
            DynamicObject recentId = null;
            Date recentDate = null;
            // Example: synctimes T1, null, T3 select the T3 record; if none has a synctime,
            // bomversion is set to null.
            for (DynamicObject costbomDatum : costbomData) {
                Date synctime = costbomDatum.getDate("synctime");
                if (synctime != null) {
                    if (recentDate == null) {
                        recentDate = synctime;
                        recentId = costbomDatum;
                    } else if (recentDate.compareTo(synctime) < 0) {
                        recentDate = synctime;
                        recentId = costbomDatum;
                    }
                }
            }
            cadrouter.set("bomversion", recentId);
        }
        // The control strategy is resolved for cad_router under the accounting org.
        cadrouter.set("ctrlstrategy", BaseDataServiceHelper.getBdCtrlStrgy("cad_router", String.valueOf(createOrg)));
        // An org object holding only the id is enough to reference the accounting org as
        // createorg.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", createOrg);
        // 记账组织
        cadrouter.set("createorg", org);
        // manuorg keeps the route's production org, the field getCadRoute filters on.
        cadrouter.set("manuorg", processRoute.get("createorg"));
        if (cadrouter.getDynamicObject("material") != null) {
            Object materialId = cadrouter.getDynamicObject("material").getPkValue();
            // The full material is loaded so that masterid is available for the checks below.
            DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId, EntityMetadataCache.getDataEntityType("bd_material"));
            cadrouter.set("material", material);
            // 物料启用辅助属性但工艺路线未指定辅助属性时，不自动审核
            if (matWithAuxpt.contains(material.getLong("masterid")) &&
                    (processRoute.getDynamicObject("auxproperty") == null || processRoute.getDynamicObject("auxproperty").getLong("id") == 0L)) {
                // 暂存状态
                cadrouter.set("status", "A");
                // 审核人
                cadrouter.set("auditor", 0L);
                cadrouter.set("auditor_id", 0L);
                // 审核时间
                cadrouter.set("audittime", null);
            }
            // auxproperty is recomputed from the material and the current value before it feeds
            // the calculation key; routes without a material get no keycol.
            cadrouter.set("auxproperty", CalcDimenHelper.getAffectAuxpty(cadrouter.get("material"), cadrouter.get("auxproperty")));
            Map<String, Object> keycolMap = new HashMap<>(16);
            // keycol is computed from the material master id and the resulting auxproperty.
            keycolMap.put("material", cadrouter.get("material.masterid"));
            keycolMap.put("auxproperty", cadrouter.get("auxproperty"));
            // 计算维度键
            cadrouter.set("keycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol());
        }
    }

    /**
     * 构建同步过滤规则
     *
     * @param productOrgs 生产组织
     * @param syncRuleMS  同步规则
     */
    private static List<QFilter> getQFiltersBySyncRule(List<Long> productOrgs, DynamicObject syncRuleMS) {
        // 是否同步主工艺路线
        Boolean isMainProcRoute = syncRuleMS.getBoolean("ismainprocroute");
        // 工艺类型
        String processType = syncRuleMS.getString("processtype");
        // The list is returned mutable because syncRoute temporarily adds and removes material
        // filters on it.
        List<QFilter> qFilters = new ArrayList<>(LIST_INITIAL_CAPACITY);
        // Routes must belong to the production orgs, match the rule's process type and main-route
        // flag, and be audited and enabled; a false flag selects only non-main routes.
        qFilters.add(new QFilter("createorg", "in", productOrgs));
        qFilters.add(new QFilter("processtype", "=", processType));
        qFilters.add(new QFilter("ismainprocess", "=", isMainProcRoute));
        qFilters.add(new QFilter("status", "=", 'C'));
        qFilters.add(new QFilter("enable", "=", '1'));
        // 工艺类型为A时，排除配置属性为2的物料
        if ("A".equals(processType)) {
            // Only process type "A" adds this material condition.
            QFilter matTypeFilter = new QFilter("material.configproperties", "!=", "2");
            qFilters.add(matTypeFilter);
        }
        return qFilters;
    }

    /**
     * 根据过滤条件查询物料
     *
     * @param filterCondition 物料过滤条件
     * @return List<Long>
     */
    private static List<Long> getMaterialIds(FilterCondition filterCondition) {
        // A null condition yields an empty list, which syncRoute treats as no material
        // restriction.
        List<Long> materialList = new ArrayList<>(LIST_INITIAL_CAPACITY);
        if (filterCondition == null) {
            return materialList;
        }
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType("bd_material");
        // The saved condition is turned into a QFilter against bd_material metadata; buildFilter
        // runs before getQFilter reads the result.
        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        // 构建过滤条件
        filterBuilder.buildFilter();
        QFilter matFilter = filterBuilder.getQFilter();
        if (matFilter != null) {
            // distinct removes duplicate ids; if no QFilter was produced, the list stays empty.
            DataSet matDataSet = QueryServiceHelper.queryDataSet("getMaterialIds", "bd_material", "id", new QFilter[] { matFilter }, null).distinct();
            while (matDataSet.hasNext()) {
                Row row = matDataSet.next();
                materialList.add(row.getLong("id"));
            }
        }
        return materialList;
    }
}
