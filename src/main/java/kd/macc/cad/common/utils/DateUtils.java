/*
 * Date helpers that build day and month boundaries with Calendar in the default time zone. Day
 * start is 00:00:00.000 and day end is 23:59:59.000. The default effective and expiry dates and
 * the second difference are delegated to CadUtils and TimeUtils.
 */
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 * <p>
 * 默认生效/失效日期与 {@link CadUtils} 共用同一定义；一天的结束时间为当天 23:59:59（毫秒为0），
 * 与 {@link CadUtils#getDeFaultExpDate()} 的写法一致。
 */
public class DateUtils {

    /**
     * formatDate 未给格式时使用的格式
     */
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * @return 默认失效日期 2999-12-31 23:59:59
     */
    public static Date getDeFaultExpDate() {
        return CadUtils.getDeFaultExpDate();
    }

    /**
     * @return 默认生效日期 2000-01-01 00:00:00
     */
    public static Date getDefaultEffectDate() {
        return CadUtils.getDefaultEffectDate();
    }

    /**
     * 日期格式化
     * @param date 日期，为空时返回空字符串
     * @param pattern 格式，为空时按 yyyy-MM-dd
     * @return 格式化后的文本，从不为null
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        String usePattern = CadEmptyUtils.isEmpty(pattern) ? DEFAULT_DATE_PATTERN : pattern;
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads.
        return new SimpleDateFormat(usePattern).format(date);
    }

    /**
     * 取日期当天的最后一秒（23:59:59），再按秒向前偏移；结果不越过当天。
     * 例如 2024-01-31 的 -1 为 2024-01-31 23:59:58，
     * +1 仍为 2024-01-31 23:59:59（作为含的上界时覆盖当天，次日 00:00:00 不在其内）。
     * @param date 日期，为空时返回null
     * @param seconds 偏移秒数，正数按0计
     * @return 偏移后的时间
     */
    public static Date getLastSecond(Date date, int seconds) {
        Date dayEnd = getDayEndTime(date);
        if (dayEnd == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dayEnd);
        // Positive offsets are clamped to 0 by Math.min. For example, -1 gives 23:59:58, while +5
        // stays at 23:59:59.
        calendar.add(Calendar.SECOND, Math.min(seconds, 0));
        return calendar.getTime();
    }

    /**
     * 两个时间相差的秒数，任一为空时返回0
     */
    public static long getSecond(Date startTime, Date endTime) {
        return TimeUtils.getSecond(startTime, endTime);
    }

    /**
     * 相对当前月偏移若干月后的那个月的第一天 00:00:00
     * @param monthOffset 月偏移，0为本月，-1为上月
     */
    public static Date getMonthFirstDay(int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        // The month is shifted before the day is set to 1, so the result always lands in the
        // target month.
        calendar.add(Calendar.MONTH, monthOffset);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        setDayStart(calendar);
        return calendar.getTime();
    }

    /**
     * 相对当前月偏移若干月后的那个月的最后一天 23:59:59
     * @param monthOffset 月偏移，0为本月，1为下月
     */
    public static Date getMonthEndDay(int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, monthOffset);
        // The month is shifted first and its actual length read afterwards. For example, offset 1
        // on 2024-01-31 first becomes 2024-02-29, whose maximum day is 29, giving 2024-02-29
        // 23:59:59.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        setDayEnd(calendar);
        return calendar.getTime();
    }

    /**
     * 日期当天的结束时间 23:59:59
     * @param date 日期，为空时返回null
     */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setDayEnd(calendar);
        return calendar.getTime();
    }

    private static void setDayStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static void setDayEnd(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
