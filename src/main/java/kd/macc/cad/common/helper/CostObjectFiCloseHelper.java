/*
 * Supports switching the close flag of cost objects built from source bill entries, and the checks
 * that gate it. Entry ids become filters on cad_costobject and are mapped to cost object ids.
 * Entries are checked against the period end date and close status, and illegal entries are mapped
 * back to their cost objects. End-of-period work in process is read from aca_calcresult for the
 * period and its predecessor, planned output bills are checked for close status, and updateFiClose
 * writes the flag with SQL. Each method's returned map is shaped to feed the next, id lists are
 * queried in chunks of PARTITION_SIZE, and no state is kept besides constants.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostObjectFiCloseHelper {

    private static final Log logger = LogFactory.getLog(CostObjectFiCloseHelper.class);

    // where in查询每次分区的大小
    private static final int PARTITION_SIZE = 2000;

    /**
     * @Description 根据单据类型、单据分录id，构造查询cad_costobject的过滤条件
     * @param entryId
     * @param billType
     * @param close null时，不参与查询条件
     * @Return java.util.List<kd.bos.orm.query.QFilter> @Return.description 查询条件
     **/
    public static List<QFilter> getCostObjectFilterBySrcBill(List<Long> entryId, String billType, Boolean close){
        // Returns null, not an empty list, when ids or bill type are missing, so callers must
        // check for null before using the filters.
        if (CadEmptyUtils.isEmpty(entryId) || CadEmptyUtils.isEmpty(billType)) {
            return null;
        }

        int size = 10;
        // Sets only the initial capacity: 10 plus the id count for up to 2000 ids, or 10 plus the
        // chunk count above that; e.g. 300 ids give 310, and 5000 ids give 10 + 5000 / 2000 + 1 =
        // 13.
        size += entryId.size() <= PARTITION_SIZE ? entryId.size() : entryId.size() / PARTITION_SIZE + 1;
        List<QFilter> filters = new ArrayList<>(size);
        filters.add(new QFilter("biztype", "=", "RO"));
        filters.add(new QFilter("billstatus", "=", "C"));
        // 来源单据类型
        filters.add(new QFilter("srcbilltype", "=", billType));
        // 来源单据分录id
        if (entryId.size() > PARTITION_SIZE) {
            // in 查询超过2000后，借助 or 实现
            List<List<Long>> lists = Lists.partition(entryId, PARTITION_SIZE);
            // The always-false seed makes the OR chain equal to the union of the chunk IN
            // conditions; e.g. 4500 ids become three branches of 2000, 2000 and 500.
            QFilter filter = QFilter.of("1 = 0");
            for (List<Long> list : lists) {
                filter.or("probill", "in", list);
            }
            filters.add(filter);
        } else {
            filters.add(new QFilter("probill", "in", entryId));
        }
        
        // With close null the ficlose condition is left out, so cost objects in either close state
        // match.
        if(close!=null){
        	filters.add(new QFilter("ficlose","=",close));
        }
        return filters;
    }

    /**
     * @Description 获取单据分录对应的成本对象id
     * @param filters
     * @param entryIdSize 用于配置map的初始大小
     * @Return java.util.Map<java.lang.Long,java.util.List<java.lang.Long>> key：probill值、即单据分录id，value：costobject.id
     **/
    public static Map<Long, List<Long>> getCostObjectBySrcBill(List<QFilter> filters, int entryIdSize){
        // Initial capacity never falls below 16, even for an entry count of zero.
        int size = Math.max(16, entryIdSize);
        Map<Long, List<Long>> result = null;
        // 获取每个分录对应的成本对象id
        try (DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.mservice.CostObjectServiceImpl.getCostObjectBySrcBill", "cad_costobject", "id, probill", filters.toArray(new QFilter[0]), null)) {
            result = new HashMap<>(size);
            Long id;
            Long proEntryId;
            for (Row row : costObjectDataSet) {
                id = row.getLong("id");
                proEntryId = row.getLong("probill");
                // One source entry can yield several cost objects, so each key gathers all
                // matching ids in row order.
                result.computeIfAbsent(proEntryId, k -> new ArrayList<>(10)).add(id);
            }
        }
        return result;
    }

    /**
     * @Description 获取指定核算账簿、期间的成本计算结果
     * @param costAccountId
     * @param periodId
     * @Return java.util.Set<java.lang.Long> value：costobject.id
     **/
    public static Set<Long> getCostObjectIdByCalcResult(Long costAccountId, Long periodId){
        // Unlike its siblings this returns an empty set, not null, when account or period is
        // missing.
        Set<Long> costObjectSet = new HashSet<>(64);
        if (CadEmptyUtils.isEmpty(costAccountId) || CadEmptyUtils.isEmpty(periodId)) {
            return costObjectSet;
        }

        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);

        // 根据过滤条件查询出核算账簿-期间中所有成本对象id
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostObjectFiCloseHelper.class.getName() + ".getCostObjectIdByCalcResult", "aca_calcresult", "costobject", filter.toArray(), null)) {
            // Several calc result rows can share one cost object; the set keeps each id once.
            for (Row costObject : dataSet) {
                costObjectSet.add(costObject.getLong("costobject"));
            }
        }
        return costObjectSet;
    }

    /**
     * @Description 取出各单据类型的单据分录id
     * @param billCostObjectMap key：单据类型，value：key：单据分录id，value：costobject.id
     * @Return java.util.Map<java.lang.String,java.util.List<java.lang.Long>> key：单据类型，value：单据分录id
     **/
    public static Map<String, List<Long>> getSrcMftBill(Map<String, Map<Long, Long>> billCostObjectMap){
        if (CadEmptyUtils.isEmpty(billCostObjectMap)) {
            return null;
        }

        Map<String, List<Long>> result = new HashMap<>(billCostObjectMap.size());
        String key;
        Map<Long, Long> value;
        for (Map.Entry<String, Map<Long, Long>> entry : billCostObjectMap.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            // Only the entry ids are kept and the cost object values are dropped, giving the
            // per-bill-type input that validateSrcMftBillCloseDate expects.
            result.put(key, new ArrayList<>(value.keySet()));
        }
        return result;
    }

    /**
     * @Description 验证来源单据的关账日期是否合法：分录关账日期不大于期末日期、分录业务状态为关闭
     * @param periodId
     * @param srcBill key：单据类型，value：单据分录id
     * @Return java.util.Map<java.lang.String,java.util.List<java.lang.Long>> key：单据类型，value：分录id，即：不合法的来源单据
     **/
    public static  Map<String, List<Long>> validateSrcMftBillCloseDate(Long periodId, Map<String, List<Long>> srcBill){
        if (CadEmptyUtils.isEmpty(periodId) || CadEmptyUtils.isEmpty(srcBill)) {
            return null;
        }
        // 获取期间的期末日期
        Map<Long, Date> endDateByPeriod = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
        // Returns null when the period has no end date, the same value returned for empty input.
        if (CadEmptyUtils.isEmpty(endDateByPeriod) || endDateByPeriod.get(periodId) == null) {
            return null;
        }

        // 期末日期
        Date endDate = endDateByPeriod.get(periodId);
        String billType;
        List<Long> proBillId;
        List<Long> illegalEntryId;
        // 将单据类型作为key写入map
        Map<String, List<Long>> result = new HashMap<>(srcBill.size());
        for (Map.Entry<String, List<Long>> entry : srcBill.entrySet()) {
            result.put(entry.getKey(), new ArrayList<>(entry.getValue().size()));
        }
        // 查询关账日期大于期末日期或业务状态不是关闭的分录，即不合法的分录
        for (Map.Entry<String, List<Long>> entry : srcBill.entrySet()) {
            billType = entry.getKey();
            proBillId = entry.getValue();
            illegalEntryId = getIllegalEntryId(billType, proBillId, endDate);
            if (!CadEmptyUtils.isEmpty(illegalEntryId)) {
                // The list seeded above is always found here, so computeIfAbsent only appends.
                result.computeIfAbsent(billType, k -> new ArrayList<>(10)).addAll(illegalEntryId);
            }
        }
        return result;
    }

    /**
     * @Description 获取不合法的单据分录id
     * @param billType
     * @param proBillId
     * @param endDate
     * @Return java.util.List<java.lang.Long> value：不合法的单据分录id，即关账日期 大于 期末日期，或 业务状态不是关闭
     **/
    public static List<Long> getIllegalEntryId(String billType, List<Long> proBillId, Date endDate){
        if (CadEmptyUtils.isEmpty(billType) || CadEmptyUtils.isEmpty(proBillId) || endDate == null) {
            return null;
        }

        List<Long> result = new ArrayList<>(proBillId.size());
        // 按2000条分批查询
        List<List<Long>> lists = Lists.partition(proBillId, PARTITION_SIZE);
        // An entry is illegal when its close date is after the period end or its business status
        // is not C; the filter array ANDs this OR with the id chunk. E.g. an entry closed one day
        // after the period end is illegal, and so is any entry whose status is not C, whatever its
        // date.
        QFilter filter = new QFilter("treeentryentity.closebookdate",">", endDate);
        // 单据分录的业务状态不是关闭
        filter.or("treeentryentity.bizstatus", "!=", "C");
        Long entryid;
        for (List<Long> list : lists) {
            QFilter idFilter = new QFilter("treeentryentity.id", "in", list);
            QFilter[] filters = {idFilter, filter};
            // The bill type string is used as the entity to query, so each key in srcBill must
            // name an entity with a treeentryentity entry.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostObjectFiCloseHelper.class.getName() + ".getIllegalEntryId", billType, "treeentryentity.id entryid", filters, null)) {
                for (Row row : dataSet) {
                    entryid = row.getLong("entryid");
                    result.add(entryid);
                }
            }
        }
        return result;

    }

    /**
     * @Description 根据单据类型、单据分录id，获取对应的成本对象id
     * @param billCostObjectMap key：单据类型，value：key：单据分录id，value：costobject.id
     * @param illegalBill 不合法的来源单据，key：单据类型，value：单据分录id
     * @Return java.util.Set<java.lang.Long> 来源为不合法的单据分录的成本对象
     **/
    public static Set<Long> getCostObjectByTypeAndProBillId(Map<String, Map<Long, Long>> billCostObjectMap, Map<String, List<Long>> illegalBill){
        if (CadEmptyUtils.isEmpty(billCostObjectMap) || CadEmptyUtils.isEmpty(illegalBill)) {
            return null;
        }

        // 计算要创建的元素，并设置初值，避免rehash
        int size = 0;
        for (Map.Entry<String, List<Long>> entry : illegalBill.entrySet()) {
            size += entry.getValue().size();
        }
        Set<Long> result = new HashSet<>(size);
        Map<Long, Long> entryCostObjectMap;
        for (Map.Entry<String, List<Long>> entry : illegalBill.entrySet()) {
            entryCostObjectMap = billCostObjectMap.get(entry.getKey());
            // Bill types with no entry-to-cost-object map are skipped rather than failing.
            if(CadEmptyUtils.isEmpty(entryCostObjectMap)){
                continue;
            }
            for (Long entryId : entry.getValue()) {
                // Each illegal entry maps to one cost object; entries sharing a cost object
                // collapse to one id in the set.
                result.add(entryCostObjectMap.get(entryId));
            }
        }
        return result;
    }

    /**
     * @Description 校验在制产品数量与金额
     * @param periodId
     * @param costObjectIdSet
     * @Return java.util.Set<java.lang.Long> 期末在制数量或金额不为0的成本对象
     **/
    public static Set<Long> validateWipProduct(Long periodId, Set<Long> costObjectIdSet){
        if (CadEmptyUtils.isEmpty(periodId) || CadEmptyUtils.isEmpty(costObjectIdSet)) {
            return null;
        }

        Set<Long> result = new HashSet<>(costObjectIdSet.size());
        // Working list: cost objects are removed as each period classifies them, so the previous
        // period only sees those left over.
        ArrayList<Long> costObjectList = new ArrayList<>(costObjectIdSet);

        // 1、从期间的计算结果表中，找到期末在制为0的成本对象
        Pair<List<Long>, List<Long>> validateResult = getLegalCostObjectByWip(periodId, costObjectList);
        if (validateResult == null) {
            return null;
        }
        List<Long> legalCostObject = validateResult.getKey();
        List<Long> illegalCostObject = validateResult.getValue();
        // Cost objects with a finalResult row in this period are settled here: zero work in
        // process keeps them out of the result, nonzero adds them. Those left have no such row and
        // fall through to the previous period.
        if (!CadEmptyUtils.isEmpty(legalCostObject)) {
            costObjectList.removeAll(legalCostObject);
        }
        if (!CadEmptyUtils.isEmpty(illegalCostObject)) {
            costObjectList.removeAll(illegalCostObject);
            result.addAll(illegalCostObject);
        }
        // 2、从前一个期间找
        DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(periodId);
        if (previousPeriod != null) {
            validateResult = getLegalCostObjectByWip(previousPeriod.getLong("id"), costObjectList);
            // When nothing is left over the helper returns null, which this check absorbs.
            if (validateResult != null && !CadEmptyUtils.isEmpty(validateResult.getValue())) {
                result.addAll(validateResult.getValue());
            }
        }
        return result;
    }

    /**
     * Splits the given cost objects by their finalResult rows in aca_calcresult for one period
     * into a pair of zero and nonzero end-of-period work in process; ids with no such row appear
     * in neither list. Each row is classified on its own, so an id with several rows can land in
     * both lists.
     */
    private static Pair<List<Long>, List<Long>> getLegalCostObjectByWip(Long periodId, ArrayList<Long> costObjectList){
        if (CadEmptyUtils.isEmpty(periodId) || CadEmptyUtils.isEmpty(costObjectList)) {
            return null;
        }

        List<Long> legalCostObject = new ArrayList<>(costObjectList.size());
        List<Long> illegalCostObject = new ArrayList<>(costObjectList.size());

        QFilter filter = new QFilter("period", "=", periodId);
        // Only entry rows of type finalResult count.
        filter.and("entryentity.type", "=", "finalResult");

        List<List<Long>> lists = Lists.partition(costObjectList, PARTITION_SIZE);
        Long costObject;
        for (List<Long> list : lists) {
            QFilter idFilter = new QFilter("costobject", "in", list);
            QFilter[] filters = {idFilter, filter};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostObjectFiCloseHelper.class.getName() + ".getLegalCostObjectByWip", "aca_calcresult", CALC_RESULT_FIELDS, filters, null)) {

                // Both sums must be zero: quantity plus adjusted quantity, and amount plus
                // adjusted amount. compareTo ignores scale, so 0.00 counts as zero, and 5 plus -5
                // also passes.
                for (Row row : dataSet) {
                    // 判断期末在制库存的数量和金额合计是否为0
                    if (BigDecimal.ZERO.compareTo(row.getBigDecimal("qty").add(row.getBigDecimal("adjqty"))) == 0
                            && BigDecimal.ZERO.compareTo(row.getBigDecimal("amount").add(row.getBigDecimal("adjamount"))) == 0) {
                        costObject = row.getLong("costobject");
                        legalCostObject.add(costObject);
                    } else {
                        // 期末在制库存的数量或金额不为0，则为来源关闭不合法的成本对象
                        costObject = row.getLong("costobject");
                        illegalCostObject.add(costObject);
                    }
                }
            }
        }
        return new Pair<>(legalCostObject, illegalCostObject);
    }

    /**
     * The aliases qty, amount, adjqty and adjamount are the names the rows are read by in
     * getLegalCostObjectByWip.
     */
    private static final String CALC_RESULT_FIELDS = "costobject, entryentity.pdendqty qty, entryentity.pdendamount amount, entryentity.endadjqty adjqty, entryentity.endadjamt adjamount";

    /**
     * Sets the fficlose column of t_cad_costobject on the cal route to '1' when close is true,
     * otherwise '0', with one UPDATE per chunk of at most 2000 ids; an empty set does nothing.
     */
    public static void updateFiClose(Set<Long> costObjectIdSet, boolean close){
        if (CadEmptyUtils.isEmpty(costObjectIdSet)) {
            return;
        }

        ArrayList<Long> costObjectIdList = new ArrayList<>(costObjectIdSet);
        List<List<Long>> lists = Lists.partition(costObjectIdList, PARTITION_SIZE);

        StringBuilder id;
        String status = close ? "1" :"0";
        for (List<Long> list : lists) {
            id = new StringBuilder();
            for (Long costObjectId : list) {
                id.append(",");
                id.append(costObjectId);
            }
            // Each id is written after a comma, so the first character is dropped: ids 7 and 9
            // give ",7,9" and then "7,9". Chunks from Lists.partition are never empty, so there is
            // always a character to remove.
            id.deleteCharAt(0);
            DB.execute(DBRoute.of("cal"),"update t_cad_costobject"
                    + " set fficlose = '" + status + "'"
                    + " where fid in (" + id + ")");
        }
    }

    /**
     * Source values that disqualify a planned output bill in the query below.
     */
    private final static String[] ILLEGAL_SOURCE = {"4", "5", "6", "7"};
    /**
     * 
     * @param billCostObjectMap
     * @return 	如果返回空集合,则表示所有成本对象都有关闭状态且来源不在ILLEGAL_SOURCE中的计划产出单
     * 		  	否则返回没有此类计划产出单的成本对象
     */
    public static Set<Long> validatePlanBillCloseStatus(Map<String, Map<Long, Long>> billCostObjectMap) {
    	
        if (CadEmptyUtils.isEmpty(billCostObjectMap)) {
            return null;
        }
        int size = 0;
        for (Map.Entry<String, Map<Long, Long>> entry : billCostObjectMap.entrySet()) {
            size += entry.getValue().size();
        }
        // Collects the cost object of every entry across all bill types; the same id can appear
        // more than once.
        List<Long> costObjects = new ArrayList<>(size);
        for(Map.Entry<String, Map<Long, Long>> entry : billCostObjectMap.entrySet()){
        	costObjects.addAll(entry.getValue().values());
        }
        List<List<Long>> lists = Lists.partition(costObjects, PARTITION_SIZE);
        Set<Long> legalCostObject = new HashSet<>(costObjects.size());
        // A bill qualifies only when closestatu is true, appnum is aca and source is outside
        // ILLEGAL_SOURCE; each chunk ANDs this with its cost object IN list.
        QFilter filter = new QFilter("closestatu","=",true);
        filter.and("appnum","=","aca");
        filter.and("source","not in",ILLEGAL_SOURCE);
        for (List<Long> list : lists) {
            QFilter costObjectFilter = new QFilter("costobject", "in", list);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "cad_plannedoutputbill", "costobject", 
					new QFilter[] {filter,costObjectFilter}, null)) {
                for (Row row : dataSet) {
                	legalCostObject.add(row.getLong("costobject"));
                }
            }
        }
        //costObjects 是所有待校验的成本对象
        costObjects.removeAll(legalCostObject);
        
        return new HashSet<Long>(costObjects);
    }
}
