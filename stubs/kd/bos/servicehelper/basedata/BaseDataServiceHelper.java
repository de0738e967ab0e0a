/*
 * Stand-in for the host platform's BaseDataServiceHelper, answered from stored rows:
 * - base data a use org sees: rows of the entity whose "createorg" is empty, is the org or is one of
 *   its superiors in the accounting view "10";
 * - control strategy: bd_ctrlstrategy rows (entity, org: empty for every org, ctrlstrategy); null if none;
 * - exchange rates: bd_exrate rows (exratetable, fromcurrency, tocurrency, rate, quotetype: true when
 *   amounts are divided by the rate, effectdate); the latest in effect on the date, else the reverse
 *   pair with quotetype flipped; the same currency gives 1;
 * - accounting systems: bd_accountingsys rows with an entry "entryentity" of (accountorg, bizorg).
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class BaseDataServiceHelper {

    /**
     * The filter is a fixed list of the ids that qualify when this is called, so rows stored later
     * are never matched; the platform's filter is a condition judged when the query runs, and it
     * also weighs the entity's control strategy, which is not read here.
     */
    public static QFilter getBaseDataFilter(String entity, Long useOrgId) {
        List<Long> owners = new ArrayList<>();
        if (useOrgId != null) {
            owners.add(useOrgId);
            owners.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("10", useOrgId));
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.all(entity)) {
            Long createOrg = Values.toLong(row.get("createorg"));
            if (createOrg == null || createOrg == 0L || owners.contains(createOrg)) {
                ids.add(row.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    public static String getBdCtrlStrgy(String entity, String orgId) {
        String forAll = null;
        for (DynamicObject row : Store.all("bd_ctrlstrategy")) {
            if (entity.equalsIgnoreCase(Values.toStr(row.get("entity")))) {
                Long org = Values.toLong(row.get("org"));
                if (org != null && org != 0L && Values.eq(org, orgId)) {
                    return Values.toStr(row.get("ctrlstrategy"));
                }
                if (org == null || org == 0L) {
                    forAll = Values.toStr(row.get("ctrlstrategy"));
                }
            }
        }
        return forAll;
    }

    /** {"exchangeRate": BigDecimal or null, "quoteType": Boolean}. */
    public static Map<String, Object> getExchangeRateMap(Long fromCurrency, Long toCurrency, Long rateTable, Date date) {
        Map<String, Object> result = new HashMap<>();
        result.put("quoteType", Boolean.FALSE);
        if (fromCurrency != null && fromCurrency.equals(toCurrency)) {
            result.put("exchangeRate", BigDecimal.ONE);
            return result;
        }
        DynamicObject rate = latestRate(fromCurrency, toCurrency, rateTable, date);
        boolean reverse = rate == null;
        if (reverse) {
            rate = latestRate(toCurrency, fromCurrency, rateTable, date);
        }
        if (rate != null) {
            boolean quote = Boolean.TRUE.equals(Values.toBool(rate.get("quotetype")));
            result.put("quoteType", reverse != quote);
            result.put("exchangeRate", Values.toBigDecimal(rate.get("rate")));
        }
        return result;
    }

    private static DynamicObject latestRate(Long from, Long to, Long table, Date date) {
        DynamicObject best = null;
        for (DynamicObject row : Store.all("bd_exrate")) {
            Object eff = row.get("effectdate");
            if (Values.eq(row.get("fromcurrency"), from) && Values.eq(row.get("tocurrency"), to)
                    && (table == null || table == 0L || Values.eq(row.get("exratetable"), table))
                    && (date == null || eff == null || Values.compare(eff, date) <= 0)
                    && (best == null || Values.compare(eff, best.get("effectdate")) > 0)) {
                best = row;
            }
        }
        return best;
    }

    public static DynamicObjectCollection getAccountingSysBizOrg(long accSysId, Long[] orgIds) {
        QFilter filter = new QFilter("id", "=", accSysId).and("entryentity.accountorg", "in", orgIds);
        return QueryServiceHelper.query("bd_accountingsys",
                "entryentity.accountorg accountorg,entryentity.bizorg bizorg", filter.toArray());
    }
}
