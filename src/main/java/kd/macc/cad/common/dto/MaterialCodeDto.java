/*
 * Holds the dimensions that identify a material (material, version, auxiliary property, configured
 * code, track number, project, lot, wbs) and joins them into one string key. The key is cached
 * after it is built. Each setter clears the cache, so the next getMaterialKey rebuilds it from
 * current values.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * <p>MaterialCodeDto: 材料编码dto</p>
 */
public class MaterialCodeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long material = 0L;

    private long matversion = 0L;
    private long auxpty = 0L;
    private long configuredcode = 0L;
    private long tracknumber = 0L;
    private long project = 0L;
    private String lot = "";
    private long wbs = 0L;
    private String materialKey;

    public String getMaterialKey() {
        if (materialKey == null) {
            materialKey = String.format("%s@%s@%s@%s@%s@%s@%s@%s", material, matversion, auxpty, configuredcode,
                    tracknumber, project, lot, wbs);
        }
        return materialKey;
    }

    public long getMaterial() {
        return material;
    }

    public void setMaterial(long material) {
        // The cache is cleared before the value is assigned, so a stale key cannot outlive the
        // change.
        this.materialKey = null;
        this.material = material;
    }

    public long getMatversion() {
        return matversion;
    }

    public void setMatversion(long matversion) {
        this.materialKey = null;
        this.matversion = matversion;
    }

    public long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(long auxpty) {
        this.materialKey = null;
        this.auxpty = auxpty;
    }

    public long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(long configuredcode) {
        this.materialKey = null;
        this.configuredcode = configuredcode;
    }

    public long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(long tracknumber) {
        this.materialKey = null;
        this.tracknumber = tracknumber;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.materialKey = null;
        this.project = project;
    }

    public String getLot() {
        return lot;
    }

    /**
     * A null lot is written into the key as the text "null".
     */
    public void setLot(String lot) {
        this.materialKey = null;
        this.lot = lot;
    }

    public long getWbs() {
        return wbs;
    }

    public void setWbs(long wbs) {
        this.materialKey = null;
        this.wbs = wbs;
    }

    @Override
    public String toString() {
        // materialKey shows as null here until getMaterialKey has been called after the last
        // setter.
        return "MaterialCodeDto [material=" + material + ", matversion=" + matversion + ", auxpty=" + auxpty
                + ", configuredcode=" + configuredcode + ", tracknumber=" + tracknumber + ", project=" + project
                + ", lot=" + lot + ", wbs=" + wbs + ", materialKey=" + materialKey + "]";
    }

}
