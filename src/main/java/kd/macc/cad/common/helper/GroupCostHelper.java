/*
 * Reads the group cost setting (cad_grpcostsetting) of a cost account and turns it into a
 * parameter map with the keys costaccuntType, corpCostaccounMap, grpcostscen and isExtMarkup. Most
 * other methods start from that map, through getCostaccountGroupParam, to widen an org or
 * cost-account list or to build QFilters. Those filters swap the usual org and costaccount fields
 * for grporg, grpcostacccount or cropcostaccount only when the scenario is eliminPrice and the
 * mode is group or cross-group. Two import methods use the same checks to stamp or copy member
 * documents into a group cost account, and no state is shared apart from the constant.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.EntityUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds only static helpers; each call reads settings afresh, through the cache or by query, and
 * keeps nothing between calls.
 */
public class GroupCostHelper {

	/**
	 * Scenario value compared with grpcostscen. Only a setting with this value gets isExtMarkup
	 * true, and only then do the group field swaps below apply.
	 */
	public static final String ELIMINPRICE = "eliminPrice";

	/**
	 * 
	 * Description: 根据核算组织和成本核算体系,获取集团核算组织
	 * 
	 * @param orgId
	 * @param costAccountId
	 * @return
	 */
	public static List<Long> getGroupCropOrgIds(Long orgId, Long costAccountId) {

		// The list always starts with the given org, so the result is never empty. An org that
		// also appears among the member orgs is added a second time.
		List<Long> orgIds = new ArrayList<>(10);

		orgIds.add(orgId);

		// Without a cost account there is no setting to read, so the result is just [orgId].
		if (CadEmptyUtils.isEmpty(costAccountId)) {

			return orgIds;
		}

		// For an account with no setting the map holds only costaccuntType, so corpCostaccounMap
		// is null here and isExtMarkup is absent.
		Map<String, Object> costAccountGroupParam = getCostaccountGroupParam(costAccountId);

		@SuppressWarnings("unchecked")
		Map<Long, Long> corpCostAccountMap = (Map<Long, Long>) costAccountGroupParam.get("corpCostaccounMap");

		boolean isExtMarkup = false;

		// The containsKey guard keeps the cast from unboxing a missing key, which happens for an
		// account without a setting.
		if (costAccountGroupParam.containsKey("isExtMarkup")) {

			isExtMarkup = (Boolean) costAccountGroupParam.get("isExtMarkup");
		}

		if (isExtMarkup) {

			if (!CadEmptyUtils.isEmpty(corpCostAccountMap)) {

				// Map values are member org ids. Example: an eliminPrice setting mapping {11→101,
				// 12→102} gives [orgId, 101, 102].
				orgIds.addAll(corpCostAccountMap.values());
			}
		}

		return orgIds;
	}

	/**
	 * 
	 * Description: 根据成本核算体系,获取集团成本核算体系
	 * 
	 * @param costAccountId
	 * @return
	 */
	public static List<Long> getGroupCropCostAccountIds(Long costAccountId) {

		// Unlike the org variant, an empty cost account gives an empty list rather than a
		// one-element list.
		List<Long> costAccountIds = new ArrayList<>(10);

		if (CadEmptyUtils.isEmpty(costAccountId)) {

			return costAccountIds;
		}

		Map<String, Object> costAccountGroupParam = getCostaccountGroupParam(costAccountId);

		@SuppressWarnings("unchecked")
		Map<Long, Long> corpCostAccountMap = (Map<Long, Long>) costAccountGroupParam.get("corpCostaccounMap");

		boolean isExtMarkup = false;

		if (costAccountGroupParam.containsKey("isExtMarkup")) {

			isExtMarkup = (Boolean) costAccountGroupParam.get("isExtMarkup");
		}

		// In the eliminPrice case the result holds only the member cost accounts (the map keys),
		// not the given account. In every other case it is [costAccountId].
		if (isExtMarkup && !CadEmptyUtils.isEmpty(corpCostAccountMap)) {

			costAccountIds.addAll(corpCostAccountMap.keySet());
		} else {

			costAccountIds.add(costAccountId);
		}

		return costAccountIds;
	}

	/**
	 * 
	 * Description: 根据核算组织,获取集团核算组织
	 * 
	 * @param orgId
	 * @return
	 */
	public static List<Long> getGroupCropOrgIds(Long orgId) {

		// These are the cost accounts of every eliminPrice setting owned by this org.
		List<Long> costAccounts = getCostAccounts(orgId);

		List<Map<String, Object>> costAccountGroupParams = getCostaccountGroupParam(costAccounts);

		// With no setting parameters found, only the org itself is returned.
		if (CadEmptyUtils.isEmpty(costAccountGroupParams)) {

			List<Long> orgIds = new ArrayList<>(1);

			orgIds.add(orgId);

			return orgIds;
		}

		// The capacity is only a hint; the list grows with member orgs from every setting.
		List<Long> orgIds = new ArrayList<>(costAccountGroupParams.size());

		orgIds.add(orgId);

		@SuppressWarnings("unchecked")
		Map<Long, Long> corpCostAccountMap;

		boolean isExtMarkup;

		// Builds the union of member orgs over all settings of the org. Because the result is a
		// list, an org shared by two settings appears twice.
		for (Map<String, Object> costAccountGroupParam : costAccountGroupParams) {

			corpCostAccountMap = (Map<Long, Long>) costAccountGroupParam.get("corpCostaccounMap");

			isExtMarkup = false;

			if (costAccountGroupParam.containsKey("isExtMarkup")) {

				isExtMarkup = (Boolean) costAccountGroupParam.get("isExtMarkup");
			}

			if (!CadEmptyUtils.isEmpty(corpCostAccountMap)) {

				if (isExtMarkup) {

					orgIds.addAll(corpCostAccountMap.values());
				}
			}
		}

		return orgIds;
	}

	/**
	 * 
	 * Description: 获取成本中心过滤
	 * 
	 * @param orgId
	 * @param costAccountId
	 * @return
	 */
	public static QFilter getCostCenterFilter(Long orgId, Long costAccountId) {

		// Delegates with null app and entity to the four-argument variant.
		return getCostCenterFilter(orgId, costAccountId, null, null);
	}

	/**
	 * 
	 * Description: 获取成本中心过滤
	 * 
	 * @param orgId
	 * @param costAccountId
	 * @return
	 */
	public static QFilter getCostCenterFilter(Long orgId, Long costAccountId, String app, String entity) {

		Map<String, Object> costAccountGroupParam = getCostaccountGroupParam(costAccountId);

		@SuppressWarnings("unchecked")
		Map<Long, Long> corpCostAccountMap = (Map<Long, Long>) costAccountGroupParam.get("corpCostaccounMap");

		boolean isExtMarkup = false;

		if (costAccountGroupParam.containsKey("isExtMarkup")) {

			isExtMarkup = (Boolean) costAccountGroupParam.get("isExtMarkup");
		}

		if (isExtMarkup) {

			if (!CadEmptyUtils.isEmpty(corpCostAccountMap)) {

				// Copies the member orgs, adds the caller's org, and keeps cost centers that are
				// audited (status C) and enabled under any of those orgs.
				List<Long> accountOrgIds = new ArrayList<>(corpCostAccountMap.values());

				accountOrgIds.add(orgId);

				return new QFilter("accountorg", "in", accountOrgIds).and("status", "=", "C").and("enable", "=", true);
			}
		}

		// Not eliminPrice, or no member map: the filter is built by CostCenterHelper for this org
		// alone.
		return CostCenterHelper.getCostCenterFilter(orgId, null, app, entity);
	}

	/**
	 * 
	 * Description: 根据核算组织和成本核算体系,获取集团成本中心
	 * 
	 * @param orgId
	 * @param costAccountIds
	 * @return
	 */
	public static QFilter getCostCenterFilter(Long orgId, List<Long> costAccountIds) {

		// Loads the settings of all given cost accounts at once; accounts without a setting add no
		// entry.
		List<Map<String, Object>> costAccountGroupParams = getCostaccountGroupParam(costAccountIds);

		if (CadEmptyUtils.isEmpty(costAccountGroupParams)) {

			// No settings at all limits the filter to the caller's org.
			return new QFilter("accountorg", "=", orgId).and("status", "=", "C").and("enable", "=", true);
		}

		// A set is used so that orgs shared by several settings are listed once in the "in"
		// filter.
		Set<Long> orgIds = new HashSet<>(costAccountGroupParams.size());

		@SuppressWarnings("unchecked")
		Map<Long, Long> corpCostAccountMap;

		boolean isExtMarkup;

		for (Map<String, Object> costAccountGroupParam : costAccountGroupParams) {

			corpCostAccountMap = (Map<Long, Long>) costAccountGroupParam.get("corpCostaccounMap");

			isExtMarkup = false;

			if (costAccountGroupParam.containsKey("isExtMarkup")) {

				isExtMarkup = (Boolean) costAccountGroupParam.get("isExtMarkup");
			}

			if (!CadEmptyUtils.isEmpty(corpCostAccountMap)) {

				if (isExtMarkup) {

					orgIds.addAll(corpCostAccountMap.values());
				}
			}
		}

		// The caller's org is added after the loop, so it is always part of the filter even when
		// no setting is eliminPrice.
		orgIds.add(orgId);

		return new QFilter("accountorg", "in", orgIds).and("status", "=", "C").and("enable", "=", true);
	}

	/**
	 * 
	 * Description: 根据核算体系获取核算体系的集团参数
	 * 
	 * @param costaccountId
	 * @return
	 */
	public static Map<String, Object> getCostaccountGroupParam(Long costaccountId) {

		// A cost account is matched to its group setting through the setting's costaccount field,
		// and the row is taken from the cache.
		QFilter filter = new QFilter("costaccount", "=", costaccountId);

		DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("cad_grpcostsetting", filter.toArray());

		return getCostaccountGroupParam(dyn);
	}

	/**
	 * 
	 * Description: 根据核算体系获取核算体系的集团参数
	 * 
	 * @param dyn
	 * @return
	 */
	public static Map<String, Object> getCostaccountGroupParam(DynamicObject dyn) {

		// Keys written here are the contract every reader in this class relies on, and the
		// misspelled key names must match exactly.
		Map<String, Object> caParamMap = new HashMap<String, Object>(10);

		if (dyn == null) {

			// With no setting only the type is stored, as common; corpCostaccounMap, grpcostscen
			// and isExtMarkup stay absent.
			caParamMap.put("costaccuntType", GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());

		} else {

			// When the mode is neither group nor cross-group, no costaccuntType is stored, so
			// readers treat the missing type as common.
			String grpcostmode = dyn.getString("grpcostmode");

			Map<Long, Long> costaccountMap = new HashMap<>(10);

			// Group mode: each grpcostentry row adds member cost account → member org. A member
			// account listed twice keeps the org of its last row.
			if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(grpcostmode)) {

				caParamMap.put("costaccuntType", GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue());

				DynamicObjectCollection grpcostentry = dyn.getDynamicObjectCollection("grpcostentry");

				for (DynamicObject entrydyn : grpcostentry) {

					costaccountMap.put(entrydyn.getLong("corpcostaccount.id"), entrydyn.getLong("corporg.id"));
				}

				caParamMap.put("corpCostaccounMap", costaccountMap);
			} else if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(grpcostmode)) {

				caParamMap.put("costaccuntType", GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue());

				DynamicObject gcorpcostaccount = dyn.getDynamicObject("gcorpcostaccount");

				if (gcorpcostaccount != null) {

					costaccountMap.put(gcorpcostaccount.getLong("id"), gcorpcostaccount.getLong("calorg.id"));
				}

				caParamMap.put("corpCostaccounMap", costaccountMap);
			}

			// The scenario is copied as-is; isExtMarkup is true only for eliminPrice and false for
			// any other value, including null.
			String grpcostscen = dyn.getString("grpcostscen");

			if (ELIMINPRICE.equals(grpcostscen)) {

				caParamMap.put("grpcostscen", ELIMINPRICE);

				caParamMap.put("isExtMarkup", true);
			} else {

				caParamMap.put("grpcostscen", grpcostscen);

				caParamMap.put("isExtMarkup", false);
			}
		}

		return caParamMap;
	}

	/**
	 * 
	 * Description: 根据核算体系获取核算体系的集团参数
	 * 
	 * @param costaccountIds
	 * @return
	 */
	public static List<Map<String, Object>> getCostaccountGroupParam(List<Long> costaccountIds) {

		// One parameter map is built per setting found. The maps do not record which cost account
		// they came from, and accounts with no setting are simply missing from the list.
		QFilter filter = new QFilter("costaccount", "in", costaccountIds);

		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("cad_grpcostsetting", filter.toArray());

		List<Map<String, Object>> caParamMaps = new ArrayList<>(dynamicObjectMap.size());

		for (Map.Entry<Object, DynamicObject> dynamicObject : dynamicObjectMap.entrySet()) {

			caParamMaps.add(getCostaccountGroupParam(dynamicObject.getValue()));
		}

		return caParamMaps;
	}

	/**
	 * 
	 * Description: 获取集团新的核算组织和成本核算体系过滤
	 * 
	 * @param orgId
	 * @param costaccountId
	 * @return
	 */
	public static QFilter getGroupCropOrgCostaccountQFilter(Long orgId, Long costaccountId, String entity, boolean isContainGroup) {

		// Re-derives the eliminPrice flag from grpcostscen instead of reading isExtMarkup, so a
		// null setting also yields false.
		Map<String, Object> caParamMap = getCostaccountGroupParam(costaccountId);

		boolean isExtMarkup = false;

		String costaccuntType = (String) caParamMap.get("costaccuntType");

		if (costaccuntType == null) {

			costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
		}

		String grpcostscen = (String) caParamMap.get("grpcostscen");

		if (ELIMINPRICE.equals(grpcostscen)) {

			isExtMarkup = true;
		}

		@SuppressWarnings("unchecked")
		Map<Long, Long> corpCostaccounMap = (Map<Long, Long>) caParamMap.get("corpCostaccounMap");

		// A null corpCostaccounMap only reaches the seven-argument method for common or unknown
		// types, where it is not read.
		return getGroupCropOrgCostaccountQFilter(orgId, costaccountId, entity, isExtMarkup, costaccuntType, corpCostaccounMap, isContainGroup);
	}

	/**
	 * 
	 * Description: 获取集团新的核算组织和成本核算体系过滤
	 * 
	 * @param orgId
	 * @param costaccountId
	 * @return
	 */
	public static QFilter getGroupCropOrgCostaccountQFilter(Long orgId, Long costaccountId, String entity, boolean isExtMarkup, String costaccuntType,
			Map<Long, Long> costaccountMap, boolean isContainGroup) {

		// Field names depend on the entity: planned output bills keep their org in accountorg, and
		// fact output bills keep their cost account in collcostaccount.
		String orgField = "org";

		String costaccountField = "costaccount";

		if ("cad_plannedoutputbill".equals(entity)) {

			orgField = "accountorg";
		}

		if ("cad_factnedoutputbill".equals(entity)) {

			costaccountField = "collcostaccount";
		}

		if (isExtMarkup) {

			if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)
					|| GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(costaccuntType)) {

				// Member orgs come from the map values and member accounts from its keys. For both
				// group types getCostaccountGroupParam always stores this map.
				List<Long> orgIds = new ArrayList<>(costaccountMap.values());

				List<Long> costaccountIds = new ArrayList<>(costaccountMap.keySet());

				// Adding 0 lets rows whose cost account is 0 match as well.
				costaccountIds.add(0L);

				// With isContainGroup the group org and group account themselves are also matched,
				// besides the members.
				if (isContainGroup) {

					orgIds.add(orgId);

					costaccountIds.add(costaccountId);
				}

				return new QFilter(orgField, "in", orgIds).and(costaccountField, "in", costaccountIds);
			}
		}

		// Default: this org only, with the account either the given one or 0. Example: org 7,
		// account 5 gives org = 7 and costaccount in (5, 0).
		return new QFilter(orgField, "=", orgId).and(costaccountField, "in", new Long[] { costaccountId, 0L });
	}

	/**
	 * 
	 * Description: 获取集团成本核算类型
	 * 
	 * @param costaccountId
	 * @return
	 */
	public static Tuple2<Boolean, String> getGroupCostaccountType(Long costaccountId) {

		// Returns (isExtMarkup, type), where the type defaults to common when the setting stores
		// none.
		Map<String, Object> caParamMap = getCostaccountGroupParam(costaccountId);

		boolean isExtMarkup = false;

		String costaccuntType = (String) caParamMap.get("costaccuntType");

		if (costaccuntType == null) {

			costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
		}

		String grpcostscen = (String) caParamMap.get("grpcostscen");

		if (ELIMINPRICE.equals(grpcostscen)) {

			isExtMarkup = true;
		}

		return new Tuple2<Boolean, String>(isExtMarkup, costaccuntType);
	}

	/**
	 * 
	 * Description: 获取集团新的核算组织和成本核算体系过滤
	 * 
	 * @param orgId
	 * @param costaccountId
	 * @return
	 */
	public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costaccountId, String entity) {

		// One setting lookup, then the five-argument variant builds the filter.
		Tuple2<Boolean, String> tuple = getGroupCostaccountType(costaccountId);

		return getGroupOrgCostaccountQFilter(orgId, costaccountId, entity, tuple.t1, tuple.t2);
	}

	/**
	 * 
	 * Description: 获取集团新的核算组织和成本核算体系过滤
	 * 
	 * @param orgId
	 * @param costaccountId
	 * @return
	 */
	public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costaccountId, String entity, boolean isExtMarkup, String costaccuntType) {

		String orgField = "org";

		String costaccountField = "costaccount";

		if ("cad_plannedoutputbill".equals(entity)) {

			orgField = "accountorg";
		}

		if ("cad_factnedoutputbill".equals(entity)) {

			costaccountField = "collcostaccount";
		}

		if (isExtMarkup) {

			if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)
					|| GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(costaccuntType)) {

				// Group type matches on grporg and grpcostacccount. Cross-group keeps the normal
				// org field and matches cropcostaccount. Neither adds 0.
				if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)) {

					orgField = "grporg";

					costaccountField = "grpcostacccount";

					return new QFilter(orgField, "=", orgId).and(costaccountField, "=", costaccountId);
				} else {

					costaccountField = "cropcostaccount";

					return new QFilter(orgField, "=", orgId).and(costaccountField, "=", costaccountId);
				}
			}
		}

		return new QFilter(orgField, "=", orgId).and(costaccountField, "in", new Long[] { costaccountId, 0L });
	}

	/**
	 * 
	 * Description: 获取集团新的核算组织和成本核算体系过滤
	 * 
	 * @param costaccountIds
	 * @param entity
	 * @return
	 */
	public static QFilter getGroupOrgCostaccountQFilter(Collection<Long> costaccountIds, String entity) {

		// Looks up each cost account's own accounting org (calorg) so that the account can be
		// grouped with its org.
		QFilter filter = new QFilter("id", "in", costaccountIds);

		DynamicObjectCollection query = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg", filter.toArray());

		List<Tuple2<Long, Long>> costaccountTupleIds = new ArrayList<>(10);

		for (DynamicObject dyn : query) {

			costaccountTupleIds.add(new Tuple2<Long, Long>(dyn.getLong("id"), dyn.getLong("calorg")));
		}

		Map<String, List<Tuple2<Long, Long>>> typeCostaccounMap = new HashMap<>(10);

		// Each account triggers its own setting lookup through getGroupCostaccountType.
		for (Tuple2<Long, Long> tuple : costaccountTupleIds) {

			Tuple2<Boolean, String> tupleType = getGroupCostaccountType(tuple.t1);

			// Only eliminPrice accounts are bucketed by their type. All others fall into the
			// common bucket, whatever their mode.
			if (tupleType.t1) {

				typeCostaccounMap.computeIfAbsent(tupleType.t2, t -> new ArrayList<>(2)).add(tuple);
			} else {

				typeCostaccounMap.computeIfAbsent(GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue(), t -> new ArrayList<>()).add(tuple);
			}
		}

		filter = null;

		QFilter cFilter;

		for (Map.Entry<String, List<Tuple2<Long, Long>>> entry : typeCostaccounMap.entrySet()) {

			// The bucket key alone decides the branch: common means the default fields plus 0,
			// while group or cross-group means the swapped fields.
			boolean isExtMarkup = !GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue().equals(entry.getKey());

			List<Long> orgIds = new ArrayList<>(4);

			List<Long> costaccountValIds = new ArrayList<>(4);

			for (Tuple2<Long, Long> tuple : entry.getValue()) {

				orgIds.add(tuple.t2);

				costaccountValIds.add(tuple.t1);
			}

			// The org condition is kept only when every account fell into a single bucket. With
			// two or more buckets, each sub-filter matches on cost accounts only, and the
			// sub-filters are ORed.
			cFilter = getGroupOrgCostaccountQFilter(orgIds, costaccountValIds, entity, isExtMarkup, entry.getKey(), typeCostaccounMap.size() <= 1);

			if (filter == null) {

				filter = cFilter;

				continue;
			}

			filter = filter.or(cFilter);
		}

		// No account found (for example an empty input) gives a condition that is false for every
		// row.
		if (filter == null) {

			filter = QFilter.of("1 != 1", null);
		}

		return filter;
	}

	/**
	 * 
	 * Description: 获取集团新的核算组织和成本核算体系过滤
	 * 
	 * @param orgIds
	 * @param costaccountIds
	 * @return
	 */
	public static QFilter getGroupOrgCostaccountQFilter(Collection<Long> orgIds, Collection<Long> costaccountIds, String entity, boolean isExtMarkup,
			String costaccuntType) {

		// Keeps the org condition (isaddOrg true).
		return getGroupOrgCostaccountQFilter(orgIds, costaccountIds, entity, isExtMarkup, costaccuntType, true);
	}

	/**
	 * 
	 * Description: 获取集团新的核算组织和成本核算体系过滤
	 * 
	 * @param orgIds
	 * @param costaccountIds
	 * @return
	 */
	public static QFilter getGroupOrgCostaccountQFilter(Collection<Long> orgIds, Collection<Long> costaccountIds, String entity, boolean isExtMarkup,
			String costaccuntType, boolean isaddOrg) {

		String orgField = "org";

		String costaccountField = "costaccount";

		if ("cad_plannedoutputbill".equals(entity)) {

			orgField = "accountorg";
		}

		if ("cad_factnedoutputbill".equals(entity)) {

			costaccountField = "collcostaccount";
		}

		if (isExtMarkup) {

			if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)
					|| GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(costaccuntType)) {

				if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)) {

					orgField = "grporg";

					costaccountField = "grpcostacccount";
				} else {

					costaccountField = "cropcostaccount";
				}

				// Group types match the given ids exactly, without 0.
				if (isaddOrg) {
					return new QFilter(orgField, "in", orgIds).and(costaccountField, "in", costaccountIds);
				} else {
					return new QFilter(costaccountField, "in", costaccountIds);
				}
			}
		}

		// Copies the ids before appending 0, so the caller's collection is not changed.
		List<Long> cbIds = new ArrayList<>(costaccountIds);

		cbIds.add(0L);

		if (isaddOrg) {
			return new QFilter(orgField, "in", orgIds).and(costaccountField, "in", cbIds);
		} else {
			return new QFilter(costaccountField, "in", cbIds);
		}
	}

	/**
	 * 
	 * Description: 获取消除价成本核算体系
	 * 
	 * @param orgIds
	 * @return
	 */
	public static Map<Long, List<Long>> getEliminPriceOrgs(Set<Long> orgIds) {

		// Empty input and no matching settings both return null rather than an empty map.
		if (CadEmptyUtils.isEmpty(orgIds)) {

			return null;
		}

		// Only eliminPrice settings owned by the given orgs are read.
		QFilter filter = new QFilter("grpcostscen", "=", ELIMINPRICE).and("org.id", "in", orgIds);

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_grpcostsetting", "org.id, costaccount.id", new QFilter[] { filter });

		if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {

			return null;
		}

		// Maps each owning org to every cost account of its eliminPrice settings.
		Map<Long, List<Long>> orgs = new HashMap<>(dynamicObjectCollection.size());

		for (DynamicObject dynamicObject : dynamicObjectCollection) {

			// Every cost account returned for an org is added to that org's list.
			orgs.computeIfAbsent(dynamicObject.getLong("org.id"),
					key -> Lists.newArrayList()).add(dynamicObject.getLong("costaccount.id"));
		}

		return orgs;
	}

	/**
	 * 
	 * Description: 获取消除价成本核算体系
	 * 
	 * @param orgId
	 * @return
	 */
	public static List<Long> getCostAccounts(Long orgId) {

		// Returns null, not an empty list, for an empty org or when the org has no eliminPrice
		// setting.
		if (CadEmptyUtils.isEmpty(orgId)) {

			return null;
		}

		QFilter filter = new QFilter("grpcostscen", "=", ELIMINPRICE).and("org.id", "=", orgId);

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_grpcostsetting", "costaccount.id", new QFilter[] { filter });

		if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {

			return null;
		}

		List<Long> costAccounts = new ArrayList<>(dynamicObjectCollection.size());

		for (DynamicObject dynamicObject : dynamicObjectCollection) {

			costAccounts.add(dynamicObject.getLong("costaccount.id"));
		}

		return costAccounts;
	}

	/**
	 * 
	 * Description: 获取是否启用集团成本及集团成本模式
	 * 
	 * @return
	 */
	public static Tuple2<Boolean, String> getGrpCostCalSetInfo() {

		// Reads the single cal_setting record with the fixed id. If that record is missing, the
		// result is (false, "").
		DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting", "groupcostenable,groupcostmodel",
				new QFilter("id", "=", 683799445774680063L).toArray());

		if (calSetInfo == null) {

			return new Tuple2<Boolean, String>(false, "");
		}

		return new Tuple2<Boolean, String>(calSetInfo.getBoolean("groupcostenable"), calSetInfo.getString("groupcostmodel"));
	}

	/**
	 * 
	 * Description: 是否走集团核算逻辑
	 * 
	 * @return
	 */
	public static Boolean isStartGroupCostCalc() {

		// True only when that same fixed record exists with groupcostenable set.
		QFilter filter = new QFilter("id", "=", 683799445774680063L);

		filter.and("groupcostenable", "=", Boolean.TRUE);

		boolean isStartGroupCost = QueryServiceHelper.exists("cal_setting", new QFilter[] { filter });

		return isStartGroupCost;
	}

	/**
	 *
	 * Description: 获取集团核算组织id
	 * 
	 * @param costAccountId
	 * @return
	 */
	public static Long getGroupOrgId(Long costAccountId) {

		// Returns 0 for an empty account and when the account is not a member of any setting.
		if (CadEmptyUtils.isEmpty(costAccountId)) {

			return 0L;
		}

		// Searches group member entries first and then the cross-group member field. The owning
		// org of the first setting found is returned.
		QFilter filter = new QFilter("grpcostentry.corpcostaccount", "=", costAccountId);

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_grpcostsetting", "org", new QFilter[] { filter });

		if (dynamicObject != null) {

			return dynamicObject.getLong("org");
		}

		filter = new QFilter("gcorpcostaccount", "=", costAccountId);

		dynamicObject = QueryServiceHelper.queryOne("cad_grpcostsetting", "org", new QFilter[] { filter });

		if (dynamicObject != null) {

			return dynamicObject.getLong("org");
		}

		return 0L;
	}

	/**
	 * 
	 * Description: 获取集团核算体系
	 * 
	 * @param costAccountId
	 * @return
	 */
	public static Long getGroupCostAccountId(Long costAccountId) {

		// Same two-step search as getGroupOrgId, but returns the setting's own cost account,
		// meaning the group account that owns the member.
		if (CadEmptyUtils.isEmpty(costAccountId)) {

			return 0L;
		}

		QFilter filter = new QFilter("grpcostentry.corpcostaccount", "=", costAccountId);

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_grpcostsetting", "costaccount", new QFilter[] { filter });

		if (dynamicObject != null) {

			return dynamicObject.getLong("costaccount");
		}

		filter = new QFilter("gcorpcostaccount", "=", costAccountId);

		dynamicObject = QueryServiceHelper.queryOne("cad_grpcostsetting", "costaccount", new QFilter[] { filter });

		if (dynamicObject != null) {

			return dynamicObject.getLong("costaccount");
		}

		return 0L;
	}

	/**
	 * 
	 * Description: 根据核算组织查询存在消除价集团成本设置的核算组织IDS
	 * 
	 * @param orgIds
	 * @param grpCostMode
	 * @return
	 */
	public static Set<Long> getGroupOrgIds(Set<Long> orgIds, String grpCostMode) {

		// Empty input gives an empty set, never null.
		if (CadEmptyUtils.isEmpty(orgIds)) {

			return new HashSet<>();
		}

		QFilter filter = new QFilter("org", "in", orgIds);

		filter.and(new QFilter("grpcostscen", "=", ELIMINPRICE));

		// The mode condition is applied only when a mode is given; otherwise every eliminPrice
		// setting of the orgs counts.
		if (grpCostMode != null && !CadEmptyUtils.isEmpty(grpCostMode)) {

			filter.and(new QFilter("grpcostmode", "=", grpCostMode));
		}

		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_grpcostsetting", "org", new QFilter[] { filter });

		// Gives the distinct owning orgs of the matching settings.
		return DynamicObjectHelper.getIdSet(dynamicObjects, "org");
	}

	/**
	 * 
	 * Description: 根据成本核算体系查询集团核算体系所属的组织核算体系
	 * 
	 * @param groupCostAccountId
	 * @return
	 */
	public static List<Long> getGroupCostAccountLeafList(Long groupCostAccountId) {

		// An empty input gives an empty list.
		List<Long> groupCostAccountLeafList = new ArrayList<>(10);

		if (CadEmptyUtils.isEmpty(groupCostAccountId)) {

			return groupCostAccountLeafList;
		}

		QFilter filter = new QFilter("costaccount", "=", groupCostAccountId);

		// Each type test loads the setting again. A common account matches neither branch and
		// gives an empty list.
		if (isGroupCostAccount(groupCostAccountId)) {

			// Querying an entry field returns one row per member entry, so the list holds one id
			// per member account.
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_grpcostsetting", "grpcostentry.corpcostaccount corpcostaccount",
					new QFilter[] { filter });

			groupCostAccountLeafList.addAll(DynamicObjectHelper.getIdList(dynamicObjects, "corpcostaccount"));
		} else if (isCropGroupCostAccount(groupCostAccountId)) {

			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_grpcostsetting", "gcorpcostaccount", new QFilter[] { filter });

			groupCostAccountLeafList.addAll(DynamicObjectHelper.getIdList(dynamicObjects, "gcorpcostaccount"));
		}

		return groupCostAccountLeafList;
	}

	/**
	 * 
	 * Description: 根据成本核算体系查询集团核算体系所属的组织核算体系
	 * 
	 * @param groupCostAccountId
	 * @return
	 */
	public static Map<String, Map<Long, List<Long>>> getGroupCostAccountLeafList(List<Long> groupCostAccountId) {

		// The first empty map is only a placeholder; each branch below replaces it.
		Map<String, Map<Long, List<Long>>> groupCostAccountLeafMaps = new HashMap<>();
		Map<Long, List<Long>> groupCostAccountLeafMap = new HashMap<>();

		if (CadEmptyUtils.isEmpty(groupCostAccountId)) {

			return groupCostAccountLeafMaps;
		}

		QFilter filter = new QFilter("costaccount", "in", groupCostAccountId);

		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_grpcostsetting",
				"gcorpcostaccount,grpcostentry.corpcostaccount corpcostaccount,grpcostmode,costaccount",
				new QFilter[] { filter });

		if (dynamicObjects != null) {
			// Rows are split on the literal mode values "group" and "crop"; rows with any other
			// mode are dropped.
			List<DynamicObject> groupList = dynamicObjects.stream().filter(x -> "group".equals(x.getString("grpcostmode")))
					.collect(Collectors.toList());
			List<DynamicObject> cropList = dynamicObjects.stream().filter(x -> "crop".equals(x.getString("grpcostmode")))
					.collect(Collectors.toList());
			if (!CadEmptyUtils.isEmpty(groupList)) {
				// Groups member accounts by their group account. Example: rows (G1, 11) and (G1,
				// 12) give {G1: [11, 12]}.
				groupCostAccountLeafMap = groupList.stream().collect(Collectors.groupingBy(e -> e.getLong("costaccount"),
						Collectors.mapping(e -> e.getLong("corpcostaccount"), Collectors.toList())));
				// A key is present in the outer map only when at least one row of that mode was
				// found.
				groupCostAccountLeafMaps.put("group", groupCostAccountLeafMap);
			}
			if (!CadEmptyUtils.isEmpty(cropList)) {
				groupCostAccountLeafMap = cropList.stream().collect(Collectors.groupingBy(e -> e.getLong("costaccount"),
						Collectors.mapping(e -> e.getLong("gcorpcostaccount"), Collectors.toList())));
				groupCostAccountLeafMaps.put("crop", groupCostAccountLeafMap);
			}
		}
		return groupCostAccountLeafMaps;
	}

	/**
	 * Returns null for accounts with no setting or a common mode, and an empty map for cross-group
	 * without a member.
	 */
	public static Map<Long, Long> getGroupCostAccountLeafMap(Long groupCostAccountId) {

		Map<String, Object> costaccountGroupParam = getCostaccountGroupParam(groupCostAccountId);

		return (Map<Long, Long>) costaccountGroupParam.get("corpCostaccounMap");
	}

	/**
	 * 
	 * Description: 根据核算体系判断是不是集团核算
	 * 
	 * @param costAccountId
	 * @return
	 */
	public static Boolean isGroupCostAccount(Long costAccountId) {

		// True only when the stored type is group; an empty id, no setting or any other mode gives
		// false.
		if (CadEmptyUtils.isEmpty(costAccountId)) {

			return Boolean.FALSE;
		}

		Map<String, Object> caParamMap = getCostaccountGroupParam(costAccountId);

		String costaccuntType = (String) caParamMap.get("costaccuntType");

		if (costaccuntType == null) {

			costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
		}

		if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)) {

			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * 
	 * Description: 根据核算体系判断是不是集团交叉核算
	 * 
	 * @param costAccountId
	 * @return
	 */
	public static Boolean isCropGroupCostAccount(Long costAccountId) {

		// Same test as isGroupCostAccount, but for the cross-group type.
		if (CadEmptyUtils.isEmpty(costAccountId)) {

			return Boolean.FALSE;
		}

		Map<String, Object> caParamMap = getCostaccountGroupParam(costAccountId);

		String costaccuntType = (String) caParamMap.get("costaccuntType");

		if (costaccuntType == null) {

			costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
		}

		if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(costaccuntType)) {

			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * 
	 * Description: 根据核算体系判断是不是普通核算
	 * 
	 * @param costAccountId
	 * @return
	 */
	public static Boolean isCommonCostAccount(Long costAccountId) {

		// An empty id gives false, but an account with no setting, or with an unknown mode, counts
		// as common.
		if (CadEmptyUtils.isEmpty(costAccountId)) {

			return Boolean.FALSE;
		}

		Map<String, Object> caParamMap = getCostaccountGroupParam(costAccountId);

		String costaccuntType = (String) caParamMap.get("costaccuntType");

		if (costaccuntType == null) {

			costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
		}

		return GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue().equals(costaccuntType);
	}

	/**
	 * 
	 * Description: 始终返回否
	 * 
	 * @param costAccountId
	 * @return
	 */
	public static Boolean isSameCostCalcType(Long costAccountId) {

		// The argument is ignored and the answer is always false.
		return Boolean.FALSE;
	}

	/**
	 * 
	 * Description: 是不是消除价
	 * 
	 * @param costAccountId
	 * @return
	 */
	public static Boolean isEliminPrice(Long costAccountId) {

		// Reads only the scenario; the mode does not matter here.
		if (CadEmptyUtils.isEmpty(costAccountId)) {

			return Boolean.FALSE;
		}

		Map<String, Object> caParamMap = getCostaccountGroupParam(costAccountId);

		String grpcostscen = (String) caParamMap.get("grpcostscen");

		if (ELIMINPRICE.equals(grpcostscen)) {

			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * 判断是否是消除价
	 * 
	 * @param costAccountIdList
	 * @return
	 */
	public static List<Long> isEliminPriceBatch(Set<Long> costAccountIdList) {
		// Collects the accounts whose setting scenario is eliminPrice. Accounts with no setting,
		// or another scenario, are left out.
		List<Long> eliminPriceList = new ArrayList<>();
		if (CadEmptyUtils.isEmpty(costAccountIdList)) {
			return eliminPriceList;
		}
		QFilter filter = new QFilter("costaccount", "in", costAccountIdList);
		DynamicObjectCollection dynamicObject = QueryServiceHelper.query("cad_grpcostsetting", "grpcostscen,costaccount",
				new QFilter[] { filter });
		if (null != dynamicObject) {
			dynamicObject.forEach(x -> {
				if (ELIMINPRICE.equals(x.getString("grpcostscen"))) {
					eliminPriceList.add(x.getLong("costaccount"));
				}
			});
			return eliminPriceList;
		}
		return eliminPriceList;
	}

	/**
	 * 
	 * Description: 当前组织是否存在消除价成本核算体系
	 * 
	 * @param orgId
	 * @return
	 */
	public static Boolean existEliminPriceCostAccount(Long orgId) {

		if (CadEmptyUtils.isEmpty(orgId)) {

			return Boolean.FALSE;
		}

		// The scenario is part of the query, so any row returned already has eliminPrice; the
		// string check below repeats that.
		QFilter filter = new QFilter("org", "=", orgId);

		filter.and(new QFilter("grpcostscen", "=", ELIMINPRICE));

		// Only the org's eliminPrice setting rows are examined.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_grpcostsetting", "grpcostscen", new QFilter[] { filter });

		if (dynamicObject != null) {

			return ELIMINPRICE.equals(dynamicObject.getString("grpcostscen"));
		}

		return Boolean.FALSE;
	}

	/**
	 * 
	 * Description: 当前组织是否存在消除价成本核算体系-集团维度核算
	 * 
	 * @param orgId
	 * @return
	 */
	public static Boolean existEliminPriceByGroup(Long orgId) {

		if (CadEmptyUtils.isEmpty(orgId)) {

			return Boolean.FALSE;
		}

		QFilter filter = new QFilter("org", "=", orgId);

		// Like existEliminPriceCostAccount, but only settings in group mode count.
		filter.and(new QFilter("grpcostmode", "=", "group"));

		filter.and(new QFilter("grpcostscen", "=", ELIMINPRICE));

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_grpcostsetting", "grpcostscen", new QFilter[] { filter });

		if (dynamicObject != null) {

			return ELIMINPRICE.equals(dynamicObject.getString("grpcostscen"));
		}

		return Boolean.FALSE;
	}

	/**
	 * 
	 * Description:核算体系销表字段处理
	 * 
	 * @param costAccountField
	 * @param costAccountId
	 * @param isExtMarkup
	 * @param costaccuntType
	 * @return
	 */
	public static QFilter getCostAccountFilter(String costAccountField, Long costAccountId, boolean isExtMarkup, String costaccuntType) {

		// The default matches the given account or 0 on the caller's field.
		QFilter costAccountFilter = new QFilter(costAccountField, "in", new Long[] { costAccountId, 0L });

		if (isExtMarkup) {

			// With eliminPrice, a group type matches grpcostacccount. Every other type, common
			// included, matches cropcostaccount.
			if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)) {

				costAccountFilter = new QFilter("grpcostacccount", "=", costAccountId);
			} else {

				costAccountFilter = new QFilter("cropcostaccount", "=", costAccountId);
			}
		}

		return costAccountFilter;
	}

	/**
	 * 
	 * Description:核算组织销表字段处理
	 * 
	 * @param orgField
	 * @param orgId
	 * @param isExtMarkup
	 * @param costaccuntType
	 * @return
	 */
	public static QFilter getOrgFilter(String orgField, Long orgId, boolean isExtMarkup, String costaccuntType) {

		// Only the group type swaps the org field, to grporg. Cross-group keeps the caller's
		// field.
		QFilter orgFilter = new QFilter(orgField, "=", orgId);

		if (isExtMarkup) {

			if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(costaccuntType)) {

				orgFilter = new QFilter("grporg", "=", orgId);
			}

		}

		return orgFilter;
	}

	/**
	 * 
	 * Description:核算组织和核算体系字段替换
	 * 
	 * @param qFilters
	 * @param orgField
	 * @param orgId
	 * @param costAccountField
	 * @param costAccountId
	 */
	public static void resetOrgCostAccountFilter(List<QFilter> qFilters, String orgField, Long orgId, String costAccountField, Long costAccountId) {

		// An empty list is returned untouched, before any setting lookup.
		if (CadEmptyUtils.isEmpty(qFilters)) {

			return;
		}

		// The replacement filters are derived once here and applied to every filter in the list.
		Map<String, Object> caParamMap = getCostaccountGroupParam(costAccountId);

		boolean isExtMarkup = false;

		String costaccuntType = (String) caParamMap.get("costaccuntType");

		if (costaccuntType == null) {

			costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
		}

		String grpcostscen = (String) caParamMap.get("grpcostscen");

		if (ELIMINPRICE.equals(grpcostscen)) {

			isExtMarkup = true;
		}

		QFilter orgFilter = getOrgFilter(orgField, orgId, isExtMarkup, costaccuntType);

		QFilter costAccountFilter = getCostAccountFilter(costAccountField, costAccountId, isExtMarkup, costaccuntType);

		// Filters are rewritten in place; the list itself and its order are not changed.
		for (QFilter qFilter : qFilters) {

			replaceQFilter(qFilter, orgField, costAccountField, orgFilter, costAccountFilter);
		}
	}

	/**
	 * 
	 * Description:获取组织核算体系销表过滤
	 * 
	 * @param orgField
	 * @param orgId
	 * @param costAccountField
	 * @param costAccountId
	 * @return
	 */
	public static QFilter getOrgCostAccountFilter(String orgField, Long orgId, String costAccountField, Long costAccountId) {

		Map<String, Object> caParamMap = getCostaccountGroupParam(costAccountId);

		boolean isExtMarkup = false;

		String costaccuntType = (String) caParamMap.get("costaccuntType");

		if (costaccuntType == null) {

			costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
		}

		String grpcostscen = (String) caParamMap.get("grpcostscen");

		if (ELIMINPRICE.equals(grpcostscen)) {

			isExtMarkup = true;
		}

		QFilter orgFilter = getOrgFilter(orgField, orgId, isExtMarkup, costaccuntType);

		QFilter costAccountFilter = getCostAccountFilter(costAccountField, costAccountId, isExtMarkup, costaccuntType);

		// Combines the org and cost-account parts derived from the account's setting.
		return orgFilter.and(costAccountFilter);
	}

	/**
	 * 
	 * Description:递归替换
	 * 
	 * @param qFilter
	 * @param orgField
	 * @param costAccountField
	 * @param orgFilter
	 * @param costAccountFilter
	 */
	private static void replaceQFilter(QFilter qFilter, String orgField, String costAccountField, QFilter orgFilter, QFilter costAccountFilter) {

		// Nodes whose value is a String are left alone.
		if (!(qFilter.getValue() instanceof String)) {

			// Only dotted properties match, such as "org.id" for orgField "org"; a bare "org" is
			// not rewritten. The node takes over the replacement's property, comparison and value.
			if (qFilter.getProperty().startsWith(orgField + ".")) {

				qFilter.__setProperty(orgFilter.getProperty());

				qFilter.__setCP(orgFilter.getCP());

				qFilter.__setValue(orgFilter.getValue());
			} else if (qFilter.getProperty().startsWith(costAccountField + ".")) {

				qFilter.__setProperty(costAccountFilter.getProperty());

				qFilter.__setCP(costAccountFilter.getCP());

				qFilter.__setValue(costAccountFilter.getValue());
			}
		}

		// Recurses into nested filters so that conditions joined by and/or are rewritten as well.
		List<QFilter.QFilterNest> nest = qFilter.getNests(false);

		if (!CadEmptyUtils.isEmpty(nest)) {

			for (QFilter.QFilterNest filter : nest) {

				replaceQFilter(filter.getFilter(), orgField, costAccountField, orgFilter, costAccountFilter);
			}
		}
	}

	/**
	 *
	 * Description: 导入交叉数据
	 * 
	 * @param org            核算组织
	 * @param gropCostAccount    集团成本核算体系
	 * @param costCenterId	  成本中心
	 * @param period         启用期间
	 * @param dateMap        开始和结束日期
	 * @param entity         实体
	 */
	public static void importCropData(Long org, Long gropCostAccount, Long costCenterId, Long period, Map<String, Object> dateMap, String entity) {

		// Each type check and the later eliminPrice check load the setting separately.
		Boolean groupCostAccount = isGroupCostAccount(gropCostAccount);
		Boolean cropGroupCostAccount = isCropGroupCostAccount(gropCostAccount);

		// 集团成本核算体系且消除价 或者 集团交叉核算体系可以引用
		if (!groupCostAccount && !cropGroupCostAccount) {
			return;
		} else if (!isEliminPrice(gropCostAccount)) {
			return;
		}

		List<QFilter> filterList = new ArrayList<>(10);
		// 核算组织和成本核算体系
		QFilter orgCostaccountQFilter = getGroupCropOrgCostaccountQFilter(org, gropCostAccount, entity, false);
		filterList.add(orgCostaccountQFilter);
		// 成本中心
		if (costCenterId != null && !CadEmptyUtils.isEmpty(costCenterId)) {
			filterList.add(new QFilter("costcenter", "=", costCenterId));
		}
		// 单据状态
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		// Equivalent-output entities take no status condition; the null entry is passed on in the
		// filter array.
		if ("sca_equivalent".equals(entity) || "aca_equivalent".equals(entity)) {
			statusFilter = null;
		}

		filterList.add(statusFilter);

		// 日期或期间过滤
		QFilter dateFilter = new QFilter("1", "!=", "1");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
		// A booking-date range is preferred when dateMap is given and the entity has bookdate;
		// otherwise the period is used if the entity has one.
		if (!CadEmptyUtils.isEmpty(dateMap) && dataEntityType.findProperty("bookdate") != null) {
			dateFilter = new QFilter("bookdate", ">=", dateMap.get("begindate"));
			dateFilter = dateFilter.and(new QFilter("bookdate", "<=", dateMap.get("enddate")));
		} else if (dataEntityType.findProperty("period") != null) {
			dateFilter = new QFilter("period", "=", period);
		}
		filterList.add(dateFilter);

		// 查询出具备上述条件的单据
		DataSet dataSet = QueryServiceHelper.queryDataSet("importCropData#2", entity, "id",
				filterList.toArray(new QFilter[0]), null);
		List<Long> ids = new ArrayList<>(10);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			ids.add(row.getLong("id"));
		}

		// The list is reused for the second query: documents already stamped with this group
		// account within the same date scope.
		filterList.clear();
		// 已经被使用的集团成本核算体系
		if (groupCostAccount) { // 集团维度核算体系
			filterList.add(new QFilter("grpcostacccount", "=", gropCostAccount));
		}
		if (cropGroupCostAccount) { // 集团交叉核算维度核算体系
			filterList.add(new QFilter("cropcostaccount", "=", gropCostAccount));
		}
		filterList.add(dateFilter);

		DataSet existDataSet = QueryServiceHelper.queryDataSet("importCropData#1", entity, "id",
				filterList.toArray(new QFilter[0]), null);
		List<Long> existIds = new ArrayList<>(10);
		while (existDataSet.hasNext()) {
			Row row = existDataSet.next();
			existIds.add(row.getLong("id"));
		}

		// Dropping already stamped ids means a repeated import saves only newly found documents.
		ids.removeAll(existIds);

		if (CadEmptyUtils.isEmpty(ids)) {
			return;
		}

		// Works in batches of 2000 ids, loading only the three group fields before setting and
		// saving them.
		for (List<Long> idList : Lists.partition(ids, 2000)) {

			QFilter filter = new QFilter("id", "in", idList);

			DynamicObject[] objects = BusinessDataServiceHelper.load(entity, "grporg,grpcostacccount,cropcostaccount",
					new QFilter[] { filter });

			for (DynamicObject object : objects) {
				if (groupCostAccount) { // 集团维度核算赋值体系维度核算组织和核算维度
					object.set("grporg", org);
					object.set("grpcostacccount", gropCostAccount);
				}
				if (cropGroupCostAccount) { // 将集团成本核算体系赋值给集团交叉核算维度
					object.set("cropcostaccount", gropCostAccount);
				}
			}

			SaveServiceHelper.save(objects);
		}
	}

	/**
	 * <p>
	 * 引用法人数据生成单据
	 * </p>
	 *
	 * Description:
	 *
	 * @param org
	 * @param gropCostAccount
	 * @param costCenterIds
	 * @param period
	 * @param dateMap
	 * @param entity
	 */
	public static Map<String, String> importCropDataForNew(Long org, Long gropCostAccount, List<Long> costCenterIds,
			Long period, Map<String, Object> dateMap, String entity) {
		// count starts at "0" and is replaced only after all batches succeed; tip is set only on
		// an early stop.
		Map<String, String> resultMap = new HashMap<>(16);
		resultMap.put("count", "0");
		Boolean groupCostAccount = isGroupCostAccount(gropCostAccount);
		Boolean cropGroupCostAccount = isCropGroupCostAccount(gropCostAccount);

		// 集团成本核算体系且消除价
		if (!groupCostAccount && !cropGroupCostAccount) {
			return resultMap;
		} else if (!isEliminPrice(gropCostAccount)) {
			return resultMap;
		}
		// 集团成本核算体系白名单，启用期间需与法人成本核算体系首个期初启用期间保持一致
		List<Long> groupCostAccountLeafList = getGroupCostAccountLeafList(gropCostAccount);
		if ("sca_wipcostinit".equals(entity) || "aca_wipcostinit".equals(entity)) {
			// For WIP initialisation, only members whose enabled start period equals the group
			// account's are kept. If none remain, a message is returned and nothing is copied.
			groupCostAccountLeafList = getSameStartPeriodCostAccount(gropCostAccount, groupCostAccountLeafList);
			if (CadEmptyUtils.isEmpty(groupCostAccountLeafList)) {
				resultMap.put("tip", ResManager.loadKDString("集团成本账簿包含的法人成本账簿中，不存在与集团成本账簿启用期间一致的法人成本账簿，不允许“引用法人核算数据”。", "GroupCostHelper_3", "macc-cad-common"));
				return resultMap;
			}
		}

		// 单据状态
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		// Only sca_wipcostinit drops the status condition; aca_wipcostinit still needs status C.
		if ("sca_wipcostinit".equals(entity)) {
			statusFilter = null;
		}
		// 成本中心
		QFilter costCenterFilter = null;
		if (costCenterIds != null && !CadEmptyUtils.isEmpty(costCenterIds)) {
			costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
		}

		QFilter costAccountFilter = new QFilter("costaccount", "in", groupCostAccountLeafList);
		// 日期或期间过滤
		QFilter dateFilter = null;
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
		if (!CadEmptyUtils.isEmpty(dateMap) && dataEntityType.findProperty("bookdate") != null) {
			dateFilter = new QFilter("bookdate", ">=", dateMap.get("begindate"));
			dateFilter = dateFilter.and(new QFilter("bookdate", "<=", dateMap.get("enddate")));
		} else if (dataEntityType.findProperty("period") != null) {
			dateFilter = new QFilter("period", "=", period);
		}

		// Collects the cost objects of documents already under the group org and account, so
		// members' documents for those cost objects are skipped.
		QFilter qFilter = new QFilter("org", "=", org);
		qFilter.and(new QFilter("costaccount", "=", gropCostAccount));
		DataSet existDataSet = QueryServiceHelper.queryDataSet("importCropDataForNew#1", entity, "id,costobject",
				new QFilter[] { qFilter, dateFilter }, null);
		Set<Long> existCostObjectBills = new HashSet<>(10);
		while (existDataSet.hasNext()) {
			Row row = existDataSet.next();
			existCostObjectBills.add(row.getLong("costobject"));
		}

		// Candidate documents come from member accounts. The null entries in the array stand for
		// conditions that were not set.
		DataSet dataSet = QueryServiceHelper.queryDataSet("importCropDataForNew#1", entity, "id,costobject",
				new QFilter[] { statusFilter, costCenterFilter, costAccountFilter, dateFilter }, null);

		List<Long> ids = new ArrayList<>(10);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			if (existCostObjectBills.contains(row.getLong("costobject"))) {
				continue;
			}
			ids.add(row.getLong("id"));
		}
		if (CadEmptyUtils.isEmpty(ids)) {
			return resultMap;
		}

		int saveBillSize = 0;
		for (List<Long> idList : Lists.partition(ids, 2000)) {
			// 根据编码规则去获取单据编号
			String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(entity,
					BusinessDataServiceHelper.newDynamicObject(entity), org.toString(), idList.size());
			// An empty result stops the import with a message. Batches already saved stay saved,
			// and count remains "0" in the result.
			if (CadEmptyUtils.isEmpty(batchNumber)) {
				resultMap.put("tip", ResManager.loadKDString("根据编码规则未获取到编码，请检查编码规则是否维护正确。", "GroupCostHelper_1", "macc-cad-common"));
				return resultMap;
			}
			List<DynamicObject> bills = new ArrayList<>(10);
			// Full documents are loaded so that every property can be copied into the new bill.
			DynamicObject[] objects = BusinessDataServiceHelper.load(idList.toArray(), dataEntityType);
			int count = 0;
			for (DynamicObject object : objects) {
				DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
				// Copies all properties except the id, then overrides the number, org, cost
				// account, and creator and auditor (the current user) with the current time.
				EntityUtil.copyPropertiesWithOutId(bill, object);
				// count indexes the numbers, so the i-th loaded document gets the i-th number of
				// the batch.
				bill.set("billno", batchNumber[count]);
				bill.set("org", org);
				bill.set("org_id", org);
				bill.set("costaccount", gropCostAccount);
				bill.set("costaccount_id", gropCostAccount);
				bill.set("creator", RequestContext.get().getCurrUserId());
				bill.set("createtime", new Date());
				bill.set("auditor", RequestContext.get().getCurrUserId());
				bill.set("auditdate", new Date());
				bills.add(bill);
				count++;
			}
			// 保存单据
			if (!CadEmptyUtils.isEmpty(bills)) {
				Object[] save = SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
				// Adds the number of saved documents, which is the value finally reported as
				// count.
				saveBillSize = saveBillSize + save.length;
			}
		}

		resultMap.put("count", String.valueOf(saveBillSize));
		return resultMap;
	}

	/**
	 * Used only for WIP initialisation: keeps the member accounts whose enabled start period
	 * equals the group account's.
	 */
	private static List<Long> getSameStartPeriodCostAccount(Long gropCostAccount, List<Long> groupCostAccountLeafList) {
		List<Long> costAccounts = new ArrayList<>(10);
		if (CadEmptyUtils.isEmpty(gropCostAccount)) {
			return costAccounts;
		}

		QFilter filter = new QFilter("entryentity.costaccount", "=", gropCostAccount);
		filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
		// One enabled start entry of the group account gives its start period. Without one, the
		// result is an empty list.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.startperiod startperiod", new QFilter[] { filter });
		if (dynamicObject == null) {
			return costAccounts;
		}

		long startPeriod = dynamicObject.getLong("startperiod");
		// 启用期间与集团成本核算体系一致的法人成本核算体系

		filter = new QFilter("entryentity.costaccount", "in", groupCostAccountLeafList);
		filter.and(new QFilter("entryentity.startperiod", "=", startPeriod));
		filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
		DynamicObjectCollection costAccountObjs = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
				new QFilter[] { filter });

		return DynamicObjectHelper.getIdList(costAccountObjs, "costaccount");
	}

	/**
	 * 获取集团核算组织下未关联消除价集团成本账簿的集团成本账簿
	 * 
	 * @param orgId 集团核算组织Id
	 * @return 未关联消除价集团成本账簿qfilter
	 */
	public static QFilter getUnGroupAccountFilter(Long orgId) {
		// Finds the eliminPrice settings of the org and collects their cost accounts.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("grpcostscen", "=", "eliminPrice"));
		DynamicObjectCollection costAccounts = QueryServiceHelper.query("cad_grpcostsetting", "id,org,costaccount,grpcostscen", filter.toArray());
		if (CollectionUtils.isNotEmpty(costAccounts)) {
			Set<Long> costAccountIdList = costAccounts.stream().map(costAccount -> costAccount.getLong("costaccount")).collect(Collectors.toSet());
			// Excludes those cost accounts by id. With no such setting, the returned filter
			// matches every row.
			return new QFilter("id", "not in", costAccountIdList);
		} else {
			return QFilter.of("1=1");
		}
	}

}
