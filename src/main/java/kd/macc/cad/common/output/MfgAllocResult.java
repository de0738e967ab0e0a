/*
 * A serializable holder for an allocation outcome: a status string that defaults to "0", a list of
 * verification messages and a report id. The list and the id stay null until set. It has no logic;
 * callers read and write the three fields through plain getters and setters.
 */
package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.List;

/**
 * 操作执行结果类
 *
 *
 *
 */
public class MfgAllocResult  implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 *  分配状态
	 */
	private String allocStatus= "0";

	/**
	 *  校验信息
	 */
	private List<String> verifyMsgs = null;

	/**
	 *  报告id
	 */
	private Long reportId = null;

	public String getAllocStatus(){
		return allocStatus;
	}

	public void setAllocStatus(String allocStatus){
		this.allocStatus = allocStatus;
	}

	public List<String> getVerifyMsgs(){
		return verifyMsgs;
	}

	public void setVerifyMsgs(List<String> verifyMsgs){
		this.verifyMsgs = verifyMsgs;
	}

	public Long getReportId(){
		return reportId;
	}

	public void setReportId(Long reportId){
		this.reportId = reportId;
	}
}
