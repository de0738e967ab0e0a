/*
 * Checks that every cost object in cost centers using the equivalent-production cost method has an
 * equivalent-coefficient setting, for the "sca" or "aca" application. doCheck reads the cost
 * calculation method schemes into a key-to-method map and uses it to pick the in-scope cost
 * centers, whose driver value is "2". It then loads the equivalent settings of the latest usable
 * period into a set of keys and gathers the candidate cost objects, from planned output bills for
 * "sca" or from the period's calculated objects for "aca". Each cost object is matched against the
 * keys at object, cost center and cost account level in that order. Any object that matches none
 * is written as a detail row, and the single check is marked as failed.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * doCheck reads its inputs from the shared CalcCheckContext and writes any failures into the
 * single-check context supplied by the base class.
 */
public class EquivalentCheckAction extends AbstractSingleCalcCheckAction{

	private static final Log logger = LogFactory.getLog(EquivalentCheckAction.class);

	@Override
	protected void doCheck() {
		// The pass flag is left untouched, so the check passes, when no cost center uses method
		// "2", when no cost objects are found, or when appNum is neither "sca" nor "aca".
		CalcCheckContext context = this.getContext();
		String appNum = context.getAppNum();
		//核算成本中心
		List<Long> costCenterIds = context.getCostCenterIds();
		boolean checkFlag = true;
		String checkDesc = "";
		//查询核算科目对应的成本计算方法并保存到map中
		DynamicObjectCollection proAllocStds = this.queryProAllocStd(context.getOrgId(), context.getCostAccountId(), appNum);
		// Keys take two shapes: "account@center" for center-level schemes and "account" for
		// account-level schemes.
		Map<String, String> proAllocStdMap = this.buildProAllocStdMap(proAllocStds);

		//查找核算科目与成本中心配置了约当的成本中心列表
		Set<Long> equivalentCostCenters = new HashSet<>(32);
		//proAllocStdMap只可能保存按成本中心或按核算科目的成本计算方法配置
		if (!CadEmptyUtils.isEmpty(proAllocStdMap)){
			// Fills equivalentCostCenters in place; it stays empty when no scheme resolves to
			// method "2".
			this.queryEquivalentCostCenters(context.getOrgId(), context.getCostAccountId(), costCenterIds, proAllocStdMap, equivalentCostCenters);
		}
		//告警项：约当
		if (!CadEmptyUtils.isEmpty(equivalentCostCenters)){
			//查询所有的约当对象配置
			DynamicObjectCollection equivalents = this.queryEquivalents(context.getOrgId(), context.getCostAccountId(), context.getManuOrgIds(), equivalentCostCenters,appNum);
			//通过核算科目、成本中心、核算对象，拼接key，用于快速判断某个成本对象是否已在约当中配置; key的格式为：costAccountId@costCenterId@costObjectId
			Set<String> equivalentKeys = this.buildEquivalentSet(equivalents);

			DynamicObjectCollection allCostObjects = null;
			if ("sca".equals(appNum)){
				//查询计划产量单关联的成本对象
				List<QFilter> planQfilters = new ArrayList<>();
				planQfilters.add(GroupCostHelper.getOrgCostAccountFilter("accountorg",context.getOrgId(),"costaccount",context.getCostAccountId()));
				if (!CadEmptyUtils.isEmpty(equivalentCostCenters)) {
					planQfilters.add(new QFilter("costobject.costcenter", "in", equivalentCostCenters));
				}
				planQfilters.add(new QFilter("appnum","=",context.getAppNum()));
				planQfilters.add(new QFilter("costobject.producttype","=", "C"));
				//关闭日期为空或不早于期末日期
				QFilter closeFilter = new QFilter("closedatetime","is null",null).or("closedatetime",">=",context.getPeriodEndDate());
				planQfilters.add(closeFilter);
				// The aliases give each row the fields id, billno, costcenter and name, the same
				// names as the cad_costobject rows in the aca branch, so the loop below reads both
				// kinds of row alike.
				DynamicObjectCollection plans = QueryServiceHelper.query(
						"cad_plannedoutputbill",
						"costobject id,costobject,costobject.billno billno,costobject.costcenter costcenter,costobject.name name",
						planQfilters.toArray(new QFilter[0]));

				Set<Long> costObjectIds = new HashSet<>(64);
				if (!CadEmptyUtils.isEmpty(plans)){
					Iterator<DynamicObject> iterator = plans.iterator();
					while (iterator.hasNext()){
						DynamicObject plan = iterator.next();
						long costObjectId = plan.getLong("costobject");
						// A row whose cost object was already seen is removed from plans itself.
						// This way an object referenced by several planned output bills is checked
						// and counted only once.
						if (!costObjectIds.add(costObjectId)){
							iterator.remove();
						}
					}
				}

				allCostObjects = plans;
			}else if ("aca".equals(appNum)){
				//查询实际核算所有成本对象
				allCostObjects = this.queryAcaCalcCostObjectIds(context.getOrgId(), context.getCostAccountId(), context.getPeriodId(), equivalentCostCenters);
			}

			// allCostObjects stays null for any other appNum, and the aca helper returns null when
			// the service yields no ids.
			if (allCostObjects == null || CadEmptyUtils.isEmpty(allCostObjects)){
				return;
			}

            // %1$s takes the bill number and %2$s takes the name.
            String costObjectDetail = ResManager.loadKDString("成本核算对象“编码：%1$s，名称：%2$s”未配置约当系数。", "EquivalentCheckAction_0", "macc-cad-common");
			//逐个成本对象检查是否在约当配置中
			Long costAccountId = context.getCostAccountId();
			int count = 0;
			if (!CadEmptyUtils.isEmpty(equivalentKeys)){
				for (DynamicObject costObject : allCostObjects){
					long costObjectId = costObject.getLong("id");
					long costCenterId = costObject.getLong("costcenter");
					String billNo = costObject.getString("billno");
					String name = costObject.getString("name");
					//先检查按成本对象配置的约当
					String key = String.format("%s@%s@%s", costAccountId, costCenterId, costObjectId);
					if (equivalentKeys.contains(key)){
						continue;
					}else{
						//再检查按成本中心配置的约当
						key = String.format("%s@%s", costAccountId, costCenterId);
						if (equivalentKeys.contains(key)){
							continue;
						}else{
							//再检查按核算成本科目配置的约当
							key = String.format("%s", costAccountId);
							if (equivalentKeys.contains(key)){
								continue;
							}
							checkFlag = false;
							count++;
							CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
							info.setCostCenter(costCenterId);
							info.setCheckDetailResult(String.format(costObjectDetail, billNo, name));
							this.getSingleCheckContext().getCheckDetailResult().add(info);
						}
					}
				}
			}else{
				//未配置约当
				for (DynamicObject costObject : allCostObjects){
					// With no equivalent keys at all, every candidate cost object is reported as
					// missing.
					long costCenterId = costObject.getLong("costcenter");
					String billNo = costObject.getString("billno");
					String name = costObject.getString("name");
					checkFlag = false;
					count++;
					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					info.setCostCenter(costCenterId);
					info.setCheckDetailResult(String.format(costObjectDetail,billNo,name));
					this.getSingleCheckContext().getCheckDetailResult().add(info);
				}
			}
			// count equals the number of detail rows added above, and it is only formatted when at
			// least one object was checked.
			checkDesc = String.format(ResManager.loadKDString("%s个成本核算对象未维护约当系数。", "EquivalentCheckAction_1", "macc-cad-common"), count);
		}

		// checkFlag becomes false only in the loops above, so checkDesc always holds the count
		// message when it is used.
		if (!checkFlag){
			this.getSingleCheckContext().setPass(false);
			this.getSingleCheckContext().setCheckResult(checkDesc);
		}
	}

	/**
	 * When no cost centers were selected, all centers of the organization are fetched, with 4L
	 * passed as the helper's filter argument. A non-empty list is returned unchanged.
	 */
	private List<Long> getCostCenterIds(List<Long> costCenterIds,Long orgId){
		if (CadEmptyUtils.isEmpty(costCenterIds)) {
			costCenterIds = CostCenterHelper.getCostCenterByOrg(orgId, new Long[]{4L});
		}
		return costCenterIds;
	}

	/**
	 * 根据查询到的成本计算方法方案，构建map<key,value>:
	 * key的组成:
	 *   按成本中心:costaccount@costcenter
	 *   按成本科目:costaccount
	 * value:成本计算方法
	 * @param proAllocStds 成本计算方法数据
	 * @return 根据成本计算方法构建的map
	 */
	private Map<String, String> buildProAllocStdMap(DynamicObjectCollection proAllocStds) {
		// If two rows produce the same key, the later row overwrites the earlier one's cost
		// driver.
		Map<String, String> proAllocStdMap = new HashMap<>(8);
		if (!CadEmptyUtils.isEmpty(proAllocStds)){
			for (DynamicObject proAllocStd : proAllocStds) {
				String costCenter = proAllocStd.getString("costcenter");
				String costAccount = proAllocStd.getString("costaccount");
				String costDriver = proAllocStd.getString("costdriver");
				proAllocStd.getString("costdriverdetail");
				// An empty cost center marks an account-level scheme, which is keyed by the
				// account alone.
				if (CadEmptyUtils.isEmpty(costCenter)){
					proAllocStdMap.put(String.format("%s",costAccount), costDriver);
				}else{
					proAllocStdMap.put(String.format("%s@%s", costAccount, costCenter), costDriver);
				}
			}
		}
		return proAllocStdMap;
	}

	/**
	 * 查询成本计算方法方案
	 * @param orgId 组织ID
	 * @param costAccountId 核算成本科目ID
	 * @param appNum 应用编码
	 */
	private DynamicObjectCollection queryProAllocStd(Long orgId, Long costAccountId, String appNum){
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("costaccount", "=", costAccountId);
		QFilter effectStatus = new QFilter("effectstatus", "=", "1");
		QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
		// Stays null for any appNum other than "aca" or "sca". buildProAllocStdMap then returns an
		// empty map and doCheck skips the check.
		DynamicObjectCollection proAllocStds = null;
		if ("aca".equals(appNum)){
			proAllocStds = QueryServiceHelper.query("aca_proallocstd",
					"costaccount,allocentry.costcenter costcenter,allocentry.costdriver costdriver,allocentry.productsubentry.costdriverdetail costdriverdetail",
					new QFilter[]{qfOrg, qfCostAccount, qfBillStatus, effectStatus});
		}else if ("sca".equals(appNum)){
			proAllocStds = QueryServiceHelper.query("sca_proallocstd",
					"costaccount,allocentry.costcenter costcenter,allocentry.costdriver costdriver,allocentry.productsubentry.costdriverdetail costdriverdetail",
					new QFilter[]{qfOrg, qfCostAccount, qfBillStatus, effectStatus});
		}
		return proAllocStds;
	}

	/**
	 * 查询成本计算方法是按成本中心且规则为“约当生产量法”的成本中心
	 * 注意：路线1：如果map中存在按成本科目的计算方法，那么按成本科目计算的成本对象均为配置约当
	 *      路线2：如果map中存在按成本中心的计算方法，那么按成本中心计算的成本对象均为配置约当
	 * @param orgId 组织ID
	 * @param costAccountId 核算成本科目ID
	 * @param costCenterIds 核算成本中心列表
	 * @param proAllocStdMap 成本计算方法对应的map
	 * @param equivalentCostCenters 存储最终范围内的成本中心列表
	 */
	private void queryEquivalentCostCenters(Long orgId, Long costAccountId,
											List<Long> costCenterIds,
											Map<String, String> proAllocStdMap,
											Set<Long> equivalentCostCenters){
		//1.未选择成本中心，从组织下获取到选择成本中心
		costCenterIds = this.getCostCenterIds(costCenterIds,orgId);
		//2.到成本计算方法map中查找，按成本中心不存在时再按成本科目查找
		if (!CadEmptyUtils.isEmpty(costCenterIds)){
			for (Long costCenterId : costCenterIds) {
				String key = String.format("%s@%s", costAccountId, costCenterId);
				// A center-level scheme takes precedence. The account-level entry is consulted
				// only when the center key is missing or maps to an empty driver.
				String proAllocStd = proAllocStdMap.get(key);
				if (StringUtils.isEmpty(proAllocStd)){
					key = String.format("%s", costAccountId);
					proAllocStd = proAllocStdMap.get(key);
				}
				if (StringUtils.isNotEmpty(proAllocStd)){
					// Only the cost driver value "2" puts the center in scope. Centers with any
					// other method or no scheme are ignored.
					if ("2".equals(proAllocStd)){
						equivalentCostCenters.add(costCenterId);
					}
				}
			}
		}
	}

	/**
	 * 查询约当
	 * @param orgId 组织ID
	 * @param costAccountId 核算成本科目
	 * @param manuOrgIds 生产组织列表，可为空
	 * @param equivalentCostCenters 范围内的成本中心，过滤时需包含成本科目配置
	 * @return 约当对象配置数据
	 */
	private DynamicObjectCollection queryEquivalents(Long orgId, Long costAccountId,  Set<Long> manuOrgIds, Set<Long> equivalentCostCenters,String appNum){
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("costaccount", "=", costAccountId);
		QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
		// Rows with cost center 0 are account-level settings, so they are fetched together with
		// the rows for the in-scope centers.
		QFilter qfCostCenter = new QFilter("entryentity.costcenter", "in", equivalentCostCenters);
		//表示成本科目配置
		qfCostCenter.or("entryentity.costcenter", "=", 0L);
		QFilter manuOrgQf = null;
		// manuOrgQf stays null when no manufacturing organizations are given, and it is passed as
		// null in both filter arrays below.
		if (!CadEmptyUtils.isEmpty(manuOrgIds)){
			manuOrgQf = new QFilter("manuorg", "in", manuOrgIds);
		}
		//本期可使用上本期以前的期间最大版本方案，因此按核算科目和成本中心查询
		String entity="aca_equivalent";
		if("sca".equals(appNum)){
			entity="sca_equivalent";
		}
		// Settings from the current period or any earlier one qualify, so the latest earlier
		// version can apply to the current period.
		QFilter periodQf = new QFilter("period", "<=", this.getContext().getPeriodId());

		//查询期间（某核算科目、核算成本中心下最大的期间）
		Long maxPeriodId = null;
		// The rows are sorted by period descending, so the first row holds the latest period.
		// Later rows are iterated but ignored.
		DataSet periodDs = QueryServiceHelper.queryDataSet("equivalent_maxperiod", entity,
				"period as periodId", new QFilter[]{qfOrg,qfCostAccount,qfCostCenter,manuOrgQf,qfBillStatus, periodQf},"period desc");
		try{
			for (Row row : periodDs){
				if (maxPeriodId == null){
					maxPeriodId = row.getLong("periodId");
				}
			}
		}finally {
			if (periodDs != null){
				periodDs.close();
			}
		}

		//如果不存在约当数据，给定为-1，避免QFilter为空
		if (CadEmptyUtils.isEmpty(maxPeriodId)){
			// With no matching setting, -1 keeps the period filter non-null, and the following
			// query then returns no rows.
			maxPeriodId = -1L;
		}
		// A single latest period is taken across all in-scope centers and manufacturing
		// organizations together, and only settings from that period are loaded.
		qfCostAccount = qfCostAccount.and("period","=", maxPeriodId);
		DynamicObjectCollection equivalents = QueryServiceHelper.query(entity,
				"costaccount,entryentity.costobject costobject,entryentity.costcenter costcenter",
				new QFilter[]{qfOrg, qfCostAccount, qfCostCenter,manuOrgQf,qfBillStatus});
		return equivalents;
	}

	/**
	 * 根据已查询到的约当配置数据，构建key组成的set:
	 * 约当对象配置 > 约当成本中心配置 (costobject!=0时找到成本对象;否则costcenter!=0时找到成本中心)
	 */
	private Set<String> buildEquivalentSet(DynamicObjectCollection equivalents){
		Set<String> equivalentKeys = new HashSet<>(8);
		//1.构建约当配置中的keys(key的构成为: costaccount@costcenter@costobject)
		if (!CadEmptyUtils.isEmpty(equivalents)){
			for (DynamicObject equivalent : equivalents){
				long costAccount = equivalent.getLong("costaccount");
				long costCenter = equivalent.getLong("costcenter");
				long costObject = equivalent.getLong("costobject");
				// A non-zero cost object gives the object-level key. Otherwise a non-zero center
				// gives the center-level key, and otherwise the account alone is used. These key
				// formats match the lookups in doCheck.
				if (!CadEmptyUtils.isEmpty(Long.valueOf(costObject))){
					String key = String.format("%s@%s@%s", costAccount, costCenter, costObject);
					equivalentKeys.add(key);
					continue;
				}
				//没有costObject的情况下，按成本中心配置
				if (!CadEmptyUtils.isEmpty(Long.valueOf(costCenter))){
					String key = String.format("%s@%s", costAccount, costCenter);
					equivalentKeys.add(key);
					continue;
				}
				//成本中心为0，则表示按成本科目配置
				String key = String.format("%s", costAccount);
				equivalentKeys.add(key);
			}
		}
		return equivalentKeys;
	}

	/**
	 * 按实际核算查询核算科目、核算期间下的成本对象
	 * @param orgId 组织ID
	 * @param costAccountId 成本核算科目ID
	 * @param periodId 期间ID
	 * @param equivalentCostCenters 范围内的成本中心
	 * @return 成本对象数据，无成本对象时为null
	 */
	@SuppressWarnings("unchecked")
	private DynamicObjectCollection queryAcaCalcCostObjectIds(Long orgId, Long costAccountId, Long periodId, Set<Long> equivalentCostCenters){
		// The service is called with the organization, account, period and 0L, and its result is
		// cast to a set of cost object ids.
		Set<Long> allCostObjectIds = (Set<Long>)DispatchServiceHelper.invokeBizService(
				"macc", "aca", "ActCostCalcService",
				"getPeriodCalcCostObjetIds",
				new Object[]{orgId, costAccountId, periodId, 0L});
		if (!CadEmptyUtils.isEmpty(allCostObjectIds)){
			QFilter costObjectIdQf = new QFilter("id", "in", allCostObjectIds);
			// Only product type "C" is kept, the same restriction the sca branch applies to
			// planned output bills.
			costObjectIdQf.and(new QFilter("producttype","=", "C"));

			QFilter costCenterQf = null;
			if (!CadEmptyUtils.isEmpty(equivalentCostCenters)) {
				// The in-scope center set is never empty here, because doCheck calls this method
				// only after checking that it is not.
				costCenterQf = new QFilter("costcenter", "in", equivalentCostCenters);
			}
			return QueryServiceHelper.query("cad_costobject",
					"id,billno,costcenter,name",
					new QFilter[]{costObjectIdQf,costCenterQf});
		}
		// Null signals that no cost objects exist for the period, and doCheck then returns without
		// failing the check.
		return null;
	}
}
