/*
 * Reads per-cost-account parameters from cad_sysparam and builds the process-level quantity
 * picture that process costing or cost-center allocation works on. The parameter methods return
 * account-level or org-level flags, where several cost accounts of one org combine with OR.
 * getProcessInfoMap joins cost objects to their process structures through the production order
 * entry, folds related processes under their main process and sorts the result.
 * getProcessInfoMapAddQty then fills each process with resource-use, opening, adjustment and
 * actual-output quantities, optionally merging runs of one cost center, and ends with
 * setProcessStartQty followed by calcProcessQty. ProcessStructInfo objects are mutated in place
 * throughout, so step order matters.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工序成本帮助类
 */
public class ProcessCostHelper {

    /**
     * Used only to record conversion errors while applying opening rows and fact rows that match
     * no process.
     */
    private static final Log logger = LogFactory.getLog(ProcessCostHelper.class);

    /**
     * 获取成本核算账簿的工序成本计算设置
     */
    public static ProcessCostModeEnum getProcessCostType(Long costaccountId) {
        // An empty account id and a missing parameter row both mean no process costing.
        if(CadEmptyUtils.isEmpty(costaccountId)){
            return ProcessCostModeEnum.none;
        }
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "processcost,prodalloc",
                new QFilter[]{filter});
        if(sysParam == null){
            return ProcessCostModeEnum.none;
        }
        // processcost is checked first, so an account with both flags set counts as process mode
        // rather than costcenter mode.
        if(sysParam.getBoolean("processcost")){
            return ProcessCostModeEnum.process;
        }
        if(sysParam.getBoolean("prodalloc")){
            return ProcessCostModeEnum.costcenter;
        }
        return ProcessCostModeEnum.none;
    }
    /**
     * 是否启用工序成本计算或者是生产成本分摊
     */
    public static boolean processCostCalc(Long costAccountId) {
        // True for either of the two enabled modes; only a missing id, a missing row or both flags
        // off gives false.
        ProcessCostModeEnum processCostType = getProcessCostType(costAccountId);
        if(ProcessCostModeEnum.process.equals(processCostType) || ProcessCostModeEnum.costcenter.equals(processCostType)){
            return true;
        }
        return false;
    }

    /**
     * 是否启用工序成本计算
     */
    public static Boolean isEnableProcessCost(Long costAccountId) {
        // Unlike processCostCalc, only the processcost flag counts here; an account that only has
        // prodalloc set returns false.
        if(CadEmptyUtils.isEmpty(costAccountId)){
            return false;
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "processcost", new QFilter[]{filter});
        if(sysParam == null){
            return false;
        }
        return sysParam.getBoolean("processcost");
    }

    /**
     * 通过核算组织获取核算体系是否启用了工序成本计算
     * @param orgId 核算组织id
     * @param appId appId
     * @return true 是
     */
    public static boolean isOrgEnableProcessCost(Long orgId, String appId){
        // 先获取所有成本核算账簿
        List<Long> costAccounts = CostAccountHelper.getCostAccounts(Collections.singletonList(orgId), false,
                appId);
        // All cost accounts of the org for this app are checked; an account with no parameter row
        // simply adds nothing.
        QFilter filter = new QFilter("costaccount", "in", costAccounts);
        DynamicObjectCollection sysParamDc = QueryServiceHelper
                .query("cad_sysparam", "processcost", new QFilter[] {filter});
        // 只要一个启用了，那么就启用了
        for(DynamicObject sysParam : sysParamDc){
            // One account with processcost on is enough to return true for the whole org.
            if(sysParam.getBoolean("processcost")){
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前完工数量计产方式，未设置时默认A
     */
    public static String getProcessCurrQtyWay(Long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        DynamicObject sysParam =  QueryServiceHelper.queryOne("cad_sysparam", "acqplanquantity", new QFilter[]{filter});
        // "A" is the default way; calcProcessQty treats anything other than "B" the same as "A"
        // when setting the current input of later processes.
        if(sysParam == null){
            return "A";
        }
        // A row whose value is blank also falls back to "A".
        if(CadEmptyUtils.isEmpty(sysParam.getString("acqplanquantity"))){
            return "A";
        }
        return sysParam.getString("acqplanquantity");
    }

    /**
     * 成本类型下，每个组织的启用的参数，是OR关系<br/>
     * 同一组织下只要一个核算账簿开启了参数，该组织就开启了参数
     */
    public static Map<Long, Map<String, Boolean>> getStdCalcParamMap(Long costType, String appNum) {
        // Only cost accounts belonging to the cost type feed the per-org flags.
        Set<Long> costAccountIds = CostTypeHelper.getCostAccountIds(costType, appNum);
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_sysparam",
                "org,stdcalcbyroute,relatmatbygroup,itembysubelement",
                new QFilter[]{filter});
        Map<Long, Map<String,Boolean>> stdCalcParamMap = new HashMap<>(16);
        for(DynamicObject dynamicObject : dynamicObjects){
            long org = dynamicObject.getLong("org");
            // A later account of an org can only turn a flag on, never off. Example: rows false
            // then true for stdcalcbyroute give true, and true then false also give true.
            if(stdCalcParamMap.containsKey(org)){
                Map<String,Boolean> params = stdCalcParamMap.get(org);
                if(params.get("stdcalcbyroute") == null || !params.get("stdcalcbyroute")){
                    params.put("stdcalcbyroute", dynamicObject.getBoolean("stdcalcbyroute"));
                }
                if(params.get("relatmatbygroup") == null || !params.get("relatmatbygroup")){
                    params.put("relatmatbygroup", dynamicObject.getBoolean("relatmatbygroup"));
                }
                if(params.get("itembysubelement") == null || !params.get("itembysubelement")){
                    params.put("itembysubelement", dynamicObject.getBoolean("itembysubelement"));
                }
            } else {
                // The first row seen for an org seeds all three flags, which later rows of that
                // org may only raise.
                Map<String,Boolean> params = new HashMap<>(16);
                params.put("stdcalcbyroute", dynamicObject.getBoolean("stdcalcbyroute"));
                params.put("relatmatbygroup", dynamicObject.getBoolean("relatmatbygroup"));
                params.put("itembysubelement", dynamicObject.getBoolean("itembysubelement"));
                stdCalcParamMap.put(org, params);
            }
        }
        return stdCalcParamMap;
    }
    
    /**
     * 按组织获取参数，同组织多个核算账簿的参数是OR关系
     */
    public static Map<Long, Map<String, Boolean>> getStdCalcParamMap(List<Long> orgIds) {
        // Same OR merge as the cost-type overload, but every parameter row of the listed orgs
        // takes part, whatever cost type it belongs to.
        QFilter filter = new QFilter("org", "in", orgIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_sysparam",
                "org,stdcalcbyroute,relatmatbygroup,itembysubelement",
                new QFilter[] {filter});
        Map<Long, Map<String, Boolean>> stdCalcParamMap = new HashMap<>(16);
        for(DynamicObject dynamicObject : dynamicObjects){
            long org = dynamicObject.getLong("org");
            if(stdCalcParamMap.containsKey(org)){
                Map<String,Boolean> params = stdCalcParamMap.get(org);
                if(params.get("stdcalcbyroute") == null || !params.get("stdcalcbyroute")){
                    params.put("stdcalcbyroute", dynamicObject.getBoolean("stdcalcbyroute"));
                }
                if(params.get("relatmatbygroup") == null || !params.get("relatmatbygroup")){
                    params.put("relatmatbygroup", dynamicObject.getBoolean("relatmatbygroup"));
                }
                if(params.get("itembysubelement") == null || !params.get("itembysubelement")){
                    params.put("itembysubelement", dynamicObject.getBoolean("itembysubelement"));
                }
            } else {
                Map<String,Boolean> params = new HashMap<>(16);
                params.put("stdcalcbyroute", dynamicObject.getBoolean("stdcalcbyroute"));
                params.put("relatmatbygroup", dynamicObject.getBoolean("relatmatbygroup"));
                params.put("itembysubelement", dynamicObject.getBoolean("itembysubelement"));
                stdCalcParamMap.put(org, params);
            }
        }
        return stdCalcParamMap;
    }
    

    /**
     * 成本类型创建组织的参数中是否勾选了itembysubelement
     */
    public static Boolean itemSaveBySubElement(Long costType, String appNum) {
        // Returns false when the cost type cannot be loaded; otherwise the flag is looked up on
        // its creating org only.
        DynamicObject costTypeDynamicObject = CostTypeHelper.getCostType(costType, "createorg.id");
        if(costTypeDynamicObject == null){
            return false;
        }
        // Any parameter row of that org with itembysubelement on makes the result true.
        QFilter filter = new QFilter("org", "=", costTypeDynamicObject.getLong("createorg.id"));
        filter.and("itembysubelement", "=", true);
        return QueryServiceHelper.exists("cad_sysparam", new QFilter[] {filter});
    }

    /**
     * 是否“标准成本按工艺路线更新”选中
     * @param costType 成本类型
     * @return true 按工艺路线更新
     */
    public static Boolean isStdUpdateByRoute(Long costType) {
        // Cost accounts are taken for the "sca" app; with none, the update can't be by route.
        Set<Long> costAccountIds = CostTypeHelper.getCostAccountIds(costType, "sca");
        if(CadEmptyUtils.isEmpty(costAccountIds)){
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        // True as soon as one of those accounts has stdcalcbyroute set.
        filter.and(new QFilter("stdcalcbyroute", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("cad_sysparam", new QFilter[]{filter});
    }

    /**
     * 返回存在工序结构单的核算对象id
     * @param cbIds 核算对象id
     * @return 存在工序结构单的核算对象id
     */
    public static Set<Long> getPcCostobjectIds(Collection<Long> cbIds){
        // Returns the subset of the given cost objects that have at least one process structure
        // row for their production order entry.
        QFilter filter = new QFilter("id", "in", cbIds);
        DataSet cbDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "cad_costobject", "id costobject,probill", filter.toArray(), null);
        // The copy is read here so that cbDs itself is still available for the join below.
        List<Long> probillIds = getLongIdListFromDs(cbDs, "probill", true);

        QFilter stfilter = new QFilter("mftorderentryid", "in", probillIds);
        DataSet structureDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-processsturct",
            "cad_processstructure", "mftorderentryid", stfilter.toArray(), null);
        // Several structure rows share one order entry; distinct keeps each entry once so the join
        // yields one row per cost object and entry.
        structureDs = structureDs.distinct();

        // An inner join on probill = mftorderentryid drops cost objects whose order entry has no
        // structure.
        structureDs = cbDs.join(structureDs).on("probill", "mftorderentryid")
                .select(new String[] {"costobject"}, structureDs.getRowMeta().getFieldNames()).finish();

        return getLongIdSetFromDs(structureDs, "costobject", false);
    }

    public static boolean costObjectEnableProcessCost(Long costObjectId){
        Set<Long> pcCostObjectIds = getPcCostobjectIds(Collections.singleton(costObjectId));
        // A cost object counts as process-costed only if it has a process structure.
        return !pcCostObjectIds.isEmpty();
    }
    
    /**
     * 根据核算对象信息，获取工序结构单
     * 
     * @param costobjectIds 核算对象id
     * @return 核算对象对应的工序信息
     */
    public static Map<Long, List<ProcessStructInfo>> getProcessInfoMap(Collection<Long> costobjectIds) {
        // Builds, per cost object, the list of its process structure rows with related processes
        // folded in and the list sorted.
        QFilter filter = new QFilter("id", "in", costobjectIds);
        DataSet cbDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "cad_costobject", "id costobject,probill", filter.toArray(), null);
        // probill is the production order entry id that links a cost object to
        // cad_processstructure rows.
        List<Long> probillIds = getLongIdListFromDs(cbDs, "probill", true);

        QFilter stfilter = new QFilter("mftorderentryid", "in", probillIds);
        // oprno and id are renamed so that the joined rows carry the field names read below.
        DataSet structureDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-processsturct",
            "cad_processstructure",
            "mftorderentryid,costcenter,workcenter,processseq,oprno oprno,id processentryid,processrouteid,srcprocessid,oproperation,workstation,oprdescription", stfilter.toArray(), null);
        
        // The join attaches the cost object id to each structure row; a cost object with several
        // order-entry rows gets all of them.
        structureDs = cbDs.join(structureDs).on("probill", "mftorderentryid")
            .select(new String[] {"costobject"}, structureDs.getRowMeta().getFieldNames()).finish();
        Map<Long, List<ProcessStructInfo>> cbProcessInfosMap = new HashMap<>(10);
        
        for (Row row : structureDs) {
            Long costobjectId = row.getLong("costobject");
            
            ProcessStructInfo structInfo = new ProcessStructInfo();
            structInfo.setCostobjectId(costobjectId);
            structInfo.setMftorderentryid(row.getLong("mftorderentryid"));
            structInfo.setCostcenterId(row.getLong("costcenter"));
            structInfo.setWorkCenterId(row.getLong("workcenter"));
            structInfo.setProcessentryid(row.getLong("processentryid"));
            structInfo.setProcessrouteid(row.getLong("processrouteid"));
            structInfo.setProcessseq(row.getString("processseq"));
            structInfo.setOprno(row.getString("oprno"));
            structInfo.setSrcprocessid(row.getLong("srcprocessid"));
            structInfo.setOproperationId(row.getLong("oproperation"));
            structInfo.setWorkstationId(row.getLong("workstation"));
            structInfo.setOprdescription(row.getString("oprdescription"));

            // Rows are grouped by cost object in join order; cbInfoSort reorders them afterwards.
            cbProcessInfosMap.computeIfAbsent(costobjectId, t -> new ArrayList<>(10)).add(structInfo);
        }

        // Sorting and related-process folding happen on the same lists, so callers get main
        // processes only, in ascending order.
        cbInfoSort(cbProcessInfosMap);

        return cbProcessInfosMap;
    }
    /**
     * 核算对象的工序排序
     */
    private static Map<Long, List<ProcessStructInfo>> cbInfoSort(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap){
        // Ascending by process sequence, then by operation number within the same sequence.
        Comparator<ProcessStructInfo> sortComparator =  (s1,s2)-> {
            if(s1.getProcessseq() != s2.getProcessseq()){
                return s1.getProcessseq() - s2.getProcessseq();
            }
            // 工序序号相同，比较工序号
             return s1.getOprno() - s2.getOprno();
        };
        // 将工序根据工序序号、工序号比较，排成升序
        for (Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessInfosMap.entrySet()) {
            // Related processes must be removed before sorting so that only main processes keep a
            // position in the order.
            List<ProcessStructInfo> infos = entry.getValue();
            // 处理关联工序
            relaProcessInfoDeal(infos);
            infos.sort(sortComparator);
        }
        return cbProcessInfosMap;
    }
    
    private static void relaProcessInfoDeal(List<ProcessStructInfo> infos) {
        // A process is related when its srcprocessid is set and differs from its own row id; it
        // then hangs under another process instead of standing in the sequence.
        List<ProcessStructInfo> relaInfos = null;
        for (ProcessStructInfo info : infos) {
            if (CadEmptyUtils.isEmpty(info.getSrcprocessid()) || info.getSrcprocessid().equals(info.getProcessentryid())) {
                continue;
            }
            if (relaInfos == null) {
                relaInfos = new ArrayList<>(10);
            }
            relaInfos.add(info);
        }
        // Without related processes the list is left unchanged.
        if (CadEmptyUtils.isEmpty(relaInfos)) {
            return;
        }
        // 有关联工序，生成工序树
        infos.removeAll(relaInfos);
        // If every row was related there is no main process to attach them to, so the cost
        // object's name is reported in a business exception.
        if (infos.isEmpty()) {
            DynamicObject costObjectDyo = BusinessDataServiceHelper
                    .loadSingleFromCache(relaInfos.get(0).getCostobjectId(), "cad_costobject", "name");
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("成本核算对象“%s”生成工序结构单未匹配到原工序。", "ProcessCostHelper_0",
                                    "macc-cad-common",
                                    new Object[0]),
                            costObjectDyo != null ? costObjectDyo.getString("name") : ""));
        }
        List<ProcessStructInfo> delInfos = new ArrayList<>(10);
        // Caps the resolving loop: it runs while i is 10 down to 0, that is at most 11 passes, so
        // chains of related processes deeper than that are not fully placed.
        int i = 10;
        Map<Long, List<ProcessStructInfo>> relaMap = new HashMap<>(10);
        // Each pass places the related rows whose source is a main process or a related row
        // already placed; rows whose source comes later get placed in a following pass.
        while (!relaInfos.isEmpty() && i >= 0) {
            i--;
            // Example: main A, B with source A, C with source B. If C is visited before B in pass
            // one it finds nothing; once B is placed under A, C is found in A's list and added
            // there too.
            for (ProcessStructInfo relaInfo : relaInfos) {
                boolean isFind = false;
                for (ProcessStructInfo info : infos) {
                    // Direct child: the source is the main process itself.
                    if (relaInfo.getSrcprocessid().equals(info.getProcessentryid())) {
                        isFind = true;
                        // relaMap is keyed by main process row id and holds every related row in
                        // that main process's tree.
                        relaMap.computeIfAbsent(info.getProcessentryid(), t -> new ArrayList<>(10)).add(relaInfo);
                    } else if(relaMap.containsKey(info.getProcessentryid())) {
                        // 看下 [relaInfo] 是否已经属于 [key]
                        List<ProcessStructInfo> subInfos = relaMap.get(info.getProcessentryid());
                        // Indirect child: the source is a row already in this main process's tree,
                        // so the row joins the same tree.
                        for (ProcessStructInfo subInfo : subInfos) {
                            if (relaInfo.getSrcprocessid().equals(subInfo.getProcessentryid())) {
                                // 属于 key 的子树
                                isFind = true;
                                subInfos.add(relaInfo);
                                break;
                            }
                        }
                    }
                    // Once a row is placed it stops checking further main processes and is queued
                    // for removal after the pass.
                    if (isFind) {
                        delInfos.add(relaInfo);
                        break;
                    }
                }
            }
            // Removal happens after the pass, which avoids changing relaInfos while it is being
            // iterated.
            relaInfos.removeAll(delInfos);
        }
        // Rows still unplaced after all passes are attached to the first main process rather than
        // dropped.
        if (!relaInfos.isEmpty()) {
            relaMap.computeIfAbsent(infos.get(0).getProcessentryid(), t -> new ArrayList<>(10)).addAll(relaInfos);
        }
        // Each main process records the row ids of its whole related tree; matchProcessInfo uses
        // these ids to route related-process data to the main process.
        for (ProcessStructInfo info : infos) {
            if (!relaMap.containsKey(info.getProcessentryid())) {
                continue;
            }
            // Existing ids are kept and the new ones are added to them.
            Set<Long> relaIds = info.getRelaProcessIds();
            if (relaIds == null) {
                relaIds = new HashSet<>(10);
            }
            info.setRelaProcessIds(relaIds);
            for (ProcessStructInfo relaInfo : relaMap.get(info.getProcessentryid())) {
                relaIds.add(relaInfo.getProcessentryid());
            }
        }
    }

    /**
     * 匹配工序结构信息<br/>
     * 先按工序行id（含关联工序）匹配，匹配不到时按成本中心匹配<br/>
     * 仍匹配不到时，isAhead为true取第一道工序，false取最后一道工序
     * @param costobject 核算对象id
     * @param costcenter 成本中心
     * @param processentryid 工序行id
     * @param cbProcessInfosMap 核算对象对应的工序结构信息
     * @param isAhead true 取第一道工序，false 取最后一道工序
     * @return 匹配到的工序结构信息
     */
    public static ProcessStructInfo matchProcessInfo(Long costobject,Long costcenter, Long processentryid, Map<Long, List<ProcessStructInfo>> cbProcessInfosMap, boolean isAhead) {
        // Looks up the cost object's process list and delegates; a cost object with no list yields
        // null.
        List<ProcessStructInfo> infos = cbProcessInfosMap.get(costobject);
        return matchProcessInfo(costcenter ,  processentryid ,  infos ,  isAhead);
    }

    /**
     * Resolves in three steps: by row id or related ids, then by cost center when allowed, then by
     * position. Returns null only when infos is null or empty.
     */
    public static ProcessStructInfo matchProcessInfo(Long costcenter, Long processentryid, List<ProcessStructInfo> infos,
            boolean isAhead) {
        ProcessStructInfo curInfo = null;
        if (CadEmptyUtils.isEmpty(infos)) {
            return curInfo;
        }
        // 是否所有工序都维护了工序行id
        boolean hasPcId = true;
        // This scan stops at the first process without a row id and clears hasPcId, so processes
        // after it are not matched by id.
        for(ProcessStructInfo info : infos){
            boolean find = false;
            if(CadEmptyUtils.isEmpty(info.getProcessentryid())){
                hasPcId = false;
                break;
            }
            // 按工序行id匹配
            if(info.getProcessentryid().equals(processentryid)){
                // A related process id also resolves to its main process.
                find = true;
            } else if (info.getRelaProcessIds() != null && info.getRelaProcessIds().contains(processentryid)){
                // 关联工序也匹配到当前工序
                find = true;
            }
            if(find){
                curInfo = info;
                break;
            }
        }
        // Cost center matching is used when isAhead is true, or when some process lacks a row id;
        // with isAhead false and ids on every process it is skipped.
        if(curInfo == null && (isAhead || !hasPcId)){
            // 按成本中心匹配
            for(ProcessStructInfo info : infos){
                if(info.getCostcenterId().equals(costcenter)){
                    curInfo = info;
                    // isAhead 取第一个匹配，否则取最后一个匹配
                    if(isAhead){
                        // isAhead keeps the first process in the cost center; otherwise the loop
                        // runs on and keeps the last one. Example: centers X, Y, X with costcenter
                        // X gives the first process for isAhead and the third otherwise.
                        break;
                    }
                }
            }
        }
        if(curInfo == null){
            // 仍未匹配到，取第一道或者最后一道工序
            if(isAhead){
                // Final fallback: isAhead takes the first process in the sorted list, otherwise
                // the last.
                curInfo = infos.get(0);
            } else {
                curInfo = infos.get(infos.size() - 1);
            }
        }
        return curInfo;
    }
    


    /**
     * Collects a long column into a set, dropping duplicates.
     */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        DataSet result = ds;
        // With isCopy false the given DataSet is iterated directly, so pass true when the caller
        // still needs ds afterwards.
        if (isCopy) {
            result = ds.copy();
        }
        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    // 获取long类型的id列表
    public static List<Long> getLongIdListFromDs(DataSet ds, String colField, boolean isCopy) {
        // Same as the set version, but keeps row order and duplicate values.
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        List<Long> longIdSet = Lists.newArrayList();
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }
    
    /**获取核算对象的期初产量 key 核算对象id value 产量
     * 期初产量 = 计划投入产出单中产量 + 上期计算结果中的期末数量（+ 本期期初数量调整）
     * @param processCalcParam 工序计算器参数
     * @param mainCostObjectIds 联产品主对象
     * @return
     */
    public static Map<Long,BigDecimal> getCostobjectStartQtyMap(ProcessInCalcParam processCalcParam, Collection mainCostObjectIds){
        // 计划投入产出单
        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(processCalcParam.getOrgId(), processCalcParam.getCostaccountId(),
                "cad_plannedoutputbill");
        // Only quantities of the given main cost objects are summed.
        filter.and("costobject", "in", mainCostObjectIds);
        filter.and("bizdate", ">=", processCalcParam.getStartDate());
        filter.and("bizdate", "<=", processCalcParam.getEndDate());
        // Only bills in status "C" with a business date inside the period count.
        filter.and("billstatus", "=", "C");
        String selectFields = "costobject as costObjectId,qty";
        // Each source below is selected as costObjectId and qty so that the unions line up column
        // by column.
        DataSet planned = QueryServiceHelper.queryDataSet("plan", "cad_plannedoutputbill", selectFields,
                filter.toArray(), null);
        // 上期结果         
        if("sca".equals(processCalcParam.getAppNum())){
            // The previous period's ending quantity is added to the planned quantity; the table
            // and columns depend on the app.
            filter = new QFilter("period", "=", processCalcParam.getPrePeriodId());
            filter.and("costaccount", "=", processCalcParam.getCostaccountId());
            filter.and("org", "=", processCalcParam.getOrgId());
            // 类型
            filter.and("entryentity.caltype", "=", "5");
            filter.and("entryentity.obj", "in", mainCostObjectIds);
            // In sca, caltype "5" rows of sca_calcresult give the previous ending quantity per
            // cost object.
            DataSet preDs = QueryServiceHelper.queryDataSet("plan", "sca_calcresult",
                    "entryentity.obj costObjectId,entryentity.pdendqty qty", filter.toArray(), null);
            planned = planned.union(preDs);
        } else {
            // 上期成本计算结果
            filter = new QFilter("period", "=", processCalcParam.getPrePeriodId());
            filter.and("costaccount", "=", processCalcParam.getCostaccountId());
            filter.and("org", "=", processCalcParam.getOrgId());
            filter.and("entryentity.type", "=", "finalResult");
            filter.and("entryentity.relacostobject", "in", mainCostObjectIds);
            // In the other app, the previous ending quantity includes its ending adjustment.
            selectFields = "entryentity.relacostobject costobjectId,entryentity.pdendqty + entryentity.endadjqty as qty";
            DataSet resultDs = QueryServiceHelper.queryDataSet("calcResult", "aca_calcresult", selectFields,
                    filter.toArray(), null);
            planned = planned.union(resultDs);
            // 本期期初数量调整
            filter = new QFilter("org", "=", processCalcParam.getOrgId());
            filter.and("costaccount", "=", processCalcParam.getCostaccountId());
            filter.and("period", "=", processCalcParam.getPeriodId());
            // A zero cost center and zero process id select adjustments made on the whole cost
            // object rather than on one process.
            filter.and("pccostcenter", "=", 0L);
            filter.and("processentryid", "=", 0L);
            filter.and("costobject", "in", mainCostObjectIds);
            filter.and("billstatus", "=", "C");
            // Only opening adjustments count here.
            filter.and("adjusttype", "=", "START");
            selectFields = "costobject as costObjectId,adjustqty qty";
            DataSet adjDataSet = QueryServiceHelper.queryDataSet("wipAdjustBill", "aca_wipadjustbill", selectFields,
                    filter.toArray(), null);
            planned = planned.union(adjDataSet);
        }
        // Sums all sources per cost object. Example: planned 100, previous ending 20 and an
        // opening adjustment of 5 give 125.
        planned = planned.groupBy(new String[]{"costObjectId"}).sum("qty").finish();
        Map<Long,BigDecimal> costobjectStartQtyMap = new HashMap<>();
        for(Row row : planned){
            BigDecimal qty = row.getBigDecimal("qty");
            // A null sum is stored as zero, so every grouped cost object gets an entry.
            costobjectStartQtyMap.put(row.getLong("costObjectId"), qty == null ? BigDecimal.ZERO : qty);
        }
        return costobjectStartQtyMap;
    }
    
    /**
     * 获取所有核算对象对应的工序信息，和每道工序对应的产量信息
     * 
     * 
     * @return key 核算对象 value 工序信息
     */
    public static Map<Long, List<ProcessStructInfo>> getProcessInfoMapAddQty(ProcessInCalcParam processCalcParam,
            Collection costobjectIds, Collection mainJoinCostObjectIds, Map<Long, BigDecimal> costobjectStartQtyMap, Set<Long> productGroupIds) {
        // 1.工序结构
        Map<Long, List<ProcessStructInfo>> cbProcessInfosMap = getProcessInfoMap(costobjectIds);
        // 2.工序加工产量、合格品、废品数量
        QFilter resFilter = new QFilter("entryentity.costobject", "in", costobjectIds);
        // Resource use is limited to the org and cost account filter and to book dates inside the
        // period.
        resFilter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(processCalcParam.getOrgId(),
                processCalcParam.getCostaccountId(), "sca_resourceuse"));
        resFilter.and("bookdate", ">=", processCalcParam.getStartDate());
        resFilter.and("bookdate", "<=", processCalcParam.getEndDate());
        DataSet resUseDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-resUseDs",
            "sca_resourceuse",
                "srcbillid,processentryid,completqty,qualifyqty,junkqty", resFilter.toArray(),
                null);
        // 同一单据同一道工序的数量相同，先按单据和工序取最大值，再按工序汇总
        resUseDs = resUseDs.groupBy(new String[] {"srcbillid", "processentryid"}).max("completqty").max("qualifyqty").max("junkqty").finish();
        // Example: bill 1 repeats completqty 50 on two rows for process P and bill 2 has 30; the
        // max step gives 50 and 30, and the sum gives 80 for P.
        resUseDs = resUseDs.groupBy(new String[] {"processentryid"}).sum("completqty").sum("qualifyqty").sum("junkqty").finish();
        // Keyed by process row id; the array holds completqty, qualifyqty and junkqty in that
        // order.
        Map<Long, BigDecimal[]> resUseMap = new HashMap<>(10);
        for (Row row : resUseDs) {
            resUseMap.put(row.getLong("processentryid"), new BigDecimal[] {row.getBigDecimal("completqty"),
                    row.getBigDecimal("qualifyqty"), row.getBigDecimal("junkqty")});
        }
        
        // 3.加工产量、合格品、废品数量
        for (List<ProcessStructInfo> processInfos : cbProcessInfosMap.values()) {
            for (ProcessStructInfo processInfo : processInfos) {
                // Processes with no resource use keep whatever quantities they already hold.
                if (resUseMap.containsKey(processInfo.getProcessentryid())) {
                    BigDecimal[] resUse = resUseMap.get(processInfo.getProcessentryid());
                    // completqty becomes planqty, qualifyqty stays qualifyqty and junkqty becomes
                    // scrapqty.
                    processInfo.setQualifyqty(resUse[1]);
                    processInfo.setPlanqty(resUse[0]);
                    processInfo.setScrapqty(resUse[2]);
                }
            }
        }
        
        // 按成本中心分摊时，按成本中心合并工序
        if (ProcessCostModeEnum.costcenter.getValue() == processCalcParam.getProcessCostMode()) {
            // The merge replaces the map; cost objects whose cost centers repeat out of order are
            // dropped from here on.
            cbProcessInfosMap = processCostcenterInfoSort(cbProcessInfosMap);
        }
        
        // 期初
        DataSet startDs  = null;
        if("sca".equals(processCalcParam.getAppNum())){
            // Opening rows come from the previous period's result, restricted to product type "C".
            QFilter startFilter = new QFilter("costobject", "in", costobjectIds);
            startFilter.and("processentry.pcdatatype", "=", "5");
            startFilter.and("processentry.pcrelacostobject.producttype", "=", "C");
            startFilter.and("org","=",processCalcParam.getOrgId());
            startFilter.and("costaccount","=",processCalcParam.getCostaccountId());
            startFilter.and("period","=",processCalcParam.getPrePeriodId());
            startDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "sca_calcresult",
                    "costobject,processentry.pccostcenter costcenter,processentry.pcprocessentryid processentryid,processentry.pcendstdqty startqty,processentry.pcsumqty sumqty",
                    startFilter.toArray(), null);
            // max, not sum, per cost object, cost center and process; the two adjustment columns
            // are filled with zeros so the rows have the same shape as in the other app.
            startDs = startDs.groupBy(new String[] {"costobject", "costcenter", "processentryid"}).max("startqty").max("sumqty").finish()
                    // 期初、期末调整数量补0
                    .addFields(new String[]{"0.0","0.0"},new String[]{"startadjqty","endadjqty"});
        } else {
            // 上期期末
            QFilter startFilter = new QFilter("costobject", "in", costobjectIds);
            // Only finalResult entries of the previous period are read; the starting quantity
            // includes the previous ending adjustment.
            startFilter.and("processentry.pctype", "=", "finalResult");
            startFilter.and("processentry.pcrelacostobject.producttype", "=", "C");
            startFilter.and("org", "=", processCalcParam.getOrgId());
            startFilter.and("costaccount", "=", processCalcParam.getCostaccountId());
            startFilter.and("period", "=", processCalcParam.getPrePeriodId());
            startDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "aca_calcresult",
                    "costobject,processentry.processsubentry.pcscostcenter costcenter,processentry.processsubentry.pcsprocessentryid processentryid,processentry.processsubentry.pcsendqty+processentry.processsubentry.pcsendadjqty startqty,processentry.processsubentry.pcssumqty sumqty,0.0 startadjqty,0.0 endadjqty",
                    startFilter.toArray(), null);
            // 本期在产品数量调整单的期初、期末调整数量
            startFilter = new QFilter("costobject", "in", costobjectIds);
            // This period's audited adjustment bills add opening and ending adjustments per
            // process.
            startFilter.and("org", "=", processCalcParam.getOrgId());
            startFilter.and("costaccount", "=", processCalcParam.getCostaccountId());
            startFilter.and("period", "=", processCalcParam.getPeriodId());
            startFilter.and("billstatus", "=", "C");
            // startqty is null on adjustment rows so that summing with the result rows keeps the
            // previous ending quantity; the adjusttype decides which column gets adjustqty.
            String selectFields = "costobject,pccostcenter costcenter,processentryid,null startqty,0.0 sumqty,case when adjusttype = 'START' then adjustqty else 0 end startadjqty,case when adjusttype = 'END' then adjustqty else 0 end endadjqty";
            DataSet adjDataSet = QueryServiceHelper.queryDataSet("wipAdjustBill", "aca_wipadjustbill", selectFields,
                    startFilter.toArray(), null);
            // The union lines up the result rows and adjustment rows column by column before
            // summing per key.
            startDs = startDs.union(adjDataSet);
            startDs = startDs.groupBy(new String[] {"costobject", "costcenter", "processentryid"}).sum("startqty").sum("sumqty") 
                    .sum("startadjqty").sum("endadjqty")
                    .finish();
        }
        // Applies each opening row to the process of that cost object with the same cost center
        // and process row id.
        for (Row row : startDs) {
            Long costobjectId = row.getLong("costobject");
            List<ProcessStructInfo> processInfos = cbProcessInfosMap.get(costobjectId);
            // Rows for cost objects with no process list, including those dropped by the
            // cost-center merge, are ignored.
            if (processInfos == null) {
                continue;
            }
            Long costcenterId = row.getLong("costcenter");
            Long processentryid = row.getLong("processentryid");
            // Rows without a cost center or process id cannot be matched and are skipped.
            if (costcenterId == null || processentryid == null) {
                continue;
            }
            for (ProcessStructInfo processInfo : processInfos) {
                // After the cost-center merge, merged entries carry process row id 0, so only
                // opening rows with that id match them.
                if (costcenterId.equals(processInfo.getCostcenterId())
                        && processentryid.equals(processInfo.getProcessentryid())) {
                    try {
                        // Every matching row overwrites startqty, and a null value is overwritten
                        // as well.
                        processInfo.setStartqty(row.getBigDecimal("startqty"));
                        BigDecimal startadjqty = row.getBigDecimal("startadjqty");
                        // 避免有空数据覆盖
                        if(startadjqty != null && startadjqty.compareTo(BigDecimal.ZERO) != 0){
                            // A zero opening adjustment never replaces a value set earlier.
                            processInfo.setStartAdjQty(startadjqty);
                        }
                        processInfo.setEndAdjQty(row.getBigDecimal("endadjqty"));
                        // 累计数量加上本期合格品数量
                        BigDecimal sumqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("sumqty"));
                        // Cumulative quantity = previous cumulative + this period's qualified
                        // quantity from resource use.
                        processInfo.setSumqty(sumqty.add(processInfo.getQualifyqty()));
                    } catch (Exception ex) {
                        // A row that fails to apply is logged and skipped; the calculation
                        // continues.
                        logger.error("转换出错", ex);
                    }
                }
            }
        }
        // 4. 实际产出数量
        QFilter factFilter = new QFilter("entryentity.costobject", "in", mainJoinCostObjectIds);
        // Actual output is read for main and joint cost objects, for audited bills in the period.
        factFilter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(processCalcParam.getOrgId(),
                processCalcParam.getCostaccountId(), "cad_factnedoutputbill"));
        factFilter.and("bookdate", ">=", processCalcParam.getStartDate());
        factFilter.and("bookdate", "<=", processCalcParam.getEndDate());
        factFilter.and("billstatus", "=", "C");
        DataSet factDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-fact", "cad_factnedoutputbill",
            "entryentity.costobject costobject,gradeprodgroup,entryentity.costobject.mainproobj maincostobject,processentryid,costcenter,completeqty",
            factFilter.toArray(), null);
        // Sums completeqty per cost object, main object, process, cost center and grade group.
        factDs = factDs
                .groupBy(new String[] {"costobject", "maincostobject", "processentryid", "costcenter", "gradeprodgroup"})
                .sum("completeqty").finish();
        // 按联产品主对象归集实际产出
        Map<Long, List<Object[]>> factProcessMap = new HashMap<>(10);
        for (Row row : factDs) {
            // 先取联产品主对象，没有则取自己的核算对象
            Long maincostobject = row.getLong("maincostobject");
            // Output of a joint product is grouped under its main cost object, which owns the
            // process list.
            if(CadEmptyUtils.isEmpty(maincostobject)){
                maincostobject = row.getLong("costobject");
            }
            // [核算对象, 成本中心, 工序行id, 完工数量]
            factProcessMap.computeIfAbsent(maincostobject, t-> new ArrayList<>(10)).add(new Object[] {
                    row.getLong("costobject"), row.getLong("costcenter"), row.getLong("processentryid"),
                    row.getBigDecimal("completeqty")});
            // Grade product groups found are added to the caller's set when one is given; this is
            // a second output of the method.
            Long gradeprodgroup = row.getLong("gradeprodgroup");
            if(productGroupIds != null && !CadEmptyUtils.isEmpty(gradeprodgroup)){
                productGroupIds.add(gradeprodgroup);
            }
        }
        // Must run before calcProcessQty, which reads the stored output per cost object.
        mergeFact(cbProcessInfosMap,factProcessMap);

        // 5.确定期初数量
        // 当前完工数量计产方式
        String pcCurrQtyWay = getProcessCurrQtyWay(processCalcParam.getCostaccountId());
        // Opening quantities are settled before calcProcessQty, which reads startqty on every
        // process.
        setProcessStartQty(cbProcessInfosMap,costobjectStartQtyMap,pcCurrQtyWay);
        // 6.确定所有工序的本期转入、合格品、期末数量
        calcProcessQty(cbProcessInfosMap,costobjectStartQtyMap,pcCurrQtyWay);

        return cbProcessInfosMap;
    }

    /**
     * 将实际产出数量合并到匹配的工序上
     * @param cbProcessInfosMap
     * @param factProcessMap
     */
    private static void mergeFact(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap,Map<Long, List<Object[]>> factProcessMap) {
        // Output whose main cost object has no process list is ignored.
        for(Map.Entry<Long, List<Object[]>> entry : factProcessMap.entrySet() ){
            List<ProcessStructInfo> infos = cbProcessInfosMap.get(entry.getKey());
            if(infos == null){
                continue;
            }
            for(Object[] paramArr : entry.getValue()){
                // isAhead false: output goes to the matching process, else to the last process in
                // its cost center when cost center matching applies, else to the last process.
                ProcessStructInfo curInfo = matchProcessInfo((Long)paramArr[1] ,  (Long)paramArr[2] ,  infos ,  false);
                if(curInfo == null){
                    // Only reached when the list is empty, which the infos null check above
                    // already covers for missing lists.
                    logger.info("成本中心{}，工序行id{}，未找到工序记录",paramArr[1],paramArr[2]);
                   continue;
                }
                // Stored per producing cost object, so a main object can hold output of several
                // joint products.
                curInfo.addCostobjectStockQty((Long)paramArr[0], (BigDecimal)paramArr[3]);
            }
        }
    }

    /**
     * 确定所有工序的期初数量，未取到的补0
     */
    private static void setProcessStartQty(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap,
            Map<Long, BigDecimal> costobjectStartQtyMap, String pcCurrQtyWay) {
        // Relies on every list having at least one process; relaProcessInfoDeal throws when none
        // is left and the cost-center merge drops empty lists.
        for(Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessInfosMap.entrySet()){
            ProcessStructInfo startInfo = entry.getValue().get(0);
            // In way "B", a first process without a previous opening quantity starts at zero and
            // takes the cost object's opening quantity as its current input instead.
            if("B".equals(pcCurrQtyWay) && startInfo.getStartqty() == null){
                startInfo.setStartqty(BigDecimal.ZERO);
                BigDecimal qty = costobjectStartQtyMap.get(entry.getKey());
                if(qty != null){
                    // 放到第一道工序的本期转入
                    startInfo.setCurrQty(qty);
                }
            }
            // 补全每道工序的期初数量
            for(int i = 0; i < entry.getValue().size(); i++){
                // Any process still without an opening quantity gets zero, so calcProcessQty can
                // add it safely.
                if(entry.getValue().get(i).getStartqty() == null){
                    entry.getValue().get(i).setStartqty(BigDecimal.ZERO);
                }
            }
        }
    }

    private static void calcProcessQty(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap,
            Map<Long, BigDecimal> costobjectStartQtyMap, String pcCurrQtyWay) {
        // Works per cost object; the map key is also the key into each process's per-cost-object
        // quantities.
        for(Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessInfosMap.entrySet()){
            List<ProcessStructInfo> infos = entry.getValue();
            // 获取实物入库
            for (ProcessStructInfo info : infos) {
                // Reads the quantities that mergeFact stored for the cost object itself; output
                // booked to joint products is not read here.
                BigDecimal[] qtyArr = (BigDecimal[]) info.getCostobjectQty().get(entry.getKey());
                // 没有默认0
                BigDecimal factQty = BigDecimal.ZERO;
                if(qtyArr != null){
                    // The second element of the stored array is taken as the stocked actual
                    // output.
                    factQty = qtyArr[1];
                }
                // Actual output leaves the process as finished goods, so it is taken out of the
                // quantity passed on.
                info.setFactQty(factQty);
                // 合格品数量需要减去实物入库数量
                info.setQualifyqty(info.getQualifyqty().subtract(factQty));
                
                // Records the reduced qualified quantity per cost object; the last process later
                // records the negation to offset it.
                info.addCostobjectQualifyQty(entry.getKey(), info.getQualifyqty());
            }
            // The steps below depend on index order: a process's carry flag must be set before the
            // next process's input is computed from it.
            for(int i = 0; i < infos.size(); i++ ){
                ProcessStructInfo currInfo = infos.get(i);
                // In way "A" the first process's input is its own processed quantity; in way "B"
                // it was set in setProcessStartQty.
                if(i == 0 && "A".equals(pcCurrQtyWay)){
                    // 按本期数量：第一道工序的本期转入=加工产量
                    currInfo.setCurrQty(currInfo.getPlanqty());
                }
                // 本工序无合格品、实物产量和累计数量时，看后面工序是否有合格品
                if(
                        currInfo.getQualifyqty().compareTo(BigDecimal.ZERO) == 0 
                        && currInfo.getFactQty().compareTo(BigDecimal.ZERO) == 0            
                        && currInfo.getSumqty().compareTo(BigDecimal.ZERO) == 0            
                        ){
                    // A process with no output of its own but a qualified quantity further on is
                    // marked as passing its input through, so getPrevProcessQualifyQty skips it.
                    for(int j = i + 1; j < infos.size() ; j++){
                        ProcessStructInfo nextInfo = infos.get(j);
                        if(nextInfo.getQualifyqty().compareTo(BigDecimal.ZERO) != 0){
                            currInfo.setCarryNextForword(true);
                            break;
                        }
                    }
                }
                // 本期转出
                if(i + 1 < infos.size()){
                    // 不是最后一道工序，下一道工序的本期转入
                    ProcessStructInfo nextInfo = infos.get(i + 1);
                    // Way "B" chains inputs: the next process receives what this process passed
                    // on.
                    if("B".equals(pcCurrQtyWay)){
                        // 下一道工序本期转入 = 上道工序合格品数量
                        BigDecimal startqty = costobjectStartQtyMap.get(entry.getKey());
                        if(startqty == null){
                            startqty = BigDecimal.ZERO;
                        }
                        // Example: processes 0, 1, 2 where 1 is marked as passing through; at i =
                        // 1 the walk steps back to 0 and process 2's input becomes process 0's
                        // qualified quantity.
                        BigDecimal currqty = getPrevProcessQualifyQty(i, infos,startqty);
                        nextInfo.setCurrQty(currqty);
                    } else {
                        // 按本期数量，本期转入为本工序加工产量
                        nextInfo.setCurrQty(nextInfo.getPlanqty());
                    }
                }else {
                    // 最后一道工序，合格品清零
                    if(currInfo.getQualifyqty().compareTo(BigDecimal.ZERO) != 0){
                        // The last process passes nothing on, so its qualified quantity is
                        // cancelled in the per-cost-object record as well before the ending
                        // quantity is computed. Example: start 10, opening adjustment 0, input
                        // 100, qualified 80 then zeroed, scrap 5, output 0 give ending 105.
                        currInfo.addCostobjectQualifyQty(entry.getKey(), currInfo.getQualifyqty().negate());
                        currInfo.setQualifyqty(BigDecimal.ZERO);
                    }
                }
                // 期末 = 期初 + 期初调整 + 本期转入 - 合格品 - 废品 - 实物入库
                currInfo.setEndqty(currInfo.getStartqty().add(currInfo.getStartAdjQty()).add(currInfo.getCurrQty())
                        .subtract(currInfo.getQualifyqty())
                        .subtract(currInfo.getScrapqty())
                        .subtract(currInfo.getFactQty()));
            }
        }
    }

    /**
     * Walks back from index while processes are marked as passing through and returns the first
     * unmarked one's qualified quantity.
     */
    private static BigDecimal getPrevProcessQualifyQty(int index,List<ProcessStructInfo> infos,BigDecimal startqty){
        ProcessStructInfo preInfo = infos.get(index);
        if(preInfo.isCarryNextForword()){
            // If every process back to the first is marked, the cost object's opening quantity is
            // used as the transfer.
            if(index - 1 < 0){
                return startqty;
            }
            return getPrevProcessQualifyQty(index - 1, infos,startqty);
        }else {
            // 本期转出就是合格品数量
            return preInfo.getQualifyqty();
        }
    }

    /**
     * 按成本中心计算时，将相邻的同一成本中心的工序合并为一条，工序行id记录为关联工序id<br/>
     * 同一核算对象的成本中心不相邻重复时，该核算对象不返回
     * @param cbProcessInfosMap
     * @return
     */
    private static Map<Long, List<ProcessStructInfo>> processCostcenterInfoSort(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap){
        // Only cost objects with a valid merge are put here, so callers lose cost objects whose
        // cost centers repeat out of order.
        Map<Long, List<ProcessStructInfo>> resultMap = new HashMap<>(10);
        for (Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessInfosMap.entrySet()) {
            List<ProcessStructInfo> costcenterInfos = new ArrayList<>(10);
            List<ProcessStructInfo> processInfos = entry.getValue();
            // 0 stands for no cost center seen yet, so the first process always starts a new run.
            Long lastCostcenterId = 0L;
            // 已出现的成本中心id
            Set<Long> costcenterIds = new HashSet<>(10);
            // Example: centers A, A, B give two entries, A holding both row ids and B holding one;
            // centers A, B, A drop the cost object.
            for(ProcessStructInfo processInfo : processInfos){
                Long costcenterId = processInfo.getCostcenterId();
                // 比较相邻两道工序的成本中心
                if(lastCostcenterId != 0L && lastCostcenterId.equals(costcenterId)){
                    // 与上道工序同一成本中心，合并
                    ProcessStructInfo lastInfo = costcenterInfos.get(costcenterInfos.size() - 1);
                    // The representative of the run collects the row ids and route ids of every
                    // process in it.
                    lastInfo.getRelaProcessIds().add(processInfo.getProcessentryid());
                    addRelaRouteId(lastInfo, processInfo.getProcessrouteid());
                    // Scrap is summed over the run while the qualified quantity is taken from the
                    // run's last process; the planned quantity stays that of the first.
                    lastInfo.setScrapqty(lastInfo.getScrapqty().add(processInfo.getScrapqty()));
                    // 合格品以后一道工序为准
                    lastInfo.setQualifyqty(processInfo.getQualifyqty());
                } else {
                    // A new run starts at every change of cost center.
                    lastCostcenterId = costcenterId;
                    // A cost center seen before in a run that isn't adjacent makes the whole cost
                    // object unusable for merging.
                    if(!costcenterIds.add(costcenterId)){
                        // 成本中心不相邻重复，不合并
                        costcenterInfos = null;
                        break;
                    }
                    // 清除工序信息
                    processInfo.setOprno(0);
                    // Operation-level fields no longer mean anything once processes are merged by
                    // cost center.
                    processInfo.setProcessseq(0);
                    processInfo.setOprdescription(null);
                    processInfo.setOproperationId(0L);
                    processInfo.setWorkstationId(0L);
                    processInfo.setSrcprocessid(0L);
                    // 记录关联工序行
                    if(processInfo.getRelaProcessIds() == null){
                        processInfo.setRelaProcessIds(new HashSet<>(10));
                    }
                    // The representative's own row id joins its related ids, so matchProcessInfo
                    // still resolves any row of the run through getRelaProcessIds.
                    processInfo.getRelaProcessIds().add(processInfo.getProcessentryid());
                    // Row id 0 marks a merged entry; opening rows must carry process id 0 to match
                    // it.
                    processInfo.setProcessentryid(0L);
                    // The route id is moved into the set and cleared on the entry.
                    addRelaRouteId(processInfo, processInfo.getProcessrouteid());
                    // The first process of each run is reused as the merged entry; later processes
                    // of the run are not kept.
                    costcenterInfos.add(processInfo);
                }
            }
            // A null list (out-of-order repeat) and an empty one are both left out.
            if(!CadEmptyUtils.isEmpty(costcenterInfos)){
                resultMap.put(entry.getKey(), costcenterInfos);
            }
        }
        return resultMap;   
    }
    
    private static void addRelaRouteId(ProcessStructInfo processInfo, Long routeId){
        // An empty route id leaves both the set and processrouteid as they are.
        if(!CadEmptyUtils.isEmpty(routeId)){
            if(processInfo.getRelaProcessRouteIds() == null){
                processInfo.setRelaProcessRouteIds(new HashSet<>(10));
            }
            processInfo.getRelaProcessRouteIds().add(routeId);
            // Cleared so that a merged entry carries route ids only in the set.
            processInfo.setProcessrouteid(0L);
        }
    }

    /**
     * 获取启用工序成本计算或按成本中心分摊的成本核算账簿
     * @param costAccountIds
     * @return
     */
    public static Set<Long> getEnableProcessCostOrProdAllocCostAccount(Set<Long> costAccountIds){
        // Returns the given accounts that have processcost or prodalloc on; accounts with no
        // parameter row are left out.
        Set<Long> result = new HashSet<>(costAccountIds.size());
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        DynamicObjectCollection sysParamDc = QueryServiceHelper.query("cad_sysparam",
                "costaccount, processcost, prodalloc", new QFilter[] {filter});
        for(DynamicObject sysParam : sysParamDc){
            // 两个参数有一个启用即可
            if(!sysParam.getBoolean("processcost") && !sysParam.getBoolean("prodalloc")){
                continue;
            }
            // One row per account is expected; the set absorbs any duplicates.
            result.add(sysParam.getLong("costaccount"));
        }
        return result;
    }


}
