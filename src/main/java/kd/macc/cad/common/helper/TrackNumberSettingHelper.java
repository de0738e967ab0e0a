/*
 * Reads cad_tracknumber_setting to answer three questions for cost accounting orgs. Is a setting
 * already present for an org and cost account? Which biztype ids belong to enabled settings with a
 * tracked business entry? What is the level-ordered list of track rules for each org? Each query
 * method builds a QFilter and reads the matching rows. The two DataSet methods close their result
 * sets in finally blocks.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class TrackNumberSettingHelper {
	
	/**
	 * 获取核算组织下是否有其他追踪号设置的核算账簿
	 * @param orgId  核算组织id
	 * @param costAccountId  核算账簿id
	 * @param id  设置单id
	 * @return 是否存在
	 */
	public static boolean isHasTrackNumberSetting(Long orgId, Long costAccountId, Long id) {
		QFilter qFilter = new QFilter("org", "=", orgId);
		qFilter.and(new QFilter("costaccount", "=", costAccountId));
		// Pass 0 or less for a record not yet saved, so that no row is excluded from the check.
		if(id > 0)
			qFilter.and(new QFilter("id", "!=", id));
		return QueryServiceHelper.exists("cad_tracknumber_setting", qFilter.toArray());
	}

	/**
	 * 获取已经启用追踪号的核算账簿
	 *
	 * @param orgIds 核算组织ID
	 * @return Map [org -> [biztype]] 核算组织 -> 业务类型
	 */
	public static Map<Long, Map<String, Set<Long>>> getIsTrackNumberSettingInfo(Set<Long> orgIds){
		Map<Long, Map<String, Set<Long>>> resultMap = Maps.newHashMap();

		QFilter filter = new QFilter("enable", "=", "1");
		filter.and(new QFilter("bizsettingentry.istrack", "=", true));

		// When CadEmptyUtils reports orgIds as empty, no org filter is added and every org is
		// read.
		if(!CadEmptyUtils.isEmpty(orgIds)){
			filter.and(new QFilter("org", "in", orgIds));
		}
		String selectFields = "org,bizsettingentry.istrack istrack,bizsettingentry.biztype.fbasedataid.id biztype";
		DataSet ccSetting = QueryServiceHelper.queryDataSet("getIsTrackNumberSettingInfo",
				"cad_tracknumber_setting", selectFields,
				new QFilter[]{filter}, null);

		if(ccSetting == null){
			return resultMap;
		}

		try {
			while(ccSetting.hasNext()){
				Row row = ccSetting.next();
				Long org = row.getLong("org");
				// Groups rows by org. The first row creates the inner map with a single "biztype"
				// key, and later rows add to that set, so duplicate biztypes collapse.
				if(resultMap.containsKey(org)){
					Long biztype = row.getLong("biztype");
					// A biztype of 0, or null for an entry without one, is never stored, so an org whose
					// rows all lack one maps to an empty set.
					if(!CadEmptyUtils.isEmpty(biztype)){
						resultMap.get(org).get("biztype").add(biztype);
						continue;
					}
				} else {
					Map<String, Set<Long>> entryMap = Maps.newHashMap();
					Long biztype = row.getLong("biztype");
					Set<Long> biztypeSet = Sets.newHashSet();
					if(!CadEmptyUtils.isEmpty(biztype)){
						biztypeSet.add(biztype);
					}
					entryMap.put("biztype", biztypeSet);
					resultMap.put(org, entryMap);
				}
			}
		} finally {
			ccSetting.close();
		}
		return resultMap;
	}

	/**
	 * 获取已经启用追踪号的核算账簿
	 *
	 * @param orgIds 核算组织ID
	 * @return Map [org -> list[String]] 核算组织-> 追踪规则
	 */
	public static Map<Long, List<String>> getTrackNumberSettingInfo(Set<Long> orgIds){
		Map<Long, List<String>> resultMap = Maps.newHashMap();
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and(new QFilter("bizsettingentry.istrack", "=", true));
		// As in getIsTrackNumberSettingInfo, an empty orgIds means all orgs.
		if(!CadEmptyUtils.isEmpty(orgIds)){
			filter.and(new QFilter("org", "in", orgIds));
		}
		String selectFields = "org,entryentity.level level,entryentity.trackrule trackrule";
		DataSet ccSetting = QueryServiceHelper.queryDataSet("getTrackNumberSettingInfo",
				"cad_tracknumber_setting", selectFields,
				new QFilter[]{filter}, null);

		if(ccSetting == null){
			return resultMap;
		}

		DataSet sourceSet = ccSetting;
		try {
			// Ordering by org and then level makes each org's list follow ascending level. orderBy
			// returns a new DataSet, so the unordered source is kept in sourceSet to be closed as
			// well.
			ccSetting = ccSetting.orderBy(new String[]{"org", "level"});

			while(ccSetting.hasNext()){
				Row row = ccSetting.next();
				Long org = row.getLong("org");
				if(resultMap.containsKey(org)){
					String trackRule = row.getString("trackrule");
					// A null trackrule is added as is; values are neither filtered nor
					// deduplicated.
					resultMap.get(org).add(trackRule);
					continue;
				} else {
					List<String> tempList = Lists.newArrayList();
					String trackRule = row.getString("trackrule");
					tempList.add(trackRule);
					resultMap.put(org, tempList);
				}
			}
		} finally {
			ccSetting.close();
			if(ccSetting != sourceSet){
				sourceSet.close();
			}
		}
		return resultMap;
	}
}
