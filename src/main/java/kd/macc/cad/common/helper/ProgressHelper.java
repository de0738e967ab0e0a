/*
 * Drives a floating progress dialog. One side opens the cad_common_progress form and queues a
 * background task. The task reports its state by writing a ProgressParamDto into the macc
 * application cache under progress: plus the progress id. Every update is a read-modify-write:
 * getProgressParam loads the DTO, fields are changed, and setProgressParam stores it back. An
 * update is dropped when no DTO is found, so excute or an explicit setProgressParam must seed the
 * entry before the task reports. Errors from cache access are logged and swallowed rather than
 * thrown.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ProgressHelper {
    private static final Log logger = LogFactory.getLog(ProgressHelper.class);
    public static final String Result_success = "success";
    /**
     * Namespaces progress entries inside the macc cache region; the full key is this prefix
     * followed by the progress id.
     */
    private static final String KEY_PRE = "progress:";
    private static final String KEY_APPID = "macc";


    @SdkDeprecated
    public static void excute(IFormView view, String progressId, String titile, Runnable task) {
        // Same as the five-argument form without a close callback.
        excute(view, progressId, titile, task, null);
    }

    @SdkDeprecated
    public static void excute(IFormView view, String progressId, String titile, Runnable task, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_common_progress");
        showParameter.setCaption(titile);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("progressId", progressId);
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        // 重置进度参数
        ProgressHelper.setProgressParam(progressId, new ProgressParamDto());
        // The reset just above runs before the form opens and before the task is queued, because
        // every setter returns silently when no DTO exists. It also discards values left by an
        // earlier run that used the same id.
        view.showForm(showParameter);
        view.showLoading(new LocaleString());
        // The task is handed to the CAD_PROCESS thread pool, so this method returns without
        // waiting for it.
        MaccThreadHelper.execute(task, MaccTaskType.CAD_PROCESS);
    }

    @SdkDeprecated
    public static void setProgress(String progressId, String opContent, int complete, int total, String unit) {
        // A duration of -1 is stored as null, meaning no display duration.
        setProgress(progressId, opContent, complete, total, unit, -1);
    }

    @SdkDeprecated
    public static void setProgress(String progressId, String opContent, int complete, int total, String unit, int duration) {
        // Absolute mode: complete and total overwrite the stored values.
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        paramDto.setComplete(complete);
        paramDto.setTotal(total);
        paramDto.setUnit(unit);
        // Non-negative durations are stored as given; any negative value clears the duration to
        // null.
        if (duration >= 0) {
            paramDto.setDurationTimes(duration);
        } else {
            paramDto.setDurationTimes(null);
        }
        setProgressParam(progressId, paramDto);
    }

    @SdkDeprecated
    public static void setProgress(String progressId, String opContent, int complete, String unit) {
        setProgress(progressId, opContent, complete, unit, -1);
    }

    @SdkDeprecated
    public static void setProgress(String progressId, String opContent, int complete, String unit, int duration) {
        // Incremental mode: complete is added to the stored count, for example stored 3 plus
        // complete 2 gives 5, and total is left unchanged.
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // A DTO that has never had a count starts from 0, so the addition below does not unbox
        // null.
        if (paramDto.getComplete() == null) {
            paramDto.setComplete(0);
        }
        paramDto.setComplete(paramDto.getComplete() + complete);
        paramDto.setUnit(unit);
        if (duration >= 0) {
            paramDto.setDurationTimes(duration);
        } else {
            paramDto.setDurationTimes(null);
        }
        setProgressParam(progressId, paramDto);
    }

    @SdkDeprecated
    public static void showError(String progressId, String error) {
        // A blank message is ignored and leaves any earlier error in place.
        if (StringUtils.isBlank(error)) {
            return;
        }
        // Messages over 30 characters keep only their first 30; for example, a 45-character error
        // keeps characters 0 to 29.
        if (error.length() > 30) {
            error = error.substring(0, 30);
        }
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setError(error);
        setProgressParam(progressId, paramDto);
    }

    @SdkDeprecated
    public static void showSuccess(String progressId, String msg) {
        showSuccess(progressId, msg, -1);
    }

    @SdkDeprecated
    public static void showSuccess(String progressId, String msg, int duration) {
        if (StringUtils.isBlank(msg)) {
            return;
        }
        // Same 30-character cut as showError.
        if (msg.length() > 30) {
            msg = msg.substring(0, 30);
        }
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setSuccess(msg);
        if (duration >= 0) {
            paramDto.setDurationTimes(duration);
        } else {
            paramDto.setDurationTimes(null);
        }
        setProgressParam(progressId, paramDto);
    }

    @SdkDeprecated
    public static ProgressParamDto getProgressParam(String progressId) {
        try {
            // An empty id yields null, which turns every setter into a no-op.
            if (StringUtils.isEmpty(progressId)) {
                return null;
            }
            // A read that throws is logged and also ends in null, so the setters treat it like a
            // missing entry.
            return AppCache.get(KEY_APPID).get(KEY_PRE + progressId, ProgressParamDto.class);
        } catch (Exception ex) {
            logger.error("获取进度条运行参数出现错误：", ex);
        }
        return null;
    }

    @SdkDeprecated
    public static void setProgressParam(String progressId, ProgressParamDto paramDto) {
        try {
            AppCache.get(KEY_APPID).put(KEY_PRE + progressId, paramDto);
        } catch (Exception ex) {
            logger.error("设置进度条运行参数出现错误：", ex);
        }
    }

    @SdkDeprecated
    public static void clearProgressParam(String progressId) {
        try {
            // After removal, setters ignore updates for this id until the entry is seeded again.
            AppCache.get(KEY_APPID).remove(KEY_PRE + progressId);
        } catch (Exception ex) {
            logger.error("设置进度条运行参数出现错误：", ex);
        }
    }
    /**
     * 更新进度
     * @param isAddNum 是否使用递增模式
     */
    public static void refreshProgress(String opContent, int nowComplete,int total,Boolean isAddNum,String progressId){
        ProgressParamDto paramDto = getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // isAddNum is unboxed here, so it must not be null. When it is true, nowComplete is added
        // to the stored count, with null counting as 0; otherwise nowComplete replaces the count.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete((complete == null ? 0 : complete) + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // A total that CadEmptyUtils.isEmpty reports as empty leaves the stored total unchanged.
        if (!CadEmptyUtils.isEmpty(Integer.valueOf(total))){
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步","ProgressHelper_1",
                "macc-cad-common", new Object[0]));
        // The unit is always the localized step label and the duration is always 0, whatever was
        // stored before.
        paramDto.setDurationTimes(0);
        // -1 表示进度直接显示100%
        if (nowComplete == -1) {
            // This check runs after the incremental step and after total was updated. For example,
            // with a stored count of 3, isAddNum true and total 8, the count first becomes 2 and
            // is then overwritten with 8.
            paramDto.setComplete((paramDto.getTotal()));
        }
        setProgressParam(progressId, paramDto);
    }
}
