/*
 * Resolves cost centers and their mapped source records (work centers, admin orgs, business orgs)
 * and the routing entry rows that use given work centers, for cost-collection imports. Most
 * lookups run a query on bos_costcentersourcemap filtered by cost center ids, one source type and
 * the optional validity filter from getImportScopeDateFilter; the overloads that take a
 * CollectReport also hand it a per-cost-center map. Filter builders return QFilter objects for
 * callers to combine, with an id -1 filter used in place of an org or center filter when no org or
 * center id is available. getOrderEntryIds fills a caller-owned map as a side effect, and every
 * DataSet it opens is closed through closeDataSets.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 成本中心帮助类
 */
public class CostCenterHelper {

	/**
	 * 获取用户可查看的成本中心
	 * 
	 * @param entityId
	 * @param appNum
	 * @return 成本中心id列表，无数据时返回null
	 */
	public static List<Long> getCostCenterByUser(String entityId, String appNum) {
		// Each account org the user can see arrives as a ComboItem whose value is the org id as a
		// string, so it is parsed back into a Long for the accountorg filter.
		List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(entityId, appNum);
		List<Long> ids = new ArrayList<>(10);
		for (ComboItem or : accountOrgs) {
			ids.add(Long.valueOf(or.getValue()));
		}
		List<QFilter> filters = new ArrayList<QFilter>();
		// With no account orgs the user may see no cost center, so null is returned.
		if (!accountOrgs.isEmpty()) {
			filters.add(new QFilter("accountorg", QCP.in, ids));
		} else {
			return null;
		}
		// Only cost centers with status C that are also enabled are loaded, so disabled or
		// non-final records never reach the caller.
		filters.add(new QFilter("status", QCP.equals, "C"));
		filters.add(new QFilter("enable", QCP.equals, true));
		DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
				filters.toArray(new QFilter[0]));
		if (CadEmptyUtils.isEmpty(costCenter)) {
			return null;
		}
		List<Long> centerIds = new ArrayList<>();
		// The contains check drops repeated ids while keeping the load order, at quadratic cost in
		// the number of centers.
		for (DynamicObject center : costCenter) {
			Long id = center.getLong("id");
			if (!centerIds.contains(id)) {
				centerIds.add(id);
			}
		}
		return centerIds;
	}

	/**
	 * 成本中心单据源映射
	 * 
	 * @param costCenterIds
	 *            成本中心ids
	 * @return 对应的工作中心
	 */
	public static List<Long> getWorkCenter(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport collectReport) {
		// Rows are added without de-duplication, so a work center mapped to two cost centers
		// appears twice in the returned list.
		List<Long> workCenter = new ArrayList<>(1000); // 返回的工作中心id
		if (costCenterIds == null || costCenterIds.size() == 0) {
			return workCenter;
		}
		Map<Long, List<Long>> costCenterWcMap = Maps.newHashMapWithExpectedSize(costCenterIds.size());
		QFilter ccFilter = new QFilter("costcenter", QCP.in, costCenterIds);
		// A null date filter is passed inside the filter array unchanged when no import date range
		// is configured.
		QFilter dateFilter = getImportScopeDateFilter(importScopeDate);
		QFilter workCenterFilter = new QFilter("entryentity.sourcetype", QCP.equals, "mpdm_workcentre");
		DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
				"id,costcenter,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata",
				new QFilter[] { ccFilter, workCenterFilter, dateFilter });
		// Each mapping row feeds both the flat id list and the per-cost-center map, so the report
		// gets which cost center each work center came from.
		centerSourceMap.forEach(s -> {
			workCenter.add(s.getLong("sourcedata"));

			costCenterWcMap.computeIfAbsent(s.getLong("costcenter"), wc -> new ArrayList<Long>()).add(s.getLong("sourcedata"));
		});
		collectReport.logWorkCenterMap(costCenterWcMap);
		return workCenter;
	}

	/**
	 * 成本中心单据源映射
	 * 
	 * @param costCenterIds
	 *            成本中心ids
	 * @return 对应的工作中心
	 */
	public static List<Long> getWorkCenter(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
		List<Long> workCenter = new ArrayList<>(1000); // 返回的工作中心id
		if (costCenterIds == null || costCenterIds.size() == 0) {
			return workCenter;
		}
		QFilter ccFilter = new QFilter("costcenter", QCP.in, costCenterIds);
		QFilter dateFilter = getImportScopeDateFilter(importScopeDate);
		QFilter workCenterFilter = new QFilter("entryentity.sourcetype", QCP.equals, "mpdm_workcentre");
		DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
				"id,costcenter,entryentity.sourcedata sourcedata", new QFilter[] { ccFilter, workCenterFilter, dateFilter });
		centerSourceMap.forEach(s -> {
			workCenter.add(s.getLong("sourcedata"));
		});
		return workCenter;
	}

	/**
	 * 成本中心单据源映射
	 * 
	 * @param costCenterIds
	 *            成本中心ids
	 * @return 对应的行政组织
	 */
	public static List<Long> getAdminOrg(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport collectReport) {
		List<Long> adminOrgIds = new ArrayList<>(1000); // 返回的部门id
		// The double negation means an empty or null id collection returns the empty list before
		// any query runs.
		if (!CollectionUtils.isNotEmpty(costCenterIds)) {
			return adminOrgIds;
		}
		Map<Long, List<Long>> ccAdminMap = Maps.newHashMapWithExpectedSize(costCenterIds.size());
		QFilter ccFilter = new QFilter("costcenter", QCP.in, costCenterIds);
		QFilter dateFilter = getImportScopeDateFilter(importScopeDate);
		QFilter workCenterFilter = new QFilter("entryentity.sourcetype", QCP.equals, "bos_adminorg");
		DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
				"id,costcenter,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata",
				new QFilter[] { ccFilter, workCenterFilter, dateFilter });
		centerSourceMap.forEach(s -> {
			adminOrgIds.add(s.getLong("sourcedata"));

			// Grouping by costcenter lets logAdminMap record, for each cost center, every admin
			// org mapped to it in the date window.
			ccAdminMap.computeIfAbsent(s.getLong("costcenter"), wc -> new ArrayList<Long>()).add(s.getLong("sourcedata"));
		});
		collectReport.logAdminMap(ccAdminMap);
		return adminOrgIds;
	}

	/**
	 * 成本中心单据源映射
	 * 
	 * @param costCenterIds
	 *            成本中心ids
	 * @return 对应的行政组织
	 */
	public static List<Long> getAdminOrg(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
		List<Long> adminOrgIds = new ArrayList<>(1000); // 返回的部门id
		if (!CollectionUtils.isNotEmpty(costCenterIds)) {
			return adminOrgIds;
		}
		QFilter ccFilter = new QFilter("costcenter", QCP.in, costCenterIds);
		QFilter dateFilter = getImportScopeDateFilter(importScopeDate);
		QFilter workCenterFilter = new QFilter("entryentity.sourcetype", QCP.equals, "bos_adminorg");
		DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
				"id,costcenter,entryentity.sourcedata sourcedata", new QFilter[] { ccFilter, workCenterFilter, dateFilter });
		centerSourceMap.forEach(s -> {
			adminOrgIds.add(s.getLong("sourcedata"));
		});
		return adminOrgIds;
	}

	public static QFilter getCostCenterByMultFactory(long orgId, List<Long> manuOrgList, String appId) {
		// Without an org the method returns a filter on id -1 instead of an accountorg filter, so
		// callers still get a usable QFilter.
		if (CadEmptyUtils.isEmpty(orgId)) {
			return new QFilter("id", "=", -1);
		}
		QFilter qFilter = null;
		boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
		// With app sca and multi-factory on for this org, centers are found through the
		// manufacturing orgs and their work centers; every other case falls back to matching the
		// account org directly.
		if ("sca".equals(appId) && isEnableMultiFactory) { // 制造(下查询成本中心：根据制造组织、工作中心找成本中心)
			Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgList, appId);
			// An empty center set becomes an id -1 filter, because an in-filter over an empty set
			// would not express the restriction the caller expects.
			if (CadEmptyUtils.isEmpty(centerIds)) {
				qFilter = new QFilter("id", QCP.equals, -1);
			} else {
				qFilter = new QFilter("id", QCP.in, centerIds);
			}
		} else { // 财务
			qFilter = new QFilter("accountorg", QCP.equals, orgId);
		}
		return qFilter;
	}

	/**
	 * 根据核算组织和用户有权限的生产组织，获取用户有权限的成本中心过滤
	 * 
	 * @param orgId
	 * @param manuOrgList
	 * @param appId
	 * @param billEntityId
	 * @return
	 */
	public static QFilter getCostCenterByMultFactoryForList(long orgId, List<Long> manuOrgList, String appId, String billEntityId) {
		return getCostCenterFilter(orgId, manuOrgList, appId, billEntityId);
	}

	/**
	 * 构建成本中心过滤器
	 * 
	 * @param orgId
	 * @param manuOrgList
	 * @param appId
	 * @param billEntityId
	 * @return
	 */
	public static QFilter getCostCenterFilter(long orgId, List<Long> manuOrgList, String appId, String billEntityId) {
		if (CadEmptyUtils.isEmpty(orgId)) {
			return new QFilter("id", "=", -1);
		}
		// 是否启用成本中心过滤方式:财务组织主业务范围：主业务组织集团;核算组织；
		String costCenterFilterByCorporation = CadBgParamUtils.getCadBgParamForString("ccfbcorporation", "0");
		Set<Long> orgSet = new HashSet<>(128);
		if ("1".equals(costCenterFilterByCorporation)) {
			// The superior list is fetched for the org view code 15 and the org itself is
			// appended, so its own belongcorporation is read too.
			List<Long> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId);
			allSuperiorOrgs.add(orgId);
			DynamicObjectCollection collection = QueryServiceHelper.query("bos_org", "belongcorporation",
					new QFilter("id", QCP.in, allSuperiorOrgs).toArray());
			for (DynamicObject org : collection) {
				Object belongcorporation = org.get("belongcorporation");
				// belongcorporation may come back as a loaded object or a bare id, so both shapes
				// are handled and anything else is ignored.
				if (belongcorporation instanceof DynamicObject) {
					orgSet.add(((DynamicObject) belongcorporation).getLong("id"));
				} else if (belongcorporation instanceof Long) {
					orgSet.add((Long) belongcorporation);
				}
			}
			// Orgs with no corporation yield 0, which is removed so it never becomes an accountorg
			// value.
			orgSet.remove(0L);
		}
		orgSet.add(orgId);
		// Only orgId is passed, so the list holds at most orgId itself when it has multi-factory
		// enabled.
		List<Long> enableMultiFactoryOrgs = OrgHelper.getOrgEnableMultiFactory(Collections.singletonList(orgId));
		QFilter qFilter = null;
		if ("sca".equals(appId) && !enableMultiFactoryOrgs.isEmpty()) {
			// A multi-factory org is dropped from the accountorg set, so its centers are matched
			// only through the manufacturing-org path below, plus any corporation ids kept in
			// orgSet.
			enableMultiFactoryOrgs.forEach(orgSet::remove);
			// 有制造权限的组织
			if (CadEmptyUtils.isEmpty(manuOrgList)) {
				// When the caller gives no manufacturing orgs, the orgs the user holds permission
				// on for billEntityId and appId are used instead.
				manuOrgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(enableMultiFactoryOrgs, billEntityId, appId);
			}
			Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgList, appId);
			if (CadEmptyUtils.isEmpty(centerIds)) {
				qFilter = new QFilter("id", QCP.equals, -1);
			} else {
				qFilter = new QFilter("id", QCP.in, centerIds);
			}
		}
		QFilter orgFilter = new QFilter("accountorg", QCP.in, orgSet);
		if (qFilter != null) {
			// The accountorg condition is or-ed onto the center id filter, so a center qualifies
			// either by id or by belonging to an org in orgSet.
			qFilter.or(orgFilter);
		} else {
			qFilter = orgFilter;
		}
		return qFilter;
	}

	/**
	 * 成本中心单据源映射
	 * 
	 * @param costCenterIds
	 *            成本中心ids
	 * @return 工作中心到成本中心的映射
	 */
	public static Map<Long, Long> getWorkCenterAndCostCenter(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
		Map<Long, Long> resultMap = new HashMap<>(16);
		if (costCenterIds == null || costCenterIds.size() == 0) {
			return resultMap;
		}
		QFilter ccFilter = new QFilter("costcenter", QCP.in, costCenterIds);
		QFilter dateFilter = getImportScopeDateFilter(importScopeDate);
		QFilter workCenterFilter = new QFilter("entryentity.sourcetype", QCP.equals, "mpdm_workcentre");
		DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
				"id,costcenter,entryentity.sourcedata", new QFilter[] { ccFilter, workCenterFilter, dateFilter });
		// Keys are work center ids, so if one work center maps to several cost centers the row
		// read last wins.
		centerSourceMap.forEach(s -> {
			Long l = resultMap.put(s.getLong("entryentity.sourcedata"), s.getLong("costcenter"));
		});
		return resultMap;
	}

	public static List<Long> getOrderEntry(List<Long> costCenterIds) {
		// The set removes entry ids repeated across operation rows of the same routing; the
		// returned list has no defined order.
		Set<Long> entryIds = new HashSet<>(5000); // 返回的单据行id
		if (CadEmptyUtils.isEmpty(costCenterIds)) {
			return new ArrayList<>();
		}
		// The given ids are compared against the operation work center field of audited routings
		// whose operation is not invalidated.
		QFilter workCenterQf = new QFilter("oprentryentity.oprworkcenter", QCP.in, costCenterIds);
		QFilter billStatusQf = new QFilter("billstatus", QCP.equals, "C"); // 已审核
		QFilter oprinvalQf = new QFilter("oprentryentity.oprinvalid", QCP.equals, false); // 工序未作废
		DynamicObjectCollection manfTechs = QueryServiceHelper.query("sfc_manftech", "id,mftentryseq.id entryid",
				new QFilter[] { workCenterQf, billStatusQf, oprinvalQf });
		manfTechs.forEach(s -> {
			entryIds.add(s.getLong("entryid"));
		});
		return new ArrayList<>(entryIds);
	}

	public static List<Long> getOrderEntryIds(List<Long> workCenters) {
		Set<Long> entryIds = new HashSet<>(5000); // 返回的单据行id
		if (CadEmptyUtils.isEmpty(workCenters)) {
			return new ArrayList<>(entryIds);
		}
		QFilter workCenterQf = new QFilter("oprentryentity.oprworkcenter", QCP.in, workCenters);
		QFilter billStatusQf = new QFilter("billstatus", QCP.equals, "C"); // 已审核
		QFilter oprinvalQf = new QFilter("oprentryentity.oprinvalid", QCP.equals, false); // 工序未作废
		DynamicObjectCollection manfTechs = QueryServiceHelper.query("sfc_manftech", "id,mftentryseq.id entryid",
				new QFilter[] { workCenterQf, billStatusQf, oprinvalQf });
		// Both routing entities are queried with the same filters and merged, so entry ids from
		// either source are returned together.
		DynamicObjectCollection manfTechnics = QueryServiceHelper.query("om_mfttechnics", "id,mftentryseq.id entryid",
				new QFilter[] { workCenterQf, billStatusQf, oprinvalQf });
		if (!CadEmptyUtils.isEmpty(manfTechnics)) {
			manfTechs.addAll(manfTechnics);
		}
		manfTechs.forEach(s -> {
			entryIds.add(s.getLong("entryid"));
		});
		return new ArrayList<>(entryIds);
	}

	public static List<Long> getOrderEntryIds(List<Long> workCenters, String manfethEntity, Map<Long, Long> entryIdWorkCenterMap,
			List<Long> mftOrderIds, List<Long> mftOrderEntryIds) {
		Set<Long> entryIds = new HashSet<>(5000); // 返回的单据行id
		if (CadEmptyUtils.isEmpty(workCenters)) {
			return new ArrayList<>(entryIds);
		}
		// Callers receive only routings whose first operation sits at one of these work centers;
		// this filter alone only narrows the query to routings touching them.
		QFilter workCenterQf = new QFilter("oprentryentity.oprworkcenter", QCP.in, workCenters);
		QFilter billStatusQf = new QFilter("billstatus", QCP.equals, "C"); // 已审核
		// Manufacture order ids are converted to strings, since manufactureorderid is compared as
		// text in this filter.
		if (!CadEmptyUtils.isEmpty(mftOrderIds)) {
			List<String> mftOrderIdStrList = new ArrayList<>(10);
			mftOrderIds.forEach(i -> {
				mftOrderIdStrList.add(String.valueOf(i));
			});
			// The optional order and order-entry restrictions are and-ed onto the bill status
			// filter, which is why it is built first and passed as the first filter.
			billStatusQf.and("manufactureorderid", QCP.in, mftOrderIdStrList);
		}
		if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
			billStatusQf.and("mftentryseq.id", QCP.in, mftOrderEntryIds);
		}

		QFilter oprinvalQf = new QFilter("oprentryentity.oprinvalid", QCP.equals, false);// 工序未作废
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(manfethEntity);

		// The rework condition is added only when the queried entity defines reworkprocess, so the
		// same method works for routing entities without that field.
		if (mainEntityType != null && mainEntityType.findProperty("reworkprocess") != null) {
			oprinvalQf.and("oprentryentity.reworkprocess", QCP.equals, false);
		}
		DataSet manftechsDataSet = QueryServiceHelper.queryDataSet(CostCenterHelper.class.getName() + ".getOrderEntryIds", manfethEntity,
				"id,mftentryseq.id mftentryid,oprentryentity.id processentryid,oprentryentity.oprworkcenter oprworkcenter,oprentryentity.oprno oprno,oprentryentity.machiningtype machiningtype",
				new QFilter[] { billStatusQf, oprinvalQf, workCenterQf }, null);
		// The original DataSet is kept under its own name because manftechsDataSet may be
		// reassigned below, and both must be closed.
		DataSet queriedDataSet = manftechsDataSet;
		// When the QUERY_TECH_NX parameter is on, only rows with machiningtype 1001 are kept
		// before the first-operation search.
		if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.QUERY_TECH_NX)) {
			manftechsDataSet = manftechsDataSet.copy().filter("machiningtype='1001'");
		}
		// 每张工艺路线取工序号最小的工序行
		DataSet groupbyDataSet = manftechsDataSet.copy().select("id,mftentryid,processentryid,oprworkcenter,cast(oprno as Long) as oprno")
				.groupBy(new String[] { "id" }).minP("oprno", "processentryid").finish();
		// Joining back on both id and processentryid recovers the full row of that first
		// operation. For a routing with operation 10 at work center A and 20 at B, only the row
		// for 10 at A survives.
		DataSet manfTechs = groupbyDataSet.join(manftechsDataSet, JoinType.LEFT).on("id", "id").on("processentryid", "processentryid")
				.select(manftechsDataSet.getRowMeta().getFieldNames()).finish();
		DataSet joinedDataSet = manfTechs;
		// The second work center check discards routings whose first operation is elsewhere; in
		// the example above a request for B alone yields nothing.
		manfTechs = manfTechs.filter("oprworkcenter in (" + StringUtils.join(workCenters, ",") + ")");
		if (manfTechs.isEmpty()) {
			// Every intermediate DataSet is closed on this early return as well as the normal one,
			// since each copy, group and join holds its own resources.
			closeDataSets(queriedDataSet, manftechsDataSet, groupbyDataSet, joinedDataSet, manfTechs);
			return new ArrayList<>(entryIds);
		}
		while (manfTechs.hasNext()) {
			Row row = manfTechs.next();
			entryIds.add(row.getLong("mftentryid"));
			// entryIdWorkCenterMap is the caller's map and is filled as a side effect, mapping
			// each order entry to the work center of its first operation.
			entryIdWorkCenterMap.put(row.getLong("mftentryid"), row.getLong("oprworkcenter"));
		}
		closeDataSets(queriedDataSet, manftechsDataSet, groupbyDataSet, joinedDataSet, manfTechs);
		return new ArrayList<>(entryIds);
	}

	public static List<Long> getBosOrgs(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport collectReport) {
		List<Long> list = new ArrayList<>(10); // 返回的bos_org
		if (CollectionUtils.isNotEmpty(costCenterIds)) {
			// Work is done only for a non-empty id collection; otherwise the empty list is
			// returned and the report is not called.
			Map<Long, List<Long>> costCenterOrgMap = Maps.newHashMapWithExpectedSize(costCenterIds.size());
			QFilter ccFilter = new QFilter("costcenter", QCP.in, costCenterIds);
			QFilter dateFilter = getImportScopeDateFilter(importScopeDate);
			QFilter workCenterFilter = new QFilter("entryentity.sourcetype", QCP.equals, "bos_org");
			DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
					"id,costcenter,entryentity.sourcetype sourcetype,entryentity.sourcedata sourcedata",
					new QFilter[] { ccFilter, workCenterFilter, dateFilter });
			centerSourceMap.forEach(s -> {
				list.add(s.getLong("sourcedata"));

				costCenterOrgMap.computeIfAbsent(s.getLong("costcenter"), wc -> new ArrayList<Long>()).add(s.getLong("sourcedata"));
			});
			// logOrgMap receives every business org mapped to each cost center, while the returned
			// list keeps duplicates across centers.
			collectReport.logOrgMap(costCenterOrgMap);
		}
		return list;
	}

	/**
	 * 获取导入日期的过滤条件
	 * 
	 * @param importScopeDate
	 * @return
	 */
	public static QFilter getImportScopeDateFilter(List<Map<String, Date>> importScopeDate) {
		QFilter dateFilter = null;
		// 如果有设置自定义日期那么就设置自定义日期为过滤条件
		if (!CadEmptyUtils.isEmpty(importScopeDate)) {
			Date startDate = importScopeDate.get(0).get("start");
			Date endDate = importScopeDate.get(0).get("end");
			// A mapping matches when its validity window overlaps the range: it starts before the
			// range end and expires after the range start. For range days 1 to 31, a mapping valid
			// from day 15 to day 60 matches, while one valid from day 40 on does not.
			dateFilter = new QFilter("effectdate", QCP.less_than, endDate).and(new QFilter("expdate", QCP.large_than, startDate));
			// Only the first two ranges are read; a second one is or-ed in so mappings overlapping
			// either window qualify, and further entries are ignored.
			if (importScopeDate.size() > 1) {
				Date nextStartDate = importScopeDate.get(1).get("start");
				Date nextEndDate = importScopeDate.get(1).get("end");
				QFilter nextDateFilter = new QFilter("effectdate", QCP.less_than, nextEndDate).and(new QFilter("expdate", QCP.large_than, nextStartDate));
				dateFilter = dateFilter.or(nextDateFilter);
			}
		}
		return dateFilter;
	}

	/**
	 * 成本中心单据源映射
	 *
	 * @param costCenterIds 成本中心ids
	 * @return 对应的业务组织
	 */
	public static List<Long> getBosOrgs(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
		List<Long> list = new ArrayList<>(10); // 返回的bos_org
		if (CollectionUtils.isNotEmpty(costCenterIds)) {
			QFilter ccFilter = new QFilter("costcenter", QCP.in, costCenterIds);
			QFilter dateFilter = getImportScopeDateFilter(importScopeDate);
			QFilter workCenterFilter = new QFilter("entryentity.sourcetype", QCP.equals, "bos_org");
			DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
					"id,costcenter,entryentity.sourcedata sourcedata", new QFilter[] { ccFilter, workCenterFilter, dateFilter });
			centerSourceMap.forEach(s -> {
				list.add(s.getLong("sourcedata"));
			});
		}
		return list;
	}

	/* 私有工具方法 */

	private static List<String[]> getManfTech(List<Long> workCenter) {
		// Each entry holds a source bill number and an entry sequence as strings, the pair used by
		// getSourceEntryId.
		List<String[]> sourceBillnos = new ArrayList<>(10); // 工艺路线的源单
		if (CadEmptyUtils.isEmpty(workCenter)) {
			return sourceBillnos;
		}
		QFilter workCenterQf = new QFilter("oprentryentity.oprworkcenter", QCP.in, workCenter);
		QFilter billStatusQf = new QFilter("billstatus", QCP.equals, "C");
		QFilter oprinvalQf = new QFilter("oprentryentity.oprinvalid", QCP.equals, false);
		DynamicObjectCollection manfTechs = QueryServiceHelper.query("sfc_manftech", "id,mftentryseq.headbillno billno,mftentryseq.entryseq seq",
				new QFilter[] { workCenterQf, billStatusQf, oprinvalQf });
		DynamicObjectCollection manfTechnics = QueryServiceHelper.query("om_mfttechnics", "id,mftentryseq.headbillno billno,mftentryseq.entryseq seq",
				new QFilter[] { workCenterQf, billStatusQf, oprinvalQf });
		if (!CadEmptyUtils.isEmpty(manfTechnics)) {
			manfTechs.addAll(manfTechnics);
		}

		Set<Long> idSet = new HashSet<>(16);
		manfTechs.forEach(s -> {
			// idSet keeps only the first row seen for each routing id, so one pair is taken per
			// routing even when several operation rows match.
			if (idSet.add(s.getLong("id"))) {
				String[] sourceBillno = new String[] { s.getString("billno"), String.valueOf(s.getLong("seq")) };
				sourceBillnos.add(sourceBillno);
			}

		});
		return sourceBillnos;
	}

	/**
	 * 根据工艺路线信息查源单的工序id
	 * 
	 * @param sourceBillnos
	 * @return
	 */
	private static List<Long> getSourceEntryId(List<String[]> sourceBillnos) {
		List<Long> entryIds = new ArrayList<>(10); // 源头单据的工序id
		if (CadEmptyUtils.isEmpty(sourceBillnos)) {
			return entryIds;
		}
		List<String> billnos = new ArrayList<>(10);
		sourceBillnos.forEach(s -> {
			billnos.add(s[0]);
		});
		QFilter billnoQf = new QFilter("billno", QCP.in, billnos);
		// Orders are fetched by bill number only; the sequence is matched in memory below.
		DynamicObjectCollection srcs = QueryServiceHelper.query("pom_mftorder", "id,billno,treeentryentity.id entryid,treeentryentity.seq seq",
				new QFilter[] { billnoQf });
		srcs.forEach(s -> {
			// Each order row is checked against every pair, so the cost grows with rows times
			// pairs.
			for (String[] billnoSeqs : sourceBillnos) {
				if (billnoSeqs[0] != null && !CadEmptyUtils.isEmpty(billnoSeqs[0]) && billnoSeqs[1] != null
						&& !CadEmptyUtils.isEmpty(billnoSeqs[1])) {

					// The sequence is compared as text, matching the String.valueOf form stored by
					// getManfTech.
					if (billnoSeqs[0].equals(s.getString("billno")) && billnoSeqs[1].equals(String.valueOf(s.getLong("seq")))) {
						entryIds.add(s.getLong("entryid"));
					}
				}
			}
		});
		return entryIds;
	}

	/**
	 * 获取当前考核组织的当前权限下的成本中心
	 * 
	 * @param orgId
	 * @return 成本中心的id list
	 */
	public static List<Long> getGroupCostCenterByOrg(Long orgId, Long costaccountId, Long[] orgduty) {
		// The base cost center filter comes from GroupCostHelper for the org and cost account;
		// status, enable and orgduty conditions are added here.
		QFilter filter = GroupCostHelper.getCostCenterFilter(orgId, costaccountId, null, null);
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(filter);
		filters.add(new QFilter("status", QCP.equals, "C"));
		filters.add(new QFilter("enable", QCP.equals, true));
		filters.add(new QFilter("orgduty", QCP.in, orgduty));
		DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
		if (CadEmptyUtils.isEmpty(costCenter)) {
			// An empty result returns null, not an empty list, so callers must null-check.
			return null;
		}
		List<Long> centerIds = new ArrayList<>();
		for (DynamicObject center : costCenter) {
			Long id = center.getLong("id");
			if (!centerIds.contains(id)) {
				centerIds.add(id);
			}
		}
		return centerIds;
	}

	/**
	 * 根据财务组织查可用的成本中心
	 * 
	 * @param orgId
	 * @return
	 */
	public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgduty) {
		return getCostCenterByOrg(orgId, orgduty, true);
	}

	/**
	 * 根据财务组织查可用的成本中心
	 * 
	 * @param orgId
	 * @param orgduty
	 * @param in
	 * @return
	 */
	public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgduty, boolean in) {
		List<QFilter> filters = new ArrayList<QFilter>();
		// The same filter as list views is reused with no manufacturing orgs, app or entity, so
		// only the accountorg and optional corporation path applies.
		filters.add(getCostCenterFilter(orgId, null, null, null));
		filters.add(new QFilter("status", QCP.equals, "C"));
		filters.add(new QFilter("enable", QCP.equals, true));
		// The in flag chooses between keeping centers of the given org duties and excluding them.
		if (in) {
			filters.add(new QFilter("orgduty", QCP.in, orgduty));
		} else {
			filters.add(new QFilter("orgduty", QCP.not_in, orgduty));
		}
		DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
		if (CadEmptyUtils.isEmpty(costCenter)) {
			return null;
		}
		List<Long> centerIds = new ArrayList<>();
		for (DynamicObject center : costCenter) {
			Long id = center.getLong("id");
			if (!centerIds.contains(id)) {
				centerIds.add(id);
			}
		}
		return centerIds;
	}

	public static List<ComboItem> getCostCenterByOrg(String orgId) {
		// A blank org id returns an empty list while a query with no rows returns null, so callers
		// see two different empty results.
		if (orgId == null || StringUtils.isBlank(orgId)) {
			return Collections.emptyList();
		}
		QFilter orgQf = new QFilter("accountorg", QCP.equals, Long.valueOf(orgId));
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		// Only enabled centers of org duty 4 under this account org become options.
		QFilter orgdutyFilter = new QFilter("orgduty", QCP.equals, 4L);
		DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[] { orgQf, enableFilter, orgdutyFilter });
		if (CadEmptyUtils.isEmpty(ccs)) {
			return null;
		}
		List<ComboItem> acctItems = new ArrayList<>();
		ccs.forEach(cc -> {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(cc.getString("name")));
			item.setValue(cc.getString("id"));
			// Duplicate options are skipped through ComboItem equality, keeping the query order.
			if (!acctItems.contains(item)) {
				acctItems.add(item);
			}
		});
		return acctItems;
	}

	/**
	 * 根据传入的单据数据查询相应的成本中心
	 *
	 * @return 单据id和成本中心Id的映射
	 */
	public static Map<Long, Long> getCostCenterBySource(Long orgId, List<DynamicObject> sourceBills, String appNum) {
		Map<Long, Long> resultCenter = new HashMap<>(32);
		List<Long> orgs = Lists.newArrayListWithCapacity(32);
		List<Long> workCenters = Lists.newArrayListWithCapacity(32);
		List<Long> adminOrgs = Lists.newArrayListWithCapacity(32);
		// Each bill contributes its manufacturing org, work center and admin org ids, including
		// zero values, to the three candidate lists.
		if (sourceBills != null && !sourceBills.isEmpty()) {
			for (DynamicObject sourceBill : sourceBills) {
				long manuOrg = sourceBill.getLong("manuorg");
				long workCenter = sourceBill.getLong("workcenter");
				long adminOrg = sourceBill.getLong("adminorg");
				orgs.add(manuOrg);
				workCenters.add(workCenter);
				adminOrgs.add(adminOrg);
			}
		} else {
			return resultCenter;
		}
		if (CadEmptyUtils.isEmpty(orgs) && CadEmptyUtils.isEmpty(workCenters) && CadEmptyUtils.isEmpty(adminOrgs)) {
			return resultCenter;
		}
		// bos_org、mpdm_workcentre、bos_adminorg为成本中心源单或影响到成本的基础数据的类型名字,根据源数据id获取成本中心列表
		Map<Long, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
		// The import date window is taken from system parameters for this org and app, with 0 as
		// the second argument.
		List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(orgId, 0L, appNum);
		// One or-ed filter covers all three source types, each pairing the source ids with its own
		// type, so a single query loads every candidate mapping.
		QFilter qfDataId = new QFilter("entryentity.sourcedata", QCP.in, orgs.toArray());
		qfDataId.and("entryentity.sourcetype", "=", "bos_org");
		if (CollectionUtils.isNotEmpty(workCenters)) {
			QFilter qfWorkCenter = new QFilter("entryentity.sourcedata", QCP.in, workCenters.toArray());
			qfWorkCenter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
			qfDataId.or(qfWorkCenter);
		}
		if (CollectionUtils.isNotEmpty(adminOrgs)) {
			QFilter qfAdminOrg = new QFilter("entryentity.sourcedata", QCP.in, adminOrgs.toArray());
			qfAdminOrg.and("entryentity.sourcetype", "=", "bos_adminorg");
			qfDataId.or(qfAdminOrg);
		}
		// Mappings are limited to enabled cost centers of this account org with org duty 4 and to
		// the import window.
		QFilter orgFilter = new QFilter("costcenter.accountorg", QCP.equals, orgId);
		QFilter enableFilter = new QFilter("costcenter.enable", QCP.equals, true);
		QFilter qfOrgduty = new QFilter("costcenter.orgduty", QCP.equals, 4L);
		QFilter dateFilter = getImportScopeDateFilter(importScopeDate);
		DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
				"costcenter as id,costcenter.accountorg orgid,effectdate,expdate,entryentity.sourcetype,entryentity.sourcedata",
				new QFilter[] { qfDataId, orgFilter, dateFilter, enableFilter, qfOrgduty });
		centerSourceMap.forEach(s -> {
			// Rows are grouped by source data id, so one source may list several cost centers with
			// different validity dates.
			costCenterSourceDataListMap.computeIfAbsent(s.getLong("entryentity.sourcedata"), t -> new ArrayList<DynamicObject>()).add(s);
		});
		if (sourceBills != null && !sourceBills.isEmpty()) {
			for (DynamicObject sourceBill : sourceBills) {
				long manuOrg = sourceBill.getLong("manuorg");
				long workCenter = sourceBill.getLong("workcenter");
				long adminOrg = sourceBill.getLong("adminorg");
				// 业务日期
				Date bizDate = sourceBill.getDate("bookdate");
				// Priority is manufacturing org, then work center, then admin org; once a key is
				// present, the later sources are not tried, even if no listed row covers the bill
				// date, in which case 0 is stored.
				if (costCenterSourceDataListMap.containsKey(manuOrg)) {// 生产组织
					resultCenter.put(sourceBill.getLong("id"), getCostCenterBySrcBillDate(bizDate, costCenterSourceDataListMap.get(manuOrg)));
				} else if (costCenterSourceDataListMap.containsKey(workCenter)) {// 工作中心
					resultCenter.put(sourceBill.getLong("id"), getCostCenterBySrcBillDate(bizDate, costCenterSourceDataListMap.get(workCenter)));
				} else if (costCenterSourceDataListMap.containsKey(adminOrg)) {// 部门
					resultCenter.put(sourceBill.getLong("id"), getCostCenterBySrcBillDate(bizDate, costCenterSourceDataListMap.get(adminOrg)));
				}
			}
		}

		return resultCenter;
	}

	/**
	 * 根据单据日期取生效期内的成本中心
	 *
	 * @param bizDate
	 * @param costCenterSourceList
	 * @return
	 */
	private static Long getCostCenterBySrcBillDate(Date bizDate, List<DynamicObject> costCenterSourceList) {
		// 0 is returned when the list is empty or no row covers the date.
		Long costCenter = 0L;
		if (CadEmptyUtils.isEmpty(costCenterSourceList)) {
			return costCenter;
		}
		if (bizDate == null) {
			// A bill without a bookdate is matched against the current time.
			bizDate = new Date();
		}
		for (DynamicObject costCenterSource : costCenterSourceList) {
			// The window is half-open: a row effective from day 10 and expiring on day 20 covers
			// day 19 but not day 20. The first covering row in list order wins.
			if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime() && costCenterSource.getDate("expdate").getTime() > bizDate.getTime()) {
				costCenter = costCenterSource.getLong("id");
				break;
			}
		}
		return costCenter;
	}

	/**
	 * Null entries are skipped so callers can pass DataSets that were never created.
	 */
	private static void closeDataSets(DataSet... dataSets) {
		for (DataSet dataSet : dataSets) {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	public static List<Long> getCostCenterByCCGroup(Long costCenterGroupId) {
		List<QFilter> filters = new ArrayList<QFilter>(10);
		List<Long> centerIds = new ArrayList<>(10);
		filters.add(new QFilter("id", QCP.equals, costCenterGroupId));
		// Each row is one entry of the group, carrying the cost center of that entry.
		DynamicObjectCollection costCenters = QueryServiceHelper.query("cad_costcentergroup", "id,entryentity.costcenter costcenter",
				filters.toArray(new QFilter[0]));

		// A group with no rows returns null rather than an empty list.
		if (CadEmptyUtils.isEmpty(costCenters)) {
			return null;
		}

		for (DynamicObject center : costCenters) {
			Long costcenterId = center.getLong("costcenter");
			// A cost center listed twice in the group is kept once, in entry order.
			if (!centerIds.contains(costcenterId)) {
				centerIds.add(costcenterId);
			}
		}

		return centerIds;
	}
}
