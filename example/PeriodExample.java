/*
 * Builds one period type and four periods of it through BusinessDataServiceHelper and
 * SaveServiceHelper, then asks PeriodHelper for the neighbours of two of them and prints their
 * names. main saves the type first because every period row refers to it in periodtype. period
 * derives each field from the year and period number and saves the row at once, so all rows exist
 * before any lookup runs. date turns the LocalDate limits into Date values, and print shows "none"
 * when a lookup returns null.
 */
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Seeds a period type and its bd_period rows (two months of 2024, an adjustment period, January 2025)
 * through the host API of the stand-in, then prints the periods PeriodHelper finds next to and before
 * December 2024 and January 2025.
 */
public class PeriodExample {

    public static void main(String[] args) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_periodtype");
        type.set("number", "natural");
        type.set("name", "Natural months");
        SaveServiceHelper.save(new DynamicObject[] {type});

        period(type, 2024, 11, false);
        DynamicObject december = period(type, 2024, 12, false);
        period(type, 2024, 13, true);
        DynamicObject january = period(type, 2025, 1, false);

        // The lookups run only after all four saves. Period 2024-13 sits between December and
        // January in year and number order, so the three lines printed show how PeriodHelper
        // handles it on each side.
        print("after", december, PeriodHelper.getNextPeriod(december.getPkValue()));
        print("before", january, PeriodHelper.getPreviousPeriod(january.getPkValue()));
        print("before", december, PeriodHelper.getPreviousPeriod(december.getPkValue()));
    }

    private static DynamicObject period(DynamicObject type, int year, int number, boolean adjustment) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("bd_period");
        // Adjustment period 13 has no calendar month, so its month is clamped to 12. For example,
        // period(type, 2024, 13, true) begins and ends on 2024-12-31.
        int month = Math.min(number, 12);
        LocalDate begin = LocalDate.of(year, month, adjustment ? 31 : 1);
        // Number and name pad the period number to two digits: 2025 and 1 give "202501" and
        // "2025-01", while 13 stays "13".
        p.set("number", String.format("%d%02d", year, number));
        p.set("name", String.format("%d-%02d", year, number));
        p.set("periodtype", type);
        p.set("periodyear", year);
        p.set("periodnumber", number);
        p.set("isadjustperiod", adjustment);
        p.set("begindate", date(begin));
        // A regular period ends on the last day of its month: 2024-11-01 plus one month minus one
        // day gives 2024-11-30. An adjustment period starts and ends on the same day.
        p.set("enddate", date(adjustment ? begin : begin.plusMonths(1).minusDays(1)));
        SaveServiceHelper.save(new DynamicObject[] {p});
        return p;
    }

    private static Date date(LocalDate d) {
        // Uses midnight in the JVM default zone, so the stored instant depends on where the
        // example runs.
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void print(String where, DynamicObject from, DynamicObject found) {
        System.out.println("Period " + where + " " + from.getString("name") + ": "
                + (found == null ? "none" : found.getString("name")));
    }
}
