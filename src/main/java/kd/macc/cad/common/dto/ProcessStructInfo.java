/*
 * Holds one process (operation) row of a process structure. It carries identifying ids, sequence
 * and operation numbers, related process and route ids, and a set of quantities, plus
 * per-cost-object accumulators. Most BigDecimal setters ignore null and keep the current value:
 * ZERO by default, except startqty, which starts null. setEndAdjQty and setStartAdjQty instead
 * reset to ZERO on null. The String overloads of setProcessseq and setOprno parse the text and
 * fall back to 0 with a logged error. addCostobjectQualifyQty and addCostobjectStockQty build up a
 * two-slot array per cost object in costobjectQty.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工序结构数据
 */
public class ProcessStructInfo implements Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * Used only by the String overloads of setProcessseq and setOprno to log parse failures.
     */
    private static final Log logger = LogFactory.getLog(ProcessStructInfo.class);
    /**
     * 成本对象id
     */
    private long costobjectId;

    /**
     * Boxed ids such as costcenterId and workCenterId stay null until set, unlike the primitive
     * costobjectId, which reads 0.
     */
    private Long costcenterId;

    private Long workCenterId;
    //订单分录id
    private Long mftorderentryid;
    //工序id
    private Long processentryid;
    //工艺路线
    private Long processrouteid;

    /**
     * 0 means either never set or a string that failed to parse in setProcessseq(String); the two
     * cases cannot be told apart here.
     */
    private int processseq;

    private int oprno;
    /**
     * 源工序id
     */
    private Long srcprocessid = 0L;

    private Long oproperationId = null;

    private Long workstationId = null;


    private String oprdescription;

    /**
     * Stays null until set, so the getter can return null rather than an empty set. The same holds
     * for relaProcessRouteIds and scrapList.
     */
    private Set<Long> relaProcessIds = null;

    private Set<Long> relaProcessRouteIds = null;

    /**
     * 成本对象id -> [合格品数量, 库存数量]
     */
    Map<Long, BigDecimal[]> costobjectQty = new HashMap<>(10);

    private List<Long> scrapList = null;

    /**
     * Starts null, unlike the other quantities. Because setStartqty ignores null, it cannot be
     * cleared back to null once set.
     */
    private BigDecimal startqty = null;
    /**
     * 第一道工序调整量
     */
    private BigDecimal startAdjQty = BigDecimal.ZERO;
    /**
     * 资源录入量
     */
    private BigDecimal currQty = BigDecimal.ZERO;
    //合格品数量
    private BigDecimal qualifyqty = BigDecimal.ZERO;
    //计划废品量（工序-料件）
    private BigDecimal planqty = BigDecimal.ZERO;
    //实际废品量（工序-料件）
    private BigDecimal scrapqty = BigDecimal.ZERO;
    //实际报工量
    private BigDecimal factQty = BigDecimal.ZERO;

    /**
     * Starts at ZERO, and setEndqty ignores null, so a null input keeps the previous value.
     */
    private BigDecimal endqty = BigDecimal.ZERO;
    //生产订单本期完工调整量
    private BigDecimal endAdjQty = BigDecimal.ZERO;
    //分录汇总
    private BigDecimal sumqty = BigDecimal.ZERO;
    /**
     * 是否是任务调度结转下期
     */
    private boolean carryNextForword = false;

    public long getCostobjectId() {
        return costobjectId;
    }

    public void setCostobjectId(long costobjectId) {
        this.costobjectId = costobjectId;
    }

    public Long getCostcenterId() {
        return costcenterId;
    }

    public void setCostcenterId(Long costcenterId) {
        this.costcenterId = costcenterId;
    }

    public Long getWorkCenterId() {
        return workCenterId;
    }

    public void setWorkCenterId(Long workCenterId) {
        this.workCenterId = workCenterId;
    }

    public Long getMftorderentryid() {
        return mftorderentryid;
    }

    public void setMftorderentryid(Long mftorderentryid) {
        this.mftorderentryid = mftorderentryid;
    }

    public Long getProcessentryid() {
        return processentryid;
    }

    public void setProcessentryid(Long processentryid) {
        this.processentryid = processentryid;
    }

    public Long getProcessrouteid() {
        return processrouteid;
    }

    public void setProcessrouteid(Long processrouteid) {
        this.processrouteid = processrouteid;
    }

    public int getProcessseq() {
        return processseq;
    }

    public void setProcessseq(int processseq) {
        this.processseq = processseq;
    }

    /**
     * Integer.parseInt does not trim, so "20" gives 20 while " 20", "2.0" or null throw and leave
     * 0. processentryid is logged with the failure, so setting it first makes the log line useful.
     */
    public void setProcessseq(String processseq) {
        int seq = 0;
        try {
            seq = Integer.parseInt(processseq);
        } catch (Exception ex) {
            logger.error("工序id{},序列号{},转换int失败{}", processentryid, processseq, ex.getMessage());
        }
        this.processseq = seq;
    }

    public int getOprno() {
        return oprno;
    }

    public void setOprno(int oprno) {
        this.oprno = oprno;
    }

    /**
     * Parses the same way as setProcessseq(String). For example, "10" gives 10, while "A10" is
     * logged and stored as 0.
     */
    public void setOprno(String oprno) {
        int seq = 0;
        try {
            seq = Integer.parseInt(oprno);
        } catch (Exception ex) {
            logger.error("工序id{},工序号{},转换int失败{}", processentryid, oprno, ex.getMessage());
        }
        this.oprno = seq;
    }

    public Set<Long> getRelaProcessIds() {
        return relaProcessIds;
    }

    public void setRelaProcessIds(Set<Long> relaProcessIds) {
        this.relaProcessIds = relaProcessIds;
    }

    public Set<Long> getRelaProcessRouteIds() {
        return relaProcessRouteIds;
    }

    public void setRelaProcessRouteIds(Set<Long> relaProcessRouteIds) {
        this.relaProcessRouteIds = relaProcessRouteIds;
    }

    public Long getSrcprocessid() {
        return srcprocessid;
    }

    public void setSrcprocessid(Long srcprocessid) {
        this.srcprocessid = srcprocessid;
    }

    public Long getOproperationId() {
        return oproperationId;
    }

    public void setOproperationId(Long oproperationId) {
        this.oproperationId = oproperationId;
    }

    public Long getWorkstationId() {
        return workstationId;
    }

    public void setWorkstationId(Long workstationId) {
        this.workstationId = workstationId;
    }

    public String getOprdescription() {
        return oprdescription;
    }

    public void setOprdescription(String oprdescription) {
        this.oprdescription = oprdescription;
    }

    public BigDecimal getStartqty() {
        return startqty;
    }

    public void setStartqty(BigDecimal startqty) {
        // Null is ignored, so the field keeps whatever it held before. qualifyqty, planqty,
        // scrapqty, factQty, currQty and sumqty follow the same rule.
        if (startqty == null) {
            return;
        }
        this.startqty = startqty;
    }

    public BigDecimal getQualifyqty() {
        return qualifyqty;
    }

    public void setQualifyqty(BigDecimal qualifyqty) {
        if (qualifyqty == null) {
            return;
        }
        this.qualifyqty = qualifyqty;
    }

    public BigDecimal getPlanqty() {
        return planqty;
    }

    public void setPlanqty(BigDecimal planqty) {
        if (planqty == null) {
            return;
        }
        this.planqty = planqty;
    }

    public BigDecimal getScrapqty() {
        return scrapqty;
    }

    public void setScrapqty(BigDecimal scrapqty) {
        if (scrapqty == null) {
            return;
        }
        this.scrapqty = scrapqty;
    }

    public BigDecimal getFactQty() {
        return factQty;
    }

    public void setFactQty(BigDecimal factQty) {
        if (factQty == null) {
            return;
        }
        this.factQty = factQty;
    }

    public BigDecimal getEndqty() {
        return endqty;
    }

    public void setEndqty(BigDecimal endqty) {
        if (endqty == null) {
            return;
        }
        this.endqty = endqty;
    }

    public BigDecimal getCurrQty() {
        return currQty;
    }

    public void setCurrQty(BigDecimal currQty) {
        if (currQty == null) {
            return;
        }
        this.currQty = currQty;
    }

    public BigDecimal getEndAdjQty() {
        return endAdjQty;
    }

    /**
     * Unlike most setters here, null resets the value to ZERO instead of keeping the previous one.
     */
    public void setEndAdjQty(BigDecimal endAdjQty) {
        if (endAdjQty == null) {
            this.endAdjQty = BigDecimal.ZERO;
            return;
        }
        this.endAdjQty = endAdjQty;
    }
    public BigDecimal getStartAdjQty() {
        return startAdjQty;
    }

    /**
     * Same rule as setEndAdjQty: null becomes ZERO.
     */
    public void setStartAdjQty(BigDecimal startAdjQty) {
        if (startAdjQty == null) {
            this.startAdjQty = BigDecimal.ZERO;
            return;
        }
        this.startAdjQty = startAdjQty;
    }

    /**
     * Returns the live map, so changes made by a caller alter this object's per-cost-object
     * totals.
     */
    public Map<Long, BigDecimal[]> getCostobjectQty() {
        return costobjectQty;
    }

    public boolean isCarryNextForword() {
        return carryNextForword;
    }

    public void setCarryNextForword(boolean carryNextForword) {
        this.carryNextForword = carryNextForword;
    }

    public BigDecimal getSumqty() {
        return sumqty;
    }

    public void setSumqty(BigDecimal sumqty) {
        if (sumqty == null) {
            return;
        }
        this.sumqty = sumqty;
    }

    /**
     * 添加成本对象合格品数量
     */
    public void addCostobjectQualifyQty(Long costobjectId, BigDecimal qty) {
        // The first call for a cost object creates {ZERO, ZERO}, and later calls reuse that array.
        // HashMap accepts a null costobjectId as a key.
        BigDecimal[] qtys = this.costobjectQty.computeIfAbsent(costobjectId, t -> {
            return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
        });
        // Slot 0 holds the qualified quantity. Adding 5 and then 3 for cost object 7 leaves [8,
        // 0], and a null qty throws from BigDecimal.add.
        qtys[0] = qtys[0].add(qty);
    }

    /**
     * 添加成本对象库存数量
     */
    public void addCostobjectStockQty(Long costobjectId, BigDecimal qty) {
        BigDecimal[] qtys = this.costobjectQty.computeIfAbsent(costobjectId, t -> {
            return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
        });
        // Slot 1 holds the stock quantity. After the example above, adding 2 for cost object 7
        // leaves [8, 2].
        qtys[1] = qtys[1].add(qty);
    }

    /**
     * Returns the stored list itself, or null if none was set.
     */
    public List<Long> getScrapList() {
        return scrapList;
    }

    public void setScrapList(List<Long> scrapList) {
        this.scrapList = scrapList;
    }

    @Override
    public String toString() {
        // Prints most fields but leaves out workCenterId, mftorderentryid, relaProcessRouteIds and
        // scrapList.
        return "ProcessStructInfo{" +
                "costobjectId=" + costobjectId +
                ", costcenterId=" + costcenterId +
                ", processentryid=" + processentryid +
                ", processrouteid=" + processrouteid +
                ", processseq=" + processseq +
                ", oprno=" + oprno +
                ", srcprocessid=" + srcprocessid +
                ", oproperationId=" + oproperationId +
                ", workstationId=" + workstationId +
                ", oprdescription='" + oprdescription + '\'' +
                ", relaProcessIds=" + relaProcessIds +
                ", costobjectQty=" + costobjectQty +
                ", startqty=" + startqty +
                ", startAdjQty=" + startAdjQty +
                ", currQty=" + currQty +
                ", qualifyqty=" + qualifyqty +
                ", planqty=" + planqty +
                ", scrapqty=" + scrapqty +
                ", factQty=" + factQty +
                ", endqty=" + endqty +
                ", endAdjQty=" + endAdjQty +
                ", sumqty=" + sumqty +
                ", carryNextForword=" + carryNextForword +
                '}';
    }
}
