/*
 * Records one step of a collection run as a report row. The constructor stamps the start time and
 * a DOING status, and later calls settle the outcome. statusChange finishes the step once and then
 * ignores further statusChange calls, while logError and logCheckDesc overwrite end time and
 * status without looking at that lock. transfer2Dynamic copies the truncated getters and the
 * elapsed milliseconds onto a DynamicObject row.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;

import org.apache.commons.lang3.StringUtils;

public class CollectReportDetail implements Serializable {

    // 表单ID
    private Long id;
    // 序号
    private int seq;
    // 步骤
    private String step = "";
    // 开始时间
    private Date startTime;
    // 结束时间
    private Date endTime;
    // 状态
    private String status;
    // 勾稽校验明细
    private String checkDesc = "";
    // 提示
    private String tip = "";
    // 落盘的标签
    private StringBuilder tipTag = new StringBuilder();
    // 状态是否可以变更
    private boolean canChange;

    public CollectReportDetail(String step) {
        this.step = step;
        this.startTime = TimeServiceHelper.now();
        this.canChange = true;
        this.status = CollectStatus.DOING.getKey();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Truncates to 200 characters on read while the stored text stays whole, and a null stored
     * value comes back as null.
     */
    public String getCheckDesc() {
        return StringUtils.substring(checkDesc, 0, 200);
    }

    public void setCheckDesc(String checkDesc) {
        this.checkDesc = checkDesc;
    }

    public String getTip() {
        return StringUtils.substring(tip, 0, 200);
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getStep() {
        return StringUtils.substring(step, 0, 50);
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * The tag log is capped at 2,000,000 characters only here, when read; logTip keeps the stored
     * builder far smaller.
     */
    public String getTipTag() {
        return StringUtils.substring(tipTag.toString(), 0, 2000000);
    }

    /**
     * 状态变更
     */
    public void statusChange(CollectStatus collectStatus, String tip) {
        // 如果不能变更直接返回
        if (!this.canChange) {
            return;
        }
        // Only the first call after construction gets here, because canChange then stays false;
        // later calls keep the first end time, status and tip.
        this.endTime = TimeServiceHelper.now();
        this.status = collectStatus.getKey();
        this.tip = tip;
        this.canChange = false;
    }

    /**
     * 记录错误信息
     */
    public void logError(Throwable e, String msg) {
        // Ignores canChange and replaces the whole tag log with just the exception message; a null
        // message is appended as the text "null".
        this.endTime = TimeServiceHelper.now();
        this.status = CollectStatus.FAILURE.getKey();
        this.tip = msg;
        this.tipTag = new StringBuilder();
        this.tipTag.append(e.getMessage());
    }

    /**
     * 记录提示信息
     */
    public void logTip(String tip, String tipTag) {
        // The first non-blank tip is kept, and later tips only add to the tag log.
        if (StringUtils.isBlank(this.tip)) {
            this.tip = tip;
        }
        //限制日志大小，不能无限增大
        if (this.tipTag.length() <= 20000) {
            // The length is checked before appending, so one entry can pass 20000: at 19990
            // characters a 500-character tag still goes in (19990 + 1 + 500 = 20491), and every
            // later tag is dropped.
            this.tipTag = this.tipTag.append("\n").append(tipTag);
        }
    }

    public void logCheckDesc(String checkDesc) {
        this.checkDesc = checkDesc;
        this.endTime = TimeServiceHelper.now();
        this.status = CollectStatus.SUCCESS.getKey();
    }

    public DynamicObject transfer2Dynamic(DynamicObject reportDetail, int seq) {
        reportDetail.set("seq", seq);
        reportDetail.set("step", this.getStep());
        reportDetail.set("result", this.getStatus());
        // costime is written only once an end time exists, so a step still DOING leaves that field
        // untouched.
        if (this.getEndTime() != null) {
            reportDetail.set("costime", this.getEndTime().getTime() - this.getStartTime().getTime());
        }
        reportDetail.set("checkdesc", this.getCheckDesc());
        reportDetail.set("tip", this.getTip());
        reportDetail.set("tip_tag", this.getTipTag());
        return reportDetail;
    }


}
