/*
 * Checks period navigation, the cost accounts an org uses for an app, and calc-key storage against
 * the in-memory host. Rows are seeded with Seed.save and read back through the same service
 * helpers the code under test uses. Each test starts from a reset host and an empty calc-key
 * cache, so rows and cached keys from one test never reach another.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.d;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.dto.Keycol;

/** Jobs of periods, cost accounts of an org and calc keys, computed over the in-memory host. */
class HostDataJobsTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        // The calc-key test depends on lookups missing this cache and reaching cad_keycol, so a
        // key cached by an earlier test would hide what is being checked.
        CalcKeyHelper.accountKeycolLocalCache.clear();
    }

    /**
     * Saves a bd_period that covers the whole calendar month. For example, period(monthly, 2024,
     * 13, 12, true) is numbered "2024-13" and runs 2024-12-01 to 2024-12-31, the same dates as
     * December, so only isadjustperiod tells the two apart.
     */
    private static DynamicObject period(DynamicObject type, int year, int num, int month, boolean adjust) {
        return save("bd_period", "number", year + "-" + num, "periodtype", type, "periodyear", year,
                "periodnumber", num, "begindate", d(year, month, 1),
                "enddate", d(year, month, LocalDate.of(year, month, 1).lengthOfMonth()), "isadjustperiod", adjust);
    }

    @Test
    void periodsStepOverAdjustmentPeriodsWithinTheirType() {
        DynamicObject monthly = save("bd_periodtype", "number", "M");
        DynamicObject other = save("bd_periodtype", "number", "O");
        DynamicObject nov = period(monthly, 2024, 11, 11, false);
        DynamicObject dec = period(monthly, 2024, 12, 12, false);
        // The adjustment period sits between December and January of the same type, and the
        // asserts below expect it to be skipped in both directions.
        period(monthly, 2024, 13, 12, true);
        DynamicObject jan = period(monthly, 2025, 1, 1, false);
        DynamicObject otherDec = period(other, 2024, 12, 12, false);
        period(other, 2025, 1, 1, false);

        assertEquals(dec.getLong("id"), PeriodHelper.getPreviousPeriod(jan.getLong("id")).getLong("id"));
        // Passes the Object pk value instead of a long, so both argument forms of
        // getPreviousPeriod are exercised.
        assertEquals(nov.getLong("id"), PeriodHelper.getPreviousPeriod(dec.getPkValue()).getLong("id"));
        assertEquals(jan.getLong("id"), PeriodHelper.getNextPeriod(dec.getLong("id")).getLong("id"));
        // January 2025 is the last monthly period seeded, so there is no next period and the
        // result is null.
        assertNull(PeriodHelper.getNextPeriod(jan.getLong("id")));
        // The adjustment period also covers the 15th, yet the regular December period of the given
        // type is expected.
        assertEquals(dec.getLong("id"), PeriodHelper.getPeriodByDate(d(2024, 12, 15), null, monthly.getLong("id")).getLong("id"));
        // Both types have a December 2024 period, and only the type id decides which one comes
        // back.
        assertEquals(otherDec.getLong("id"), PeriodHelper.getPeriodByDate(d(2024, 12, 15), null, other.getLong("id")).getLong("id"));
    }

    @Test
    void orgUsesTheEnabledAccountsOfItsStartRecordForTheApp() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject org2 = save("bos_org", "number", "O2");
        DynamicObject a1 = save("cal_bd_costaccount", "number", "A1", "name", "book 1");
        DynamicObject a2 = save("cal_bd_costaccount", "number", "A2", "name", "book 2");
        DynamicObject a3 = save("cal_bd_costaccount", "number", "A3", "name", "book 3");
        // Arguments after the app alternate account and enabled flag, so this org's sca record
        // enables a1 and a3 and disables a2.
        start(org, "sca", a1, true, a2, false, a3, true);
        start(org, "aca", a2, true);
        start(org2, "sca", a2, true);

        // Only the enabled rows of the sca record are expected, in entry order, and a2 from the
        // aca record is not included.
        assertEquals(Arrays.asList(a1.getLong("id"), a3.getLong("id")),
                CostAccountHelper.getOrgUseStdCostAccount(org.getLong("id"), "sca"));
        assertEquals(Arrays.asList(a2.getLong("id")), CostAccountHelper.getOrgUseStdCostAccount(org2.getLong("id"), "sca"));
    }

    /** accountsAndEnabled: account, isenabled, account, isenabled, ... */
    private static void start(DynamicObject org, String app, Object... accountsAndEnabled) {
        // Every call saves a new sca_startstdcost object whatever the app, so the app is
        // distinguished only by appnum.
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        s.set("org", org);
        s.set("appnum", app);
        // Reads pairs, so an odd-length argument list would fail on index i + 1.
        for (int i = 0; i < accountsAndEnabled.length; i += 2) {
            DynamicObject row = s.getDynamicObjectCollection("entryentity").addNew();
            row.set("costaccount", accountsAndEnabled[i]);
            row.set("isenabled", accountsAndEnabled[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {s});
    }

    @Test
    void calcKeyIsStoredOnceAndFoundAgain() {
        Map<String, Object> values = new HashMap<>();
        values.put(CalcKeyHelper.KEY_MATERIAL, 100L);
        values.put(CalcKeyHelper.KEY_LOT, "L1");
        // A project of 0L is included among the key values.
        values.put(CalcKeyHelper.KEY_PROJECT, 0L);

        Keycol created = CalcKeyHelper.getCalcKey(values, Arrays.asList(), true);
        // A non-zero id shows that the call with true stored a cad_keycol row.
        assertNotEquals(0L, created.getId());
        DynamicObject stored = QueryServiceHelper.queryOne("cad_keycol", "id,keycol,material,lot",
                new QFilter[] {new QFilter("id", "=", created.getId())});
        assertEquals(created.getKeycol(), stored.getString("keycol"));
        assertEquals(100L, stored.getLong("material"));

        // Clears the cache so the second lookup must find the row already stored rather than a
        // cached key.
        CalcKeyHelper.accountKeycolLocalCache.clear();
        assertEquals(created.getId(), CalcKeyHelper.getCalcKey(values, Arrays.asList(), true).getId());
        // Exactly one row shows the second call reused the stored key instead of adding another.
        assertEquals(1, QueryServiceHelper.query("cad_keycol", "id", null).size());
    }
}
