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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MfgfeeBillImportHelper {
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    /**
     * 按集团/法人成本账簿设置单据上的对应字段
     */
    private static void updateGroupAccount(Map<String, Object> paramMap, List<DynamicObject> saveBillList) {
        for (DynamicObject dynamicObject : saveBillList) {
            long costAccount = dynamicObject.getLong("costaccount.id");
            if (paramMap.get("groupOrCropCostAccountMap") != null) {
                @SuppressWarnings("unchecked")
                Map<Long, String> groupOrCropCostAccountMap = (Map<Long, String>) paramMap.get("groupOrCropCostAccountMap");
                // 集团
                if ("group".equals(groupOrCropCostAccountMap.get(costAccount))) {
                    dynamicObject.set("grpcostacccount_id", costAccount);
                    dynamicObject.set("grporg_id", dynamicObject.get("org.id"));
                } else {
                    dynamicObject.set("cropcostaccount_id", costAccount);
                }
            }
        }
    }

    /**
     * 处理集团成本核算
     */
    private static Map<String, Map<Long, List<Long>>> updateGroupOrgOrCostaccount(Long orgId,
            Map<String, Object> paramMap) {
        Map<String, Map<Long, List<Long>>> groupCostAccountLeafMap = new HashMap<>();
        Map<Long, List<Long>> groupCorpMapperMap = new HashMap<>();
        Object paramEliminPriceMap = paramMap.get("eliminPriceList");
        if (paramEliminPriceMap != null) {
            @SuppressWarnings("unchecked")
            List<Long> eliminPriceList = (List<Long>) paramEliminPriceMap;
            groupCostAccountLeafMap = GroupCostHelper.getGroupCostAccountLeafList(new ArrayList<>(eliminPriceList));
            //处理集团核算组织及成本账簿
            if (!CadEmptyUtils.isEmpty(groupCostAccountLeafMap)) {
                // The two table updates run before the tag map is built; updateGroupAccount does
                // nothing until getGroupOrCropCostAccountMap has stored that map.
                updateGroup(orgId, paramMap, groupCostAccountLeafMap);
                updateCrop(paramMap, groupCostAccountLeafMap);
                getGroupOrCropCostAccountMap(paramMap, groupCostAccountLeafMap);
            }
            // Keys are group or legal-entity cost account ids and values are their leaf account
            // ids. If one key sits under both "group" and "crop", whichever is merged last wins.
            for(Map<Long, List<Long>> value:groupCostAccountLeafMap.values()){
                groupCorpMapperMap.putAll(value);
            }
            // Set whenever eliminPriceList is given, even as an empty map. Without that list the
            // key is absent and an empty map is returned.
            paramMap.put("groupCorpMapperMap", groupCorpMapperMap);
        }
        return groupCostAccountLeafMap;
    }

    private static void getGroupOrCropCostAccountMap(Map<String, Object> paramMap,
            Map<String, Map<Long, List<Long>>> groupCostAccountLeafMap) {
        Map<Long, String> groupOrCropCostAccountMap = new HashMap<>();
        Map<Long, List<Long>> groupMap = groupCostAccountLeafMap.get("group");
        if (!CadEmptyUtils.isEmpty(groupMap)) {
            Set<Long> costAccountId = groupMap.keySet();
            costAccountId.forEach(x -> groupOrCropCostAccountMap.put(x, "group"));
        }
        Map<Long, List<Long>> cropMap = groupCostAccountLeafMap.get("crop");
        if (!CadEmptyUtils.isEmpty(cropMap)) {
            Set<Long> costAccountId = cropMap.keySet();
            // Crop tags are written after group tags, so an account listed under both ends up
            // tagged "crop".
            costAccountId.forEach(x -> groupOrCropCostAccountMap.put(x, "crop"));
        }
        paramMap.put("groupOrCropCostAccountMap", groupOrCropCostAccountMap);
    }

    /**
     * 更新制造费用归集上的法人成本账簿
     * 
     * @param groupCostAccountLeafList
     */
    private static void updateCrop(Map<String, Object> paramMap,
            Map<String, Map<Long, List<Long>>> groupCostAccountLeafList) {
        String updateCropSql = "update t_cad_mfgfeecollc set fcropcostaccountid=%s  where fcostaccountid in(%s) and fperiodid = %s";
        DBRoute route = new DBRoute("cal");
        Map<Long, List<Long>> cropMap = groupCostAccountLeafList.get("crop");
        if (!CadEmptyUtils.isEmpty(cropMap)) {
            cropMap.forEach((x, y) -> {
                // Each account's update commits in its own new transaction, apart from the
                // caller's and from the other accounts'. The period id comes from paramMap under
                // the account id as a string key.
                try (TXHandle handle = TX.requiresNew()) {
                    String sql = String.format(updateCropSql, x, getUpdateInSql(y), paramMap.get(String.valueOf(x)));
                    DB.execute(route, sql);
                }
            });
        }
    }

    /**
     * 处理集团成本核算组织
     * 
     * @param orgId
     * @param groupCostAccountLeafList
     */
    private static void updateGroup(Long orgId, Map<String, Object> paramMap,
            Map<String, Map<Long, List<Long>>> groupCostAccountLeafList) {

        String updateGroupSql = "update t_cad_mfgfeecollc set fgrporgid=%s,fgrpcostacccountid=%s  where fcostaccountid in(%s) and fperiodid = %s";
        DBRoute route = new DBRoute("cal");
        Map<Long, List<Long>> groupMap = groupCostAccountLeafList.get("group");
        if (!CadEmptyUtils.isEmpty(groupMap)) {
            groupMap.forEach((x, y) -> {
                try (TXHandle handle = TX.requiresNew()) {
                    String sql = String.format(updateGroupSql, orgId, x, getUpdateInSql(y),
                            paramMap.get(String.valueOf(x)));
                    DB.execute(route, sql);
                }
            });
        }
    }

    private static String getUpdateInSql(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            // An empty list yields "0" so the IN clause stays well-formed; it then matches only
            // rows whose cost account id is 0.
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : ids) {
            sb.append(",").append(costcenter);
        }
        // Drops the leading comma, e.g. [3, 7] builds ",3,7" and returns "3,7".
        String sbs = sb.substring(1);
        return sbs;
    }

    /**
     * 刷新进度
     * 
     * @param opContent 操作内容
     * @param nowComplete 当前处理数量
     * @param total 总数
     * @param isAddNum 是否累加数量
     */
    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum,
            String progressId) {
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // isAddNum is unboxed here, so it must not be null. In add mode nowComplete is a delta,
        // otherwise an absolute count.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }

        if (!CadEmptyUtils.isEmpty(Integer.valueOf(total))) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "MfgfeeBillImportHelper_55", "macc-cad-common", new Object[0]));
        paramDto.setDurationTimes(0);
        // Checked after the add-or-set step, so -1 forces completion even in accumulate mode:
        // complete becomes the stored total.
        if (nowComplete == -1) {
            // 完成数为-1时，直接将进度刷到100%
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }

    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum,
            String progressId, Long reportid) {
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }

        if (!CadEmptyUtils.isEmpty(Integer.valueOf(total))) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "MfgfeeBillImportHelper_55", "macc-cad-common", new Object[0]));
        paramDto.setDurationTimes(0);
        if (nowComplete == -1) {
            // 完成数为-1时，直接将进度刷到100%
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
        // Runs after the progress is stored, so the percentage written to the report reflects this
        // update.
        setReportPressAndDur(progressId, reportid);
    }

    private static void setReportPressAndDur(String progressId, Long id) {
        int progress = getProgress(progressId);
        String duration = "";
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_mfgfee_report", "createtime", qFilter.toArray());
        if (dynamicObject != null) {
            Date coldate = dynamicObject.getDate("createtime");
            if (coldate != null) {
                // Elapsed time since the report's createtime, in seconds, e.g. 90500 ms gives
                // "90.5".
                duration = String.valueOf(((double) (System.currentTimeMillis() - coldate.getTime()) / 1000));
            }
            // Commits in its own transaction so the report row shows progress apart from the
            // caller's transaction.
            try (TXHandle handle = TX.requiresNew()) {
                DB.execute(DBRoute.of("cal"), "update t_cad_mfgfee_report set fprogress=" + progress + ",fduration="
                        + duration + " where fid =" + id);
            }
        }
    }

    /**
     * 获取当前进度
     * 
     * @param progressId
     * @return 进度百分比
     */
    public static int getProgress(String progressId) {
        if (StringUtils.isEmpty(progressId)) {
            return 0;
        }
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return 0;
        }
        if ((!CadEmptyUtils.isEmpty(paramDto.getTotal())) && !CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            // Truncates toward zero, e.g. 2 of 3 steps gives 66.
            return (int) ((double) paramDto.getComplete() / paramDto.getTotal() * 100);
        }
        return 0;
    }

    /**
     * Only multi-factory orgs get "centerManuMap". A cost center listed twice keeps the last
     * manufacturing org read.
     */
    private static void buildCostCenterManuOrgMap(Long orgId, Map<String, Object> paramMap) {
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        if (orgEnableMultiFactory) {
            DynamicObjectCollection centerManyByManuOrgs = OrgHelper.getCenterManyByManuOrgIds(orgId, null,
                    (String) paramMap.get("appnum"));
            if (!CadEmptyUtils.isEmpty(centerManyByManuOrgs)) {
                Map<Long, Long> centerManuMap = new HashMap<>();
                for (DynamicObject dynamicObject : centerManyByManuOrgs) {
                    long centerId = dynamicObject.getLong("costcenterid");
                    centerManuMap.put(centerId, dynamicObject.getLong("manuorg"));
                }
                paramMap.put("centerManuMap", centerManuMap);
            }
        }
    }

    /**
     * 根据成本账簿删除原来存在的应付来源的制造费用单据
     * 
     * @param orgId
     * @param costAccountSet
     * @param appNum
     * @param paramMap
     */
    private static int deleteApBill(Long orgId, Set<Long> costAccountSet, Object appNum, Map<String, Object> paramMap) {
        Set<String> billType = new HashSet<>();
        billType.add("AP_BUS");
        billType.add("AP_FI");
        Long manuOrgId = (Long) paramMap.get("manuorg");
        Set<Long> billIds = new HashSet<>(16);
        for (Long costAccount : costAccountSet) {
            QFilter qf = new QFilter("org", "=", orgId);
            qf.and("costaccount", "=", costAccount);
            qf.and("appnum", "=", appNum);
            qf.and("period", "=", paramMap.get(String.valueOf(costAccount)));
            // Only bills sourced from business or financial payables are removed; other mfg fee
            // bills stay.
            qf.and("srcbilltype", "in", billType);
            // An explicit manuorg narrows the query. Otherwise a multi-factory org limits it to
            // the user's permitted production orgs, and an empty permitted list adds no manuorg
            // filter.
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                qf.and("manuorg", "=", manuOrgId);
            } else {
                boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                if (isEnableMultiFactory) {
                    List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,
                            "cad_mfgfeebill", String.valueOf(appNum));
                    if (!CadEmptyUtils.isEmpty(hasPermOrgIdsByOrgViewType)) {
                        qf.and("manuorg", "in", hasPermOrgIdsByOrgViewType);
                    }
                }
            }
            DynamicObjectCollection res = QueryServiceHelper.query("cad_mfgfeebill", "id,costcenter", new QFilter[] {qf});
            Object costCenterIdListObj = paramMap.get("costCenterIdList");
            List<Long> costCenterIdList = Lists.newArrayList();
            if (costCenterIdListObj != null) {
                costCenterIdList = (List<Long>) costCenterIdListObj;
            }
            for (DynamicObject dy : res) {
                Long costCenter = dy.getLong("costcenter");
                // An empty cost center list means every cost center is deleted; otherwise bills
                // outside the list are kept.
                if (!costCenterIdList.isEmpty() && !costCenterIdList.contains(costCenter)) {
                    continue;
                }
                billIds.add(dy.getLong("id"));
            }
        }
        if (!billIds.isEmpty()) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
            DeleteServiceHelper.delete(dt, billIds.toArray());
        }
        // The set removes duplicate ids across cost accounts; the count is the number of ids
        // passed to delete.
        return billIds.size();
    }

    private static List<DynamicObject> buildApBills(Long orgId, Set<Long> costAccountSet, List<Object> costCenterIdList,
            DynamicObject[] mfgApFeeImpSachs, Map<String, Object> paramMap) {
        List<DynamicObject> resultList = new ArrayList<>(10);
        MfgFeeImportReport report = (MfgFeeImportReport) paramMap.get("report");
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        // Stored for use further down by later steps that read paramMap.
        paramMap.put("isEnableMultiFactory", isEnableMultiFactory);
        String mfgDealBeforeAmount = CadBgParamUtils.getCadBgParamForString(orgId, "isMfgDealBeforeAmount", "1");
        boolean isMfgDealBeforeAmount = "1".equals(mfgDealBeforeAmount);
        // Per-bill entry limit handed to billBuild, 1300 unless the parameter sets another value.
        int entryMaxSize = CadBgParamUtils.getCadParamForInt("mfg_entry_capacity", 1300);
        for (DynamicObject mfgApFeeImpSach : mfgApFeeImpSachs) {
            Map<Long, Long> apEntryIdToCostCenterMap = new HashMap<>(16);// 应付单分录到成本中心的映射 map<应付单分录，成本中心>
            Map<Long, Long> workIdToCostCenterMap = new HashMap<>(16);// 工作中心到成本中心的映射 map<工作中心，成本中心>
            // 查询来源为工作中心的成本中心来源映射
            QFilter qFilter = new QFilter("entryentity.sourcetype", "=", "mpdm_workcentre");
            // The cost account id maps to a period id, and that period id maps to the period's
            // date-range map.
            String periodId = String.valueOf(paramMap.get(mfgApFeeImpSach.getString("costaccount.id")));
            Map<Date, Date> dataRange = (Map<Date, Date>) paramMap.get(periodId); 
            // Each entry requires the mapping to be in force at the range's end date: effective on
            // or before it and expiring after it.
            for (Map.Entry<Date, Date> entry : dataRange.entrySet()) {
                qFilter.and("effectdate","<=",entry.getValue());//生效日期小于等于结束时间
                qFilter.and("expdate",">",entry.getValue());//失效日期大于结束时间
            }
            if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
                qFilter.and("costcenter", "in", costCenterIdList);
            }
            DataSet centerSourceDs = QueryServiceHelper.queryDataSet("getcostcenter", "bos_costcentersourcemap",
                    "costcenter,entryentity.sourcedata", qFilter.toArray(), null);//获取成本中心来源映射表
            centerSourceDs.forEach(s -> {
                // A work center appearing in several rows keeps the last cost center read.
                Long l = workIdToCostCenterMap.put(s.getLong("entryentity.sourcedata"), s.getLong("costcenter"));//map<工作中心，成本中心>
            });

            Map<Long, Long> apEntryIdToManftechMap = new HashMap<>(16);
            Map<Long, Long> manftechIdToWorkMap = new HashMap<>(16);
            //查询导入方案下的暂估应付单
            report.logReportDetail(String.format(ResManager.loadKDString("导入方案”%s“查询暂估应付单",
                    "MfgfeeBillImportHelper_27", "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            DataSet busDataSet = queryApData(orgId, paramMap, "bus", mfgApFeeImpSach);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%1$s”查询到暂估应付单%2$s张", "MfgfeeBillImportHelper_56", "macc-cad-common",
                            new Object[0]),
                    mfgApFeeImpSach.getString("billno"), busDataSet.copy().count("id", false)));
            //查询导入方案下的财务应付单
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”查询财务应付单。", "MfgfeeBillImportHelper_29", "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            DataSet fiDataSet = queryApData(orgId, paramMap, "fi", mfgApFeeImpSach);
            report.logCheckDesc(
                    String.format(
                            ResManager.loadKDString("导入方案“%1$s”查询到财务应付单%2$s张。", "MfgfeeBillImportHelper_57",
                                    "macc-cad-common", new Object[0]),
                            mfgApFeeImpSach.getString("billno"), fiDataSet.copy().count("id", false))
                    );
            //财务/暂估应付单关联成本核算对象
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单关联成本核算对象。", "MfgfeeBillImportHelper_31",
                            "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            // Counts and lookups run on copies, so busDataSet and fiDataSet are still whole when
            // billBuild reads them below.
            queryCostObject(orgId, busDataSet.copy(), fiDataSet.copy(), paramMap, costCenterIdList, costAccountSet,
                    manftechIdToWorkMap, apEntryIdToManftechMap);
            for (Map.Entry<Long, Long> entry : apEntryIdToManftechMap.entrySet()) {
                // AP entries whose process has no work center get no cost center. A work center
                // with no source mapping stores null.
                if (manftechIdToWorkMap.containsKey(entry.getValue())) {
                    Long workId = manftechIdToWorkMap.get(entry.getValue());
                    apEntryIdToCostCenterMap.put(entry.getKey(), workIdToCostCenterMap.get(workId));//map<应付单分录，成本中心>
                }
            }
            // This flag is declared outside the loop, so once any scheme maps an entry to a cost
            // center, prior-period estimated amounts are skipped for every later scheme as well.
            if (!CadEmptyUtils.isEmpty(apEntryIdToCostCenterMap)) {// 存在应付单分录对应的成本中心时，不处理前期业务暂估金额
                logger.info("apEntryIdToCostCenterMap is not null, isMfgDealBeforeAmount = false");
                isMfgDealBeforeAmount = false;
            }
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单关联成本核算对象完成。", "MfgfeeBillImportHelper_32",
                            "macc-cad-common", new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            report.logReportDetail(String.format(
                    ResManager.loadKDString("导入方案“%s”财务/暂估应付单开始合单。", "MfgfeeBillImportHelper_33", "macc-cad-common",
                            new Object[0]),
                    mfgApFeeImpSach.getString("billno")));
            // Skipped when this scheme or an earlier one produced entry-to-cost-center links.
            if (isMfgDealBeforeAmount) {
                getBeforeBusAmount(orgId, busDataSet.copy(), paramMap, mfgApFeeImpSach);
            }
            List<DynamicObject> apSaveList = billBuild(mfgApFeeImpSach, costCenterIdList, busDataSet, fiDataSet,
                    paramMap, isMfgDealBeforeAmount, apEntryIdToManftechMap, apEntryIdToCostCenterMap, entryMaxSize);
            report.logCheckDesc(String.format(
                    ResManager.loadKDString("导入方案“%1$s”合单完成，生成了%2$s张单据。", "MfgfeeBillImportHelper_58", "macc-cad-common",
                            new Object[0]),
                    mfgApFeeImpSach.getString("billno"), apSaveList.size()));
            if (!CadEmptyUtils.isEmpty(apSaveList)) {
                resultList.addAll(apSaveList);
            }
        }
        return resultList;
    }

}
