/*
 * Creates and saves run records: a task record copied from a stored task configuration, and a
 * reduction calculation report filled from a JSON parameter object. Each method takes a new global
 * long id, saves one object through SaveServiceHelper and returns that id.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TaskHelper {
	
	/**
	 * Same as the overload below, with the configuration entries copied.
	 */
	public static Long initTaskRecord(Long taskId) {
		return initTaskRecord(taskId, true);
	}
	
	public static Long initTaskRecord(Long taskId, boolean isAddEntity) {
		// Loads sca_taskconfig by id, then fills a new sca_taskrecord with status 2, time and
		// progress 0, the current user as executor, and links to the config and its next entity.
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
		DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
		Long id = DBServiceHelper.genGlobalLongId();
		Date startTime = new Date();
		taskrecord.set("id", id);
		taskrecord.set("taskname", taskConfig.getString("name"));
		taskrecord.set("starttime", startTime);
		taskrecord.set("time", 0);
		taskrecord.set("status", 2);
		taskrecord.set("progress", 0);
		taskrecord.set("executor", RequestContext.get().getCurrUserId());
		taskrecord.set("nextpage", taskConfig.getString("nextentity"));
		taskrecord.set("taskconfig", taskConfig.getLong("id"));
		// Each config entry becomes one record entry with substatus 1 and seq counting up from 1
		// in config order. Only the first entry gets a start time, equal to the record's. With
		// isAddEntity false, the record is saved with no entries.
		if(isAddEntity) {
			 DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
			 DynamicObjectCollection taskrecordEntrys = taskrecord.getDynamicObjectCollection("entryentity");
			 int seq = 1;
			 
			 for (DynamicObject entry : taskConfigEntrys) {
				 DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
				 taskrecordEntry.set("detailconfig", entry.getPkValue());
				 taskrecordEntry.set("subname", entry.getString("subname"));
				 taskrecordEntry.set("subnextentity", entry.getString("subnextentity"));
				 taskrecordEntry.set("substatus", 1);
				 if(seq == 1) {
					 taskrecordEntry.set("substarttime", startTime);
				 }
				 taskrecordEntry.set("seq", seq++);
			 }
		 }
		SaveServiceHelper.save(new DynamicObject[] { taskrecord });
		return id;
	}
	
	/**
	 * Fills an sca_reductreport of type "2" from the calcParamJs keys currencyId, calOrgId,
	 * costAccountId, periodId and the optional manuOrgId; its start time is calTime, not the
	 * current time.
	 */
	public static Long initRedutCalcReport(Long taskId, JSONObject calcParamJs , Date calTime, String name, String billtype) {
		DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
		Long id = DBServiceHelper.genGlobalLongId();
		calcReport.set("id", id);
		calcReport.set("taskname", name);
		calcReport.set("starttime", calTime);
		calcReport.set("usetime", 0);
		calcReport.set("type", "2");
		calcReport.set("progress", 0);
		calcReport.set("billtype", billtype);
		calcReport.set("executor", RequestContext.get().getUserId());
		calcReport.set("currency", calcParamJs.getLong("currencyId"));
		calcReport.set("org", calcParamJs.getLong("calOrgId"));
		calcReport.set("costaccount", calcParamJs.getLong("costAccountId"));
		// prdorg is set only when manuOrgId is present and not null.
		if(calcParamJs.get("manuOrgId") != null) {
			calcReport.set("prdorg", calcParamJs.getLong("manuOrgId"));
		}
		calcReport.set("period", calcParamJs.getLong("periodId"));
		
		// Related cost accounts leave out the main one; for example, costAccountId 5 with [5, 7,
		// 9] adds rows for 7 and 9, each storing its id in fbasedataid.
		if (calcParamJs.containsKey("relationCostAccountIds")){
			JSONArray arr= calcParamJs.getJSONArray("relationCostAccountIds");
			long costaccountId = calcParamJs.getLong("costAccountId");
			DynamicObjectCollection relaCostaccount = calcReport.getDynamicObjectCollection("relacostaccount");
			for(int i=0;i<arr.size();i++){
				if(arr.getLong(i)!=costaccountId){
					DynamicObject obj = relaCostaccount.addNew();
					obj.set("fbasedataid", arr.getLong(i));
				}
			}
		}
		
		SaveServiceHelper.save(new DynamicObject[] { calcReport });
		return id;
	}

}
