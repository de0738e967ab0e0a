/*
 * Holds the inputs for one target-cost price match: material and effect ids, copy type, priority
 * and type strings, tracking dimensions (track number, configured code, project, WBS, lot,
 * auxiliary property), a date and a key column. It is a Serializable bean with no default values,
 * so every field, including the Long ids, is null until its setter runs.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;

/**
 * Description: 匹配目标成本价格参数
 *
 */
public class PriorityParam implements Serializable {

	/**
	 * matId and material are both Long ids that are set separately; nothing here keeps them equal.
	 */
	private Long matId;
	private Long effectId;
	private String copyType;

    /**
     * A String here, unlike the boolean priority in MatCostParam.
     */
    private String priority ;

    private String type;
    private Long trackNumber;

    private Long configuredCode;

    private Long project;

    private Long wbs;

    /**
     * The lot is a String, while the other tracking dimensions are Long ids.
     */
    private String lot;

    private Long material;

    private Long auxpty;


    /**
     * java.util.Date is mutable, and getDate returns the stored instance, so a caller that changes
     * it also changes this object.
     */
    private Date date;

    private String keyCol;

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getCopyType() {
        return copyType;
    }

    public void setCopyType(String copyType) {
        this.copyType = copyType;
    }

    public Long getMatId() {
		return matId;
	}

	public void setMatId(Long matId) {
		this.matId = matId;
	}

	public Long getEffectId() {
		return effectId;
	}

	public void setEffectId(Long effectId) {
		this.effectId = effectId;
	}

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getConfiguredCode() {
        return configuredCode;
    }

    public void setConfiguredCode(Long configuredCode) {
        this.configuredCode = configuredCode;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Long trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getKeyCol() {
        return keyCol;
    }

    public void setKeyCol(String keyCol) {
        this.keyCol = keyCol;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getProject() {
        return project;
    }

    public void setProject(Long project) {
        this.project = project;
    }

    public Long getWbs() {
        return wbs;
    }

    public void setWbs(Long wbs) {
        this.wbs = wbs;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }


}
