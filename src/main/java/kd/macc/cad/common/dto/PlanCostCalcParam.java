/*
 * Carries the lookups shared across one standard cost calculation. These include id sets for
 * materials, processes, entries and cost types, prices and JSON data per entry, process and
 * routing results, and main, co- and by-product rates. The order entity number selects, through
 * getSubStockNum and getGxEntity, which stock entity and which process entity are read; any value
 * other than pom_mftorder or prop_mftorder falls back to the outsourcing entities. Most
 * collections are created empty here and handed out by getters so callers fill them in place. Some
 * can also be replaced through setters, after which references taken earlier no longer see
 * updates.
 */
package kd.macc.cad.common.dto;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 标准成本计算参数
 */

public class PlanCostCalcParam implements Serializable {

	/**
	 * Null until setEntityNum is called; isOmOrder, getSubStockNum and getGxEntity all branch on
	 * it.
	 */
	private String entityNum; // 订单实体标识
	/**
	 * These three entity names are only read as return values of getSubStockNum.
	 */
	private String pomStock = "pom_mftstock";// pom_mftorder 对应的实体
	private String propStock = "prop_mftstock";// prop_mftorder 对应的实体
	private String omStock = "om_mftstock";// 委外订单
	/**
	 * These package-private collections are reachable directly from classes in
	 * kd.macc.cad.common.dto as well as through the getters.
	 */
	Set<Long> subMaterial = new HashSet<>(20); // 子档
	Set<Long> processIds = new HashSet<>(20); // 工序
	Set<Long> material = new HashSet<>(20); // 主档
	Map<Long, List<DynamicObject>> orderSumMater = new HashMap<>(20); // 订单ID+该订单下的物料
	Set<Long> entryIds = new HashSet<>(20); // 分录
	Set<Long> proceDureEntryIds = new HashSet<>(20); // 工序分录ID
	Set<Long> costTypes = new HashSet<>(20); // 成本类型
	Map<String, List<DynamicObject>> standPriceMap = new HashMap<>(20); // 标准价格
	Map<Long, String> entryLogMap = new HashMap<>(20); // 分录日志map
	Set<Long> logIds = new HashSet<>(20); // 日志ID
	/**
	 * 工序计算数据
	 */
	Map<String, List<ProcessCalcDto>> processMap = new HashMap<>();
	Map<Long, Long> orderGxIdMap = new HashMap<>(20); // 订单对应的工序ID
	Map<String, Long> subMatElementMap = new HashMap<>(16); // 子件id和对应的要素
	Map<Long, Map<Long, BigDecimal>> routerResMap = new HashMap<>(16);// 工艺路线下的资源
	/**
	 * Defaults to 0L rather than null, so getSubElement returns a number even before setSubElement
	 * is called.
	 */
	private Long subElement = 0L;

	/**
	 * There is no setter; the map is filled only through getCostDimensionMap.
	 */
	Map<Long, Map<Long, DynamicObject>> costDimensionMap = new HashMap<>();
	/**
	 * 分录映射
	 */
	Map<Long, Long> entryMap = new HashMap<>();
	/**
	 * 组织ID
	 */
	private Set<Long> orgIds = Sets.newHashSetWithExpectedSize(10);
	/**
	 * 主子档名称映射(标准成本明细用)
	 */
	Map<Long, String> subMaterNameMap = new HashMap<>(16);
	/**
	 * 通用工艺路线关联的物料信息
	 */
	Map<Long, Set<String>> matGroupCommonRouteMatInfoMap = new HashMap<>(16);

	/**
	 * 物料计算参数信息
	 */
	Map<Long, Map<String, Boolean>> stdCalcParamMap = new HashMap<>(16);

	/**
	 * 主产品与副产品的系数
	 */
	private Map<String, Map<String, BigDecimal>> mainAndByProductRateMap = new HashMap<>(16);


	/**
	 * 主产品与联产品的系数
	 */
	private Map<String, Map<String, BigDecimal>> mainAndCoProductRateMap = Maps.newHashMap();

	/**
	 * 主产品信息
	 */
	private Map<String, BigDecimal> mainProductMap = new HashMap<>(16);

	/**
	 * 物料工序信息
	 */
	private Map<String, Set<String>> materialProcessInfoMap = new HashMap<>(16);

	/**
	 * 存放调用存控等其他地方需要的参数,避免参数改变时候到处修改
	 */
	private Map<String, Object> params = new HashMap<>(16);

	// 成本类型对应的价格方案
	private Map<Long, Long> costTypePriceSchemeMap = new HashMap<>(16);

	public Map<Long, Long> getEntryMap() {
		return entryMap;
	}

	public void setEntryMap(Map<Long, Long> entryMap) {
		this.entryMap = entryMap;
	}

	public Map<Long, Map<Long, DynamicObject>> getCostDimensionMap() {
		return costDimensionMap;
	}

	public Long getSubElement() {
		return subElement;
	}

	public void setSubElement(Long subElement) {
		this.subElement = subElement;
	}

	public Map<String, Long> getSubMatElementMap() {
		return subMatElementMap;
	}

	public Map<Long, Long> getOrderGxIdMap() {
		return orderGxIdMap;
	}

	/**
	 * Defaults to true; setAuto(null) would make getAuto return null, since the field is a boxed
	 * Boolean.
	 */
	private Boolean isAuto = true; // 是否自动

	public Boolean getAuto() {
		return isAuto;
	}

	public void setAuto(Boolean auto) {
		isAuto = auto;
	}

	public Map<String, List<ProcessCalcDto>> getProcessMap() {
		return processMap;
	}

	Map<Long, JSONObject> manuEntryIdJsonObjectMap = new HashMap<>(20); // 分录ID对应的JSON数据

	public Set<Long> getLogIds() {
		return logIds;
	}

	public Map<Long, String> getEntryLogMap() {
		return entryLogMap;
	}

	Map<String, DynamicObject> omPriceMap = new HashMap<>(20); // 委外订单用的价格

	public Map<String, DynamicObject> getOmPriceMap() {
		return omPriceMap;
	}

	/**
	 * True only for the exact string "om_mftorder"; a null or other entity number gives false.
	 */
	public boolean isOmOrder() {
		if ("om_mftorder".equals(entityNum)) {
			return true;
		}
		return false;
	}

	public Set<Long> getCostTypes() {
		return costTypes;
	}

	public Map<String, List<DynamicObject>> getStandPriceMap() {
		return standPriceMap;
	}

	public Set<Long> getEntryIds() {
		return entryIds;
	}

	public Set<Long> getProceDureEntryIds() {
		return proceDureEntryIds;
	}

	public Map<Long, List<DynamicObject>> getOrderSumMater() {
		return orderSumMater;
	}

	/**
	 * Example: "pom_mftorder" gives "pom_mftstock" and "prop_mftorder" gives "prop_mftstock".
	 * Null, "om_mftorder" or any other value gives "om_mftstock", so a false isOmOrder does not
	 * rule out the outsourcing stock entity.
	 */
	public String getSubStockNum() {
		if ("pom_mftorder".equals(entityNum)) {
			return pomStock;
		} else if ("prop_mftorder".equals(entityNum)) {
			return propStock;
		} else {
			return omStock;
		}
	}

	/**
	 * Same fallback pattern as getSubStockNum: "pom_mftorder" gives "sfc_manftech",
	 * "prop_mftorder" gives "prop_manftech", and anything else, including null, gives
	 * "om_mfttechnics".
	 */
	public String getGxEntity() {
		if ("pom_mftorder".equals(entityNum)) {
			return "sfc_manftech";
		} else if ("prop_mftorder".equals(entityNum)) {
			return "prop_manftech";
		} else {
			return "om_mfttechnics";
		}
	}

	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public Set<Long> getSubMaterial() {
		return subMaterial;
	}

	public Set<Long> getProcessIds() {
		return processIds;
	}

	public Set<Long> getMaterial() {
		return material;
	}

	public Map<Long, Map<Long, BigDecimal>> getRouterResMap() {
		return routerResMap;
	}

	/**
	 * Replaces the map outright; a map obtained earlier from getRouterResMap is no longer the one
	 * this object holds.
	 */
	public void setRouterResMap(Map<Long, Map<Long, BigDecimal>> routerResMap) {
		this.routerResMap = routerResMap;
	}

	public void setProcessMap(Map<String, List<ProcessCalcDto>> processMap) {
		this.processMap = processMap;
	}

	public Set<Long> getOrgIds() {
		return orgIds;
	}

	/**
	 * Replaces the default empty set; passing null makes getOrgIds return null.
	 */
	public void setOrgIds(Set<Long> orgIds) {
		this.orgIds = orgIds;
	}

	public Map<Long, String> getSubMaterNameMap() {
		return subMaterNameMap;
	}

	public void setSubMaterNameMap(Map<Long, String> subMaterNameMap) {
		this.subMaterNameMap = subMaterNameMap;
	}

	public Map<Long, Set<String>> getMatGroupCommonRouteMatInfoMap() {
		return matGroupCommonRouteMatInfoMap;
	}

	public void setMatGroupCommonRouteMatInfoMap(Map<Long, Set<String>> matGroupCommonRouteMatInfoMap) {
		this.matGroupCommonRouteMatInfoMap = matGroupCommonRouteMatInfoMap;
	}

	public Map<Long, Map<String, Boolean>> getStdCalcParamMap() {
		return stdCalcParamMap;
	}

	public void setStdCalcParamMap(Map<Long, Map<String, Boolean>> stdCalcParamMap) {
		this.stdCalcParamMap = stdCalcParamMap;
	}

	public Map<String, Map<String, BigDecimal>> getMainAndByProductRateMap() {
		return mainAndByProductRateMap;
	}

	public void setMainAndByProductRateMap(Map<String, Map<String, BigDecimal>> mainAndByProductRateMap) {
		this.mainAndByProductRateMap = mainAndByProductRateMap;
	}

	public Map<String, Map<String, BigDecimal>> getMainAndCoProductRateMap() {
		return mainAndCoProductRateMap;
	}

	public void setMainAndCoProductRateMap(Map<String, Map<String, BigDecimal>> mainAndCoProductRateMap) {
		this.mainAndCoProductRateMap = mainAndCoProductRateMap;
	}

	public Map<String, Set<String>> getMaterialProcessInfoMap() {
		return materialProcessInfoMap;
	}

	public void setMaterialProcessInfoMap(Map<String, Set<String>> materialProcessInfoMap) {
		this.materialProcessInfoMap = materialProcessInfoMap;
	}

	public Map<String, BigDecimal> getMainProductMap() {
		return mainProductMap;
	}

	public void setMainProductMap(Map<String, BigDecimal> mainProductMap) {
		this.mainProductMap = mainProductMap;
	}

	/**
	 * Has no setter; callers add entries under free-form string keys to the map returned here.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * Has no setter; the map keyed by entry id is filled in place through this getter.
	 */
	public Map<Long,JSONObject> getManuEntryIdJsonObjectMap(){
		return manuEntryIdJsonObjectMap;
	}

	/**
	 * Maps a cost type id to a price scheme id; it can be read in place or replaced via the setter
	 * below.
	 */
	public Map<Long, Long> getCostTypePriceSchemeMap() {
		return costTypePriceSchemeMap;
	}

	public void setCostTypePriceSchemeMap(Map<Long, Long> costTypePriceSchemeMap) {
		this.costTypePriceSchemeMap = costTypePriceSchemeMap;
	}

}
