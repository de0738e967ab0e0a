/*
 * Records the progress of one cost-collection run and turns it into a cad_colreport business
 * record. Callers set header data through logBaseInfo and open steps with logReportDetail. They
 * then annotate the latest step through logTip, logStatusChange, logCheckDesc and logError. The
 * three log*Map methods and the cost-center list setters record which source ids belong to which
 * cost center and which calculation method applies. transfer2Dynamic either builds a new record
 * with header fields only, or loads the saved record by id and rewrites all of its row collections
 * from this object. logError marks the run as failed and saves at once through the loading shape.
 */
package kd.macc.cad.common.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Getters return the live fields rather than copies, so callers can fill the lists, sets and maps
 * in place.
 */
public class CollectReport implements Serializable {
    private static final long serialVersionUID = -9080567919661804639L;
    private Long id;
    private Long org;
    private Long costAccount;
    private String billStatus;
    private String billNo;
    private Date collectDate;
    private String dateRange;
    private QFilter timeQf;
    private CollectObjectEnum collectObjectEnum;
    /**
     * Set by logError or setError. It is written to the record's "error" field only by the loading
     * branch of transfer2Dynamic.
     */
    private boolean error = false;
    private String appNum;

    /**
     * Steps in the order they were opened. The last element is the current step that logTip,
     * logError, logStatusChange and logCheckDesc write to.
     */
    private List<CollectReportDetail> collectReportDetails = Lists.newArrayListWithExpectedSize(8);
    /**
     * Holds configs that callers add directly. addConfigEntry appends derived configs after these,
     * writes them all in list order, and then trims the list back to the caller-supplied count.
     */
    private List<CollectConfig> collectConfigDetails = Lists.newArrayListWithExpectedSize(8);

    /**
     * Written to diffentry. transfer2Dynamic sorts this list in place by bill number and then by
     * seq before writing it.
     */
    private List<CollectDiff> collectDiffs = Lists.newArrayListWithExpectedSize(8);

    /**
     * These ids become rows in the transactiontype, biztype and invscheme collections, each stored
     * as fbasedataid.
     */
    private Set<Long> transactionTypes = Sets.newHashSetWithExpectedSize(5);
    private Set<Long> bizTypeIds = Sets.newHashSetWithExpectedSize(5);
    private Set<Long> invSchemeIds = Sets.newHashSetWithExpectedSize(5);

    /**
     * Keyed by cost center, each value is the list of source work center, org or admin org ids. A
     * cost center with no entry gets null for that field on its config row.
     */
    private Map<Long, List<Long>> ccWcMap = Maps.newHashMapWithExpectedSize(8);
    private Map<Long, List<Long>> ccOrgMap = Maps.newHashMapWithExpectedSize(8);
    private Map<Long, List<Long>> ccAdminMap = Maps.newHashMapWithExpectedSize(8);

    /**
     * Reverse lookup from a source id to its cost center, filled by logWorkCenterMap, logOrgMap
     * and logAdminMap.
     */
    public Map<Long, Long> getSrcCostCenterMap() {
        return srcCostCenterMap;
    }

    /**
     * Work center, org and admin org ids all share this one key space. An id recorded twice keeps
     * the cost center from whichever put ran last.
     */
    private Map<Long, Long> srcCostCenterMap = Maps.newHashMapWithExpectedSize(16);


    /**
     * Collection-range text per cost center, copied into the colRange of each config row.
     */
    private Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);

    /**
     * Each method list below produces one config row per element. The list a cost center sits in
     * decides the calculation-method label on its row.
     */
    private List<Long> reProCostCenters = Lists.newArrayListWithExpectedSize(8);

    private List<Long> fpCostCenters = Lists.newArrayListWithExpectedSize(8);
    private List<Long> flCostCenters = Lists.newArrayListWithExpectedSize(8);
    private List<Long> pzCostCenters = Lists.newArrayListWithExpectedSize(8);
    private List<Long> swCostCenters = Lists.newArrayListWithCapacity(8);
    private List<Long> spCostCenters = Lists.newArrayListWithCapacity(8);
    private List<Long> cuCostCenters = Lists.newArrayListWithExpectedSize(8);
    private List<Long> wbsCostCenters = Lists.newArrayListWithExpectedSize(8);
    private List<Long> xmCostCenters = Lists.newArrayListWithExpectedSize(8);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    public Date getCollectDate() {
        return collectDate;
    }

    public void setCollectDate(Date collectDate) {
        this.collectDate = collectDate;
    }

    public List<CollectReportDetail> getEntryEntity() {
        return collectReportDetails;
    }

    public List<CollectConfig> getCollectConfigDetails() {
        return collectConfigDetails;
    }

    public List<CollectDiff> getCollectDiffs() {
        return collectDiffs;
    }

    /**
     * Returns the last step. With no steps it returns a fresh detail carrying the resource text
     * CollectReport_0. That detail is not added to collectReportDetails, so whatever is logged on
     * it never reaches the record.
     */
    public CollectReportDetail getCurrentEntry() {
        List<CollectReportDetail> entryEntity = getEntryEntity();
        if (entryEntity != null && entryEntity.size() > 0) {
            return entryEntity.get(entryEntity.size() - 1);
        } else {
            return new CollectReportDetail(
                    ResManager.loadKDString("未进入处理，报告错误。", "CollectReport_0", "macc-cad-common"));
        }
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getDateRange() {
        return dateRange;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public QFilter getTimeQf() {
        return timeQf;
    }

    public void setTimeQf(QFilter timeQf) {
        this.timeQf = timeQf;
    }

    public CollectObjectEnum getCollectObjectEnum() {
        return collectObjectEnum;
    }

    public void setCollectObjectEnum(CollectObjectEnum collectObjectEnum) {
        this.collectObjectEnum = collectObjectEnum;
    }

    public Map<Long, List<Long>> getCcWcMap() {
        return ccWcMap;
    }

    public Map<Long, List<Long>> getCcOrgMap() {
        return ccOrgMap;
    }

    public Map<Long, List<Long>> getCcAdminMap() {
        return ccAdminMap;
    }

    public Map<Long, String> getCcRangeMap() {
        return ccRangeMap;
    }

    public void setCcRangeMap(Map<Long, String> ccRangeMap) {
        this.ccRangeMap = ccRangeMap;
    }


    public Set<Long> getTransactionTypes() {
        return transactionTypes;
    }

    public void setTransactionTypes(Set<Long> transactionTypes) {
        this.transactionTypes = transactionTypes;
    }

    public Set<Long> getBizTypeIds() {
        return bizTypeIds;
    }

    public void setBizTypeIds(Set<Long> bizTypeIds) {
        this.bizTypeIds = bizTypeIds;
    }

    public Set<Long> getInvSchemeIds() {
        return invSchemeIds;
    }

    public void setInvSchemeIds(Set<Long> invSchemeIds) {
        this.invSchemeIds = invSchemeIds;
    }

    public List<Long> getReProCostCenters() {
        return reProCostCenters;
    }

    public List<Long> getFpCostCenters() {
        return fpCostCenters;
    }

    public List<Long> getFlCostCenters() {
        return flCostCenters;
    }

    public List<Long> getPzCostCenters() {
        return pzCostCenters;
    }

    /**
     * Rebuilds configentry from scratch. It builds one derived CollectConfig per element of each
     * method list, writes the caller-given configs first and the derived ones after, then trims. A
     * cost center that appears in two lists yields two rows.
     */
    private void addConfigEntry(DynamicObject dynamicObject) {
        DynamicObjectCollection configEntry = dynamicObject.getDynamicObjectCollection("configentry");
        // Clearing first means rows already in the loaded record are replaced, not merged with the
        // new ones.
        configEntry.clear();
        // This count is what the trim after writing keeps, so only caller-supplied configs survive
        // the call.
        int givenConfigs = collectConfigDetails.size();
        // Sorting happens in place on the stored lists, which are the callers' own lists when set
        // through the setters, so callers see them reordered. The cu, wbs and xm lists are not
        // sorted and keep their given order.
        if (!CadEmptyUtils.isEmpty(reProCostCenters)) {
            reProCostCenters.sort(Long::compareTo);
        }
        if (!CadEmptyUtils.isEmpty(fpCostCenters)) {
            fpCostCenters.sort(Long::compareTo);
        }
        if (!CadEmptyUtils.isEmpty(pzCostCenters)) {
            pzCostCenters.sort(Long::compareTo);
        }
        if (!CadEmptyUtils.isEmpty(flCostCenters)) {
            flCostCenters.sort(Long::compareTo);
        }
        if (!CadEmptyUtils.isEmpty(swCostCenters)) {
            swCostCenters.sort(Long::compareTo);
        }
        if (!CadEmptyUtils.isEmpty(spCostCenters)) {
            spCostCenters.sort(Long::compareTo);
        }

        // The loop order fixes the row order: re-produce, fp, pz, fl, sw, sp, cu, wbs, then xm.
        // For example, reProCostCenters [30, 10] and fpCostCenters [20] give rows 10 and 30
        // labelled by key CollectReport_1, then row 20 labelled by key CollectReport_2.
        for (Long costCenter : reProCostCenters) {
            CollectConfig collectConfig = new CollectConfig();
            collectConfig.setCostCenter(costCenter);
            collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
            collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
            collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
            collectConfig.setColRange(ccRangeMap.get(costCenter));
            collectConfig.setCalMethod(ResManager.loadKDString("工单法", "CollectReport_1", "macc-cad-common"));
            collectConfigDetails.add(collectConfig);
        }
        for (Long costCenter : fpCostCenters) {
            CollectConfig collectConfig = new CollectConfig();
            collectConfig.setCostCenter(costCenter);
            collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
            collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
            collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
            collectConfig.setColRange(ccRangeMap.get(costCenter));
            collectConfig.setCalMethod(ResManager.loadKDString("分批法", "CollectReport_2", "macc-cad-common"));
            collectConfigDetails.add(collectConfig);
        }
        for (Long costCenter : pzCostCenters) {
            CollectConfig collectConfig = new CollectConfig();
            collectConfig.setCostCenter(costCenter);
            collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
            collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
            collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
            collectConfig.setColRange(ccRangeMap.get(costCenter));
            collectConfig.setCalMethod(ResManager.loadKDString("品种法", "CollectReport_3", "macc-cad-common"));
            collectConfigDetails.add(collectConfig);
        }
        for (Long costCenter : flCostCenters) {
            CollectConfig collectConfig = new CollectConfig();
            collectConfig.setCostCenter(costCenter);
            collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
            collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
            collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
            collectConfig.setColRange(ccRangeMap.get(costCenter));
            collectConfig.setCalMethod(ResManager.loadKDString("分类法", "CollectReport_4", "macc-cad-common"));
            collectConfigDetails.add(collectConfig);
        }
        for (Long costCenter : swCostCenters) {
            CollectConfig collectConfig = new CollectConfig();
            collectConfig.setCostCenter(costCenter);
            collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
            collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
            collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
            collectConfig.setColRange(ccRangeMap.get(costCenter));
            collectConfig.setCalMethod(ResManager.loadKDString("服务工单", "CollectReport_6", "macc-cad-common"));
            collectConfigDetails.add(collectConfig);
        }
        for (Long costCenter : spCostCenters) {
            CollectConfig collectConfig = new CollectConfig();
            collectConfig.setCostCenter(costCenter);
            collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
            collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
            collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
            collectConfig.setColRange(ccRangeMap.get(costCenter));
            collectConfig.setCalMethod(ResManager.loadKDString("服务项目", "CollectReport_7", "macc-cad-common"));
            collectConfigDetails.add(collectConfig);
        }
        for (Long costCenter : cuCostCenters) {
            CollectConfig collectConfig = new CollectConfig();
            collectConfig.setCostCenter(costCenter);
            collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
            collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
            collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
            collectConfig.setColRange(ccRangeMap.get(costCenter));
            collectConfig.setCalMethod(ResManager.loadKDString("自定义", "CollectReport_8", "macc-cad-common"));
            collectConfigDetails.add(collectConfig);
        }
        for (Long costCenter : wbsCostCenters) {
            CollectConfig collectConfig = new CollectConfig();
            collectConfig.setCostCenter(costCenter);
            collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
            collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
            collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
            collectConfig.setColRange(ccRangeMap.get(costCenter));
            collectConfig.setCalMethod(ResManager.loadKDString("WBS核算", "CollectReport_9", "macc-cad-common"));
            collectConfigDetails.add(collectConfig);
        }
        for (Long costCenter : xmCostCenters) {
            CollectConfig collectConfig = new CollectConfig();
            collectConfig.setCostCenter(costCenter);
            collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
            collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
            collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
            collectConfig.setColRange(ccRangeMap.get(costCenter));
            collectConfig.setCalMethod(ResManager.loadKDString("项目核算", "CollectReport_10", "macc-cad-common"));
            collectConfigDetails.add(collectConfig);
        }
        // Each config, whether given or derived, fills its own new row through its
        // transfer2Dynamic.
        for (CollectConfig collectConfigDetail : collectConfigDetails) {
            DynamicObject configRow = configEntry.addNew();
            collectConfigDetail.transfer2Dynamic(configRow);
        }
        // The configs built here are dropped again, so that a later call does not write them twice.
        collectConfigDetails.subList(givenConfigs, collectConfigDetails.size()).clear();
    }

    /**
     * Builds the cad_colreport record in one of two shapes. The first pass creates a new object
     * that carries only header fields. Later passes load the saved record by id and replace its rows
     * with this run's details. A null or empty id always takes the first-pass branch. A null flag
     * chooses by whether the record already exists.
     */
    public DynamicObject transfer2Dynamic(Boolean firstFlag) {
        Long id = getId();
        // With no id there is nothing to load, so the new-record shape is chosen even when the
        // caller passed FALSE.
        if (CadEmptyUtils.isEmpty(id)) {
            firstFlag = Boolean.TRUE;
        }
        // Only a null flag costs an existence query. An explicit TRUE or FALSE is used as given.
        if (firstFlag == null) {
            boolean exists = QueryServiceHelper.exists("cad_colreport", id);
            firstFlag = !exists;
        }
        DynamicObject dynamicObject;
        // firstFlag is non-null here, because the id check and the existence query both assign it
        // when needed.
        if (firstFlag) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
            // The id may be null on this branch. daterange, error and every row collection are
            // left unset in this shape.
            dynamicObject.set("id", getId());
            dynamicObject.set("org", org);
            dynamicObject.set("costaccount", costAccount);
            dynamicObject.set("coldate", collectDate);
            dynamicObject.set("billstatus", getBillStatus());
            dynamicObject.set("billno", getBillNo());
            dynamicObject.set("appnum", getAppNum());
            // The creator is the user running the call that builds the new record.
            dynamicObject.set("creator", RequestContext.getOrCreate().getCurrUserId());
            if (getCollectObjectEnum() != null) {
                dynamicObject.set("colobj", getCollectObjectEnum().getObj());
            }
        } else {
            // The loaded record's rows are replaced by this report's, so saving it again writes no
            // row twice.
            dynamicObject = BusinessDataServiceHelper.loadSingle(getId(), "cad_colreport");
            // Only daterange and error come from this object here. Header fields such as org and
            // billno keep their loaded values.
            dynamicObject.set("daterange", getDateRange());
            dynamicObject.set("error", isError());
            DynamicObjectCollection transactionType =
                    dynamicObject.getDynamicObjectCollection("transactiontype");
            // Each collection is cleared and then refilled, so repeated saves never accumulate
            // duplicate rows. Row order follows the set's iteration order.
            transactionType.clear();
            for (Long notNeedCollectBillBizId : getTransactionTypes()) {
                DynamicObject entry = transactionType.addNew();
                entry.set("fbasedataid", notNeedCollectBillBizId);
            }
            DynamicObjectCollection bizType = dynamicObject.getDynamicObjectCollection("biztype");
            bizType.clear();
            for (Long notNeedBizTypeId : getBizTypeIds()) {
                DynamicObject entry = bizType.addNew();
                entry.set("fbasedataid", notNeedBizTypeId);
            }
            DynamicObjectCollection invScheme = dynamicObject.getDynamicObjectCollection("invscheme");
            invScheme.clear();
            for (Long notNeedInvSchemeId : getInvSchemeIds()) {
                DynamicObject entry = invScheme.addNew();
                entry.set("fbasedataid", notNeedInvSchemeId);
            }
            // addConfigEntry leaves collectConfigDetails at its original size, so calling
            // transfer2Dynamic again, for instance on each logError, writes the same config rows.
            addConfigEntry(dynamicObject);
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            entryEntity.clear();
            // The index i is passed to each step so that the step order survives in the record.
            for (int i = 0; i < collectReportDetails.size(); i++) {
                DynamicObject reportDetail = entryEntity.addNew();
                CollectReportDetail collectReportDetail = collectReportDetails.get(i);
                collectReportDetail.transfer2Dynamic(reportDetail, i);
            }
            DynamicObjectCollection diffEntity = dynamicObject.getDynamicObjectCollection("diffentry");
            diffEntity.clear();
            // This reorders collectDiffs itself, so later readers of getCollectDiffs see the
            // sorted order.
            collectDiffs.sort(Comparator.comparing(CollectDiff::getBillNo).thenComparing(CollectDiff::getSeq));
            // The set removes repeated texts across rows. For example, two diffs that both give
            // reason "X" contribute "X" only once to the summary.
            Set<String> diffSet = new HashSet<>(16);
            for (int i = 0; i < collectDiffs.size(); i++) {
                DynamicObject colDiff = diffEntity.addNew();
                CollectDiff collectDiff = collectDiffs.get(i);
                collectDiff.transfer2Dynamic(colDiff, i);
                diffSet.add(colDiff.getString("reason"));
                diffSet.add(colDiff.getString("suggest"));
            }
            // A diff whose reason and suggestion are both null still leaves the set non-empty as
            // {null}. getDiff then returns an empty string, and that empty string is stored.
            if (!CadEmptyUtils.isEmpty(diffSet)) {
                dynamicObject.set("diff", getDiff(diffSet));
            }
        }
        return dynamicObject;
    }

    /**
     * Leaves the choice of shape to whether the record already exists under the id.
     */
    public DynamicObject transfer2Dynamic() {
        return transfer2Dynamic(null);
    }

    /**
     * Null and blank texts are dropped, and the rest are sorted and joined with a full-width
     * semicolon. For example, {"b", null, "a", " "} gives "a；b".
     */
    private static String getDiff(Set<String> diffSet) {
        List<String> diffList = new ArrayList<>(diffSet);
        // 去除空字符串
        diffList = diffList.stream()
                .filter(str -> str != null && !str.trim().isEmpty())
                .collect(Collectors.toList());
        // 排序
        Collections.sort(diffList);
        // 用分号连接，超长时截断
        String diffStr = String.join("；", diffList);
        // Longer output keeps its first 480 characters and gains a two-character ellipsis. A
        // 500-character join therefore becomes 482 characters.
        if (!StringUtils.isEmpty(diffStr) && diffStr.length() > 480) {
            diffStr = diffStr.substring(0, 480)
                    .concat("……");
        }
        return diffStr;
    }


    /**
     * collectDate takes the current time at this call and overwrites any earlier value.
     */
    public void logBaseInfo(Long orgId, Long costAccount, CollectObjectEnum collectObjectEnum, String appNum) {
        this.collectObjectEnum = collectObjectEnum;
        this.org = orgId;
        this.collectDate = new Date();
        this.appNum = appNum;
        this.costAccount = costAccount;
    }

    /**
     * 在当前步骤记录处理备注
     */
    public void logTip(String tip, String tipTag) {
        // With no step open, the tip lands on the detached detail from getCurrentEntry and is not
        // saved.
        CollectReportDetail currentEntry = getCurrentEntry();
        currentEntry.logTip(tip, tipTag);
    }

    /**
     * 在当前步骤记录错误信息并保存报告
     */
    public void logError(Throwable e, String errorMsg) {
        CollectReportDetail currentEntry = getCurrentEntry();
        currentEntry.logError(e, errorMsg);
        // The flag is set before the record is built, so the saved "error" field is true.
        this.error = true;
        // FALSE forces the loading shape, which reloads the record by id and rewrites every row
        // collection. With an empty id, transfer2Dynamic falls back to the new-record shape and
        // saves header fields only.
        SaveServiceHelper.save(new DynamicObject[]{transfer2Dynamic(Boolean.FALSE)});
    }

    /**
     * 新建下一步骤
     *
     * @param step 下一步骤名称
     */
    public void logReportDetail(String step) {
        // The new step becomes the current one for all later log calls. Earlier steps are never
        // closed, only superseded.
        CollectReportDetail collectReportDetail = new CollectReportDetail(step);
        this.collectReportDetails.add(collectReportDetail);
    }

    /**
     * 步骤状态参数
     *
     * @param collectStatus 状态
     * @param tip           状态改变说明
     */
    public void logStatusChange(CollectStatus collectStatus, String tip) {
        // Unlike logCheckDesc, this does not open a step when none exists. It throws a
        // KDBizException with the resource text CollectReport_5 instead.
        if (this.collectReportDetails.size() > 0) {
            CollectReportDetail collectReportDetail = collectReportDetails.get(collectReportDetails.size() - 1);
            collectReportDetail.statusChange(collectStatus, tip);
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。", "CollectReport_5", "macc-cad-common"));
        }

    }

    /**
     * 记录核对描述
     *
     * @param checkDesc 核对描述
     */
    public void logCheckDesc(String checkDesc) {
        // Opens an unnamed step so that the description has somewhere to be stored.
        if (this.collectReportDetails.isEmpty()) {
            this.logReportDetail("");
        }
        CollectReportDetail collectReportDetail = collectReportDetails.get(collectReportDetails.size() - 1);
        collectReportDetail.logCheckDesc(checkDesc);
    }

    /**
     * 记录成本中心与工作中心的对应关系
     */
    public void logWorkCenterMap(Map<Long, List<Long>> costCenterWcMap) {
        // A null or empty map is ignored. putAll replaces the whole list for a cost center rather
        // than merging it. Every value must be a non-null list, since each one is iterated.
        if (costCenterWcMap != null && !costCenterWcMap.isEmpty()) {
            ccWcMap.putAll(costCenterWcMap);

            for (Map.Entry<Long, List<Long>> ccWc : costCenterWcMap.entrySet()) {
                Long costCenter = ccWc.getKey();
                List<Long> workCenters = ccWc.getValue();
                for (Long workCenter : workCenters) {
                    srcCostCenterMap.put(workCenter, costCenter);
                }
            }
        }
    }

    /**
     * 记录成本中心与组织的对应关系
     */
    public void logOrgMap(Map<Long, List<Long>> costCenterOrgMap) {
        // Unlike logWorkCenterMap, the reverse lookup is filled before putAll. The resulting state
        // is the same either way.
        if (costCenterOrgMap != null && !costCenterOrgMap.isEmpty()) {
            for (Map.Entry<Long, List<Long>> ccOrg : costCenterOrgMap.entrySet()) {
                Long costCenter = ccOrg.getKey();
                List<Long> orgs = ccOrg.getValue();
                for (Long org : orgs) {
                    srcCostCenterMap.put(org, costCenter);
                }
            }
            ccOrgMap.putAll(costCenterOrgMap);
        }
    }

    /**
     * 记录成本中心与行政组织的对应关系
     */
    public void logAdminMap(Map<Long, List<Long>> costCenterAdminMap) {
        // Admin org ids share srcCostCenterMap with work center and org ids. A matching id from
        // another kind is overwritten by this call.
        if (costCenterAdminMap != null && !costCenterAdminMap.isEmpty()) {
            for (Map.Entry<Long, List<Long>> ccAdmin : costCenterAdminMap.entrySet()) {
                Long costCenter = ccAdmin.getKey();
                List<Long> admins = ccAdmin.getValue();
                for (Long admin : admins) {
                    srcCostCenterMap.put(admin, costCenter);
                }
            }
            ccAdminMap.putAll(costCenterAdminMap);
        }
    }

    /**
     * A null argument keeps the current list. A non-null list is stored by reference, so later
     * changes from either side show up in both places.
     */
    public void setReProCostCenters(List<Long> reProduceCostCenters) {
        if (reProduceCostCenters == null) {
            return;
        }
        this.reProCostCenters = reProduceCostCenters;
    }

    public void setFpCostCenters(List<Long> fpCostCenters) {
        if (fpCostCenters == null) {
            return;
        }
        this.fpCostCenters = fpCostCenters;
    }

    public void setFlCostCenters(List<Long> flCostCenters) {
        if (flCostCenters == null) {
            return;
        }
        this.flCostCenters = flCostCenters;
    }

    public void setPzCostCenters(List<Long> pzCostCenters) {
        if (pzCostCenters == null) {
            return;
        }
        this.pzCostCenters = pzCostCenters;
    }

    public List<Long> getSwCostCenters() {
        return swCostCenters;
    }

    /**
     * Follows the same null rule and by-reference storage as the other cost-center list setters.
     */
    public void setSwCostCenters(List<Long> swCostCenters) {
        if (swCostCenters == null) {
            return;
        }
        this.swCostCenters = swCostCenters;
    }

    public List<Long> getSpCostCenters() {
        return spCostCenters;
    }

    public void setSpCostCenters(List<Long> spCostCenters) {
        if (spCostCenters == null) {
            return;
        }
        this.spCostCenters = spCostCenters;
    }

    public List<Long> getCuCostCenters() {
        return cuCostCenters;
    }

    /**
     * The cu, wbs and xm lists set here are written in their given order, because addConfigEntry
     * does not sort them.
     */
    public void setCuCostCenters(List<Long> cuCostCenters) {
        if (cuCostCenters == null) {
            return;
        }
        this.cuCostCenters = cuCostCenters;
    }

    public List<Long> getXmCostCenters() {
        return xmCostCenters;
    }

    public void setXmCostCenters(List<Long> xmCostCenters) {
        if (xmCostCenters == null) {
            return;
        }
        this.xmCostCenters = xmCostCenters;
    }

    public List<Long> getWbsCostCenters() {
        return wbsCostCenters;
    }

    public void setWbsCostCenters(List<Long> wbsCostCenters) {
        if (wbsCostCenters == null) {
            return;
        }
        this.wbsCostCenters = wbsCostCenters;
    }
}
