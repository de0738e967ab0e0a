/*
 * Runs the cost helpers against the in-memory Host and checks their data-set, query and update
 * results. Every test starts from an empty store because setUp resets Host. Tests seed records
 * through Seed.save or SaveServiceHelper, call one helper, and then read back either its return
 * value or the stored rows. The process tests share the line builder and the private seeding
 * methods, which all tie records to the same cost center, org, account and periods held in the
 * constants.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.d;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;

/** Jobs of DataSet operations, expressions and raw SQL over the in-memory host. */
class HostAlgoJobsTest {

    /**
     * Fixed ids that tie the seeded resource-use, calc-result and adjustment records to one cost
     * center, org, account and pair of periods, so the helper's filters match all of them.
     */
    private static final long CC = 11L;
    private static final long ORG = 21L;
    private static final long ACCOUNT = 31L;
    private static final long PERIOD = 42L;
    private static final long PRE_PERIOD = 41L;

    @BeforeEach
    void setUp() {
        // Clears all stored records from earlier tests, so ids and query results start fresh.
        Host.reset();
    }

    /**
     * Saves a process-structure row for a manufacturing order entry. Only the order entry,
     * sequence and operation number vary between calls; the cost center is always CC.
     */
    private static DynamicObject line(long orderEntry, String seq, String oprno) {
        return save("cad_processstructure", "mftorderentryid", orderEntry, "costcenter", CC, "workcenter", 7L,
                "processseq", seq, "oprno", oprno, "processrouteid", 8L, "srcprocessid", 0L, "oproperation", 9L,
                "workstation", 10L, "oprdescription", "op " + oprno);
    }

    @Test
    void nullNumbersOfADataSetBecomeZero() {
        // A long, a decimal and a string column, so one data set shows how each type handles null.
        RowMeta meta = new RowMeta(new Field[] {new Field("id", DataType.LongType),
            new Field("qty", DataType.BigDecimalType), new Field("name", DataType.StringType)});
        DataSetBuilder b = Algo.create("t").createDataSetBuilder(meta);
        // The first row has a null decimal and a null string, and the second row has a null long,
        // so each numeric type is tested once.
        b.append(new Object[] {1L, null, null});
        b.append(new Object[] {null, new BigDecimal("2.5"), "b"});
        // Null numeric cells are expected to become zero while null strings stay null, and the
        // field names must keep their order.
        DataSet ds = CalcKeyHelper.handleNullCol(b.build());

        assertEquals(Arrays.asList("id", "qty", "name"), Arrays.asList(ds.getRowMeta().getFieldNames()));
        Row r1 = ds.next();
        Row r2 = ds.next();
        assertEquals(0, BigDecimal.ZERO.compareTo(r1.getBigDecimal("qty")));
        assertNull(r1.getString("name"));
        assertEquals(Long.valueOf(0L), r2.getLong("id"));
        assertEquals(new BigDecimal("2.5"), r2.getBigDecimal("qty"));
        assertFalse(ds.hasNext());
    }

    @Test
    void processLinesOfCostObjectsComeFromTheirOrderEntries() {
        // co2 points to order entry 600, which has no process rows, so it must be missing from the
        // resulting map.
        DynamicObject co1 = save("cad_costobject", "number", "CO1", "probill", 500L);
        DynamicObject co2 = save("cad_costobject", "number", "CO2", "probill", 600L);
        // The second step is saved before the first, so the expected order proves the lines are
        // sorted by process sequence and not by insertion.
        DynamicObject second = line(500L, "2", "0020");
        DynamicObject first = line(500L, "1", "0010");
        // This row belongs to an order entry that no queried cost object uses, so it must not show
        // up anywhere.
        line(700L, "1", "0010");

        Map<Long, List<ProcessStructInfo>> map = ProcessCostHelper.getProcessInfoMap(Arrays.asList(id(co1), id(co2)));

        assertEquals(Collections.singleton(id(co1)), map.keySet());
        List<ProcessStructInfo> infos = map.get(id(co1));
        assertEquals(Long.valueOf(id(first)), infos.get(0).getProcessentryid());
        assertEquals(Long.valueOf(id(second)), infos.get(1).getProcessentryid());
        assertEquals(Long.valueOf(CC), infos.get(0).getCostcenterId());
        // The stored operation number "0020" is expected back as the integer 20.
        assertEquals(20, infos.get(1).getOprno());
        assertEquals(Collections.singleton(id(co1)), ProcessCostHelper.getPcCostobjectIds(Arrays.asList(id(co1), id(co2))));
    }

    @Test
    void processQuantitiesSumStartsAdjustmentsAndResourceUse() {
        // A product-type "C" cost object whose order entry 500 has two process steps, p1 and p2.
        DynamicObject co = save("cad_costobject", "number", "CO1", "probill", 500L, "producttype", "C");
        long p1 = id(line(500L, "1", "0010"));
        long p2 = id(line(500L, "2", "0020"));
        // Two identical bills with srcBill 1 are saved. The expected p1 figures count them once:
        // planned 10+5=15, qualified 8+4=12, scrapped 1.
        resourceUse(co, 1L, p1, "10", "8", "1");
        resourceUse(co, 1L, p1, "10", "8", "1");
        resourceUse(co, 2L, p1, "5", "4", "0");
        resourceUse(co, 3L, p2, "12", "9", "0");
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");
        result.set("costobject", co);
        result.set("org", ORG);
        result.set("costaccount", ACCOUNT);
        result.set("period", PRE_PERIOD);
        // A previous-period calc result whose process sub-entries carry end, end-adjustment and
        // cumulative quantities into the current period.
        DynamicObject pe = result.getDynamicObjectCollection("processentry").addNew();
        pe.set("pctype", "finalResult");
        pe.set("pcrelacostobject", co);
        // The p1 expectations line up as start 4+1=5 and cumulative 20 carried plus 12 qualified =
        // 32. For p2 they line up as start 2+0=2 and cumulative 7+9=16.
        subLine(pe, p1, "4", "1", "20");
        subLine(pe, p2, "2", "0", "7");
        SaveServiceHelper.save(new DynamicObject[] {result});
        // Approved adjustment bills in the current period: a START adjustment of 3 on p1 and an
        // END adjustment of 2 on p2.
        adjust(co, p1, "START", "3");
        adjust(co, p2, "END", "2");
        ProcessInCalcParam param = new ProcessInCalcParam();
        param.setAppNum("aca");
        param.setOrgId(ORG);
        param.setCostaccountId(ACCOUNT);
        param.setPeriodId(PERIOD);
        param.setPrePeriodId(PRE_PERIOD);
        param.setStartDate(d(2025, 1, 1));
        param.setEndDate(d(2025, 1, 31));
        Set<Long> ids = Collections.singleton(id(co));

        // The same id set is passed as both id arguments, with an empty map and a null last
        // argument. Only the infos for co are read.
        List<ProcessStructInfo> infos = ProcessCostHelper.getProcessInfoMapAddQty(param, ids, ids, new HashMap<>(), null)
                .get(id(co));

        ProcessStructInfo i1 = infos.get(0);
        ProcessStructInfo i2 = infos.get(1);
        // Compares by value, so the scale of each BigDecimal does not matter.
        assertQty("15", i1.getPlanqty());
        assertQty("12", i1.getQualifyqty());
        assertQty("1", i1.getScrapqty());
        assertQty("5", i1.getStartqty());
        assertQty("3", i1.getStartAdjQty());
        assertQty("32", i1.getSumqty());
        // Consistent with start 5 + start adjustment 3 + planned 15 − qualified 12 − scrap 1 = 10.
        assertQty("10", i1.getEndqty());
        assertQty("2", i2.getStartqty());
        assertQty("2", i2.getEndAdjQty());
        assertQty("16", i2.getSumqty());
        // p2's current quantity is the completed 12 from its bill, yet its qualified quantity is
        // expected to be 0.
        assertQty("12", i2.getCurrQty());
        assertQty("0", i2.getQualifyqty());
        // Consistent with start 2 + current 12 − qualified 0 = 14.
        assertQty("14", i2.getEndqty());
    }

    /**
     * Uses compareTo instead of equals, so that "15" and "15.00" count as equal.
     */
    private static void assertQty(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    /**
     * Saves one resource-use bill booked mid-period under ORG and ACCOUNT. Its single entry row
     * links the bill to the cost object.
     */
    private static void resourceUse(DynamicObject co, long srcBill, long processEntry, String complete, String qualify,
            String junk) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_resourceuse");
        bill.set("org", ORG);
        bill.set("costaccount", ACCOUNT);
        bill.set("bookdate", d(2025, 1, 15));
        bill.set("srcbillid", srcBill);
        bill.set("processentryid", processEntry);
        bill.set("completqty", new BigDecimal(complete));
        bill.set("qualifyqty", new BigDecimal(qualify));
        bill.set("junkqty", new BigDecimal(junk));
        bill.getDynamicObjectCollection("entryentity").addNew().set("costobject", co);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * Adds one previous-period sub-entry for process p under CC. The caller saves the parent calc
     * result.
     */
    private static void subLine(DynamicObject processEntry, long p, String endQty, String endAdj, String sumQty) {
        DynamicObject sub = processEntry.getDynamicObjectCollection("processsubentry").addNew();
        sub.set("pcscostcenter", CC);
        sub.set("pcsprocessentryid", p);
        sub.set("pcsendqty", new BigDecimal(endQty));
        sub.set("pcsendadjqty", new BigDecimal(endAdj));
        sub.set("pcssumqty", new BigDecimal(sumQty));
    }

    /**
     * Saves an adjustment bill with status "C" for the current period. The type chooses whether
     * the quantity is a start or an end adjustment.
     */
    private static void adjust(DynamicObject co, long p, String type, String qty) {
        save("aca_wipadjustbill", "costobject", co, "org", ORG, "costaccount", ACCOUNT, "period", PERIOD,
                "billstatus", "C", "pccostcenter", CC, "processentryid", p, "adjusttype", type,
                "adjustqty", new BigDecimal(qty));
    }

    @Test
    void financialCloseIsWrittenByRawUpdate() {
        // Both flags start as false, so only a real write can turn one of them to true.
        DynamicObject co1 = save("cad_costobject", "number", "CO1", "ficlose", false);
        DynamicObject co2 = save("cad_costobject", "number", "CO2", "ficlose", false);

        // Only co1 is passed, so co2 must keep false. This shows the update is limited to the
        // given ids.
        CostObjectFiCloseHelper.updateFiClose(new HashSet<>(Collections.singleton(id(co1))), true);

        assertTrue(QueryServiceHelper.queryOne("cad_costobject", "ficlose",
                new QFilter[] {new QFilter("id", "=", id(co1))}).getBoolean("ficlose"));
        assertFalse(QueryServiceHelper.queryOne("cad_costobject", "ficlose",
                new QFilter[] {new QFilter("id", "=", id(co2))}).getBoolean("ficlose"));
    }

    @Test
    void relatedCostObjectsAreThoseADeclaredReferenceHolds() {
        // Registers that pcs_costbill.costobject refers to cost objects, so the helper can find
        // bills that use the given ids.
        Host.declareRef("pcs_costbill", "costobject", "cad_costobjectf7");
        DynamicObject co1 = save("cad_costobject", "number", "CO1");
        DynamicObject co2 = save("cad_costobject", "number", "CO2");
        DynamicObject co3 = save("cad_costobject", "number", "CO3");
        save("pcs_costbill", "billno", "B1", "costobject", id(co1));
        save("pcs_costbill", "billno", "B2", "costobject", id(co3));

        // co2 has no bill that refers to it, so only co1 and co3 count as related.
        Set<Long> related = CostObjectHelper.getRelatedCostObjectIds(new HashSet<>(Arrays.asList(id(co1), id(co2), id(co3))));

        assertEquals(new HashSet<>(Arrays.asList(id(co1), id(co3))), related);
    }
}
