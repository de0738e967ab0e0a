/*
 * Records background jobs in cad_taskmonitor and waits on their status in sch_task, sending failed
 * ones again when retry is enabled. buildTaskMonitor turns a JobInfo into a monitor row with its
 * params stored as JSON. retryTask reads that JSON back to build and dispatch a copy of the job,
 * carrying an attempt count forward. waitTaskExcute polls a set of task ids every five seconds,
 * swaps each failed id for its retried id in the caller's set, and throws once every task has
 * finished if a recent one failed. saveTaskMonitorList deletes rows older than ten days before
 * saving new ones.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * cad_taskmonitor 任务跟踪
 *
 */
public class TaskMonitorHelper{

	private static final Log logger = LogFactory.getLog(TaskMonitorHelper.class);

	/**
	 * Union of FAILEDTASKSTATUS and SUCCESSTASKSTATUS; waitTaskExcute counts a task as done by
	 * this set only when retry is off.
	 */
	public static final Set<String> FINISHTASKSTATUS = new HashSet<String>(16){
		private static final long serialVersionUID = 1L;
		{
			add("COMPLETED");
			add("FAILED");
			add("TIMEOUT");
			add("ABORTED");
			add("SKIP");
		}
	};

	public static final Set<String> FAILEDTASKSTATUS = new HashSet<String>(16){
		private static final long serialVersionUID = 1L;
		{
			add("FAILED");
			add("TIMEOUT");
			add("ABORTED");
		}
	};

	public static final Set<String> SUCCESSTASKSTATUS = new HashSet<String>(16){
		private static final long serialVersionUID = 1L;
		{
			add("COMPLETED");
			add("SKIP");
		}
	};

	/**
	 * New rows start with count 1 and status "A". The params go to taskparam_tag as JSON because
	 * retryTask parses that field back into the job's parameter map.
	 */
	public static DynamicObject buildTaskMonitor(String taskId, JobInfo jobinfo){
		DynamicObject taskMonitor = BusinessDataServiceHelper.newDynamicObject("cad_taskmonitor");
		taskMonitor.set("taskid", taskId);
		taskMonitor.set("name", jobinfo.getName());
		taskMonitor.set("taskparam", "");
		taskMonitor.set("taskparam_tag", JSON.toJSON(jobinfo.getParams()));
		taskMonitor.set("count", 1);
		taskMonitor.set("createtime", System.currentTimeMillis());
		taskMonitor.set("appid", jobinfo.getAppId());
		taskMonitor.set("status","A" );
		taskMonitor.set("taskclassname",jobinfo.getTaskClassname());
		return taskMonitor;
	}

	/**
	 * Returns the dispatched task id, or null once the attempt limit (param taskRetryCount,
	 * default 5) is reached. Example: a stored count of 3 becomes 4, which is below 5, so the job
	 * is sent again with count 4; a stored count of 4 becomes 5 and returns null.
	 */
	public static String retryTask(String oldTaskId){
		int taskRetryCount = CadBgParamUtils.getCadParamForInt("taskRetryCount", 5);
		DynamicObject[] taskMonitor = BusinessDataServiceHelper.load("cad_taskmonitor",
				"id,taskparam,taskparam_tag,count,name,appid,taskclassname,status",
				new QFilter[] { new QFilter("taskid", "=", oldTaskId) });
		if (taskMonitor == null || taskMonitor.length == 0){
			throw new KDBizException("cad_taskmonitor not found,taskId");
		}
		DynamicObject taskMonitorObj = taskMonitor[0];
		int count = taskMonitorObj.getInt("count") + 1;
		// The old row is marked "B" and saved before the limit check, so it is marked even when no
		// new job is sent.
		taskMonitorObj.set("status","B" );
		SaveServiceHelper.save(new DynamicObject[] { taskMonitorObj });
		if (count >= taskRetryCount){
			return null;
		}
		// 0:JobType.BIZ,1:JobType.REALTIME
		boolean jobTypeRealTime = CadBgParamUtils.getCadParamForInt("jobTypeRealTime",0) == 1;
		JobType jobType = JobType.BIZ;
		if(jobTypeRealTime) {
			jobType = JobType.REALTIME;
		}
		// Rebuilds the parameter map from the JSON that buildTaskMonitor wrote.
		Map<String, Object> jobParams = (Map<String, Object>)JSON.parseObject(taskMonitorObj.getString("taskparam_tag"), Map.class);
		System.currentTimeMillis();
		JobInfo job = new JobInfo();
		job.setRunByLang(Lang.get());
		job.setName(taskMonitorObj.getString("name"));
		job.setJobType(jobType);
		job.setParams(jobParams);
		job.setAppId(taskMonitorObj.getString("appid"));
		job.setTaskClassname(taskMonitorObj.getString("taskclassname"));
		// The retried job runs as the current request's user and language, not necessarily whoever
		// started the first job.
		job.setRunByUserId(RequestContext.get().getCurrUserId());
        String newTaskId = JobClient.dispatch(job);
		DynamicObject newTaskMonitorObj = buildTaskMonitor(newTaskId, job);
		newTaskMonitorObj.set("count", Integer.valueOf(count));
		SaveServiceHelper.save(new DynamicObject[] { newTaskMonitorObj });

		return newTaskId;
	}

	public static void clearTaskMonitor(){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -10);
		DeleteServiceHelper.delete("cad_taskmonitor", new QFilter[] { new QFilter("createtime", "<", calendar.getTime()) });
	}

	/**
	 * Saves nothing unless retry is enabled and the list has rows; old rows are deleted first.
	 */
	public static void saveTaskMonitorList(List<DynamicObject> taskMonitorList){
		if (isTaskRetry() && taskMonitorList != null && taskMonitorList.size() > 0){
			clearTaskMonitor();
			SaveServiceHelper.save(taskMonitorList.toArray(new DynamicObject[0]));
		}
	}

	public static boolean isTaskRetry(){
		return CadBgParamUtils.getCadParamForInt("taskRetry", 0) == 1;
	}

	/**
	 * Blocks the calling thread with no time limit; it returns only when every id counts as done,
	 * or it throws. taskIds must be mutable, because failed ids are replaced in place.
	 */
	public static void waitTaskExcute(Set<String> taskIds,String taskName){
		boolean taskRetry = isTaskRetry();
		Calendar calendar = Calendar.getInstance();
		// This marks one hour before the wait began. Only failures run since then raise the error
		// below.
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
		logger.info("this-task-is: {} total task size:{},taskID:{}", taskName,taskIds.size(),taskIds);
		int count = 0;
		while (true){
			if (taskRetry){
				QFilter failedFilter = new QFilter("id", "in", taskIds);
				failedFilter.and("status", "in", FAILEDTASKSTATUS);
				DynamicObjectCollection failedTasks = QueryServiceHelper.query("sch_task", "id",failedFilter.toArray());
				if (failedTasks.size() > 0) {
					for (DynamicObject failedTask : failedTasks){
						String taskId = failedTask.getString("id");
						// Once any task hits the retry limit, taskRetry turns false for the rest
						// of the wait. The remaining failed tasks in this batch are still retried,
						// though.
						String newTaskId = retryTask(taskId);
						if (newTaskId == null){
							taskRetry = false;
							logger.info("后台任务超过重试次数。oldTaskId:{}", taskId);
						}else{
							taskIds.remove(taskId);
							taskIds.add(newTaskId);
							logger.info("后台任务失败重新发起。oldTaskId:{},newTaskId:{}", taskId, newTaskId);
						}
					}
					// Restarts the loop without sleeping, so the new ids are checked for failure
					// before completion is counted.
					continue;
				}
			}
			QFilter completedFilter = new QFilter("id", "in",taskIds);
			if (taskRetry){
				// With retry on, failed ids stay out of the count until retried, so only success
				// statuses count as done.
				completedFilter.and("status", "in",SUCCESSTASKSTATUS);
			}else{
				completedFilter.and("status", "in",FINISHTASKSTATUS);
			}
			DynamicObjectCollection completedTasks = QueryServiceHelper.query("sch_task", "id",
					completedFilter.toArray());
			int executedNum = completedTasks.size();
			int totalNum = taskIds.size();
			if (executedNum == totalNum){
				QFilter failTaskFilter = new QFilter("id", "in",taskIds);
				// Only a task with a failed status and a runtime within the last hour raises the
				// error.
				failTaskFilter.and("status", "in",FAILEDTASKSTATUS);
				failTaskFilter.and("runtime", ">=",calendar.getTime());
				DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id",failTaskFilter.toArray());
				if (!CadEmptyUtils.isEmpty(failTasks))
					throw new KDBizException(taskName+"task，PartitionTaskService.execute failed。");
				break;
			}
			try{
				Thread.sleep(5000L);
			}catch (InterruptedException e1){
				logger.error(e1);
			}
			// The count rises once per five-second sleep. Every 20th pass, about 100 seconds, it
			// runs a single-row lookup on sca_parparam.
			count++;
			if (count % 20 == 0){
				QFilter filter = new QFilter("id", "=",0L);
				QueryServiceHelper.queryOne("sca_parparam", "id",filter.toArray());
			}
		}
	}
}
