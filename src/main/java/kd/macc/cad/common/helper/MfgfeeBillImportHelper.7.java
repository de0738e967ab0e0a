package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MfgfeeBillImportHelper {

  private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);


  private static Map<String, List<DynamicObject>> getAllSrcBillByImpSch(List<DynamicObject> mfgFeeImpSchs,
      Map<String, Object> paramMap, Long orgId, Set<Long> vouchers, Map<Long, Long> vouIdToAccountMap) {
    Set<Long> accountViewIds = new HashSet(16);
    Set<Long> origAccountViewIds = new HashSet(16);
    Set<Long> periodIds = new HashSet(16);
    Set<Long> accountBookOrg = new HashSet(5);
    for (DynamicObject mfgFeeImpSch : mfgFeeImpSchs) {
      DynamicObjectCollection collection = mfgFeeImpSch.getDynamicObjectCollection("accountviews");
      for (DynamicObject dynamicObject : collection) {
        origAccountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
      }

      // paramMap maps each cost account id, as a string, to its current period id. The cast needs
      // that value to be a Long.
      Long currPeriod = (Long) paramMap.get(String.valueOf(mfgFeeImpSch.getLong("costaccount.id")));
      Set<Long> transAccountViewIds = tranAccountViewIds(origAccountViewIds, currPeriod);
      accountViewIds.addAll(transAccountViewIds);
      periodIds.add(currPeriod);
      accountBookOrg.add(mfgFeeImpSch.getDynamicObject("accountbook").getLong("org.id"));
    }

    QFilter orgQF = new QFilter("org", "in", accountBookOrg);
    // The voucher query below filters on these leaf ids, not on the scheme's own account ids.
    Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIds);
    logger.info("原科目==>{},查询到的叶子节点科目==>{}", accountViewIds, leafAccountViewIds);
    // With voucherPost at its default of 1, only posted vouchers are read. Any other value puts no
    // condition on posting status.
    int voucherPost = CadBgParamUtils.getCadParamForInt("voucherPost", 1);
    QFilter billStatusQF = null;
    if (voucherPost == 1) {
      billStatusQF = new QFilter("ispost", "=", Boolean.TRUE);
    } else {
      billStatusQF = QFilter.of("1=1");
    }
    QFilter currPeriodQF = new QFilter("period.id", "in", periodIds);
    QFilter accountViewQF = new QFilter("entries.eorg", "in", accountBookOrg);
    accountViewQF.and("entries.eperiod", "in", periodIds);
    accountViewQF.and("entries.account", "in", leafAccountViewIds);
    logger.info("getAllSrcBillByImpSch periodIds==>{}", JSON.toJSONString(periodIds));

    // This stays null when nothing is imported yet or the operation is check. Then
    // already-imported voucher entries come back again.
    QFilter idNotQF = null;
    // check 操作时不排除已导入的凭证分录
    if (!CadEmptyUtils.isEmpty(vouchers)
        && (paramMap.get("operation") == null || !"check".equals(paramMap.get("operation")))) {
      idNotQF = new QFilter("entries.id", "not in", vouchers);
    }
    // 剔除来源系统为sca/cad的凭证
    Set<String> numbers = new HashSet<>();
    numbers.add("sca");
    numbers.add("cad");
    QFilter sourceSysQF = new QFilter("sourcesys.number", "not in", numbers);

    // 根据账簿获取账簿类型
    long id = mfgFeeImpSchs.get(0).getLong("accountbook.bookstype.id");
    QFilter filter2 = new QFilter("id", "=", id);
    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_accountbookstype", "accounttype", filter2.toArray());
    // This expects a bd_accountbookstype record to exist for that id.
    String accountType = dynamicObject.getString("accounttype");
    QFilter accountTypeFilter = new QFilter("booktype.accounttype", "=", accountType);

    String fields = "id,org.id as org,sourcesys,bookeddate,booktype.accounttype as accountType,sourcesys.number AS srcSysNum,"
        + "period.id AS periodId,vouchertype,billno AS srcbillnum,entries.id AS voucherentry,entries.account.id AS accountId,"
        + "entries.seq AS entryseq,entries.assgrp.id AS assgrpId,entries.assgrp.value AS assgrpValue,entries.account.dc AS dc,"
        + "entries.debitlocal AS debitlocal,entries.creditlocal AS creditlocal";
    QFilter[] qf = {orgQF, billStatusQF, currPeriodQF, accountViewQF, idNotQF, sourceSysQF,accountTypeFilter};
    DynamicObjectCollection vouchers2 = QueryServiceHelper.query("gl_voucher", fields, qf);
    logger.info("获取到的未解析的凭证条数 : " + vouchers2.size());

    Map<String, List<DynamicObject>> srcBillMap = new HashMap(16);
    if (vouchers2.isEmpty()) {
      return srcBillMap;
    }

    // key = 科目@期间@账簿类型@组织
    StringBuilder srcBillKeySb = new StringBuilder();
    // The builder is reset for each row. Example: account 11, period 22, account type T and org 33
    // give "11@22@T@33".
    for (DynamicObject srcBill : vouchers2) {
      srcBillKeySb.setLength(0);
      long accountId = srcBill.getLong("accountId");
      srcBillKeySb.append(accountId).append('@').append(srcBill.getString("periodId")).append('@')
              .append(srcBill.getString("accountType")).append('@').append(srcBill.getString("org"));


      srcBillMap.computeIfAbsent(srcBillKeySb.toString(), s -> new ArrayList<>()).add(srcBill);
      // This side effect fills vouIdToAccountMap. getBillGroupKey later reads the account of each
      // voucher entry from it.
      vouIdToAccountMap.put(srcBill.getLong("voucherentry"), accountId);
    }

    return srcBillMap;
  }


  /**
   * 将科目转换为当前期间有效的科目版本, 没有则返回原科目
   *
   * @param origAccountViewIds 原科目
   * @param currPeriod         当前期间
   * @return
   */
  public static Set<Long> tranAccountViewIds(Set<Long> origAccountViewIds, Long currPeriod) {
    Set<Long> accountViewIds = new HashSet(16);
    QFilter qFilter = new QFilter("id", "in", origAccountViewIds);
    DynamicObject[] accountViews = BusinessDataServiceHelper.load("bd_accountview", "id", qFilter.toArray());

    Set<Long> accountViewMasterIds = new HashSet(16);
    for (DynamicObject accountView : accountViews) {
      accountViewMasterIds.add(accountView.getLong("masterid"));
    }
    if (!CadEmptyUtils.isEmpty(accountViewMasterIds)) {
      // A version is valid when it starts on or before the period end date and ends after it.
      Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(currPeriod));
      if (dateByPeriod != null) {
        QFilter dateQFilter = new QFilter("startdate", "<=", dateByPeriod.get("enddate"));
        dateQFilter.and(new QFilter("enddate", ">", dateByPeriod.get("enddate")));
        QFilter midQFilter = new QFilter("masterid", "in", accountViewMasterIds);
        DataSet rows = QueryServiceHelper.queryDataSet("getAccountViewId", "bd_accountview", "id",
            new QFilter[] {dateQFilter, midQFilter}, null);
        rows.forEach(s -> accountViewIds.add(s.getLong("id")));
      }

    }
    // The fallback is all or nothing. If any master id has a valid version, only those versions
    // are returned.
    if (CadEmptyUtils.isEmpty(accountViewIds)) {
      return origAccountViewIds;
    }
    return accountViewIds;
  }

  /**
   * @param orgId            组织ID
   * @param costAccountSet   成本核算体系
   * @param paramMap         配置map
   * @param existBillGlVoucherIds 已解析制费单对应的凭证分录id
   * @param existMfgBills 现有制费单
   * @return
   */
  private static Set<Long> getImportedSrcBillEntryIds(Long orgId
      , Set<Long> costAccountSet, Map<String, Object> paramMap
      , Map<Long, Set<Long>> existBillGlVoucherIds, Map<Long,Map<Long, Date>> existMfgBills) {
    Set<Long> voucherEntryIds = new HashSet(16);
    String appNum = (String) paramMap.get("appnum");
    for (Long costAccountId : costAccountSet) {
      QFilter qf = new QFilter("org", "=", orgId);
      qf.and("costaccount", "=", costAccountId);
      qf.and("appnum", "=", appNum);
      qf.and("period", "=", paramMap.get(String.valueOf(costAccountId)));
      // One query runs per cost account, limited to that cost account's current period from
      // paramMap.
      DynamicObjectCollection res = QueryServiceHelper.query("cad_mfgfeebill",
          "id,voucherentry,srcbilltype,createtime", new QFilter[] {qf});
      if (CadEmptyUtils.isEmpty(res)) {
        continue;
      }
      for (DynamicObject entry : res) {
        String srcBillEntryIds = entry.getString("voucherentry");
        String srcBillType = entry.getString("srcbilltype");
        long id = entry.getLong("id");
        if (StringUtils.isEmpty(srcBillEntryIds)) {
          continue;
        }
        // The voucherentry field holds entry ids joined by '@'. Each part must parse as a long, or
        // parseLong throws.
        for (String srcBillEntryId : srcBillEntryIds.split("@")) {
          long billEntryId = Long.parseLong(srcBillEntryId);
          voucherEntryIds.add(billEntryId);
          // Each entry id maps to a one-element map of bill id to create time. A later bill
          // sharing the entry id replaces the earlier one.
          if(existMfgBills != null){
            Map<Long, Date> billDateMap = new HashMap<>(2);
            billDateMap.put(id,entry.getDate("createtime"));
            existMfgBills.put(billEntryId,billDateMap);
          }
          // Only bills whose source type is VOUCHER are grouped by bill id here.
          if ("VOUCHER".equals(srcBillType)) {
            existBillGlVoucherIds.computeIfAbsent(id, p -> new HashSet<>(16)).add(billEntryId);
          }
        }
      }
    }
    logger.info("获取到源单分录ID条数==>{}", voucherEntryIds.size());

    return voucherEntryIds;
  }

  private static void generateGroupBill(Map<String, DynamicObject> groupBillMap, DynamicObject bill,
      StringBuilder groupKey, Map<String, Integer> billCurrCountMap, Map<String, Set<String>> srcSysCombMap,
      Map<Long, Long> vouIdToAccountMap, Map<String, String> groupFieldSrcKeyMap) {
    // The default limit is 1300 characters of the joined voucher entry id string.
    generateGroupBill(groupBillMap, bill, groupKey, billCurrCountMap, srcSysCombMap, vouIdToAccountMap,
        groupFieldSrcKeyMap, 1300);
  }

  /**
   * 根据源单按分组key合并生成 cad_mfgfeebill 单据
   * 合并制费方案id、源单id、源单编号、凭证分录id, 累加金额
   *
   * @param groupBillMap
   * @param bill
   * @param groupKey
   * @param billCurrCountMap
   * @param srcSysCombMap 单据key与来源系统集合
   * @param vouIdToAccountMap 凭证分录与科目映射关系
   * @param groupFieldSrcKeyMap 分组字段对应凭证源字段
   * @param entryMaxSize 凭证分录id串超过该长度后, 后续源单放入新单据
   */
  private static void generateGroupBill(Map<String, DynamicObject> groupBillMap, DynamicObject bill,
      StringBuilder groupKey, Map<String, Integer> billCurrCountMap, Map<String, Set<String>> srcSysCombMap,
      Map<Long, Long> vouIdToAccountMap, Map<String, String> groupFieldSrcKeyMap,
      int entryMaxSize) {

    // The base key is shared by every split bill of one group. A counter suffix, starting at 1,
    // picks the bill currently being filled.
    String commonBillKey = getBillGroupKey(bill, groupKey, vouIdToAccountMap,groupFieldSrcKeyMap);

    if (!billCurrCountMap.containsKey(commonBillKey)) {
      billCurrCountMap.put(commonBillKey, 1);
    }
    String currBillKey = commonBillKey + '@' + billCurrCountMap.get(commonBillKey);
    String srcSys = bill.getString("srcsys");
    // Source systems are tracked per split bill, not per base key.
    srcSysCombMap.computeIfAbsent(currBillKey, s -> new HashSet<>()).add(srcSys);

    if (!groupBillMap.containsKey(currBillKey)) {
      // The first source bill becomes the accumulator itself, and later bills are merged into it.
      groupBillMap.put(currBillKey, bill);
    } else {
      // 如果原单据分录数据过大, 后续源单生成新的单据
      DynamicObject needSavedBill = groupBillMap.get(currBillKey);
      String srcBillEntryIds = needSavedBill.getString("voucherentry");

      // Raising the counter only sends later bills to a new key. The current bill is still merged
      // into this one, so the string can end up past entryMaxSize.
      if (srcBillEntryIds.length() > entryMaxSize) {
        int currBillCount = billCurrCountMap.get(commonBillKey);
        billCurrCountMap.put(commonBillKey, currBillCount + 1);
      }

      // 合并源单信息, 已包含的不重复追加
      String impSchIds = needSavedBill.getString("impschid");
      String srcBillIds = needSavedBill.getString("srcbillid");
      String socBillNumbs = needSavedBill.getString("srcbillnum");
      String vouchers = needSavedBill.getString("voucherentry");

      String currImpSchIds = bill.getString("impschid");
      String currSrcBillIds = bill.getString("srcbillid");
      String currSocBillNumbs = bill.getString("srcbillnum");
      String currVouchers = bill.getString("voucherentry");

      if (!impSchIds.contains(currImpSchIds)) {
        impSchIds += "@" + currImpSchIds;
        needSavedBill.set("impschid", impSchIds);
      }
      if (!srcBillIds.contains(currSrcBillIds)) {
        srcBillIds += "@" + currSrcBillIds;
        needSavedBill.set("srcbillid", srcBillIds);
      }
      if (!socBillNumbs.contains(currSocBillNumbs)) {
        // Source bill numbers are joined with ',', while the other id strings use '@'.
        socBillNumbs += "," + currSocBillNumbs;
        needSavedBill.set("srcbillnum", socBillNumbs);
      }
      if (!vouchers.contains(currVouchers)) {
        vouchers += "@" + currVouchers;
        needSavedBill.set("voucherentry", vouchers);
      }

      BigDecimal totalAmount = needSavedBill.getBigDecimal("totalamount");
      BigDecimal currTotalAmount = bill.getBigDecimal("totalamount");
      needSavedBill.set("totalamount", totalAmount.add(currTotalAmount));
    }
  }

  private static String getBillGroupKey(DynamicObject bill,
      StringBuilder groupKey,
      Map<Long, Long> vouIdToAccountMap,
      Map<String, String> groupFieldSrcKeyMap) {
    // key = 组织+组织+成本核算体系+期间+分配类型+成本中心+科目+费用项目+产品组+项目+利润中心(开启利润中心)+其他分组字段
    groupKey.setLength(0);
    char split = '@';
    Long orgId = bill.getLong("org.id");
    Long costAccountId = bill.getLong("costaccount.id");
    String period = bill.getString("period");
    String allocMold = bill.getString("allocmold");
    Long costCenterId = bill.getLong("costcenter");
    Long vouCherEntryId = bill.getLong("voucherentry");
    // The account comes from vouIdToAccountMap, which getAllSrcBillByImpSch fills. An entry
    // missing from it adds "null" to the key.
    Long accountId = vouIdToAccountMap.get(vouCherEntryId);
    Long expenseItemId = bill.getLong("expenseitem");
    Long productGroupId = bill.getLong("productgroup");
    Long projectId = bill.getLong("projectnumber");

    // The org id is deliberately written twice, matching the key layout in the comment above.
    // Example: org 1, cost account 2, period P, alloc type A, cost center 3, account 4, expense
    // item 5, product group 6, project 7 give "1@1@2@P@A@3@4@5@6@7".
    groupKey.append(orgId).append(split).append(orgId).append(split)
        .append(costAccountId).append(split).append(period).append(split)
        .append(allocMold).append(split).append(costCenterId).append(split)
        .append(accountId).append(split).append(expenseItemId).append(split)
        .append(productGroupId).append(split).append(projectId);

    // The profit center joins the key only when it is enabled for the org. Keys are therefore
    // comparable only within one org.
    if (ProfitCenterHelper.isEnableProfitCenter(orgId)) {
      Long profitCenterId = bill.getLong("profitcenter");
      groupKey.append(split).append(profitCenterId);
    }
    // 分组字段参与制费单合并key拼接
    if (!CadEmptyUtils.isEmpty(groupFieldSrcKeyMap)) {
      // Field order follows the map's iteration order. The same map must be used for every bill,
      // or equal groups get different keys.
      for (String srcField : groupFieldSrcKeyMap.values()) {
        // A missing or null group field counts as 0, so such bills group together.
        long otherFieldId = 0L;
        if (bill.containsProperty(srcField)
            && bill.get(srcField) != null) {
          otherFieldId = bill.getLong(srcField);
        }
        groupKey.append(split).append(otherFieldId);
      }
    }

    return groupKey.toString();
  }

  /**
   * 取出集合中各对象的id
   *
   * @param idCollec
   * @return
   */
  private static Object[] toArrIds(DynamicObjectCollection idCollec) {
    // A null collection yields an empty array.
    if (idCollec == null) {
      return new Object[0];
    }
    int size = idCollec.size();
    Object[] ids = new Object[size];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = idCollec.get(i).get("id");
    }
    return ids;
  }

  /**
   * 获取制费方案集合
   *
   * @param orgId          组织ID
   * @param costAccountSet 成本核算体系ID集合
   * @param paramMap       配置map
   * @param sys            来源业务系统编码
   * @return 业务对象数据集合
   */
  private static DynamicObjectCollection getImpSchIdCollec(Long orgId, Set<Long> costAccountSet,
      Map<String, Object> paramMap, String sys) {
    // 根据核算组织和成本核算体系获取所有导入方案id
    QFilter orgQF = new QFilter("org", "=", orgId);
    QFilter costAccountQF = new QFilter("costaccount", "in", costAccountSet);
    // Only schemes in status C are used.
    QFilter billStatusQF = new QFilter("billstatus", "=", "C");
    QFilter appNumQF = new QFilter("appnum", "=", paramMap.get("appnum"));
    QFilter srcBizSysFilter = new QFilter("srcbizsys.number", "=", sys);

    QFilter[] mfgFeeImpSchQF = {orgQF, costAccountQF, billStatusQF, appNumQF, srcBizSysFilter};
    DynamicObjectCollection mfgFeeImpSchIdCollec
        = QueryServiceHelper.query("sca_mfgfeeimpsch", "id,costaccount,accountbook,srcbill",
        mfgFeeImpSchQF, "level asc");
    return mfgFeeImpSchIdCollec;
  }

  /**
   * 将成本核算体系的币别放入配置map
   *
   * @param paramMap       存放配置信息
   * @param costAccountSet 成本核算体系ID集合
   */
  private static void addCurrency(Map<String, Object> paramMap, Set<Long> costAccountSet) {
    DynamicObjectCollection costAccountCollec = QueryServiceHelper.query("cal_bd_costaccount",
        "id, calpolicy.currency AS currency", new QFilter[] {new QFilter("id", "in", costAccountSet)});
    if (CadEmptyUtils.isEmpty(costAccountCollec)) {
      return;
    }
    for (DynamicObject costAccount : costAccountCollec) {
      // The key is "currency" followed by the cost account id, e.g. "currency2".
      paramMap.put("currency" + costAccount.getString("id"), costAccount.get("currency"));
    }
  }

  /**
   * 将当前账期放入配置map
   *
   * @param paramMap       存放配置信息
   * @param costAccountSet 成本核算体系ID集合
   */
  private static void addCurrentPeriodLastDate(Map<String, Object> paramMap, Set<Long> costAccountSet) {
    Set<Long> periodIdSet = new HashSet<>(16);
    for (Object costAccount : costAccountSet) {
      String costAccountId = costAccount.toString();
      // Every cost account must already have its period id in paramMap under its id string.
      Long periodId = (Long) paramMap.get(costAccountId);
      periodIdSet.add(periodId);
    }
    paramMap.put("periodIds", periodIdSet);
    DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id, begindate,enddate",
        new QFilter[] {new QFilter("id", "in", periodIdSet)});
    // For each period this adds two keys. "period@<id>" holds the end date, and "<id>" holds a
    // one-entry map from begin date to end date.
    periods.forEach(e -> {
      String periodKey = getPeriodKey(e.getLong("id"));
      paramMap.put(periodKey, e.getDate("enddate"));
      Map<Date, Date> rangeMap = new HashMap<>();
      rangeMap.put(e.getDate("begindate"), e.getDate("enddate"));
      paramMap.put(e.getString("id"), rangeMap);
    });
  }

  private static String getPeriodKey(Long periodId) {
    return "period@" + periodId;
  }

}
