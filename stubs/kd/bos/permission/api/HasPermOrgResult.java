/* Stand-in for the host platform's HasPermOrgResult: whether every org is permitted, else which ones. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgs;
    private final List<Long> orgIds;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgIds) {
        this.allOrgs = allOrgs;
        this.orgIds = orgIds;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    /** The permitted org ids (every stored org when all orgs are permitted); a new list each time. */
    public List<Long> getHasPermOrgs() {
        return new ArrayList<>(orgIds);
    }
}
