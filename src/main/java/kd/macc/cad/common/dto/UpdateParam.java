/*
 * Carries the settings of one update run as a serializable holder of values: a request context,
 * source and target cost type ids, several mode flags, an effect time, and sets or lists of ids
 * that narrow which records take part. Each field is written and read only through its own setter
 * and getter, with no checks. No field has a default except stdUpdateByRoute, which starts as
 * FALSE.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;

public class UpdateParam implements Serializable {

	/**
	 * Fixed version id, so a serialized instance still reads back after recompiling as long as the
	 * fields stay compatible; change it only when the serialized form is meant to break.
	 */
	private static final long serialVersionUID = 4386318401410096495L;
	/**
	 * Serializing this object also serializes rc, so whatever context is stored here has to be
	 * serializable itself or writing the object fails.
	 */
	private RequestContext rc;
	private Long srcCostTypeId;
	private Long tarCostTypeId;
	/**
	 * This and the other Boolean wrappers stay null until set, so a caller that unboxes one to
	 * boolean without checking gets a NullPointerException.
	 */
	private Boolean isAllUpdate;
	private Set<Long> keyColIds;
	private Long effectTime;
	private String opMode;
	private Set<Long> checkItemIds;
	private Long taskId;
	private String pageId;
	private List<Long> updateBillIds;
	private Boolean quickUpdateFlag;
	private Boolean isPurMat;
	private Boolean isTrackUpdate;
	private Boolean isConfigUpdate;
	private Set<Long> purOutIds;
	private Set<Long> resourceRateIds;
	private Set<Long> resourceOutIds;
	private List<Long> sourceBillIds;
	/**
	 * A freshly built instance reports FALSE here rather than null.
	 */
	private Boolean stdUpdateByRoute = Boolean.FALSE;

	public void setRc(RequestContext rc) {
		this.rc = rc;
	}

	public RequestContext getRc() {
		return rc;
	}

	public void setSrcCostTypeId(Long srcCostTypeId) {
		this.srcCostTypeId = srcCostTypeId;
	}

	public Long getSrcCostTypeId() {
		return this.srcCostTypeId;
	}

	public void setTarCostTypeId(Long tarCostTypeId) {
		this.tarCostTypeId = tarCostTypeId;
	}

	public Long getTarCostTypeId() {
		return this.tarCostTypeId;
	}

	public void setIsAllUpdate(Boolean isAllUpdate) {
		this.isAllUpdate = isAllUpdate;
	}

	public Boolean getIsAllUpdate() {
		return this.isAllUpdate;
	}

	/**
	 * Stores the caller's set itself, not a copy, so later changes the caller makes to it are seen
	 * through this object; the other collection setters work the same way.
	 */
	public void setKeyColIds(Set<Long> keyColIds) {
		this.keyColIds = keyColIds;
	}

	public Set<Long> getKeyColIds() {
		return this.keyColIds;
	}

	public void setEffectTime(Long effectTime) {
		this.effectTime = effectTime;
	}

	public Long getEffectTime() {
		return this.effectTime;
	}

	public void setOpMode(String opMode) {
		this.opMode = opMode;
	}

	public String getOpMode() {
		return this.opMode;
	}

	public void setCheckItemIds(Set<Long> checkItemIds) {
		this.checkItemIds = checkItemIds;
	}

	public Set<Long> getCheckItemIds() {
		return this.checkItemIds;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setUpdatBillIds(List<Long> updateBillIds) {
		this.updateBillIds = updateBillIds;
	}

	public List<Long> getUpdateBillIds() {
		return this.updateBillIds;
	}

	public void setQuickUpdateFlag(Boolean quickUpdateFlag){
		this.quickUpdateFlag = quickUpdateFlag;
	}
	public Boolean getQuickUpdateFlag(){
		return this.quickUpdateFlag;
	}


	public void setIsPurMat(Boolean isPurMat) {
		this.isPurMat = isPurMat;
	}
	public Boolean getIsPurMat() {
		return this.isPurMat;
	}

	public void setIsTrackUpdate(Boolean isTrackUpdate) {
		this.isTrackUpdate = isTrackUpdate;
	}
	public Boolean getIsTrackUpdate() {
		return this.isTrackUpdate;
	}

	public void setIsConfigUpdate(Boolean isConfigUpdate) {
		this.isConfigUpdate = isConfigUpdate;
	}
	public Boolean getIsConfigUpdate() {
		return this.isConfigUpdate;
	}


	public void setPurOutIds(Set<Long> purOutIds) {
		this.purOutIds = purOutIds;
	}
	public Set<Long> getPurOutIds(){
		return this.purOutIds;
	}

	public void setResourceRateIds(Set<Long> resourceRateIds) {
		this.resourceRateIds = resourceRateIds;
	}
	public Set<Long> getResourceRateIds() {
		return resourceRateIds;
	}

	public void setResourceOutIds(Set<Long> resourceOutIds) {
		this.resourceOutIds = resourceOutIds;
	}
	public Set<Long> getResourceOutIds() {
		return resourceOutIds;
	}

	public void setSourceBillIds(List<Long> sourceBillIds) {
		this.sourceBillIds = sourceBillIds;
	}
	public List<Long> getSourceBillIds() {
		return sourceBillIds;
	}

	public Boolean isStdUpdateByRoute() {
		return stdUpdateByRoute;
	}

	public void setStdUpdateByRoute(Boolean stdUpdateByRoute) {
		this.stdUpdateByRoute = stdUpdateByRoute;
	}

}
