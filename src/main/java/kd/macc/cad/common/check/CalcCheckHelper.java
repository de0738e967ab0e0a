/*
 * Turns configured check items into runnable check actions, creates the report and task-record
 * rows that a legality check writes into, and supplies the shared queries those checks use.
 * getCheckItems reads the enabled entries of a cad_checktask for one calc type and app.
 * getCheckActionList and getBatchCheckActionList then instantiate each entry's plugin class by
 * reflection and hand every instance the shared CalcCheckContext plus its own
 * SingleCalcCheckContext. The init methods save a fresh report or task record with a generated id
 * and return that id. calcIsInterrupt later reads the saved task record's status so a running
 * check can tell it was stopped.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class CalcCheckHelper {

    private final static Log logger = LogFactory.getLog(CalcCheckHelper.class);

    /**
     * Builds one check action per enabled check item, in entry sequence order, all sharing the
     * given calcCheckContext. Each item's plugin is loaded by name and cast to
     * AbstractSingleCalcCheckAction. An unknown class name is only logged and that item is
     * skipped. Any other failure, such as a failed instantiation or a class that is not a check
     * action, is rethrown as a RuntimeException and aborts the whole list. An empty or missing
     * item set returns an empty list, never null.
     */
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext calcCheckContext,
                                                                   List<Long> checkItemList, String calcType, String appnum){

        List<AbstractCalcCheckAction> actions = new ArrayList<>(10);

        // 查询检查项
        DynamicObjectCollection checkItems = getCheckItems(calcType, checkItemList, appnum);
        if(CadEmptyUtils.isEmpty(checkItems)){
           return actions;
        }

        // The per-item progress share is rounded up, so the shares can add up to more than the
        // budget. With mode 1 and 3 items, ceil(100.0/3) = 34 each. In any other mode the budget
        // is 30, so 3 items get ceil(30.0/3) = 10 each. Skipped items still count in the divisor.
        int progress = 0;
        if(calcCheckContext.getCheckMode() == 1){ // 计算之前检查
            progress = (int)Math.ceil(100.0 / checkItems.size());
        }else {
            // 计算后合法性检查页面进度
            progress = (int)Math.ceil(30.0 / checkItems.size());
        }
        for(int index = 0; index < checkItems.size(); index++){
            DynamicObject checkItem = (DynamicObject)checkItems.get(index);
            // The plugin column holds a fully qualified class name. A null or empty value makes
            // Class.forName fail, and the item is skipped in the same way as an unknown class.
            String policyclass = checkItem.getString("plugin");
            try {
                //反射获取执行类
                Class<?> checkerClass = null;
                try {
                    checkerClass = Class.forName(policyclass);
                }catch (ClassNotFoundException e){
                    logger.error(e);
                }
                if(checkerClass != null){
                    // newInstance needs a public no-argument constructor. Without one, the outer
                    // catch turns the failure into a RuntimeException.
                    AbstractSingleCalcCheckAction checker =  (AbstractSingleCalcCheckAction) checkerClass.newInstance();

                    // Copies the item's descriptive fields from the query aliases in
                    // getCheckItemsField into the per-action context. A checker therefore reads
                    // its own level, suggestion, business object and custom filter without
                    // querying again.
                    SingleCalcCheckContext singleContext = new SingleCalcCheckContext();
                    singleContext.setUnitProcess(progress);
                    singleContext.setItemId(checkItem.getLong("checkitemid"));
                    singleContext.setItemName(checkItem.getString("checkitem"));
                    singleContext.setCheckLevel(checkItem.getString("level"));
                    singleContext.setItemOpSuggest(checkItem.getString("opsuggestion"));
                    singleContext.setItemDesc(checkItem.getString("description"));
                    singleContext.setItemErrorlog(checkItem.getString("errorlog"));

                    singleContext.setBizObject(checkItem.getString("bizobject"));
                    singleContext.setCustomFilter(checkItem.getString("customfilter"));

                    checker.setContext(calcCheckContext);
                    checker.setSingleCheckContext(singleContext);

                    actions.add(checker);
                }
            } catch (Exception e) {
                logger.error(e);
                throw new RuntimeException(e);
            }
        }

        return actions;
    }
    
    /**
     * Same construction as getCheckActionList, but in mode 1 the progress budget is 80, spread
     * over items times batches. With 3 items and batchSize 2, ceil(80/6.0) = ceil(13.33) = 14 per
     * action run. A batchSize of 0 divides by 0.0 and gives infinity, which the int cast clamps to
     * Integer.MAX_VALUE.
     */
    public static List<AbstractCalcCheckAction> getBatchCheckActionList(CalcCheckContext calcCheckContext,
            List<Long> checkItemList, String calcType, int batchSize, String appnum){

        List<AbstractCalcCheckAction> actions = new ArrayList<>(10);

        // 查询检查项
        DynamicObjectCollection checkItems = getCheckItems(calcType, checkItemList, appnum);
        if(CadEmptyUtils.isEmpty(checkItems)){
            return actions;
        }

        int progress = 0;
        if(calcCheckContext.getCheckMode() == 1){ // 计算之前检查
            // The cast to double before dividing keeps the fraction. Integer division of 80 by 6
            // would give 13 before the ceil, instead of 14.
            progress = (int)Math.ceil(80 / (double) (checkItems.size()*batchSize));
        }else {
            // 计算后合法性检查页面进度
            progress = (int)Math.ceil(30.0 / checkItems.size());
        }
        for(int index = 0; index < checkItems.size(); index++){
            DynamicObject checkItem = (DynamicObject)checkItems.get(index);
            String policyclass = checkItem.getString("plugin");
            try {
                //反射获取执行类
                Class<?> checkerClass = null;
                try {
                    checkerClass = Class.forName(policyclass);
                }catch (ClassNotFoundException e){
                    logger.error(e);
                }
                if(checkerClass != null){
                    AbstractSingleCalcCheckAction checker =  (AbstractSingleCalcCheckAction) checkerClass.newInstance();

                    SingleCalcCheckContext singleContext = new SingleCalcCheckContext();
                    singleContext.setUnitProcess(progress);
                    singleContext.setItemId(checkItem.getLong("checkitemid"));
                    singleContext.setItemName(checkItem.getString("checkitem"));
                    singleContext.setCheckLevel(checkItem.getString("level"));
                    singleContext.setItemOpSuggest(checkItem.getString("opsuggestion"));
                    singleContext.setItemDesc(checkItem.getString("description"));
                    singleContext.setItemErrorlog(checkItem.getString("errorlog"));

                    singleContext.setBizObject(checkItem.getString("bizobject"));
                    singleContext.setCustomFilter(checkItem.getString("customfilter"));

                    checker.setContext(calcCheckContext);
                    checker.setSingleCheckContext(singleContext);

                    actions.add(checker);
                }
            } catch (Exception e) {
                logger.error(e);
                throw new RuntimeException(e);
            }
        }

        return actions;
    }

    /**
     * Returns one row per check-item entry of the cad_checktask rows that match calcType and
     * appnum, keeping only enabled entries. If checkItemList is null or empty, no item restriction
     * is applied, so every enabled item for that calc type and app comes back. Rows are ordered by
     * entry seq, which sets the order in which the actions are built and run.
     */
    public static DynamicObjectCollection getCheckItems(String calcType, List<Long> checkItemList, String appnum) {
        DynamicObjectCollection checkItems;
        QFilter filter = new QFilter("caltype", "=", calcType);
        if(!CadEmptyUtils.isEmpty(checkItemList)){
            filter.and("entryentity.checkitem", "in", checkItemList);
        }
        filter.and("entryentity.isenable", "=", Boolean.TRUE);
        filter.and("appnum", "=", appnum);

        checkItems = QueryServiceHelper.query("cad_checktask",
                getCheckItemsField(), new QFilter[]{filter}, "entryentity.seq asc");
        return checkItems;
    }

    /**
     * Field list shared by getCheckItems and initTaskRecord. The aliases, such as checkitemid and
     * plugin, are the exact keys that the action builders and the task-record builder read back,
     * so renaming one here breaks those readers.
     */
    private static String getCheckItemsField() {
        return "id,"
                + "entryentity.checkitem.id as checkitemid,"
                + "entryentity.checkitem.name as checkitem,"
                + "entryentity.checkitem.plugin as plugin,"
                + "entryentity.level as level,"
                + "entryentity.checkitem.opsuggestion as opsuggestion,"
                + "entryentity.checkitem.errorlog as errorlog,"
                + "entryentity.checkitem.description as description,"
                + "entryentity.checkitem.bizobject as bizobject,"
                + "entryentity.checkitem.customfilter as customfilter";
    }

    /**
     * Creates and saves an sca_calcreport row for a cost or settlement check and returns its new
     * id. taskType "1" or "4" gets the period-end cost calculation title, and any other value gets
     * the finished-product settlement title. The report starts with type "2", progress 0 and
     * usetime 0. Currency, org, cost account and period come from jsonObject. The optional
     * costcenters and manuOrgIds arrays fill the multi-value fields only when they are non-empty.
     */
    public static Long initFinWipCalcCheckReport(JSONObject jsonObject, String taskType, Date calTime) {
        DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        //报告编号
        Long id  = DBServiceHelper.genGlobalLongId();
        calcReport.set("id", id);
        String taskname = null;
        if("1".equals(taskType) || "4".equals(taskType)){
            taskname = ResManager.loadKDString("期末成本计算合法性检查", "CalcCheckHelper_0",
                    "macc-cad-common", new Object[0]);
        }else {
            taskname = ResManager.loadKDString("完工产品结算合法性检查", "CalcCheckHelper_1",
                    "macc-cad-common", new Object[0]);
        }
        //任务名称
        calcReport.set("taskname", taskname);
        //计算开始时间
        calcReport.set("starttime", calTime);
        //计算用时
        calcReport.set("usetime", 0);
        //执行状态
        calcReport.set("type", "2");
        //任务进度
        calcReport.set("progress", 0);
        // 执行人
        calcReport.set("executor", RequestContext.get().getUserId());
        //进入核算合法性检查的不同日期集
        calcReport.set("reporttype", taskType);

        calcReport.set("currency", jsonObject.getLong("currencyId"));
        calcReport.set("accountorg", jsonObject.getLong("org"));
        calcReport.set("costaccount", jsonObject.getLong("costaccount"));
        calcReport.set("period", jsonObject.getLong("period"));
        List<Long> costCenters = jsonObject.getJSONArray("costcenters");
        if(costCenters != null && costCenters.size()>0){
            setMulControlVal(calcReport, "costcenter", costCenters.toArray());
        }
        List<Long> manuOrgIds = jsonObject.getJSONArray("manuOrgIds");
        if(manuOrgIds != null && manuOrgIds.size()>0){
            setMulControlVal(calcReport, "manuorg", manuOrgIds.toArray());
        }

        SaveServiceHelper.save(new DynamicObject[]{calcReport});
        return id;
    }

    /**
     * Appends base-data rows to a multi-value field of sca_calcreport. It resolves the field's
     * item type and that type's fbasedataid property from metadata. It then loads the referenced
     * objects by id and adds one new row per loaded object to the existing collection, so earlier
     * rows are kept, not replaced. key must name a MulBasedataProp on sca_calcreport, or the cast
     * fails.
     */
    private static void setMulControlVal(DynamicObject calcReport,String key, Object[] ids){
        // 基础资料字段ID
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("sca_calcreport");
        MulBasedataProp mulBasedataProp = (MulBasedataProp)mainType.findProperty(key);
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp)subEntityType.getProperties().get("fbasedataid");
        // 获取当前选择的值（集合）
        DynamicObjectCollection rows = (DynamicObjectCollection)mulBasedataProp.getValue(calcReport);
        // 录入时，选择的基础资料
        DynamicObject[] costcentersParam = BusinessDataServiceHelper.load(ids, basedataProp.getDynamicComplexPropertyType());
        for (DynamicObject cc : costcentersParam) {
            DynamicObject newRow = new DynamicObject(subEntityType);
            rows.add(newRow);
            basedataProp.setValue(newRow, cc);
        }
    }

    /**
     * Creates and saves an sca_taskrecord that tracks a check run: status 2, progress 0, time 0,
     * started now by the current user. It adds one sub-task entry per matching check item. The
     * returned id is what calcIsInterrupt later looks up.
     */
    public static Long initTaskRecord(String taskName, List<Long> checkItemIds, String calType, String appNum) {
        DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        //任务ID
        Long id  = DBServiceHelper.genGlobalLongId();
        Date startTime = new Date();
        taskrecord.set("id", id);
        //任务名称
        taskrecord.set("taskname", taskName);
        //执行开始时间
        taskrecord.set("starttime", startTime);
        //用时
        taskrecord.set("time", 0);
        //状态，默认为检查中
        taskrecord.set("status", 2);
        //进度
        taskrecord.set("progress", 0);
        //执行人
        taskrecord.set("executor", RequestContext.get().getUserId());
        //根据类型找对应的目标执行页面
        String entity = "";
        // Maps the calc wizard type to the report entity that nextpage points to. An unmatched
        // calType leaves nextpage as an empty string. equals is called on calType, so a null
        // calType throws.
        if(calType.equals("sca_finishcalwizards") || calType.equals("sca_wipcalwizards")){//成本计算
            entity = "sca_calcreport";
        }else if(calType.equals("sca_differencecalcwizards")){//差异计算
            entity = "sca_restore_calcreport";
        }else if(calType.equals("sca_factcostreduction")) {//实际成本还原
            entity = "sca_reductreport";
        }else if (calType.equals("aca_terminalcalwizards")) { // 组件终端结算单
            entity = "aca_calcreport";
        }else if (calType.equals("pct_costranswizards")) { //委外成本结转
            entity = "pct_costreport";
        }else if (calType.equals("pct_terminalcalwizards")) { //委外终端结算单
            entity = "pct_calcreport";
        }
        taskrecord.set("nextpage", entity);

        // Only the item ids and the calc type filter this query; the enabled flag and appnum are
        // not applied here. An empty checkItemIds list therefore matches no entries through the
        // in-filter, which yields a task record with no sub-tasks.
        QFilter filter = new QFilter("entryentity.checkitem", "in", checkItemIds);
        filter.and("caltype", "=", calType);
        DynamicObjectCollection checkItems = QueryServiceHelper.query("cad_checktask",
                getCheckItemsField(), new QFilter[]{filter}, "entryentity.seq asc");
        DynamicObjectCollection taskrecordEntrys =  taskrecord.getDynamicObjectCollection("entryentity");
        // seq numbers the sub-tasks from 1 in query order. Only the first sub-task gets a start
        // time, equal to the task's start. The others are left without one, and every sub-task
        // starts with substatus 1.
        int seq = 1;
        for(DynamicObject entry :  checkItems) {
            DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
            taskrecordEntry.set("detailconfig", entry.getLong("checkitemid"));
            taskrecordEntry.set("subname", entry.getString("checkitem"));
            //子任务状态 1-待执行
            taskrecordEntry.set("substatus", 1);

            //子任务开始时间跟任务一样
            if(seq == 1){
                taskrecordEntry.set("substarttime", startTime);
            }
            taskrecordEntry.set("seq", seq++);
        }

        SaveServiceHelper.save(new DynamicObject[]{taskrecord});
        return id;
    }

    /**
     * Creates and saves an sca_restore_calcreport for a difference-calculation check with billtype
     * "1", type "2" and progress 0. The taskName and calTime are passed in. Org, cost account and
     * period are set from the JSON as strings and are left for the entity to convert into
     * references.
     */
    public static Long initDiffCalcCheckReport(JSONObject checkParamJs, String taskName, Date calTime) {
        DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        //报告编号
        Long calcReportId  = DBServiceHelper.genGlobalLongId();
        calcReport.set("id", calcReportId);
        //任务名称
        calcReport.set("taskname", taskName);
        //单据类型
        calcReport.set("billtype", "1");
        //执行状态
        calcReport.set("type", "2");
        //任务进度
        calcReport.set("progress", 0);
        //根据所选参数填充信息
        calcReport.set("org", checkParamJs.getString("org"));
        calcReport.set("costaccount", checkParamJs.getString("costaccount"));
        calcReport.set("period", checkParamJs.getString("period"));
        // 执行人
        calcReport.set("executor", RequestContext.get().getUserId());
        calcReport.set("calcdate", calTime);
        SaveServiceHelper.save(new DynamicObject[]{calcReport});

        return calcReportId;
    }

    /**
     * Creates and saves an sca_reductreport for an actual-cost reduction check, using the
     * localized reduction title. Currency, org, cost account and period are read as longs under
     * keys that differ from the other init methods (calOrgId, costAccountId, periodId). prdorg is
     * set only when manuOrgId is present and non-null.
     */
    public static Long initReductCalcCheckReport(JSONObject calcParamJs, Date calTime) {
        DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
        //报告编号
        Long id  = DBServiceHelper.genGlobalLongId();
        calcReport.set("id", id);
        //任务名称
        String taskname = ResManager.loadKDString("实际成本还原计算合法性检查", "CalcCheckHelper_2",
                "macc-cad-common", new Object[0]);
        calcReport.set("taskname", taskname);
        //计算开始时间
        calcReport.set("starttime", calTime);
        //计算用时
        calcReport.set("usetime", 0);
        //执行状态
        calcReport.set("type", "2");
        //任务进度
        calcReport.set("progress", 0);
        //单据类型
        calcReport.set("billtype", "1");
        // 执行人
        calcReport.set("executor", RequestContext.get().getUserId());
        //根据所选参数填充信息
        calcReport.set("currency", calcParamJs.getLong("currencyId"));
        calcReport.set("org", calcParamJs.getLong("calOrgId"));
        calcReport.set("costaccount", calcParamJs.getLong("costAccountId"));
        if (calcParamJs.get("manuOrgId") != null) {
            calcReport.set("prdorg", calcParamJs.getLong("manuOrgId"));
        }
        calcReport.set("period", calcParamJs.getLong("periodId"));

        SaveServiceHelper.save(new DynamicObject[]{calcReport});
        return id;
    }

    /**
     * Starts from org equality and narrows the filter by the costcenters and manuOrgIds arrays
     * only when they are present and non-empty. An empty array therefore means no restriction on
     * that dimension, not a match on nothing.
     */
    public static QFilter getOrgAndCostCenterFilter(JSONObject checkParamJs) {
        QFilter filter = new QFilter("org", "=", checkParamJs.getLong("org"));
        if(checkParamJs.getJSONArray("costcenters")!= null && checkParamJs.getJSONArray("costcenters").size()>0){
            filter.and(new QFilter("costcenter", "in", checkParamJs.getJSONArray("costcenters")));
        }
        if (checkParamJs.containsKey("manuOrgIds")) {
            if (checkParamJs.getJSONArray("manuOrgIds")!= null && checkParamJs.getJSONArray("manuOrgIds").size()>0) {
                filter.and(new QFilter("manuorg", "in", checkParamJs.getJSONArray("manuOrgIds")));
            }
        }
        return filter;
    }

    /**
     * Returns the enabled cost centers with orgduty 4 under the given accounting org, as combo
     * items whose value is the id string and whose caption is the name. A null or blank orgId
     * gives an empty list. A query with no rows gives null, so callers must handle both cases. A
     * non-numeric orgId makes Long.valueOf throw NumberFormatException.
     */
    public static List<ComboItem> getCostCenterByOrg(String orgId) {
        if(orgId == null || StringUtils.isBlank(orgId)){
            return Collections.emptyList();
        }
        QFilter orgQf = new QFilter("accountorg","=",Long.valueOf(orgId));
        QFilter enableFilter = new QFilter("enable","=", "1");
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name",
                new QFilter[]{orgQf,enableFilter,orgdutyFilter});
        if(CadEmptyUtils.isEmpty(ccs)){
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // Skips an item only when an equal ComboItem is already in the list, so removing
            // duplicates depends on how ComboItem defines equality.
            if(!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * Collects the ids of cost centers under orgId that have status "C", are enabled and have any
     * of the given org duties. The result is an empty set, never null, when nothing matches.
     */
    public static Set<Long> getCostCenterByOrg(Long orgId, Long[] orgduty) {
        Set<Long> centerIds = new HashSet<>(200);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", "=", orgId));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        filters.add(new QFilter("orgduty", "in", orgduty));
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter",
                "id", filters.toArray(new QFilter[0]));
        costCenters.forEach(p -> centerIds.add(p.getLong("id")));
        return centerIds;
    }

    /**
     * Reads cost centers from cad_centermanuorg mappings that are audited (billstatus "C") and in
     * effect at the moment of the call, meaning effectdate is at or before now and expdate is
     * after now. A null or empty manuList leaves manufacturing orgs unrestricted. Each mapping
     * entry adds one id, and the set removes repeats.
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList, String appId) {
        Set<Long> centerIds = new HashSet<>(20);
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("org", "=", orgId);
        if(!CadEmptyUtils.isEmpty(manuList)){
            qFilter.and("manuorg", "in", manuList);
        }
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">", nowTime);
        qFilter.and("appnum", "=", appId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg",
                "entryentity.costcenter as costcenterid", qFilter.toArray());
        dynamicObjects.forEach(p -> centerIds.add(p.getLong("costcenterid")));
        return centerIds;
    }

    /**
     * 获取可选的制造组织ID
     */
    public static Set<Long> getManuOrgIdsByEntity(IDataModel model, Long orgId, String entity,
                                                  Boolean isMulFactory, String appNum) {
        // In multi-factory mode the answer is simply the masterid of each manufacturing org
        // already chosen on the form, and no query runs. isMulFactory is unboxed, so it must not
        // be null.
        Set<Long> bizOrgs = new HashSet<>(200);
        if(isMulFactory){
            DynamicObjectCollection manuorgs = model.getDataEntity().getDynamicObjectCollection("manuorg");
            for(DynamicObject row : manuorgs){
                DynamicObject manuOrgDyn = row.getDynamicObject("fbasedataid");
                bizOrgs.add(manuOrgDyn.getLong("masterid"));
            }
            return bizOrgs;
        }

        String bizDateFieldName = "bookdate";
        String orgFieldName = "org";

        // When the form's entity has a costcenter field, the chosen cost centers (by masterid)
        // narrow the document query. When none are chosen, the query is not limited by cost
        // center.
        Set<Long> costCenterIds = new HashSet<>();
        MainEntityType entityType = (MainEntityType) model.getDataEntityType();
        IDataEntityProperty costcenterFiled = entityType.findProperty("costcenter");
        if(costcenterFiled != null){
            DynamicObjectCollection costcenter =
                    (DynamicObjectCollection) model.getValue("costcenter");
            if(!CadEmptyUtils.isEmpty(costcenter)) {
                for(DynamicObject row : costcenter){
                    DynamicObject center = row.getDynamicObject("fbasedataid");
                    costCenterIds.add(center.getLong("masterid"));
                }
            }
        }
        // Limits the result to manufacturing orgs the user may access for this entity and app.
        // cad_plannedoutputbill stores its org and date under accountorg and bizdate instead of
        // org and bookdate, so the field names switch for that entity.
        List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entity, appNum);
        if("cad_plannedoutputbill".equals(entity)){
            orgFieldName = "accountorg";
            bizDateFieldName = "bizdate";
        }
        QFilter filter = new QFilter(orgFieldName, "=", orgId);
        if(!CadEmptyUtils.isEmpty(costCenterIds)){
            filter.and("costcenter", "in", costCenterIds);
        }
        filter.and("manuorg", "in", manuIdList);
        // 时间范围
        DynamicObject period = (DynamicObject) model.getValue("period");
        QFilter timeFilter = null;
        if(period != null) {
            timeFilter = new QFilter(bizDateFieldName, ">=", period.getDate("begindate"));
            timeFilter.and(bizDateFieldName, "<=", period.getDate("enddate"));
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity,
                "manuorg", new QFilter[]{filter, timeFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            bizOrgs.add(dynamicObject.getLong("manuorg"));
        }
        return bizOrgs;
    }

    public static DataSet getMfgDataSet(String allocType, CalcCheckContext context) {
        return getMfgDataSet(allocType, context, null, false);
    }

    /**
     * Returns fee-bill totals for the context's org, cost account and period and the given
     * allocation mold, grouped by cost center and expense item. isGetBasicAlloc keeps only rows
     * whose costobject is 0. When the context has manufacturing orgs, they are first mapped to
     * cost centers and the bills are limited to those centers. The two-argument overload passes no
     * map and no basic-allocation restriction.
     */
    public static DataSet getMfgDataSet(String allocType, CalcCheckContext context, Map<String, List<String>> mfgBillNosMap,
                                        boolean isGetBasicAlloc) {
        // 制造费用单数据
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount","=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("allocmold", "=", allocType);
        if (isGetBasicAlloc){
            filter.and("costobject", "=", 0L);
        }
        if (!context.getManuOrgIds().isEmpty()) {
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(), new ArrayList<>(context.getManuOrgIds()), context.getAppNum());
            filter.and("costcenter", "in", centerIds);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBillDataSet", "cad_mfgfeebill",
                "billno,costcenter.id as centerId,costcenter.number as centerNumber,costcenter.name as centerName,expenseitem,expenseitem.number as expNumber,expenseitem.name as expName,totalamount as amount",
                new QFilter[]{filter}, null);
        // Fills mfgBillNosMap from a copy, so that dataSet is still available for the grouping
        // below. Keys join the cost center id and expense number with "@"; for example center 1001
        // and expense E01 give "1001@E01", and each key lists the bill numbers that contributed,
        // repeats included.
        if (mfgBillNosMap != null){
            DataSet copyDs = dataSet.copy();
            for (Row row : copyDs){
                mfgBillNosMap.computeIfAbsent(String.format("%s@%s", row.getLong("centerId"), row.getString("expNumber")), t->new ArrayList<>()).add(row.getString("billno"));
            }
        }
        return dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expenseitem", "expNumber", "expName"}).sum("amount").finish();
    }


    /**
     * Shorthand that runs the entry query below without collecting bill numbers.
     */
    public static DataSet getNonProdDataSet(CalcCheckContext context, Long centerType) {
        return getNonProdDataSet(context, centerType, null);
    }
    /**
     * 获取辅助生产费用分配单分录数据
     */
    public static DataSet getNonProdDataSet(CalcCheckContext context, Long centerType, Map<String, List<String>> mfgBillNosMap) {
        // 辅助生产费用分配单数据
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount","=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.benefcostcenter.orgduty", "=", centerType);// 受益成本中心类型
        if (!context.getManuOrgIds().isEmpty()) {
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(), new ArrayList<>(context.getManuOrgIds()), context.getAppNum());
            filter.and("entryentity.benefcostcenter", "in", centerIds);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "BasicProdAllocCostDiffCheckAction_getNonProdDataSet",
                "cad_nonprodalloc",
                "billno,entryentity.benefcostcenter.id as centerId,entryentity.benefcostcenter.number as centerNumber,entryentity.benefcostcenter.name as centerName,"
                        + "expenseitem,expenseitem.number as expNumber,expenseitem.name as expName,entryentity.allocamt as amount",
                new QFilter[]{filter}, null);
        if (mfgBillNosMap != null){
            DataSet copyDs = dataSet.copy();
            for (Row row : copyDs){
                mfgBillNosMap.computeIfAbsent(String.format("%s@%s", row.getLong("centerId"), row.getString("expNumber")), t->new ArrayList<>()).add(row.getString("billno"));
            }
        }
        return dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expenseitem", "expNumber", "expName"}).sum("amount").finish();
    }

    /**
     * 检查是否中断操作
     */
    public static boolean calcIsInterrupt(Long id) {
        if (id == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("sca_taskrecord", "status", new QFilter[]{filter});
        if (dynamicObject == null) {
            return false;
        }
        String status = dynamicObject.getString("status");
        return "99".equals(status);
    }
}
