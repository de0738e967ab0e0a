/*
 * Stand-in for the host platform's JobClient: dispatch runs the job at once, in the caller's thread,
 * through the handler registered with kd.bos.stub.Host.registerService under the task class name
 * (called as invoke("execute", params)), or else an instance of that class if it is a Runnable, and
 * records a sch_task row: id, name, taskclassname, appid, status (COMPLETED, or FAILED when the task
 * throws or can't be found), runtime and endtime. Returns the task id as text.
 */
package kd.bos.schedule.executor;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

public class JobClient {

    public static String dispatch(JobInfo job) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sch_task");
        task.set("name", job.getName());
        task.set("taskclassname", job.getTaskClassname());
        task.set("appid", job.getAppId());
        task.set("runtime", new Date());
        task.set("status", run(job) ? "COMPLETED" : "FAILED");
        task.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {task});
        return String.valueOf(task.getPkValue());
    }

    private static boolean run(JobInfo job) {
        try {
            Host.Handler handler = Host.service(job.getTaskClassname());
            if (handler != null) {
                handler.invoke("execute", job.getParams());
                return true;
            }
            Object task = Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            if (task instanceof Runnable) {
                ((Runnable) task).run();
                return true;
            }
            return false;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
}
