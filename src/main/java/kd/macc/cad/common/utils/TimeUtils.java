/*
 * Measures the time between two dates in milliseconds or in whole seconds, and treats a missing
 * date as zero elapsed time.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

/**
 * 耗时计算工具类
 */
public class TimeUtils {

    /**
     * 两个时间之间的毫秒数
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return endTime - startTime 的毫秒数；任一为空时返回0
     */
    public static long getMilliSecond(Date startTime, Date endTime) {
        if (startTime == null || endTime == null) {
            return 0L;
        }
        return endTime.getTime() - startTime.getTime();
    }

    /**
     * 两个时间之间的秒数（不足一秒的部分舍去）
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return endTime - startTime 的秒数；任一为空时返回0
     */
    public static long getSecond(Date startTime, Date endTime) {
        // Integer division truncates toward zero: 2999 ms gives 2, and -1500 ms gives -1.
        return getMilliSecond(startTime, endTime) / 1000L;
    }
}
