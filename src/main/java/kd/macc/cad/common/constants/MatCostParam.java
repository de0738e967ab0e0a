/*
 * Carries the inputs and collected results for matching material cost prices: org and inventory
 * orgs, cost account, key columns, cost type ids and maps, material id sets, and three result maps
 * keyed by string or id. It implements Serializable, and every collection field starts as an empty
 * HashSet, HashMap or ArrayList, so getters return non-null containers until a setter replaces
 * one. queryMatIds, matDimensionIdMap, matPrioPriceMap, priorityList and planCostResult have
 * getters but no setters, so callers fill them in place.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Description: 匹配成本价格参数
 *
 */
public class MatCostParam implements Serializable {

	/**
	 * Primitive boolean defaulting to false, unlike the boxed prioPriceOld and priorityPricing
	 * flags declared at the end.
	 */
	private boolean priority = false;

	private Long org;
	private Set<Long> invOrg = new HashSet<>(16);

	private Long costAccount;

	private boolean mulFactory;

	private String datatype;

	private Set<String> keyCols = new HashSet<>(16);

	private Set<Long> costTypeIds = new HashSet<>(16);
	/**
	 * Maps one Long id to another; the setter replaces the whole map rather than merging into it.
	 */
	private Map<Long, Long> orgCostMap = new HashMap<>(16);
	// bd_costobject orgid
	private Set<Long> simCostTypes = new HashSet<>(16);
	// bd_costobject orgid 关联的成本类型
	private Map<Long, Long> costMap = new HashMap<>(16);
	private Set<Long> materIds = new HashSet<>(16);
	private Set<Long> queryMatIds = new HashSet<>(16);
	// 物料维度
	private Map<Long, Map<Long, DynamicObject>> matDimensionIdMap = new HashMap<>(16);
	// 目标物料标准有优先价
	private Map<Long, Map<Long, Boolean>> matPrioPriceMap = new HashMap<>(16);

	/**
	 * Reads matIds, which is declared further down; Java lets a method body use a field declared
	 * later, so the order has no effect.
	 */
	public Set<Long> getMatIds() {
		return matIds;
	}

	public void setMatIds(Set<Long> matIds) {
		this.matIds = matIds;
	}

	private Set<Long> matIds = new HashSet<>(16);
	/**
	 * Each value is a Long array; this class fixes neither its length nor its contents.
	 */
	private Map<Long, Long[]> matSubElementMap = new HashMap<>(16);

	/**
	 * The initial capacity of 5 only sizes the backing array; the list grows past five entries.
	 */
	private List<String> priorityList = new ArrayList<>(5);

	/**
	 * result, effectiveResult and planCostResult are package-private, so code in this package can
	 * reach them directly as well as through the accessors.
	 */
	Map<String, List<Map<String, Object>>> result = new HashMap<>(16);

	Map<String, List<Map<String, Object>>> effectiveResult = new HashMap<>(16);

	Map<Long, List<Map<String, Object>>> planCostResult = new HashMap<>(16);

	public Map<Long, Long[]> getMatSubElementMap() {
		return matSubElementMap;
	}

	public void setMatSubElementMap(Map<Long, Long[]> matSubElementMap) {
		this.matSubElementMap = matSubElementMap;
	}

	public boolean isPriority() {
		return priority;
	}

	public void setPriority(boolean priority) {
		this.priority = priority;
	}

	public Set<String> getKeyCols() {
		return keyCols;
	}

	public void setKeyCols(Set<String> keyCols) {
		this.keyCols = keyCols;
	}

	public Map<String, List<Map<String, Object>>> getEffectiveResult() {
		return effectiveResult;
	}

	public Set<Long> getSimCostTypes() {
		return simCostTypes;
	}

	public void setSimCostTypes(Set<Long> simCostTypes) {
		this.simCostTypes = simCostTypes;
	}

	public Map<Long, Long> getCostMap() {
		return costMap;
	}

	public void setCostMap(Map<Long, Long> costMap) {
		this.costMap = costMap;
	}

	public Set<Long> getCostTypeIds() {
		return costTypeIds;
	}

	public Map<Long, Long> getOrgCostMap() {
		return orgCostMap;
	}

	public void setCostTypeIds(Set<Long> costTypeIds) {
		this.costTypeIds = costTypeIds;
	}

	public void setOrgCostMap(Map<Long, Long> orgCostMap) {
		this.orgCostMap = orgCostMap;
	}

	public Set<Long> getInvOrg() {
		return invOrg;
	}

	public void setInvOrg(Set<Long> invOrg) {
		this.invOrg = invOrg;
	}

	public void setEffectiveResult(Map<String, List<Map<String, Object>>> effectiveResult) {
		this.effectiveResult = effectiveResult;
	}

	public Set<Long> getQueryMatIds() {
		return queryMatIds;
	}

	public Map<Long, Map<Long, DynamicObject>> getMatDimensionIdMap() {
		return matDimensionIdMap;
	}

	public boolean isMulFactory() {
		return mulFactory;
	}

	public void setMulFactory(boolean mulFactory) {
		this.mulFactory = mulFactory;
	}

	public Set<Long> getMaterIds() {
		return materIds;
	}

	public void setMaterIds(Set<Long> materIds) {
		this.materIds = materIds;
	}

	public Map<String, List<Map<String, Object>>> getResult() {
		return result;
	}

	public void setResult(Map<String, List<Map<String, Object>>> result) {
		this.result = result;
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

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public Map<Long, List<Map<String, Object>>> getPlanCostResult() {
		return planCostResult;
	}

	/**
	 * Returns the boxed field, which starts as Boolean.FALSE, so it is null only if a caller sets
	 * null.
	 */
	public Boolean isPrioPriceOld() {
		return prioPriceOld;
	}

	public void setPrioPriceOld(Boolean prioPriceOld) {
		this.prioPriceOld = prioPriceOld;
	}

	public Map<Long, Map<Long, Boolean>> getMatPrioPriceMap() {
		return matPrioPriceMap;
	}

	public List<String> getPriorityList() {
		return priorityList;
	}

	/**
	 * Declared after their accessors, but field initializers run at construction, so getters see
	 * FALSE before any setter is called.
	 */
	private Boolean prioPriceOld = Boolean.FALSE;
	private Boolean priorityPricing = Boolean.FALSE;

	public Boolean isPriorityPricing() {
		return priorityPricing;
	}

	public void setPriorityPricing(Boolean priorityPricing) {
		this.priorityPricing = priorityPricing;
	}
}
