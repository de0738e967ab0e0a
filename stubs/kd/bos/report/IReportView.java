/* Stand-in for the host platform's IReportView: a report page with its page cache of texts. */
package kd.bos.report;

import java.util.HashMap;
import java.util.Map;

public class IReportView {

    private final Map<String, String> pageCache = new HashMap<>();

    public Map<String, String> getPageCache() {
        return pageCache;
    }
}
