/*
 * Copies confirmed material allocation bills of the leaf cost accounts under a group cost account
 * into new group-level bills of the same entity for one period. toAEcaAlloc checks that those leaf
 * accounts are past the period, collects ids of qualifying bills, drops ids already copied
 * (tracked through srcallocbillid) and handles the rest in batches. Each batch reads the bills'
 * entry rows, joins them on the source entry id to the group account's cost records, and
 * saveAllocBills rebuilds one new bill per source id, saving in chunks. Progress goes through
 * ProgressHelper under the caller's id, and the outcome is returned as a map whose "msg" is always
 * set.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * All members are static and the only field is the logger, so separate calls share no state.
 */
public class MatAllocHelper {
    
    private static final Log logger = LogFactory.getLog(MatAllocHelper.class);

    /**
     * 自制半工废集团导入存货分配单
     * @param allocParamMap 分配单参数Map
     * @param progressId 进度条标识
     * @return Map<String,String>
     */
    public static Map<String, String> toAEcaAlloc(Map<String, Object> allocParamMap, String progressId) {
        
        // Progress runs 0, then 20 after the settle check, then up to 70 spread over the batches.
        ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中", "MatAllocHelper_1", "macc-cad-common", new Object[0]),0, 100, "%");
        Map<String, String> reasonMap = new HashMap<>(16);
        
        // These casts need the map to hold Long values for the three ids and a String for appnum;
        // the "user" entry is read later by saveAllocBills.
        Long groupCotsAccountId = (Long) allocParamMap.get("costaccountId");
        Long orgId = (Long) allocParamMap.get("org");
        Long curPeriodId = (Long) allocParamMap.get("currentperiodId");
        String appnum = (String)allocParamMap.get("appnum");
        
        // Only the leaf accounts under the group account are checked and searched; an empty leaf
        // list makes checkSettleAccount fail, so nothing is imported.
        List<Long> costAccounts = GroupCostHelper.getGroupCostAccountLeafList(groupCotsAccountId);
        if (!checkSettleAccount(costAccounts, curPeriodId)) {
            // 当前集团成本账簿内的法人组织对应的成本账簿未结账
            reasonMap.put("msg", ResManager.loadKDString("导入失败。集团范围内的法人组织对应的成本账簿未结账。", "MatAllocHelper_7","macc-cad-common", new Object[0]));
            return reasonMap;
        }
        ProgressHelper.setProgress(progressId, ResManager.loadKDString("获取法人组织已确认的分配单", "MatAllocHelper_2", "macc-cad-common", new Object[0]),20, 100, "%");
        // Set difference: a source bill whose id already appears as srcallocbillid on a bill in
        // the group account for this org and period is not imported again.
        Set<Long> aecaCropAllocBillIds = getAEcaCropAllocBillIds(costAccounts,curPeriodId);
        Set<Long> existAllocBillIds = getExistGropCostAllocBills(orgId, groupCotsAccountId, curPeriodId);
        //aecaCropAllocBillIds   = existAllocBillIds差集
        if(!existAllocBillIds.isEmpty()) {
            aecaCropAllocBillIds.removeAll(existAllocBillIds);
            existAllocBillIds.clear();
        }
        
        // The batch size comes from a background parameter with a default of 50000.
        int aecaAllocBatchSize = CadBgParamUtils.getCadParamForInt("AEcaAllocBatchSize", 50000);
        // 按批次大小（默认 50000）分批导入
        int count = 0;//总计成功数量
        int batch = 1;//批次数量
        // Lists.partition cuts the id list into consecutive chunks, e.g. 120000 ids at 50000 give
        // batches of 50000, 50000 and 20000; with no ids the loop below never runs.
        List<List<Long>> partitions = Lists.partition(new ArrayList<>(aecaCropAllocBillIds), aecaAllocBatchSize);
        aecaCropAllocBillIds = null;
        Boolean isExistClacRecord = Boolean.FALSE;
        // Each batch's share of the 70 points, e.g. 3 batches give 23.33, so the bar shows 23, 47
        // and 70.
        double percentPerEach = 70d / partitions.size();
        // 每批次的进度按比例取整
        for (List<Long> allocBillIdList : partitions) {
            int progressPercent = Math.round((float)percentPerEach * batch);
            
            logger.info("核算组织：{}，成本账簿：{}，第 {} 批次分配开始。",orgId, groupCotsAccountId,batch);
            // 展示每批次的进度
            ProgressHelper.setProgress(progressId, ResManager.loadKDString("第{}批正在进行导入并分配", "MatAllocHelper_3", "macc-cad-common", new Object[0]), progressPercent, 100, "%");

            /**一：按照分配单ID查询自制半废工料单关联的存货分配单（含分录的成本对象、成本要素、成本项目）*/
            DataSet cropAllocBillDataSet = getAEcaCropAllocBillDataSet(allocBillIdList);
            // Reading a DataSet consumes it, so the entry ids are collected from a copy and the
            // original stays unread for the join below.
            DataSet copyCropAllocBillDataSet = cropAllocBillDataSet.copy();//复制结果集，用于收集存货使用关联单据行ID
            List<Long> sourceBillEntryIds = new ArrayList<>(10);
            while (copyCropAllocBillDataSet.hasNext()) {
                Row row = copyCropAllocBillDataSet.next();
                sourceBillEntryIds.add(row.getLong("matusesrcbillentryid"));
            }
            // A skipped batch does not advance the batch counter, so the next batch reuses its
            // number and progress value.
            if (CadEmptyUtils.isEmpty(sourceBillEntryIds)) {
                logger.info("导入失败。当前期间内没有可导入的数据。");
                continue;
            }
            /**二：按照存货使用关联单据行ID，按当前账簿查询核算成本记录:
             *    cal_costrecord_subentity.id as calrecordid  --成本记录ID
             *    cal_costrecord_subentity.calorg as groporg  --集团组织
             *    cal_costrecord_subentity.costaccount gropcostaccount  --集团成本账簿ID
             *    cal_costrecord_subentity.costaccount.number as gropcostaccountnum --集团成本账簿编码
             *    cal_costrecord_subentity.entry.bizbillentryid bizbillentryid  --业务单据分录ID
             */
            DataSet calCostRecordDataSet = getCalCostRecordDataSet(groupCotsAccountId, sourceBillEntryIds);
            // Only a missing group account id can give null here, since the id list was checked
            // just above; an empty result set is not null and still sets the flag below.
            if(calCostRecordDataSet==null){
                logger.info("导入失败。未找到当前账簿的核算成本记录。");
                continue;
            }
            
            /**三：将【结果集1】与【结果集2】按照bizbillentryid==matusesrcbillentryid进行左关联，
             *    过滤掉bizbillentryid==null的行（没有关联核算成本记录），并按照id排序，id一样的形成一张单据。
             */
            isExistClacRecord = Boolean.TRUE;//集团是否由符合条件的核算成本记录行
            // Each allocation entry row pairs with every cost-record entry whose business entry id
            // matches, so one source entry can yield several rows.
            DataSet dataSet = cropAllocBillDataSet.join(calCostRecordDataSet, JoinType.LEFT)
                    .on("matusesrcbillentryid", "bizbillentryid")
                    .select(cropAllocBillDataSet.getRowMeta().getFieldNames(), calCostRecordDataSet.getRowMeta().getFieldNames())
                    .finish();
            
            // Dropping rows with no match turns the left join into an inner one: entries without a
            // cost record in the group account are not imported.
            dataSet = dataSet.filter("bizbillentryid is not null");
            // Sorting by id keeps all rows of one source bill together, which saveAllocBills
            // relies on to build each bill whole and to cut save chunks only between bills.
            dataSet = dataSet
                    .select("id,calrecordid,billno,org,groporg,manuorg,costcenter,costaccount,gropcostaccount,costaccountnum,gropcostaccountnum,currency,bizdate,period,"
                    + "srcbiztype,costdriver,warehouse,location,entrysrc,product,productnum,nsrcauditdate,costobject,material,baseunit,sourcebillid,sourcebillentryid,collconfig,"
                    + "srcbilltype,matversion,auxpty,configuredcode,tracknumber,project,lotcoderule,subproductnum,unit,useqty,productgroup,isreturnitem,srcauxpty,costrecordentryid,"
                    + "allocdim,allocstatus,alloctype,alloctor,allocatedate,usetype,matcollect,matusesrcbillentryid,elemententry,subelemententry,costobejctentry,entryqty,allocvalue,matcostid")
                    .orderBy(new String[] { "id" });


            /**四：将查询到结果进行保存集团存货分配单*/
            count += saveAllocBills(dataSet, allocParamMap);
            
            batch++;
        }
        
        // The flag also stays false when no ids were left to import or every batch was skipped for
        // lack of entry ids, so those cases end with this message, not the no-data one.
        if(!isExistClacRecord){
            reasonMap.put("msg",ResManager.loadKDString("导入失败，集团组织缺少核算成本记录。", "MatAllocHelper_8","macc-cad-common", new Object[0]));
            return reasonMap;
        }
        
        // count adds the lengths of the save results, so it counts bills, not entry lines.
        if (count == 0) {
            reasonMap.put("msg",ResManager.loadKDString("导入失败，当前期间没有可导入的数据。", "MatAllocHelper_6","macc-cad-common", new Object[0]));
            return reasonMap;
        }


        // 生成集团成本计算维度
        logger.info("集团成本生成维度信息开始");
        // Runs once, after all batches have saved, for the whole org, group account and period.
        CalcKeycolHelper.genGroupMatAllocCalcKey(null, orgId, groupCotsAccountId, curPeriodId, appnum);
        logger.info("集团成本生成维度信息结束");

        // Only the success result carries "type" and "successQty"; the failure results set "msg"
        // alone.
        reasonMap.put("type", "success");
        reasonMap.put("msg", ResManager.loadKDString("导入材料耗用归集单数据成功。", "MatAllocHelper_5","macc-cad-common", new Object[0]));
        reasonMap.put("successQty",String.valueOf(count));
        return reasonMap;
    }
    
    //检查集团成本账簿下的法人成本账簿是否已结账（当前期间晚于指定期间）
    private static boolean checkSettleAccount(List<Long> costAccounts, Long curPeriodId) {
        if(CadEmptyUtils.isEmpty(costAccounts)) {
            return Boolean.FALSE;
        }
        // Example: accounts A and B, map {A: 105}, curPeriodId 104: A passes, B is skipped and the
        // result is true; with {A: 104} it is false at once.
        Map<Long,Long> accountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(new HashSet<>(costAccounts));
        boolean settled = false;
        for(Long costAccount:costAccounts) {
            if(accountCurrentPeriodMap!=null && accountCurrentPeriodMap.containsKey(costAccount)) {
                // Period order is judged by comparing period ids. Every leaf account found in the
                // map must have its current period past curPeriodId. Accounts missing from the
                // map are skipped.
                if (accountCurrentPeriodMap.get(costAccount) <= curPeriodId) {
                    return Boolean.FALSE;
                }
                settled = true;
            }
        }
        // Stays false when none of the accounts appears in the map, so at least one found account
        // is required.
        return settled;
    }


    /**
     * 获取集团范围本核算组织已导入的成本账簿的分配单标识
     * @param orgId
     * @param groupCotsAccountId
     * @param curPeriodId
     * @return Set<Long>
     */
    private static Set<Long> getExistGropCostAllocBills(Long orgId, Long groupCotsAccountId, Long curPeriodId) {
        QFilter orgIdQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("costaccount", "=", groupCotsAccountId);
        costaccountQF.and(new QFilter("period", "=", curPeriodId));
        // srcallocbillid is the source bill id that createNewAllocBill stores on each imported
        // bill, so this set lists what is already in the group account.
        DataSet existAllocBills = QueryServiceHelper.queryDataSet("getExistGropCostAllocBills", "aca_matalloc", "srcallocbillid", new QFilter[] { orgIdQF, costaccountQF }, null);
        HashSet<Long> existAllocIds = new HashSet<>(10);
        for (Row row : existAllocBills) {
            existAllocIds.add(row.getLong("srcallocbillid"));
        }
        return existAllocIds;
    }

    /**
     * 保存存货分配单（分批保存：若当前ID在map里已存在，则添加行，若不存在创建单据头添加行。）
     * 
     * @param resultDataSet 结果集
     * @param allocParamMap 分配单参数Map
     * @return 保存成功数量
     */
    private static int saveAllocBills(DataSet resultDataSet,Map<String,Object> allocParamMap) {
        // The count is the number of bills saved, taken from the save results.
        int count = 0;
        if (resultDataSet == null || resultDataSet.isEmpty()) {
            return count;
        }
        Map<Long, DynamicObject> resultMap = new HashMap<>(16);
        // Starts at 0 so the first row's id counts as a change of id.
        Long curId = 0L;
        String appnum = (String)allocParamMap.get("appnum");
        // 若当前ID在resultMap里已存在，则添加行，若不存在创建单据头添加行
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            Long id = row.getLong("id");
            //若集合中size大于5k，且当其行数据与当前ID不一致时，分批保存,释放内存（若当前ID变时，新建单据，避免单据行列不一致）
            if (!curId.equals(id)) {
                // A chunk is saved only when the map holds more than 5000 bills and a new id
                // begins, e.g. at 5001 bills, so the rows of one bill never end up in two saves.
                if (resultMap.size() > 5000) {
                    count += batchSaveAllocBills(resultMap);
                    resultMap.clear();
                }
                curId = id;
            }
            // The header comes from the first row of each id; later rows of the same id only add
            // entry lines, so their header columns are not used.
            DynamicObject dynamicObject = resultMap.get(id);
            if (!resultMap.containsKey(id)) {
                dynamicObject = createNewAllocBill(row, allocParamMap.get("user"), appnum);
                resultMap.put(id, dynamicObject);
            }
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entryEntity.addNew();
            entry.set("costobejctentry", row.getLong("costobejctentry"));
            entry.set("qty", row.get("entryqty"));
            // Copied lines get zero price and amount; quantity, allocation value, cost object
            // entry and element entries are taken from the row.
            entry.set("price", BigDecimal.ZERO);
            entry.set("amount", BigDecimal.ZERO);
            entry.set("allocvalue", row.get("allocvalue"));
            entry.set("elemententry", row.get("elemententry"));
            entry.set("subelemententry", row.get("subelemententry"));
        }
        // 最后将剩余的保存
        if (!CadEmptyUtils.isEmpty(resultMap)) {
            // Saves the last partial chunk, which may hold a single bill.
            count += batchSaveAllocBills(resultMap);
        }
        return count;
    }

    /**
     * 分批保存
     */
    private static int batchSaveAllocBills(Map<Long, DynamicObject> resultMap) {
        if (CadEmptyUtils.isEmpty(resultMap)) {
            return 0;
        }
        Object[] save = SaveServiceHelper.save(resultMap.values().toArray(new DynamicObject[0]));
        // Returns the length of the array the save call gives back.
        return save.length;
    }

    /**
     * 创建新的存货分配单
     * 
     */
    private static DynamicObject createNewAllocBill(Row row, Object user, String appnum) {
        String billno = row.getString("billno");
        String costAccountNum = row.getString("costaccountnum");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
        // billno is billno_seq_costaccountnum: a trailing cost account number is replaced by the
        // group cost account number. Without an underscore the whole billno is compared.
        String str = billno.substring(billno.lastIndexOf("_") + 1);
        if(str.equals(costAccountNum)){
            billno = billno.substring(0, billno.lastIndexOf("_") + 1) + row.getString("gropcostaccountnum");
        }
        dynamicObject.set("billno", billno);
        
        // Org, cost account and account number switch to the group values from the cost record;
        // other header fields are copied from the source bill.
        dynamicObject.set("org", row.get("groporg"));
        dynamicObject.set("manuorg", row.getLong("manuorg"));
        dynamicObject.set("costcenter", row.getLong("costcenter"));
        dynamicObject.set("costaccount", row.get("gropcostaccount"));
        dynamicObject.set("currency", row.get("currency"));
        dynamicObject.set("bizdate", row.getDate("bizdate"));//分配单日期（单据日期）
        dynamicObject.set("period", row.get("period"));
        dynamicObject.set("srcbiztype", row.get("srcbiztype"));
        dynamicObject.set("costdriver", row.get("costdriver"));
        dynamicObject.set("warehouse", row.get("warehouse"));
        dynamicObject.set("location", row.get("location"));
        dynamicObject.set("appnum", appnum);
        dynamicObject.set("entrysrc", row.get("entrysrc"));
        dynamicObject.set("product", row.get("product"));
        dynamicObject.set("productnum", row.get("productnum"));
        dynamicObject.set("nsrcauditdate", row.get("nsrcauditdate"));
        dynamicObject.set("matcollect", row.get("matcollect"));
        dynamicObject.set("matusesrcbillentryid", row.get("matusesrcbillentryid"));
        
        dynamicObject.set("sourcebillid", row.getLong("sourcebillid"));
        dynamicObject.set("sourcebillentryid", row.getLong("sourcebillentryid"));
        // Links the new bill to its source; getExistGropCostAllocBills reads this field to skip
        // bills already imported.
        dynamicObject.set("srcallocbillid", row.getLong("id"));
        dynamicObject.set("srcbilltype", row.get("srcbilltype"));
        dynamicObject.set("costobject", row.get("costobject"));
        dynamicObject.set("material", row.get("material"));
        dynamicObject.set("baseunit", row.get("baseunit"));
        dynamicObject.set("matversion", row.get("matversion"));
        dynamicObject.set("auxpty", row.get("auxpty"));
        dynamicObject.set("configuredcode", row.get("configuredcode"));
        dynamicObject.set("tracknumber", row.get("tracknumber"));
        dynamicObject.set("project", row.get("project"));
        dynamicObject.set("lotcoderule", row.get("lotcoderule"));
        dynamicObject.set("subproductnum", row.get("subproductnum"));
        dynamicObject.set("unit", row.get("unit"));
        dynamicObject.set("useqty", row.get("useqty"));
        dynamicObject.set("productgroup", row.get("productgroup"));
        dynamicObject.set("isreturnitem", row.get("isreturnitem"));
        dynamicObject.set("srcauxpty", row.get("srcauxpty"));

        // Takes the id of the matched cost record from the first row of this bill.
        dynamicObject.set("costrecordentryid", row.get("calrecordid"));
        dynamicObject.set("allocdim", row.get("allocdim"));
        dynamicObject.set("allocstatus", row.get("allocstatus"));
        dynamicObject.set("alloctype", row.get("alloctype"));
        
        dynamicObject.set("usetype", row.get("usetype"));
        
        // The operator is the "user" value from the parameter map, not a column of the source
        // bill.
        dynamicObject.set("alloctor", user);
        dynamicObject.set("allocatedate", row.get("allocatedate"));
        // matcostid comes from the cost-record entry of the join, not from the source bill.
        dynamicObject.set("matcostinfo",row.get("matcostid"));
        return dynamicObject;
    }

    /**
     * 按照分配单标识查询自制半工废已导出并确认的存货分配单指定行的数据
     * 
     * @param ids
     * @return DataSet
     */
    private static DataSet getAEcaCropAllocBillDataSet(List<Long> ids) {
        // The rows come from getAEcaAllocBillFields, which includes entry columns, so each bill
        // yields one row per entry line.
        QFilter costAccountFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.queryDataSet("getCropAllocBills", "aca_matalloc", getAEcaAllocBillFields(), new QFilter[]{ costAccountFilter}, null);
    }

    /**
     * 查询自制半工废已导出并确认的存货分配单标识
     * 
     * @param costAccounts  成本账簿
     * @param curPeriodId 当前期间
     * @return Set<Long>
     */
    private static Set<Long> getAEcaCropAllocBillIds(List<Long> costAccounts,Long curPeriodId) {
        QFilter costAccountFilter = new QFilter("costaccount", "in", costAccounts);
        costAccountFilter.and(new QFilter("period", "=", curPeriodId));
        // Only bills with allocstatus "2" and a nonzero useqty in the leaf accounts for this
        // period are taken.
        costAccountFilter.and(new QFilter("allocstatus", "=", "2"));
        costAccountFilter.and(new QFilter("useqty", "!=", BigDecimal.ZERO));
        DataSet dataSet = QueryServiceHelper.queryDataSet("getCropAllocBills", "aca_matalloc", "id", new QFilter[]{costAccountFilter}, null);
        // A set, so an id returned more than once is kept once.
        HashSet<Long> ids = new HashSet<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            ids.add(row.getLong("id"));
        }
        
        return ids;
    }

    /**
     * 自制半废工费用归集分配单字段
     */
    private static String getAEcaAllocBillFields() {
        // The aliases here (costaccountnum, entryqty, allocvalue, costobejctentry, elemententry,
        // subelemententry) are the names read by saveAllocBills and createNewAllocBill and listed
        // in the select of toAEcaAlloc; renaming one means changing those too.
        return "id,billno,org,manuorg,costcenter,costaccount,costaccount.number costaccountnum,currency,bizdate,period,srcbiztype,costdriver,warehouse,location,appnum,entrysrc,product,productnum,nsrcauditdate,costobject,"
                + "material,baseunit,sourcebillid,sourcebillentryid,collconfig,srcbilltype,matversion,auxpty,configuredcode,"
                + "tracknumber,project,lotcoderule,subproductnum,unit,useqty,productgroup,"
                + "isreturnitem,srcauxpty,costrecordentryid,allocdim,allocstatus,alloctype,alloctor,allocatedate,"
                + "usetype,matcollect,matusesrcbillentryid,"
                + "entryentity.id entryid,entryentity.costobejctentry costobejctentry,entryentity.qty entryqty,entryentity.allocvalue allocvalue,entryentity.elemententry elemententry,entryentity.subelemententry subelemententry";
    }
    
    /**
     * 集团成本账簿的核算成本记录
     * @param costAccountId
     * @param sourceBillEntryIds 存货使用关联单据行ID
     * @return
     */
    private static DataSet getCalCostRecordDataSet(Long costAccountId,List<Long> sourceBillEntryIds){
        // Null, not an empty set, is returned for an empty account id or id list; toAEcaAlloc
        // skips the batch on null.
        if(CadEmptyUtils.isEmpty(costAccountId) || CadEmptyUtils.isEmpty(sourceBillEntryIds)){
            return null;
        }
        QFilter filter = new QFilter("entry.bizbillentryid", "in", sourceBillEntryIds);
        filter.and(new QFilter("costaccount", "=", costAccountId));
        // Only records with billstatus "C" and a datatype other than 'A' are matched.
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and("datatype", "!=", Character.valueOf('A'));
        // bizbillentryid is the join key; groporg, gropcostaccount, gropcostaccountnum,
        // calrecordid and matcostid feed the new bill, while actualcost is dropped by the later
        // select.
        return QueryServiceHelper.queryDataSet("getCalCostRecordDataSet", "cal_costrecord_subentity",
                "id as calrecordid,calorg as groporg,costaccount gropcostaccount," +
                        "costaccount.number as gropcostaccountnum,"+
                        "entry.bizbillentryid bizbillentryid,entry.actualcost actualcost,entry.matcostid matcostid",
                new QFilter[]{filter},null);
    }
}
