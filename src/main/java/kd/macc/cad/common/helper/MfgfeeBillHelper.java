/*
 * Turns audited general-ledger voucher entries into manufacturing fee bills according to import
 * schemes, then numbers, saves, submits and audits them. The first public method checks that the
 * organisation has cost centers set to system generation and records each cost account's current
 * period in a shared parameter map. It then hands over to the second method, which adds currency,
 * period end dates and duplicate tracking to the same map. Vouchers are queried once for all
 * schemes and bucketed by account and period; each scheme then filters its bucket and builds one
 * bill per voucher entry. For the "sca" application, bills are merged by a group key before
 * saving.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @description  生产费用单据（制造费用单）的辅助类
 */
public class MfgfeeBillHelper {

    /**
     * Used below to log how many vouchers the combined query returned.
     */
    private static final Log logger = LogFactory.getLog(MfgfeeBillHelper.class);

    /**
     * 参数map中自动任务方案的key
     */
    private static final String Field_AutoExecSchemeDto = "autoExecSchemeDTO";

    /** 处理的凭证分录行的id长度 */
    private static final int idCapacity = 1900;

    /**
     * 根据导入方案进行制造费用单生成
     * @param orgId   组织
     * @param costAccountSet  成本账户
     * @param appNum 应用编码
     * @param autoExecSchemeDTO 自动任务方案
     * @return 执行结果
     */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountSet,
                                                      String appNum,
                                                      AutoExecSchemeDTO autoExecSchemeDTO){
        // 判断成本参数中实际费用归集新增方式是否为系统生成
        QFilter orgQF = new QFilter("accountorg", "=", orgId);
        // Selects cost centers whose mfgfeebilltype parameter holds the system-generation value.
        // When this organisation has none, nothing can be generated, so a failure result returns
        // before any scheme is read.
        QFilter sysParamCostCenterQF = SysParamHelper.getSysParamCostCenterQF(orgId, "mfgfeebilltype", SysParamEnum.COMPTYPE_SYS.getValue(),
                "id",appNum);
        DynamicObjectCollection costCenterDyc = QueryServiceHelper.query("bos_costcenter", "id",
                new QFilter[]{orgQF, sysParamCostCenterQF});
        if(CadEmptyUtils.isEmpty(costCenterDyc)){
            ExecuteResult result = new ExecuteResult();
            result.setFalseNotification(ResManager
                    .loadKDString("“成本参数”中实际费用归集新增方式为手工录入。 ",
                            "MfgfeeBillHelper_8", "macc-cad-common", new Object[0]));
            return result;
        }

        // This map travels through every helper below and collects shared state: cost account id
        // string to current period, plus "appnum", "currDate", "currency"+account id,
        // "period@"+period id, "repeatSchSet" and, added lazily, "costCenterDutyMap".
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put(Field_AutoExecSchemeDto, autoExecSchemeDTO);

        // 获取 成本账户+组织 对应的当前期间
        QFilter sysOrgQF = new QFilter("org", "=", orgId);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountSet);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity",
                "id, entry.costaccount AS costaccount, entry.currentperiod AS currentperiod",
                new QFilter[]{sysOrgQF, costAccountQF});
        // map为成本账户(key) - 当前期间(value)
        if(!CadEmptyUtils.isEmpty(res)){
            // 构建成本账户key - 当前期间id(封装为Long)
            for (DynamicObject costAccount : res) {
                // The key is the cost account id as a string, so later lookups use String.valueOf
                // or getString on the id to reach the same entry. A cost account with no row here
                // gives a null period in every later lookup.
                paramMap.put(costAccount.getString("costaccount"), costAccount.get("currentperiod"));
            }
        }
        List<Object> costCenterList = new ArrayList<>();
        // The "0" entry lets bills whose cost center id prints as "0" pass the later membership
        // checks, alongside the ids returned by the system parameter.
        costCenterList.add("0");
        costCenterList.addAll(SysParamHelper.getSysParamCostCenter(orgId.toString(),
                "mfgfeebilltype", SysParamEnum.COMPTYPE_SYS.getValue(), appNum));

        paramMap.put("appnum",appNum);
        // The map must already hold "appnum" and the periods at this point, because the scheme
        // query, the imported-entry query and addCurrentPeriodLastDate all read them.
        return importMfgFeeBillBySys(orgId, costAccountSet, costCenterList, paramMap);
    }

    /**
     * 根据导入方案进行制造费用单生成
     * @param orgId   组织
     * @param costAccountSet  成本账户
     * @param costCenterIdList  成本中心
     * @return 执行结果
     */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountSet,
                                                      List<Object> costCenterIdList, Map<String, Object> paramMap){
        // Returned early with a failure notice when no scheme or no bill qualifies; otherwise it
        // carries the saved count and any submit or audit messages.
        ExecuteResult result = new ExecuteResult();

        // 获取符合条件的方案
        DynamicObjectCollection idCollec = getImpSchIdCollec(orgId, costAccountSet, paramMap);
        if(CadEmptyUtils.isEmpty(idCollec)){
            result.setFalseNotification(ResManager
                    .loadKDString("没有符合条件的导入方案。 ",
                            "MfgfeeBillHelper_1", "macc-cad-common", new Object[0]));
            return result;
        }

        // A single timestamp is shared, so every bill built in this run gets the same create and
        // modify time. addCurrentPeriodLastDate, called next, depends on the periods the caller
        // already stored in paramMap.
        paramMap.put("currDate", new Date());
        // 获取成本账户对应的核算政策币别
        addCurrency(paramMap, costAccountSet);
        // 获取成本账户对应的当前期间的最后一天
        addCurrentPeriodLastDate(paramMap, costAccountSet);
        Map<String, DynamicObjectCollection> cacheMap = new HashMap<>();
        paramMap.put("cacheMap", cacheMap);
        // 获取导入方案集合
        Object[] ids = toArrIds(idCollec);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_mfgfeeimpsch");
        // Schemes are loaded as full objects because the loop reads their entry rows, account
        // view, cost account, source flag and dimension filter.
        DynamicObject[] mfgFeeImpSchs = BusinessDataServiceHelper.load(ids, mainEntityType);

        Set<String> costCenterIdSet = new HashSet<>(16);
        if(costCenterIdList != null && !costCenterIdList.isEmpty()){
            // Ids are stored as strings so Long and String entries in the list compare equal in
            // the checks below.
            costCenterIdList.forEach(id->costCenterIdSet.add(id.toString()));
        }
        Set<String> repeatSchSet = new HashSet<>();
        // Kept in paramMap so that a voucher entry already turned into a bill for a cost account
        // by an earlier scheme is skipped for every later scheme; see isVoucherRepeat.
        paramMap.put("repeatSchSet", repeatSchSet);

        // 获取已经通过【制造费用单】拉取的凭证分录id
        Set<Long> voucherEntryIds = getImportedSrcBillEntryIds(orgId, costAccountSet,
                (String) paramMap.get("appnum"));

        // Entries listed in voucherEntryIds are excluded from the query, so re-running the import
        // does not bring the same voucher entries in again.
        Map<String, List<DynamicObject>> srcBillMap = getAllSrcBillByImpSch(mfgFeeImpSchs, paramMap,
                orgId, voucherEntryIds);

        // 获取成本中心、费用项目对应的核算维度弹性域字段
        Map<String, String> flexFieldMap = getFlexFieldMap();

        List<DynamicObject> billList = new ArrayList<>();
        for (DynamicObject mfgFeeImpSch : mfgFeeImpSchs) {
            DynamicObjectCollection entryentity = mfgFeeImpSch
                    .getDynamicObjectCollection("entryentity");
            // Only the first entry row of a scheme carries the settings used throughout this
            // class.
            DynamicObject mfgFeeImpSchRow = entryentity.get(0);
            // 根据成本中心过滤出指定的成本中心
            Long schCostCenterId = mfgFeeImpSchRow.getLong("costcenter.id");
            // A scheme with no fixed cost center is always processed, because its bills may take
            // cost centers from voucher dimensions; those bills are filtered by cost center after
            // the loop.
            if(CadEmptyUtils.isEmpty(schCostCenterId) ||
                    costCenterIdSet.contains(schCostCenterId.toString())){
                // 取出符合的做账凭证
                // key 为做账凭证的id  value为 源单据分录(凭证分录)
                Map<String, List<DynamicObject>> voucherMap = getVoucher(mfgFeeImpSch, paramMap, srcBillMap);
                if(!CadEmptyUtils.isEmpty(voucherMap)){
                    // 根据凭证分录生成制造费用单
                    toMfgFeeBill(mfgFeeImpSch, billList, voucherMap,paramMap,flexFieldMap);
                }
            }
        }

        // 制造费用单的合并逻辑合并单据
        List<DynamicObject> saveBillList = new ArrayList<>(10);
        // For "sca", bills sharing a group key are merged into one; any other application keeps
        // one bill per voucher entry, subject to the same cost center filter.
        if( "sca".equals((String) paramMap.get("appnum"))){
            Map<String, DynamicObject> groupBillMap = new HashMap<>(16);
            Map<String, Integer> billCurrCountMap = new HashMap<>(16);
            // One builder is reused for every key; getBillGroupKey clears it before each use.
            StringBuilder groupKey = new StringBuilder();
            Map<String, Set<String>> srcSysCombMap = new HashMap<>(16);
            for (DynamicObject bill : billList) {
                Long costCenterId = bill.getLong("costcenter");
                // Bills whose cost center, possibly taken from a voucher dimension, lies outside
                // the selected set are dropped before grouping.
                if(!costCenterIdSet.contains(costCenterId.toString())) {
                    continue;
                }
                generateGroupBill(groupBillMap, bill, groupKey, billCurrCountMap, srcSysCombMap,paramMap);
            }
            // Runs only after all bills are grouped, since the source system set of a merged bill
            // is complete only then.
            fillMulSrcSys(groupBillMap, srcSysCombMap);
            if(!groupBillMap.isEmpty()){
                for (DynamicObject bill : groupBillMap.values()) {
                    saveBillList.add(bill);
                }
            }
        }else{
            for (DynamicObject bill : billList) {
                Long costCenterId = bill.getLong("costcenter");
                if(costCenterIdSet.contains(costCenterId.toString())){
                    saveBillList.add(bill);
                }
            }
        }

        // The four format arguments are line breaks placed before each numbered hint in the
        // message.
        if(CadEmptyUtils.isEmpty(saveBillList)){
            result.setFalseNotification(String.format(ResManager
                    .loadKDString("没有符合条件的导入数据。请检查：%1$s 1、来源单据已经全部导入；" +
                                    "%2$s 2、成本中心对应关系维护的正确性；" +
                                    "%3$s 3、数据规则方案配置的正确性；" +
                                    "%4$s 4、在启用数据规则方案的前提下，导入所选成本中心在数据规则的范围内。",
                            "MfgfeeBillHelper_6", "macc-cad-common", new Object[0]),
                            "\n", "\n", "\n", "\n"));
            return result;
        }

        String mfgFeeEntity = getMfgFeeEntity((String) paramMap.get("appnum"));

        // Numbers are injected before saving so every bill is stored with its code.
        CodeRuleServiceHelper.injectNumbers(mfgFeeEntity, saveBillList);
        SaveServiceHelper.save(saveBillList.toArray(new DynamicObject[0]));
        // The success count covers bills saved, whether or not they pass submit and audit
        // afterwards.
        result.setSuccessQty(saveBillList.size());
        result.setSuccessNotificatio(String.format(
                ResManager.loadKDString("成功导入%s条数据。", "MfgfeeBillHelper_7",
                        "macc-cad-common", new Object[0]), saveBillList.size()));

        // 提交与审核
        submitAndAuditBill(saveBillList, result, mfgFeeEntity);
        return result;
    }

    /**
     * 提交与审核
     */
    private static void submitAndAuditBill(List<DynamicObject> billList, ExecuteResult result,String mfgFeeEntity) {
        // Primary keys are available because the bills were saved just before this call.
        List<Object> billIds = new ArrayList<>(16);
        for (DynamicObject bill : billList) {
            billIds.add(bill.getPkValue());
        }
        OperationResult submitRes = OperationServiceHelper.executeOperate("submit", mfgFeeEntity,
                billIds.toArray(new Object[0]), OperateOption.create());
        if(!submitRes.isSuccess()){
            String submitTip = generateValidateErrMessage(submitRes);
            result.setSubmitTip(submitTip);
        }
        List<Object> submitSuccessPkIds = submitRes.getSuccessPkIds();
        // Only bills that submitted successfully go on to audit. Failures in either step add text
        // to the result and do not stop the run.
        if (submitSuccessPkIds != null && !submitSuccessPkIds.isEmpty()) {
            OperationResult auditRes = OperationServiceHelper.executeOperate("audit",mfgFeeEntity
                    , submitSuccessPkIds.toArray(new Object[0]), OperateOption.create());
            if(!auditRes.isSuccess()){
                String aduitTip = generateValidateErrMessage(auditRes);
                result.setAduitTip(aduitTip);
            }
            // 清空修改人与修改时间
            DynamicObject[] mfgfeebills = BusinessDataServiceHelper.load(submitSuccessPkIds.toArray(new Object[0]),
                    EntityMetadataCache.getDataEntityType(mfgFeeEntity));
            // Reloads the submitted bills after audit so the clearing below works on the stored
            // data; this runs for every submitted bill, even when audit failed for some.
            for (DynamicObject mfgfeebill : mfgfeebills) {
                // fillEntity set modifier and modifytime at creation; here they are reset to 0 and
                // null before a second save.
                mfgfeebill.set("modifier", 0L);
                mfgfeebill.set("modifytime", null);
            }
            SaveServiceHelper.save(mfgfeebills);
        }
    }

    /**
     * 生成校验错误信息
     */
    private static String generateValidateErrMessage(OperationResult res){
        // Every message of every validation error is appended followed by CRLF, so messages "a"
        // and "b" give "a\r\nb\r\n"; with no errors the result is an empty string.
        List<ValidateResult> validateErrors = res.getValidateResult().getValidateErrors();
        StringBuilder tip = new StringBuilder();
        for (ValidateResult validateRes : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateRes.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                String message = errorInfo.getMessage();
                tip.append(message).append("\r\n");
            }
        }
        return tip.toString();
    }

    /**
     * 为合并后的单据填写多来源体系
     */
    private static void fillMulSrcSys(Map<String, DynamicObject> groupBillMap,
                                      Map<String, Set<String>> srcSysCombMap) {
        // For each merged bill, adds one mulsrcsys row per distinct source system recorded under
        // its key. Keys with no recorded set leave the bill unchanged.
        for (Map.Entry<String, DynamicObject> groupBill : groupBillMap.entrySet()) {
            String key = groupBill.getKey();
            DynamicObject bill = groupBill.getValue();
            Set<String> srcSysComb = srcSysCombMap.get(key);
            if(srcSysComb != null && !srcSysComb.isEmpty()){
                DynamicObjectCollection mulSrcSys = bill
                        .getDynamicObjectCollection("mulsrcsys");
                for (String srcSysId : srcSysComb) {
                    DynamicObject srcSys = mulSrcSys.addNew();
                    srcSys.set("fbasedataid", srcSysId);
                }
            }
        }
    }

    /**
     * 查询出所有导入方案对应的做账凭证
     */
    private static Map<String, List<DynamicObject>> getAllSrcBillByImpSch(
            DynamicObject[] mfgFeeImpSchs, Map<String, Object> paramMap,Long orgId,
            Set<Long> voucherEntryIds) {
        Set<Long> accountViewIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        Set<String> bizDateFields = new HashSet<>(16);
        // Stays true only when every scheme is flagged isfromgl; it chooses the source system
        // filter below.
        boolean allIsFromGl = true;
        for (DynamicObject mfgFeeImpSch : mfgFeeImpSchs) {
            if(!mfgFeeImpSch.getBoolean("isfromgl")){
                allIsFromGl = false;
            }
            Long accountViewId = mfgFeeImpSch.getLong("accountview.id");
            accountViewIds.add(accountViewId);

            // The period is read under the cost account id string placed in paramMap by the
            // caller.
            Long currPeriod = (Long) paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
            periodIds.add(currPeriod);

            DynamicObjectCollection entryentity = mfgFeeImpSch.getDynamicObjectCollection("entryentity");
            // Each scheme names the voucher field that supplies the business date. Collecting
            // these names lets the single query below return every field any scheme needs, and
            // setEntityValue later reads the date by that name.
            String bizdate = entryentity.get(0).getString("bizdate");
            bizDateFields.add(bizdate);
        }

        // 查询配置的科目、当前期间下已审核且未导入过的凭证
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter accountViewQF = new QFilter("entries.account", "in", accountViewIds);
        QFilter billStatusQF = new QFilter("billstatus", "=", "C");
        QFilter currPeriodQF = new QFilter("period.id", "in", periodIds);
        QFilter idNotQF = null;
        // When nothing has been imported yet, no exclusion filter is built.
        if (!CadEmptyUtils.isEmpty(voucherEntryIds)) {
            idNotQF = new QFilter("entries.id", "not in", voucherEntryIds);
        }
        QFilter sourceSysQF = null;
        // 当方案里都是总账引入时，源单据体系为总账
        if(allIsFromGl){
            // With mixed schemes the wider "not sca" filter is used here, and getVoucher applies
            // the gl restriction per scheme.
            sourceSysQF = new QFilter("sourcesys.number", "=", "gl");
        }else{
            // 否则排除来源体系为sca的凭证
            sourceSysQF = new QFilter("sourcesys.number", "!=", "sca");
        }
        StringBuilder bizDateFieldStr = new StringBuilder();
        // Each field name is followed by a comma, so the concatenation below splices them into the
        // select list as "id,<field>,sourcesys,...".
        bizDateFields.forEach(bizDateField-> bizDateFieldStr.append(bizDateField).append(','));
        String bizDateFieldSql = bizDateFieldStr.toString();
        String fields = "id,"+ bizDateFieldSql + "sourcesys,sourcesys.number AS srcSysNum," +
                "period.id AS periodId,vouchertype,billno AS srcbillnum,entries.id AS voucherentry," +
                "entries.account.id AS accountId,entries.assgrp.id AS assgrpId," +
                "entries.assgrp.value AS assgrpValue,entries.account.dc AS dc,"
                + "entries.debitlocal AS debitlocal,"
                + "entries.creditlocal AS creditlocal";
        QFilter[] qf = {orgQF, accountViewQF, billStatusQF, currPeriodQF,idNotQF,sourceSysQF};
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", fields, qf);
        logger.error("获取到的未解析的凭证条数 : " + vouchers.size());
        // key 由 accountId + "@" plus periodId构成，
        // value为凭证的单据分录 可能有多个
        Map<String, List<DynamicObject>> srcBillMap = new HashMap<>(16);
        if(vouchers.isEmpty()){
            return srcBillMap;
        }
        // Reused builder; setLength(0) resets it for each voucher.
        StringBuilder srcBillKeySb = new StringBuilder();
        for (DynamicObject srcBill : vouchers) {
            srcBillKeySb.setLength(0);
            // Key example: account 1001 and period 55 give "1001@55". getVoucher rebuilds the same
            // form from a scheme's account view and current period, so both sides must stay in
            // step.
            srcBillKeySb.append(srcBill.getLong("accountId"))
                    .append('@').append(srcBill.getString("periodId"));
            srcBillMap.computeIfAbsent(srcBillKeySb.toString(),
                    e -> new ArrayList<>()).add(srcBill);
        }
        return srcBillMap;
    }

    /**
     * 获取已经导入的源单据分录的id
     */
    private static Set<Long> getImportedSrcBillEntryIds(Long orgId, Set<Long> costAccountSet,
                                                        String appNum) {

        // Collected across all bills of the organisation and cost accounts, whatever their status.
        Set<Long> voucherEntryIds = new HashSet<>(16);
        // 查询制造费用单
        QFilter qf = new QFilter("org", "=", orgId);
        qf.and("costaccount", "in", costAccountSet);
        String fields = "mfgfeebillentry.voucherentry AS voucherentry";

        DynamicObjectCollection res = QueryServiceHelper
                .query(getMfgFeeEntity(appNum), fields, new QFilter[]{qf});
        if(CadEmptyUtils.isEmpty(res)){
            return voucherEntryIds;
        }
        for (DynamicObject entry : res) {
            String srcBillEntryIds = entry.getString("voucherentry");
            if(StringUtils.isEmpty(srcBillEntryIds)){
                continue;
            }
            // Merged bills store several entry ids joined by '@', so "11@12" yields 11 and 12. A
            // non-numeric piece makes Long.parseLong throw NumberFormatException.
            String[] srcBillEntryIdArr = srcBillEntryIds.split("@");
            for (String srcBillEntryId : srcBillEntryIdArr) {
                voucherEntryIds.add(Long.parseLong(srcBillEntryId));
            }
        }
        return voucherEntryIds;
    }

    /**
     * 根据制造费用单生产的逻辑生成分组的制造费用单
     */
    private static void generateGroupBill(Map<String, DynamicObject> groupBillMap,
                                          DynamicObject bill, StringBuilder groupKey,
                                          Map<String, Integer> billCurrCountMap,
                                          Map<String, Set<String>> srcSysCombMap,
                                          Map<String, Object> paramMap) {

        // 组织+成本账户+期间+分配方式+成本中心+费用项目+成本要素+成本明细项 唯一确定一张单据
        String commonBillKey = getBillGroupKey(bill, groupKey);
        // The counter for a common key starts at 1, and the effective key is commonKey@counter, so
        // one group can spill over into several bills.
        if(!billCurrCountMap.containsKey(commonBillKey)){
            billCurrCountMap.put(commonBillKey, 1);
        }
        // currBillKey is fixed here, before any capacity check below raises the counter.
        String currBillKey = commonBillKey + "@" + billCurrCountMap.get(commonBillKey);
        // 添加多源单体系
        String srcSys = bill.getString("srcsys");
        // key为分组key + "@" + 序号,value为源单体系的集合
        srcSysCombMap.computeIfAbsent(currBillKey, e -> new HashSet<>()).add(srcSys);
        // The first bill for a key becomes the target that later bills merge into. Its objects are
        // changed in place and it is the one saved.
        if(!groupBillMap.containsKey(currBillKey)){
            groupBillMap.put(currBillKey, bill);
        }else{
            DynamicObject needSavedBill = groupBillMap.get(currBillKey);
            DynamicObjectCollection entryEntity = needSavedBill.getDynamicObjectCollection("mfgfeebillentry");
            String srcBillEntryIds = entryEntity.get(0).getString("voucherentry");
            // Once the stored entry-id string is longer than idCapacity (1900 characters), the
            // counter is raised. The current bill still merges into this bill, and the next bill
            // with the same common key starts commonKey@2.
            if(srcBillEntryIds.length() > idCapacity){
                int currBillCount = billCurrCountMap.get(commonBillKey);
                billCurrCountMap.put(commonBillKey, currBillCount + 1);
            }
            String impSchIds = needSavedBill.getString("impschid");
            String srcBillIds = needSavedBill.getString("srcbillid");
            String srcBillNums = needSavedBill.getString("srcbillnum");

            // 源单业务日期不同时，业务日期取当前期间的最后一天
            Date srcBillBizDate = needSavedBill.getDate("bizdate");
            // Dates are compared as formatted strings, so two source dates that format the same
            // count as equal.
            String srcBillBizDateStr = DateUtils.formatDate(srcBillBizDate, null);

            String currImpSchIds = bill.getString("impschid");
            String currSrcBillIds = bill.getString("srcbillid");
            String currSrcBillNums = bill.getString("srcbillnum");
            Date currSrcBillBizDate = bill.getDate("bizdate");
            String currSrcBillBizDateStr = DateUtils.formatDate(currSrcBillBizDate, null);

            // 将数据合并了登记在groupBill上
            if(!(impSchIds.indexOf(currImpSchIds) >= 0)){
                // Each value is appended only when the stored string does not already contain it.
                // Ids are joined with '@' and bill numbers with ','.
                impSchIds = impSchIds + "@" + currImpSchIds;
                needSavedBill.set("impschid", impSchIds);
            }
            if(!(srcBillIds.indexOf(currSrcBillIds) >= 0)){
                srcBillIds = srcBillIds + "@" + currSrcBillIds;
                needSavedBill.set("srcbillid", srcBillIds);
            }
            if(!(srcBillNums.indexOf(currSrcBillNums) >= 0)){
                srcBillNums = srcBillNums + "," + currSrcBillNums;
                needSavedBill.set("srcbillnum", srcBillNums);
            }
            DynamicObjectCollection currEntryEntity = bill.getDynamicObjectCollection("mfgfeebillentry");
            String currSrcBillEntryIds = currEntryEntity.get(0).getString("voucherentry");

            // The merged entry row keeps all voucher entry ids, which getImportedSrcBillEntryIds
            // later splits on '@' to skip them on re-import.
            if(!(srcBillEntryIds.indexOf(currSrcBillEntryIds) >= 0)){
                srcBillEntryIds = srcBillEntryIds + "@" + currSrcBillEntryIds;
                entryEntity.get(0).set("voucherentry", srcBillEntryIds);
            }
            // 另外生成的制造费用单,分录只有一行，取第0行
            BigDecimal totalAmout = needSavedBill.getBigDecimal("totalamount");
            BigDecimal currTotalAmout = bill.getBigDecimal("totalamount");

            // Amounts are summed, for example 100 plus -30 gives 70.
            needSavedBill.set("totalamount", totalAmout.add(currTotalAmout));
            // When source dates differ, the merged bill's date becomes the current period's end
            // date, read from paramMap under "period@"+period id.
            if(!srcBillBizDateStr.equals(currSrcBillBizDateStr)){
                Date currPeriodEndDate =
                        (Date) paramMap.get(getPeriodKey(needSavedBill.getLong("period")));
                needSavedBill.set("bizdate", currPeriodEndDate);
            }
        }
    }

    /**
     * 获取group by 的key值
     *
     * @param bill 制造费用单
     * @param groupKey  需要用到的优化参数
     * @return 分组key
     */
    private static String getBillGroupKey(DynamicObject bill, StringBuilder groupKey) {
        // Reset because the builder is shared across calls.
        groupKey.setLength(0);
        char split = '@';
        Long orgId = bill.getLong("org.id");
        Long costAccountId = bill.getLong("costaccount.id");
        String period = bill.getString("period");
        String allocMold = bill.getString("allocmold");
        Long costCenterId = bill.getLong("costcenter");
        Long expenseItemId = bill.getLong("expenseitem");
        // Joins with '@' the organisation, cost account, period, allocation mode, cost center and
        // expense item.
        groupKey.append(orgId)
                .append(split).append(orgId)
                .append(split).append(costAccountId)
                .append(split).append(period)
                .append(split).append(allocMold)
                .append(split).append(costCenterId)
                .append(split).append(expenseItemId);
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("mfgfeebillentry");
        // Element and subelement are appended only when an entry row exists; every bill built in
        // this class has exactly one.
        if(entryentity != null && !entryentity.isEmpty()){
            DynamicObject row = entryentity.get(0);
            Long elementId = row.getLong("element.id");
            Long subElementId = row.getLong("subelement.id");
            groupKey.append(split).append(elementId)
                    .append(split).append(subElementId);
        }
        return groupKey.toString();
    }

    /**
     * 集合转换成arr id集合
     * @param idCollec 集合
     * @return arr
     */
    private static Object[] toArrIds(DynamicObjectCollection idCollec) {
        // 长度
        int size = idCollec.size();
        // Ids keep the query order.
        Object[] ids = new Object[size];
        for(int i = 0; i < ids.length; i++){
            ids[i] = idCollec.get(i).get("id");
        }
        return ids;
    }

    /**
     * 获取符合条件的导入方案的id集合
     */
    private static DynamicObjectCollection getImpSchIdCollec(Long orgId,
                                                             Set<Long> costAccountSet,
                                                             Map<String, Object> paramMap) {
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costAccountQF = new QFilter("costaccount", "in", costAccountSet);
        // Only schemes with status C, for the same application, are selected.
        QFilter billStatusQF = new QFilter("billstatus", "=", "C");
        QFilter appNumQF = new QFilter("appnum","=", paramMap.get("appnum"));
        // manuorg narrows the query only when the caller put it into paramMap.
        Long manuorg = (Long) paramMap.get("manuorg");
        if(!CadEmptyUtils.isEmpty(manuorg)){
            orgQF.and("manuorg", "=", manuorg);
        }
        QFilter[] mfgFeeImpSchQF = {orgQF, costAccountQF, billStatusQF,appNumQF};
        DynamicObjectCollection idCollec = QueryServiceHelper
                .query("sca_mfgfeeimpsch", "id", mfgFeeImpSchQF);
        return idCollec;
    }

    /**
     * 获取成本账户对应的核算政策币别
     */
    private static void addCurrency(Map<String, Object> paramMap, Set<Long> costAccountSet) {
        DynamicObjectCollection costAccountCollec = QueryServiceHelper
                .query("cal_bd_costaccount", "id, calpolicy.currency AS currency",
                        new QFilter[]{new QFilter("id","in",costAccountSet)});
        // A cost account missing here leaves no "currency" entry, so fillEntity sets the bill's
        // currency to null.
        if(CadEmptyUtils.isEmpty(costAccountCollec)){
            return;
        }
        for (DynamicObject costAccount : costAccountCollec) {
            paramMap.put("currency"+costAccount.getString("id"),
                    costAccount.get("currency"));
        }
    }

    /**
     * 获取成本账户对应的当前期间的最后一天
     */
    private static void addCurrentPeriodLastDate(Map<String, Object> paramMap, Set<Long> costAccountSet) {
        Set<Long> periodIdSet  = new HashSet<>(16);
        for (Object costAccount : costAccountSet) {
            String costAccountId = costAccount.toString();
            // A cost account without a current period contributes a null id to the set.
            Long periodId = (Long) paramMap.get(costAccountId);
            periodIdSet.add(periodId);
        }
        DynamicObjectCollection periods = QueryServiceHelper
                .query("bd_period", "id, enddate", new QFilter[]{new QFilter("id",
                        "in", periodIdSet)});
        // Stored as "period@"+id mapped to the end date, which generateGroupBill reads when merged
        // bills have different dates.
        periods.forEach(e-> {
            String periodKey = getPeriodKey(e.getLong("id"));
            paramMap.put(periodKey, e.getDate("enddate"));
        });
    }

    /**
     * This key format is shared by addCurrentPeriodLastDate and generateGroupBill, for example
     * period 55 gives "period@55".
     */
    private static String getPeriodKey(Long periodId){
        return "period" + "@" + periodId;
    }

    /**
     * 根据凭证分录生成制造费用单
     */
    private static void toMfgFeeBill(DynamicObject mfgFeeImpSch, List<DynamicObject> billList,
                                     Map<String, List<DynamicObject>> voucherMap,
                                     Map<String, Object> paramMap,Map<String, String> flexFieldMap) {

        DynamicObjectCollection entryentity = mfgFeeImpSch
                .getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow = entryentity.get(0);
        // Each type chooses between the scheme's fixed value and a value matched from the
        // voucher's dimension JSON through the flex field of that base data.
        String costcentertype = mfgFeeImpSchRow.getString("costcentertype");
        String expenseitemtype = mfgFeeImpSchRow.getString("expenseitemtype");
        // 核算维度
        LinkedHashMap<String, Long> vAssgrpValueMap = new LinkedHashMap<>(16);

        for (Map.Entry<String, List<DynamicObject>> voucherEntry : voucherMap.entrySet()) {
            List<DynamicObject> vouchers = voucherEntry.getValue();
            for (DynamicObject voucher : vouchers) {
                // 制造费用单
                DynamicObject mfgFeeBill = BusinessDataServiceHelper
                        .newDynamicObject(getMfgFeeEntity((String) paramMap.get("appnum")));
                // 核算维度
                vAssgrpValueMap.clear();
                // With empty JSON the cleared map stays empty, so every matched lookup gives null.
                String assgrpValue = voucher.getString("assgrpValue");
                if(!StringUtils.isEmpty(assgrpValue)){
                    vAssgrpValueMap = (LinkedHashMap<String, Long>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                }

                // 判断是否为固定值(成本中心)
                if(ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(costcentertype)){
                    mfgFeeBill.set("costcenter", mfgFeeImpSchRow.getLong("costcenter.id"));
                }else if(ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(costcentertype)){
                    String flexField = flexFieldMap.get("bos_costcenter");
                    // Unlike the expense item, a missing cost center does not skip the entry; the
                    // bill is still built.
                    mfgFeeBill.set("costcenter", vAssgrpValueMap.get(flexField));
                }

                // 判断是否为固定值(费用项目)
                if(ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(expenseitemtype)){
                    mfgFeeBill.set("expenseitem", mfgFeeImpSchRow.getLong("expenseitem.id"));
                }else if(ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue().equals(expenseitemtype)){
                    String flexField = flexFieldMap.get("er_expenseitemedit");
                    Long expenseItemId = vAssgrpValueMap.get(flexField);
                    // 未取到费用项目则跳过该凭证分录
                    if(CadEmptyUtils.isEmpty(expenseItemId)){
                        continue;
                    }
                    mfgFeeBill.set("expenseitem", expenseItemId);
                }

                // Cost center and expense item are set first because fillAllocMold and the aca
                // beneficiary rule, both reached from here, read the cost center.
                setEntityValue(mfgFeeBill, Collections.singletonList(voucher), mfgFeeImpSch,paramMap);

                // 判断是否为重复的凭证
                String onlyKey = mfgFeeImpSch.getString("costaccount.id") + "@"
                        + voucher.getString("voucherentry");
                // The key is cost account id @ voucher entry id. The check runs after the bill is
                // filled, so a duplicate is built but not added.
                if (isVoucherRepeat(onlyKey, paramMap)) {
                    continue;
                }
                billList.add(mfgFeeBill);
            }
        }
    }

    /**
     * 判断是否为重复的凭证
     */
    private static boolean isVoucherRepeat(String onlyKey,
                                           Map<String, Object> paramMap){
        // Checks and records in one step: the first call with a key adds it and returns false, and
        // later calls return true.
        Set<String> repeatSchSet = (HashSet<String>) paramMap.get("repeatSchSet");
        if(repeatSchSet.contains(onlyKey)){
            return true;
        }
        repeatSchSet.add(onlyKey);
        return false;
    }

    /**
     * 根据成本中心的组织职能编码确定分配方式
     *  1、职能编码为4：分配方式C
     *  2、职能编码为5：分配方式B
     *  3、其它：分配方式A
     * @param mfgFeeBill 制造费用单
     */
    private static void fillAllocMold(DynamicObject mfgFeeBill, Map<String, Object> paramMap){
        // An allocation mode that is already set is kept.
        if(!StringUtils.isEmpty(mfgFeeBill.getString("allocmold"))){
            return;
        }
        Long costCenterId = mfgFeeBill.getLong("costcenter");
        if(CadEmptyUtils.isEmpty(costCenterId)){
            // 没有成本中心时默认为A
            mfgFeeBill.set("allocmold","A");
            return;
        }
        // key为成本中心id，value为分配原则
        Map<Long, String> costCenterDutyMap = (Map<Long, String>) paramMap.get("costCenterDutyMap");
        // Results are cached in paramMap per cost center id, so each cost center is queried at
        // most once per run.
        if(CadEmptyUtils.isEmpty(costCenterDutyMap)) {
            costCenterDutyMap = new HashMap<>();
            paramMap.put("costCenterDutyMap",costCenterDutyMap);
        }
        String allocMold = costCenterDutyMap.get(costCenterId);
        // 已计算过
        if(!StringUtils.isEmpty(allocMold)){
            mfgFeeBill.set("allocmold", allocMold);
            return;
        }
        // 查询成本中心的组织职能编码
        DynamicObject costCenter = QueryServiceHelper
                .queryOne("bos_costcenter", "orgduty.number AS orgduty",
                        new QFilter[]{new QFilter("id", "=", costCenterId)});
        String orgduty = costCenter.getString("orgduty");
        // Mapping by organisation duty number: "4" gives C, "5" gives B, and anything else gives
        // A.
        if("4".equals(orgduty)){
            allocMold = "C";
        }else if("5".equals(orgduty)){
            allocMold = "B";
        }else{
            allocMold = "A";
        }
        mfgFeeBill.set("allocmold", allocMold);
        costCenterDutyMap.put(costCenterId, allocMold);
    }

    /**
     * The header is filled before the entry because fillEntryEntity reads the allocation mode that
     * fillEntity assigns.
     */
    private static void setEntityValue(DynamicObject mfgFeeBill, List<DynamicObject> vouchers,
                                       DynamicObject mfgFeeImpSch,Map<String, Object> paramMap) {

        DynamicObjectCollection entryentity = mfgFeeImpSch
                .getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow = entryentity.get(0);
        fillEntity(mfgFeeBill, mfgFeeImpSch, paramMap);

        // 当前导入对象只会有一个引入凭证
        // 业务日期取凭证上方案指定的日期字段
        String bizdate = mfgFeeImpSchRow.getString("bizdate");
        // The field name comes from the scheme row and was added to the voucher query by
        // getAllSrcBillByImpSch.
        mfgFeeBill.set("bizdate", vouchers.get(0).getDate(bizdate));

        // 填写分录
        fillEntryEntity(mfgFeeBill, vouchers,
                mfgFeeImpSchRow,paramMap);
    }

    /**
     * 填写分录
     */
    private static void fillEntryEntity(DynamicObject mfgFeeBill, List<DynamicObject> vouchers,
                                        DynamicObject mfgFeeImpSchRow, Map<String, Object> paramMap) {

        // Source number, source system and voucher id come from the first voucher; callers pass
        // exactly one.
        mfgFeeBill.set("srcbillnum", vouchers.get(0).getString("srcbillnum"));
        mfgFeeBill.set("srcsys", vouchers.get(0).get("sourcesys"));
        mfgFeeBill.set("srcbillid", vouchers.get(0).getLong("id"));

        String appNum = (String) paramMap.get("appnum");
        DynamicObjectCollection mfgFeeBillEntry = mfgFeeBill.getDynamicObjectCollection("mfgfeebillentry");
        int seq = 1;
        for (DynamicObject voucher : vouchers) {
            DynamicObject mfgFeeBillEntryRow = mfgFeeBillEntry.addNew();
            mfgFeeBillEntryRow.set("seq", seq);
            seq++;
            // Holds a single entry id here; merging in generateGroupBill turns it into an
            // '@'-joined list.
            mfgFeeBillEntryRow.set("voucherentry", voucher.get("voucherentry"));
            mfgFeeBillEntryRow.set("element", mfgFeeImpSchRow.get("element"));
            mfgFeeBillEntryRow.set("subelement", mfgFeeImpSchRow.get("subelement"));
            // 当应用为aca且分配方式不为C时
            // 受益成本中心取单据的成本中心
            if("aca".equalsIgnoreCase(appNum)
                    && !"C".equalsIgnoreCase(mfgFeeBill.getString("allocmold"))){
                // Only for "aca" when the allocation mode is not C does the beneficiary cost
                // center copy the header's cost center.
                mfgFeeBillEntryRow.set("benefcostcenter", mfgFeeBill.get("costcenter"));
            }

            List<String> amoutTypeList = getAmountTypeList(mfgFeeImpSchRow);
            // 获取金额
            BigDecimal amoutValue = BigDecimal.ZERO;
            // dc is the account direction: "1" or "-1". With debit only, "1" gives debitlocal and
            // "-1" its negation; with credit only, "1" gives -creditlocal and "-1" creditlocal.
            String dc = voucher.getString("dc");
            // Any other dc value, or a type count other than 1 or 2, leaves the amount at zero.
            if(amoutTypeList.size() == 1){
                if(ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue().equals(amoutTypeList.get(0))){
                    if("1".equals(dc)){
                        amoutValue =  voucher.getBigDecimal("debitlocal");
                    }
                    if("-1".equals(dc)){
                        amoutValue =  voucher.getBigDecimal("debitlocal")
                                .multiply(new BigDecimal(-1));
                    }
                }else if(ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue()
                        .equals(amoutTypeList.get(0))){
                    if("1".equals(dc)){
                        amoutValue =  voucher.getBigDecimal("creditlocal")
                                .multiply(new BigDecimal(-1));
                    }
                    if("-1".equals(dc)){
                        amoutValue =  voucher.getBigDecimal("creditlocal");
                    }
                }
            }else if(amoutTypeList.size() == 2){
                if("1".equals(dc)){
                    amoutValue = voucher.getBigDecimal("debitlocal")
                            .subtract(voucher.getBigDecimal("creditlocal"));
                }
                if("-1".equals(dc)){
                    amoutValue = voucher.getBigDecimal("creditlocal")
                            .subtract(voucher.getBigDecimal("debitlocal"));
                }
            }
            // Overwritten per row, so with the single voucher passed the total equals that row's
            // amount, for example debit 100 and credit 30 with dc "1" and both types gives 70.
            mfgFeeBill.set("totalamount",amoutValue);
        }
    }

    /**
     * 获取金额类型
     * @param mfgFeeImpSchRow 导入方案分录行
     * @return 金额类型集合
     */
    private static List<String> getAmountTypeList(DynamicObject mfgFeeImpSchRow) {
        // Empty pieces are dropped, so a trailing comma adds no extra type.
        String amoutTypes = mfgFeeImpSchRow.getString("amount");
        String[] amoutTypeArr = amoutTypes.split(",");
        List<String> amoutTypeList = new ArrayList<>();
        for (String amoutType : amoutTypeArr) {
            if(!StringUtils.isEmpty(amoutType)){
                amoutTypeList.add(amoutType);
            }
        }
        return amoutTypeList;
    }

    /**
     * 填写单据的信息
     */
    private static void fillEntity(DynamicObject mfgFeeBill, DynamicObject mfgFeeImpSch, Map<String, Object> paramMap) {

        // New bills start with status "A" and are marked as system-generated.
        mfgFeeBill.set("billstatus", "A");
        mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
        mfgFeeBill.set("impschid", mfgFeeImpSch.getLong("id"));
        mfgFeeBill.set("creator", RequestContext.get().getUserId());
        mfgFeeBill.set("createtime", (Date) paramMap.get("currDate"));
        mfgFeeBill.set("modifier", RequestContext.get().getUserId());
        mfgFeeBill.set("modifytime", (Date) paramMap.get("currDate"));

        mfgFeeBill.set("org", mfgFeeImpSch.get("org"));
        mfgFeeBill.set("costaccount", mfgFeeImpSch.get("costaccount"));
        mfgFeeBill.set("manuorg", mfgFeeImpSch.get("manuorg"));
        // Period and currency are looked up with the cost account id string; a missing entry gives
        // null.
        mfgFeeBill.set("period", (Long) paramMap
                .get(mfgFeeImpSch.getDynamicObject("costaccount").getString("id")));

        // Cleared here; fillEntryEntity sets the real amount.
        mfgFeeBill.set("totalamount",null);
        mfgFeeBill.set("currency", (Long) paramMap
                .get("currency" + mfgFeeImpSch.getDynamicObject("costaccount").getString("id")));

        // 为分配方式赋值
        fillAllocMold(mfgFeeBill,paramMap);
        String allocMold = mfgFeeBill.getString("allocmold");
        // Range defaults to "A" only for allocation mode C.
        if("C".equals(allocMold)){
            // 分配方式为C时范围默认为A
            mfgFeeBill.set("range", "A");
        }
    }

    /**
     * 获取成本中心、费用项目对应的核算维度弹性域字段
     */
    private static Map<String, String> getFlexFieldMap() {
        return getFlexFieldMap(new String[]{"bos_costcenter", "er_expenseitemedit"});
    }

    /**
     * 获取指定基础资料对应的核算维度弹性域字段
     */
    private static Map<String, String> getFlexFieldMap(String[] entityArr){

        // Reads dimension types whose value source is one of the given entities.
        DynamicObjectCollection asstactTypes = QueryServiceHelper
                .query("bd_asstacttype", "number, flexfield, valuesource.number AS valuesourceNum",
                        new QFilter[]{new QFilter("valuesource.number", "in", entityArr)});
        // key为值来源的基础资料编码，value为弹性域字段
        Map<String, String> asstactTypeMap = new HashMap<>();
        // When two types share a value source, the later row overwrites the earlier one.
        for (DynamicObject asstactType : asstactTypes) {
            asstactTypeMap.put(asstactType.getString("valuesourceNum"),
                    asstactType.getString("flexfield"));
        }
        return asstactTypeMap;
    }

    /**
     * 导入方案里的会计视图->凭证表头筛选
     *      ->凭证分录筛选->分录成本要素->分录成本明细项
     * -> 当前导入方式->指定分录金额
     *
     */
    private static Map<String, List<DynamicObject>> getVoucher(DynamicObject mfgFeeImpSch,
                                                               Map<String, Object> paramMap,
                                                               Map<String, List<DynamicObject>> srcBillMap) {
        DynamicObjectCollection entryentity = mfgFeeImpSch
                .getDynamicObjectCollection("entryentity");
        DynamicObject mfgFeeImpSchRow = entryentity.get(0);
        Long accountViewId = mfgFeeImpSch.getLong("accountview.id");
        Long currPeriod = (Long) paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
        // Uses the same accountId@periodId key as getAllSrcBillByImpSch and returns null when that
        // bucket is empty.
        List<DynamicObject> srcBillList = srcBillMap.get(accountViewId + "@" + currPeriod);
        if(CadEmptyUtils.isEmpty(srcBillList)){
            return null;
        }
        // 获取方案中目前需要引入的金额
        List<String> amoutTypeList = getAmountTypeList(mfgFeeImpSchRow);
        Map<String, List<DynamicObject>> voucherMap = new HashMap<>(16);
        for (DynamicObject voucher : srcBillList) {
            // Schemes flagged isfromgl keep only vouchers whose source system is "gl", and entries
            // whose selected amount is zero are skipped. Kept entries are grouped by voucher
            // header id.
            boolean isFromGL = mfgFeeImpSch.getBoolean("isfromgl");
            // 总账引入时只取来源体系为gl的凭证，并跳过金额为零的凭证
            if((isFromGL && !("gl".equals(voucher.getString("srcSysNum"))))
                    || isAmountZero(voucher, amoutTypeList)){
                continue;
            }else{
                // 判断凭证赋值项是否符合筛选条件
                filterAssgrp(voucher, voucherMap, mfgFeeImpSch);
            }
        }
        return voucherMap;
    }

    /**
     * 按方案的核算维度过滤凭证，符合的加入voucherMap
     */
    private static void filterAssgrp(DynamicObject voucher,
                                     Map<String, List<DynamicObject>> voucherMap,
                                     DynamicObject mfgFeeImpSch) {
        // The voucher's dimension JSON maps dimension keys to ids; it stays an empty map when the
        // voucher has none.
        String assgrpValue = voucher.getString("assgrpValue");
        LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>();
        // 核算项目
        if(!StringUtils.isEmpty(assgrpValue)){
            vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
        }
        boolean isAll = false;
        // The scheme's assgrp JSON maps a dimension key to a list of accepted ids. A blank string
        // or an empty map accepts every voucher.
        String assgrp = mfgFeeImpSch.getString("assgrp");
        if(StringUtils.isEmpty(assgrp)){
            isAll = true;
        }else{
            Map<String, List<String>> srcAssgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
            if(CadEmptyUtils.isEmpty(srcAssgrpMap)){
                isAll = true;
            }
        }
        if(isAll){
            voucherMap.computeIfAbsent(voucher.getString("id"),
                    e -> new ArrayList<>()).add(voucher);
        }else{
            Map<String, List<String>> assgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
            // With a filter in place, a voucher without dimensions is never accepted.
            if(!CadEmptyUtils.isEmpty(vAssgrpValueMap)){
                Set<String> assgrpNumSet = assgrpMap.keySet();
                Set<String> vAssgrpNumSet = vAssgrpValueMap.keySet();
                // Every filtered key must exist on the voucher, and the string form of its value
                // must be in the list. For example, filter {"X":["7","9"]} accepts a voucher value
                // of 9 and rejects 8.
                if(!vAssgrpNumSet.containsAll(assgrpNumSet)){
                    return;
                }
                for (Map.Entry<String, List<String>> assgrpEntrySet : assgrpMap.entrySet()) {
                    String assgrpNum = assgrpEntrySet.getKey();
                    List<String> assgrpIds = assgrpEntrySet.getValue();
                    String vAssgrpId = vAssgrpValueMap.get(assgrpNum).toString();
                    if(!assgrpIds.contains(vAssgrpId)){
                        return;
                    }
                }
                voucherMap.computeIfAbsent(voucher.getString("id"),
                        e -> new ArrayList<>()).add(voucher);
            }
        }
    }

    /**
     * 判断方案中选定的金额类型是否为0
     */
    private static boolean isAmountZero(DynamicObject voucher,  List<String> amoutTypeList) {
        // compareTo ignores scale, so 0.00 counts as zero. With both types, debit 50 and credit 50
        // net to zero and the entry is skipped; a type count other than 1 or 2 always gives false.
        if(amoutTypeList.size() == 1){
            if(ScaMfgFeeImpSchEnum.AMOUNT_DEBITLOCAL.getValue().equals(amoutTypeList.get(0))
                    && BigDecimal.ZERO.compareTo(voucher.getBigDecimal("debitlocal")) == 0){
                return true;
            }
            else if(ScaMfgFeeImpSchEnum.AMOUNT_CREDITLOCAL.getValue().equals(amoutTypeList.get(0))
                    && BigDecimal.ZERO.compareTo(voucher.getBigDecimal("creditlocal")) == 0){
                return true;
            }
        }else if(amoutTypeList.size() == 2){
            BigDecimal amoutValue = voucher.getBigDecimal("debitlocal")
                    .subtract(voucher.getBigDecimal("creditlocal"));
            if(BigDecimal.ZERO.compareTo(amoutValue) == 0){
                return true;
            }
        }
        return false;
    }

    private static String getMfgFeeEntity(String appNum){
        // "aca" in any letter case selects the aca bill entity; anything else, including null,
        // selects sca.
        if("aca".equalsIgnoreCase(appNum)){
            return "aca_mfgfeebill";
        }else {
            return "sca_mfgfeebill";
        }
    }
}
