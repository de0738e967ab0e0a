/*
 * Looks up cost accounts and their settings through the platform query services, mainly from
 * cal_bd_costaccount and the per-org start records in sca_startstdcost filtered by application
 * number. Most methods build a few QFilters that are ANDed together, run one query and copy ids
 * into a list, set or map. When nothing matches they return 0L, null or an empty collection. Some
 * methods build on others: isOrgEnableMulFactory runs getOrgUseStdCostAccount and then
 * isEnableMulFactory per account, and getCostAccountByAccoutOrg combines getOrgUseStdCostAccount
 * with getMainCostAccount. The only shared state is a static map that caches multi-factory flags
 * per cost account.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

public class CostAccountHelper {
    /**
     * Caches the multi-factory flag per cost account id for isEnableMulFactory. Only true values
     * are ever stored, and nothing in this class removes them. The 200 is an initial capacity, not
     * a limit.
     */
    private static Map<Long,Boolean> costaccountEnableMultiFactoryMap = new HashMap<Long,Boolean>(200);
    /**
     * 根据成本类型获取已启用的成本账套ID
     * @param costTypeId
     * @return
     */
    public static List<Long> getCostAccountByCostType(Long costTypeId) {
        List<Long> matList = new ArrayList<Long>(10);
        // costTypeId is a single value used with "in". The three filters are ANDed, so only
        // enabled accounts in status C are returned, in query order.
        QFilter idQF = new QFilter("costtype", "in", costTypeId);
        //过滤已启用的成本账套
        QFilter enableQF = new QFilter("enable", "=", true);
        //过滤数据状态
        QFilter statusQF = new QFilter("status", "=", "C");
        DynamicObjectCollection query = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[] { idQF, enableQF, statusQF });
        query.forEach(s -> {
            matList.add(s.getLong("id"));
        });
        return matList;
    }
    
    /**
     * 获取启用采用标准成本法的成本账簿集合
     * @return
     */
    public static List<Long> getUseStdCostAccount() {
        // Same shape as getCostAccountByCostType, but the standard-cost flag replaces the
        // cost-type filter.
        List<Long> matList = new ArrayList<Long>(10);
        //过滤启用标准成本的成本账套
        QFilter stdCostQF = new QFilter("enablestandardcost", "=", true);
        //过滤已启用成本账套
        QFilter enableQF = new QFilter("enable", "=", true);
        //过滤数据状态
        QFilter statusQF = new QFilter("status", "=", "C");
        DynamicObjectCollection query = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[] { stdCostQF, enableQF, statusQF });
        query.forEach(s -> {
            matList.add(s.getLong("id"));
        });
        return matList;
    }

    /**
     * 判断特定成本账套是否启用多分厂组织核算
     * @param costAccountId
     * @return
     */
    @Deprecated
    @SdkDeprecated
    public static boolean isEnableMulFactory(Long costAccountId) {
    	// A null id short-circuits to false without touching the cache or the database.
    	if ( costAccountId == null) return false;
        Boolean isEnable = costaccountEnableMultiFactoryMap.get(costAccountId);
    	// On a cache miss, the account is loaded from the business-data cache and the
    	// multi-factory parameter of its accounting org (calorg.id) is read.
    	if ( isEnable == null) {
    		DynamicObject costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
    		if (costAcctObj != null ) {
    			long calorg = costAcctObj.getLong("calorg.id");
                isEnable = (Boolean)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calorg, 0L, "multifactoryaccount");
                // Only a true result is cached. A false or null result, or a missing account, is
                // looked up again on every call. This means a parameter switched on is seen at
                // once, while one switched off is not seen for ids already cached.
                if (Boolean.TRUE.equals(isEnable)) {
                    costaccountEnableMultiFactoryMap.put(costAccountId,isEnable);
                }
    		} 
    	}
        // The parameter may be absent (null) or the account not found; both count as false.
        if (isEnable == null ) return false;
        return isEnable;
    }
    /**
     * 获取组织开启的标准成本法的成本账簿Id集合
     * @param orgId
     * @return
     */
    public static List<Long> getOrgUseStdCostAccount(Long orgId,String appNum) {
        List<Long> matList = new ArrayList<Long>(10);
        // Returns one id per enabled entry line of sca_startstdcost for the org and application.
        // Initialisation is not required here, unlike getOrgStdCostAccount.
        QFilter orgQF = new QFilter("org", "=", orgId);
        //过滤核算组织已启用的成本账套
        QFilter enableQF = new QFilter("entryentity.isenabled", "=", true);
        QFilter appNumQF = new QFilter("appnum","=",appNum);
        DynamicObjectCollection query = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.name name",
                new QFilter[] { orgQF, enableQF, appNumQF });
        query.forEach(s -> {
            matList.add(s.getLong("id"));
        });
        return matList;
    }


    /**
     * Same query as getOrgUseStdCostAccount plus the isinit filter, so only entries that are both
     * enabled and initialised count.
     */
    public static List<Long> getOrgStdCostAccount(Long orgId,String appNum){
        List<Long> matList = new ArrayList<Long>(10);
        QFilter orgQF = new QFilter("org", "=", orgId);
        //过滤核算组织已启用的成本账套
        QFilter enableQF = new QFilter("entryentity.isenabled", "=", true);
        //过滤核算组织是否初始化
        QFilter isinitQF = new QFilter("entryentity.isinit","=",Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum","=",appNum);
        DynamicObjectCollection query = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.name name",
                new QFilter[] { orgQF, enableQF,isinitQF, appNumQF });
        query.forEach(s -> {
            matList.add(s.getLong("id"));
        });
        return matList;
    }
    
    /**
     * Returns true as soon as any account from getOrgUseStdCostAccount reports multi-factory
     * through isEnableMulFactory. An org with no such account gives false. Each check may reach
     * the parameter service, since false results are not cached.
     */
    public static boolean isOrgEnableMulFactory(Long orgid,String appNum) {
    	List<Long> costAccounts = getOrgUseStdCostAccount(orgid,appNum);
    	Boolean isEnableMulFactory = false;
    	for(Long costAccount:costAccounts) {
    		if(CostAccountHelper.isEnableMulFactory(costAccount)) {
    			isEnableMulFactory = true;
    			break;
    		}
    	}
    	return isEnableMulFactory;
    }
    
    /**
     * 根据核算组织获取主账簿
     * @param accountOrgIds
     * @return 主账簿，为0表示没有主账簿
     */
    public static Long getMainCostAccount(Long accountOrgIds,String appNum){
        // The single org id is passed to an "in" filter. The entry must be enabled and
        // initialised, and the account itself must be enabled and flagged as main. queryOne takes
        // one matching row, and 0L is the no-match sentinel.
        QFilter orgFilter = new QFilter("org", "in", accountOrgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter ismainaccount = new QFilter("entryentity.costaccount.ismainaccount", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum","=",appNum);

        QFilter[] filters = new QFilter[]{ orgFilter,isEnabledFilter,isInitFilter,enable,ismainaccount, appNumQF };

        DynamicObject result = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.costaccount.id id", filters);

        if (result != null){
            return result.getLong("id");
        }
        return 0L;
    }
    /**
     * 根据核算组织获取成本账套，如果有主账套，返回主账套；如果仅有1个，返回；如果有多个，但没有主账套，返回排序第一个的账簿
     * @param accountOrgIds
     * @param appNum
     * @return 成本账套ID，为0表示无账套
     */
    public static Long getCostAccountByOrg(Long accountOrgIds,String appNum){
        QFilter orgFilter = new QFilter("org", "in", accountOrgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum","=",appNum);
        QFilter[] filters = new QFilter[]{ orgFilter,isEnabledFilter,isInitFilter,enable,appNumQF};
        // The sort puts main accounts first and then orders by number ascending, so row 0 is the
        // main account if there is one, else the lowest-numbered account. For example, accounts B
        // (main) and A give B; accounts A and B with neither main give A.
        DynamicObjectCollection results = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount", filters,"entryentity.costaccount.ismainaccount desc,entryentity.costaccount.number asc");
        // If the org and app have no enabled, initialised account, the result is 0L.
        if (CadEmptyUtils.isEmpty(results)){
            return 0L;
        }
        return ((DynamicObject)results.get(0)).getLong("id");
    }
    /**
     * 根据核算组织查询使用的成本账簿
     * @param accountOrgId 核算组织
     * @return 返回1个成本账簿
     * */
    public static Long getCostAccountByAccoutOrg(Long accountOrgId, String appnum){
        // Candidates come from getOrgUseStdCostAccount, which does not require initialisation,
        // while getMainCostAccount below does. So with several candidates, the main account is
        // returned only if it is also initialised.
        List<Long> useActualCostAccountIds = getOrgUseStdCostAccount(accountOrgId,appnum);
        if (useActualCostAccountIds.size() == 0){
            //无启用的账簿
            return 0L;
        }
        if (useActualCostAccountIds.size() == 1){
            //仅有1个启用的账簿
            return useActualCostAccountIds.get(0);
        }
        //查主账簿
        Long mainCostAccountId = getMainCostAccount(accountOrgId,appnum);
        // With two or more candidates and no main account found, 0L is returned instead of picking
        // one.
        if (CadEmptyUtils.isEmpty(mainCostAccountId)){
            return 0L;
        }
        // Confirms that the main account is in the candidate list; if it is not, control falls
        // through to 0L.
        for (Long costAccount: useActualCostAccountIds) {
            if (costAccount.equals(mainCostAccountId)){
                return costAccount;
            }
        }
        return 0L;
    }

    /**
     * 根据核算组织查询默认的账簿信息
     * @param accountOrgId 核算组织
     * @return 返回第一个默认账簿,如果核算组织未维护账簿信息,返回0
     * */
    public static Long getDefaultAccountByAcctOrg(Long accountOrgId,String appnum){
        QFilter accountorgQF = new QFilter("org","=",accountOrgId);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled","=",Boolean.TRUE);
        // appnum is ANDed onto the enable filter instead of being a separate array element; the
        // filter applied is the same.
        enablestdtQF.and("appnum","=",appnum);
        QFilter isinitaccountQF = new QFilter("entryentity.isinit","=",Boolean.TRUE);
        //排序保证固定值
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount", new QFilter[]{accountorgQF,enablestdtQF,isinitaccountQF},"entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
        if (CadEmptyUtils.isEmpty(result)){
            return 0L;
        }
        // The main account comes first, then the highest account id. For example, accounts 5 and 9
        // with no main give 9. Unlike getCostAccountByOrg, the account's own enable flag is not
        // filtered.
        return ((DynamicObject)result.get(0)).getLong("costaccount");
    }
    
    /**
    * @Description: 
        根据核算组织和成本账簿获取账簿中币别
    */
    public static DynamicObject getGlAccountBook(Long orgId,Long costaccountId){
        String fields = "id, accounttable, basecurrency,exratetable,bookstype";

        QFilter orgQF = new QFilter("org", "=", orgId );
        // Finds the general-ledger account book of the org whose related-book entries include the
        // cost account. queryOne returns one row with the currency, rate table and book type
        // fields, or null.
        QFilter costaccountQF = new QFilter("b_entry.b_relatebook.fbasedataid", "=", costaccountId);
        QFilter[]  qf={orgQF,costaccountQF};
        DynamicObject accountBook = QueryServiceHelper.queryOne("gl_accountbook", fields, qf);

        return accountBook;
    }


    /**
     * Returns the standard currency id (alias currency) from the org's finished payables
     * initialisation, or null when none is finished.
     */
    public static DynamicObject getApInit(long orgId){
        QFilter qFilter = new QFilter("isfinishinit", "=", true).and("org", "=", orgId);
        return  QueryServiceHelper.queryOne("ap_init", "standardcurrency.id as currency", new QFilter[] {qFilter});
    }
    /**
     * 获取成本账簿的启用日期（若成本账套为空，则获取组织下启用的账簿最大启用日期）
     * @param orgId
     * @param costAccountId
     * @param appNum
     * @return
     */
    public static Date getCostAccountBeginDate(Long orgId , Long costAccountId ,String appNum){
        // If StartCostHelper finds no start entries for the org, account and app, the result is
        // null.
        DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, costAccountId, true, "entryentity.costaccount costaccount", appNum);
        if(CadEmptyUtils.isEmpty(costAccounts)){
            return null;
        }
        DynamicObject currentPeriod;
        Date accountBeginDate = null;
        // With an explicit account, that account's current-period begin date is used directly. It
        // is null when the account has no current period.
        if(!CadEmptyUtils.isEmpty(costAccountId)){
            currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            accountBeginDate = currentPeriod == null ? null : currentPeriod.getDate("begindate");
        }else{
            // Without an account, every returned account is scanned and the latest current-period
            // begin date is kept, skipping accounts with no period or no date. For example, if one
            // account's period starts a month earlier than another's, the later start wins.
            for (DynamicObject costAccount : costAccounts) {
                costAccountId = costAccount.getLong("costaccount");
                currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                if(currentPeriod == null){
                    continue;
                }
                Date beginDate = currentPeriod.getDate("begindate");
                if(beginDate == null){
                    continue;
                }
                if(accountBeginDate == null){
                    accountBeginDate = beginDate;
                }else if(beginDate.after(accountBeginDate)){
                    accountBeginDate = beginDate;
                }
            }
        }
        return accountBeginDate;
    }
    /**
     * 构造实际成本的引入部分用到的时间字段过滤条件
     * @param costAccountId 成本账簿
     * @param appNum 应用编码
     * @return list [{"start":"",end:""}]
     */
    public static List<Map<String,Date>> getImportScopeDate(Long costAccountId,String appNum){
        // Holds at most one map with the keys start and end. It stays empty when CadEmptyUtils
        // treats the account id as empty, when there is no current period, or when PeriodHelper
        // gives fewer than two times.
        List<Map<String,Date>> resultMap = new ArrayList<>(1);
        if (CadEmptyUtils.isEmpty(costAccountId)){
            return resultMap;
        }
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod != null){
            Date[] timeDate = PeriodHelper.getPeriodStartAndEndTime(currentPeriod.getLong("id"));
            if (!CadEmptyUtils.isEmpty(timeDate) && timeDate.length > 1){
                Map<String,Date> dateMap = new HashMap<>(2);
                dateMap.put("start",timeDate[0]);
                dateMap.put("end",timeDate[1]);
                resultMap.add(dateMap);
            }
        }
        return resultMap;
    }
    /**
     * 获取QFilter形式的引入时间范围过滤条件
     * @param costAccountId
     * @param field
     * @return
     */
    public static QFilter getImportScopeDateQf(Long costAccountId,String field,String appNum){
        // Returns null when there is no current period or fewer than two bounds, so callers must
        // handle a null filter.
        QFilter timeQf =  null;
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod != null){
            Date[] timeDate = PeriodHelper.getPeriodStartAndEndTime(currentPeriod.getLong("id"));
            if (!CadEmptyUtils.isEmpty(timeDate) && timeDate.length > 1){
                // The range excludes the start and includes the end: field > start and field <=
                // end.
                timeQf = new QFilter(field,">",timeDate[0]);
                timeQf.and(field,"<=",timeDate[1]);
            }
        }
        return timeQf;
    }
    /**
     * 获取成本账簿相关信息
     * @param costAccountId
     * @param appNum
     * @return
     */
    public static DynamicObject getCostAccountInfo(Long costAccountId,String appNum){
        // Reads from the system control entries rather than the account table. startperiod != 0
        // keeps only entries that have a start period set. queryOne yields one row with id,
        // number, policy currency and current period, or null.
        QFilter costAccountQf = new QFilter("entry.costaccount", "=",costAccountId);
        QFilter costAccountEnableFilter = new QFilter("entry.costaccount.enable", "=", true);
        QFilter enableFilter = new QFilter("entry.startperiod", "!=", 0L);
        QFilter[] filters = new QFilter[]{costAccountQf,costAccountEnableFilter,enableFilter};
        String selectedFields = "entry.costaccount.id as id,entry.costaccount.number canumber, entry.costaccount.calpolicy.currency as currency,entry.currentperiod as currentperiod";
        return QueryServiceHelper.queryOne("cal_sysctrlentity", selectedFields, filters);
    }

    /**
     *
     * @Desc 根据核算组织查询可用的账簿
     */
    public static List<Long> getCostAccounts(List<Object> orgId, Boolean isCheckInit,String appNum){
        List<Long> result = new ArrayList<>();
        // A null list yields an empty result. Elements are converted through toString, so any
        // value whose text is not a long throws NumberFormatException.
        if (orgId == null){
            return result;
        }
        List<Long> orgIds = new ArrayList<>(16);
        for (Object org : orgId){
            orgIds.add(Long.valueOf(org.toString()));
        }
        String fields = "entryentity.costaccount.id id";
        //orgIds  过滤的是核算组织，查询出成本账簿
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        // isCheckInit is unboxed, so it must not be null. When it is true, entries must also be
        // initialised.
        if (isCheckInit){
            isEnabledFilter.and(new QFilter("entryentity.isinit", "=", true));
        }
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum","=",appNum);
        QFilter[] filters = {orgFilter,isEnabledFilter,enable, appNumQF};
        // No sort order is given. An account that sits on entries of several orgs appears once per
        // entry, so the list can hold duplicates.
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", fields, filters,null);
        for (DynamicObject startStdCost : startStdCosts) {
            result.add(startStdCost.getLong("id"));
        }
        return result;
    }

    /**
     * 核算组织账簿
     * @param costAccountNumberSet 账簿编码集合
     * @return 账簿编码与账簿ID的映射
     */
    public static Map<String, Long> getCostAccountByNumber(Set<String> costAccountNumberSet,String appNum) {
        // Empty input returns the immutable empty map without querying.
        if (CadEmptyUtils.isEmpty(costAccountNumberSet)){
            return Collections.emptyMap();
        }
        Map<String, Long> costAccountMap = new HashMap<>(costAccountNumberSet.size());
        //过滤启用的账簿
        QFilter enableFilter = new QFilter("entryentity.costaccount.enable", "=",Boolean.TRUE);
        QFilter appNumFilter = new QFilter("appnum","=",appNum);
        // The filter is not limited to any org, so one account number may match entries of several
        // orgs.
        QFilter costAccountFilter = new QFilter("entryentity.costaccount.number", "in", costAccountNumberSet);
        DynamicObjectCollection collection = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id costaccountid, entryentity.costaccount.number costaccountnumber", new QFilter[]{enableFilter,appNumFilter, costAccountFilter});
        if (CadEmptyUtils.isEmpty(collection)) {
            return Collections.emptyMap();
        }
        for (DynamicObject dynamicObject : collection) {
            // If a number appears on several rows, the id from the last row wins.
            costAccountMap.put(dynamicObject.getString("costaccountnumber"), dynamicObject.getLong("costaccountid"));
        }
        return costAccountMap;
    }
    /**
     * 获取账簿核算类型
     * @return
     */
    public static Map<Long,String> getCostAccountTypeMap(Set<Long> costAccountIds){
        if (CadEmptyUtils.isEmpty(costAccountIds)){
            return Collections.emptyMap();
        }
        Map<Long, String> costAccountMap = new HashMap<>(costAccountIds.size());
        QFilter filter = new QFilter("id","in",costAccountIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("cal_bd_costaccount", "id,accountcosttype", new QFilter[]{filter});
        // When no rows match, the new mutable map is returned, while empty input above returns the
        // immutable empty map.
        if (CadEmptyUtils.isEmpty(collection)) {
            return costAccountMap;
        }
        for (DynamicObject dynamicObject : collection) {
            costAccountMap.put(dynamicObject.getLong("id"), dynamicObject.getString("accountcosttype"));
        }
        return costAccountMap;
    }

    /**
     * 如果某个账套未启用，返回；反之返回空集合
     * @param costAccountCollection
     * @return
     */
    public static Set<Long> getUnableCostAccountSet(Collection costAccountCollection){
        // Returns the ids from the given collection whose account has enable set to false. Ids
        // that are enabled or not found are left out, and the immutable empty set is returned when
        // none are disabled.
        QFilter filter = new QFilter("id","in",costAccountCollection);
        filter.and("enable","=",Boolean.FALSE);
        DynamicObjectCollection collection = QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray());
        if (CadEmptyUtils.isEmpty(collection)) {
            return Collections.emptySet();
        }
        Set<Long> costAccountSet = new HashSet<>(costAccountCollection.size());
        for (DynamicObject dynamicObject : collection) {
            costAccountSet.add(dynamicObject.getLong("id"));
        }
        return costAccountSet;
    }

    /**
     * Resolves the owner org ids of a cost account in two stages. First it reads the org entry
     * lines of the enabled account. Only when that yields nothing does it use the business orgs
     * linked to the account's accounting system and calorg. A null or 0 id returns an empty set.
     */
    public static Set<Long> getOwnersByCostAccount(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) {
            return Collections.emptySet();
        }
        Set<Long> ownerIds = new HashSet<>(16);
        QFilter acctFilter = new QFilter("id", "=", costAccountId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        DynamicObjectCollection orgEntries = QueryServiceHelper.query("cal_bd_costaccount", "orgentry.org",
            new QFilter[] { acctFilter, enableFilter });
        if (orgEntries != null) {
            for (DynamicObject entry : orgEntries) {
                long orgId = entry.getLong("orgentry.org");
                // Zero org ids from entry rows without an org are skipped.
                if (orgId != 0L) {
                    ownerIds.add(orgId);
                }
            }
        }
        if (!ownerIds.isEmpty()) {
            return ownerIds;
        }

        // This fallback query does not filter on enable, so a disabled account can still resolve
        // owners here.
        DynamicObject costAccount =
            QueryServiceHelper.queryOne("cal_bd_costaccount", "calsystem,calorg",
                new QFilter[] { new QFilter("id", "=", costAccountId) });
        if (costAccount == null) {
            return Collections.emptySet();
        }
        long accSysId = costAccount.getLong("calsystem");
        long calOrgId = costAccount.getLong("calorg");
        // The lookup needs both the accounting system and the accounting org; if either is unset,
        // the result is empty.
        if (accSysId == 0L || calOrgId == 0L) {
            return Collections.emptySet();
        }
        DynamicObjectCollection accSysColl =
            BaseDataServiceHelper.getAccountingSysBizOrg(accSysId, new Long[] { calOrgId });
        if (accSysColl != null) {
            for (DynamicObject info : accSysColl) {
                long bizOrg = info.getLong("bizorg");
                if (bizOrg != 0L) {
                    ownerIds.add(bizOrg);
                }
            }
        }
        return ownerIds;
    }
}
