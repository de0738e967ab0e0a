/*
 * Stand-in for the host platform's OrgRelationParam: what OrgUnitServiceHelper.getBizRelationOrgIds
 * looks for among the stored business relations (bos_org_bizrelation): the relation number (any when
 * empty), the org, the from and to views, the direction ("toorg": the org is the from-org and its
 * to-orgs are wanted; "fromorg": the reverse) and whether the org itself counts when it has the view
 * asked for.
 */
package kd.bos.org.model;

public class OrgRelationParam {

    private String number;
    private Long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType = "toorg";
    private boolean includeSelf;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}
