/*
 * Looks up default cost sub-elements per org and per type from cad_subelementdef, and lists the
 * enabled, synced sub-elements an org may use. Settings for the org itself win over shared
 * settings stored with useorg 0. When no setting is found, getDefSubElementId falls back to fixed
 * ids for types "001" to "005". getDefSubEleAndEleId adds the element linked in cad_elementdetail
 * and returns the pair in the {elementId, subElementId} order that SubElementAndMatHelper uses.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class SubElementHelper {
	
	private static final Log logger = LogFactory.getLog(SubElementHelper.class);

	public static final String CAD_SUBELEMENTDEF = "cad_subelementdef";

	// 成本类型中的组织获取
	public static Long getDefSubElementIdByCosttype(Long costtypeId, String type) {
		// Only the first org returned for the cost type is used, and a cost type without orgs
		// yields 0.
		List<Long> ids = CostTypeHelper.getOrgByCostType(costtypeId);
		if (CadEmptyUtils.isEmpty(ids))
			return 0L;
		return getDefSubElementId(ids.get(0), type);
	}

	public static Long[] getDefSubEleAndEleIdByCosttype(Long costtypeId, String type) {
		List<Long> ids = CostTypeHelper.getOrgByCostType(costtypeId);
		if (CadEmptyUtils.isEmpty(ids))
			return new Long[] { 0L, 0L };
		return getDefSubEleAndEleId(ids.get(0), type);
	}

	/**
	 * 获取 根据类型及机构的默认成本子要素
	 * 
	 * @param orgId
	 * @param type
	 *            "001","002","003"...
	 * @return
	 */
	public static Long getDefSubElementId(Long orgId, String type) {
		return getDefSubElementId(orgId, type, true);
	}

	public static Long getDefSubElementId(Long orgId, String type, boolean defNullThrowError) {
		// Rows for the org and shared rows (useorg 0) are read together, newest first.
		QFilter filter = new QFilter("useorg", "in", new Long[] { orgId, 0L });
		filter.and("type", "=", type);
		DynamicObjectCollection defCols = QueryServiceHelper.query(CAD_SUBELEMENTDEF,
				"id,useorg,subelement,modifydate", filter.toArray(), "modifydate desc");
		long subElementId = 0;
		long useorg;
		if (defCols != null && !defCols.isEmpty()) {
			for (DynamicObject defCol : defCols) {
				useorg = defCol.getLong("useorg");
				subElementId = defCol.getLong("subelement");
				// The loop stops at the newest org row. Without any org row, every row is visited,
				// so the oldest shared row is the one left in subElementId.
				if (!CadEmptyUtils.isEmpty(useorg)) {
					// 机构的配置优先
					break;
				}
			}
		}
		if (CadEmptyUtils.isEmpty(subElementId)) {
			// 没找到则取固定的默认值
			if ("001".equals(type)) {
				subElementId = 773175233367685120L;
			} else if ("002".equals(type)) {
				subElementId = 773175492709890048L;
			} else if ("003".equals(type)) {
				subElementId = 773177997665679360L;
			} else if ("004".equals(type)) {
				subElementId = 773176352911296512L;
			} else if ("005".equals(type)) {
				subElementId = 773176488857077760L;
			}
		}

		// Types other than "001" to "005" that have no setting stay 0 here and throw only when
		// defNullThrowError is true.
		if (CadEmptyUtils.isEmpty(subElementId) && defNullThrowError) {
			logger.error("Get Default Subelement Error!orgid-{},type-{}", orgId, type);
			throw new KDBizException("Get Default Subelement Error!");
		}
		return subElementId;
	}
	
	/**
	 * 成本子要素类型顺序
	 */
	private final static String[] elementTypes = new String[] { "001", "002", "003", "004", "005" };


	public static Long[] getDefSubEleAndEleId(Long orgId, String type) {
		// This call uses defNullThrowError true, so a missing default throws before the element
		// lookup.
		long subElementId = getDefSubElementId(orgId, type);
		long elementId = 0;
		QFilter subQf = new QFilter("subelement", "=", subElementId);
		DynamicObjectCollection subEleRels = QueryServiceHelper.query("cad_elementdetail",
				"element, subelement", new QFilter[] { subQf });

		if (!CadEmptyUtils.isEmpty(subEleRels)) {
			// The first linked element is taken, and none leaves 0 in slot 0.
			elementId = subEleRels.get(0).getLong("element");
		}
		return new Long[] { elementId, subElementId };
	}

	
	public static Set<Long> getDefSubElementIds(Long orgId) {
		Set<Long> subElementIds = Sets.newHashSetWithExpectedSize(10);
		QFilter filter = new QFilter("useorg", "in", new Long[] { orgId, 0L });
		DynamicObjectCollection ds = QueryServiceHelper.query(CAD_SUBELEMENTDEF,
				"id,useorg,type,subelement,modifier,modifydate", filter.toArray(), "modifydate desc");
		// key为类型，未指定机构的配置key为类型+#
		Map<String, Long> map = new HashMap<>();
		for (DynamicObject row : ds) {
			Long useorg = row.getLong("useorg");
			Long subelement = row.getLong("subelement");
			if (CadEmptyUtils.isEmpty(useorg)) {
				// Shared rows use the key type + "#" so they cannot hide org rows. Rows arrive
				// newest first, so putIfAbsent keeps the newest row for each key.
				map.putIfAbsent(row.getString("type") + "#", subelement);
			} else {
				map.putIfAbsent(row.getString("type"), subelement);
			}
		}
		// Only types in elementTypes are returned, and for each the org setting wins over the
		// shared one. The set drops duplicate ids.
		for (String type : elementTypes) {
			if (map.containsKey(type)) {
				subElementIds.add(map.get(type));
			} else if (map.containsKey(type + "#")) {
				subElementIds.add(map.get(type + "#"));
			}
		}
		return subElementIds;
	}

	
	/**
	 * 获取组织下的所有成本子要素
	 * @param orgId
	 * @param type 成本子要素类型，为null时不过滤
	 * @return 成本子要素ID集合
	 */
	public static Set<Long> getSubelementIdsByOrgId(Long orgId, String type) {
		Set<Long> subElementIds = Sets.newHashSetWithExpectedSize(10);
		// The base-data filter gives the sub-elements visible to the org. Enabled and synced flags
		// narrow them further.
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("cad_subelement", orgId);
		filter.and(new QFilter("enable", "=", "1"));
		if (type != null) {
			filter.and(new QFilter("type", "=", type));
		}
		// 只查同步的成本子要素
		filter.and(new QFilter("syncflag", "=", true));
		DynamicObjectCollection costSubElements = QueryServiceHelper.query("cad_subelement", "id", filter.toArray());
		if (costSubElements != null) {
			for (DynamicObject costSubElement : costSubElements) {
				if (costSubElement != null) {
					subElementIds.add(costSubElement.getLong("id"));
				}
			}
		}
		return subElementIds;
	}

	/**
	 * 获取组织下的所有成本子要素
	 * @param orgId
	 * @param type 成本子要素类型，为null时不过滤
	 * @return key:成本子要素ID，value:成本子要素名称
	 */
	public static Map<Long, String> getSubelementIdsByOrgIdToMap(Long orgId, String type) {
		Map<Long, String> subElement = Maps.newHashMapWithExpectedSize(16);
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("cad_subelement", orgId);
		filter.and(new QFilter("enable", "=", "1"));
		if (type != null) {
			filter.and(new QFilter("type", "=", type));
		}
		// 只查同步的成本子要素
		filter.and(new QFilter("syncflag", "=", true));
		DynamicObjectCollection costSubElements = QueryServiceHelper.query("cad_subelement", "id,name", filter.toArray());
		if (costSubElements != null) {
			for (DynamicObject costSubElement : costSubElements) {
				if (costSubElement != null) {
					subElement.put(costSubElement.getLong("id"), costSubElement.getString("name"));
				}
			}
		}
		return subElement;
	}
}
