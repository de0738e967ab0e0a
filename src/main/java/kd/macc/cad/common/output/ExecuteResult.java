/*
 * Collects the outcome of an operation for display on a form. It holds a success flag, tip maps
 * keyed by the Error, False and Success constants, optional detail lines, submit and audit tips, a
 * success count, a report id and a period name. The set...Notification methods store a tip and set
 * the flag. showNotificationSample later reads the flag and the first entry of the matching map to
 * choose which view prompt to show. The two maps are created by the constructor, while errorInfo
 * stays null until set.
 */
package kd.macc.cad.common.output;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 逻辑处理结果
 * 
 * 
 */
@SdkDeprecated
public class ExecuteResult implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * error 合并提示
	 */
	public final static String ErrorCons = "Error";
	
	/**
	 * success 合并提示
	 */
	public final static String SuccessCons = "Success";
	
	/**
	 * false 合并提示
	 */
	public final static String FalseCons = "False";
	/** 
	 * 是否执行成功
	 */
	private boolean isSuccess = true;
	
	
	/**
	 * 成功自定义数据
	 */
	private Map<String, String> successInfo;

	
	/**
	 * 失败自定义数据
	 */
	private Map<String, String> falseInfo;
	/**
	 * 报告id
	 */
	private  long reportId = 0;

	
	/**
	 * 周期名称
	 */
	private String periodName="";
	
	/**
	 * Detail lines that showNotificationSample lists in a details box for a long or multi-line
	 * Error tip. The value is null until setErrorInfo is called.
	 */
	public Set<String> getErrorInfo() {
		return errorInfo;
	}

	
	/**
	 * @param errorInfo {@link #getErrorInfo()}
	 */
	public void setErrorInfo(Set<String> errorInfo) {
		this.errorInfo = errorInfo;
	}


	// 错误信息
	private Set<String> errorInfo;
	/**
	 * 成功数量
	 */
	private int successQty=0;
	
	
	public int getSuccessQty() {
		return successQty;
	}

	
	/**
	 * @param successQty {@link #getSuccessQty()}
	 */
	@SdkDeprecated
	public void setSuccessQty(int successQty) {
		this.successQty = successQty;
	}

	/**
	 * submitTip :	提交提示
	 */
	private String submitTip="";
	
	
	/**
	 * 审核提示
	 */
	private  String aduitTip="";
	
	
	
	/**
	 * 构造
	 */
	@SdkDeprecated
	public ExecuteResult() {
		// Both maps exist from construction, so the notification setters can put into them at
		// once; replacing them through the setters drops this guarantee.
		falseInfo=new HashMap<String,String>();
		successInfo=new HashMap<String,String>();
	}
	
	/**
	 * getter 方法
	 */
	@SdkDeprecated
	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * setter 方法
	 * @param isSuccess
	 */
	@SdkDeprecated
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	/**
	 * getter 方法
	 * @return
	 */
	@SdkDeprecated
	public Map<String, String> getSuccessInfo() {
		return successInfo;
	}

	/**
	 * setter 方法
	 */
	public void setSuccessInfo(Map<String, String> successInfo) {
		this.successInfo = successInfo;
	}

	/**
	 * getter 方法
	 * @return
	 */
	public Map<String, String> getFalseInfo() {
		return falseInfo;
	}

	/**
	 * setter 方法
	 */
	public void setFalseInfo(Map<String, String> falseInfo) {
		this.falseInfo = falseInfo;
	}

	
	/**
	 * 错误提示
	 * @param tip
	 */
	@SdkDeprecated
	public void setErrorNotification(String tip) {
		
		this.isSuccess = false;
		// Only one tip per key is kept, so a later error replaces an earlier one.
		this.falseInfo.put(ErrorCons, tip);
	}
	
	/**
	 * 失败提示
	 * @param tip
	 */
	@SdkDeprecated
	public void setFalseNotification(String tip) {
		
		this.isSuccess = false;
		this.falseInfo.put(FalseCons, tip);
	}

	/**
	 * 成功
	 * @param tip
	 */
	@SdkDeprecated
	public void setSuccessNotificatio(String tip) {
		
		// Sets the flag back to true without clearing falseInfo, so any stored error tips are then
		// never shown.
		this.isSuccess = true;
		this.successInfo.put(SuccessCons,tip);
	}

	/**
	 * 弹框
	 * @param view
	 */
	@SdkDeprecated
	public void showNotificationSample(IFormView view) {
		/*
		 * showTipNotification 在页面中央提示消息
		 * showSuccessNotification显示成功消息
		 * showErrorNotification 显示错误消息
		 * showMessage 显示详情弹框消息
		 * 
		 */
		if (this.isSuccess()) {
			
			if (successInfo.size()==0) {
				return;
			}
			// Only the first entry is shown. With both Error and False present, which one comes
			// first depends on HashMap iteration order.
			Map.Entry<String, String> info = this.successInfo.entrySet().iterator().next();
			view.showSuccessNotification(info.getValue(), 3000);
			return;
			
		} else {
 
			if (falseInfo.size()==0) {
				return;
			}
			Map.Entry<String, String> info = this.falseInfo.entrySet().iterator().next();
			if("Error".equals(info.getKey())){
				// Example: a 60-character Error tip with no errorInfo goes to showMessage, while a
				// 30-character one on one line goes to showErrorNotification.
				if (info.getValue().contains("\r\n") || info.getValue().length() > 50) {
					Set<String> errorInfo = this.getErrorInfo();
					List<String[]> errorList = Lists.newArrayList();
					if (!CadEmptyUtils.isEmpty(errorInfo)) {
						String operateName = ResManager.loadKDString("导入", "ExecuteResult_0",
								"macc-cad-common", new Object[0]);
						// Each detail row is the operation name, the literal "Error" and one
						// message, as showDetailsMessageBox expects.
						errorInfo.forEach(s -> errorList.add(new String[] { operateName, "Error", s}));
						MessgeBoxUtils.showDetailsMessageBox(view, operateName, ResManager.loadKDString("导入失败", "ExecuteResult_1",
								"macc-cad-common", new Object[0]), errorList);
					}else {
						// 若提示中含有换行符或过长，展示为详情弹框
						view.showMessage(info.getValue());
					}
				}else {
					view.showErrorNotification(info.getValue());
				}
			}else if("False".equals(info.getKey())){
				// False tips have no length rule; only a CRLF moves them from a tip notification
				// to a message box.
				if (info.getValue().contains("\r\n")) {
					// 若提示中含有换行符，展示为多行内容
					view.showMessage(info.getValue());
				}else {
					view.showTipNotification(info.getValue());
				}
			}
			
			return;
		}
	}

	
	/**
	 * getter 方法
	 * @return
	 */
	@SdkDeprecated
	public String getSubmitTip() {
		return submitTip;
	}

	
	/**
	 * setter 方法
	 * @param submitTip
	 */
	@SdkDeprecated
	public void setSubmitTip(String submitTip) {
		this.submitTip = submitTip;
	}

	
	/**
	 * getter 方法
	 * @return
	 */
	@SdkDeprecated
	public String getAduitTip() {
		return aduitTip;
	}

	
	/**
	 * setter 方法
	 * @param aduitTip
	 */
	public void setAduitTip(String aduitTip) {
		this.aduitTip = aduitTip;
	}

	
	/**
	 * 主键
	 * @return
	 */
	public  long getReportId() {
		return reportId;
	}

	public  void setReportId(long reportId) {
		this.reportId = reportId;
	}

	
	/**
	 * 周期名称
	 * @return
	 */
	public String getPeriodName() {
		return periodName;
	}

	
	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}

}
