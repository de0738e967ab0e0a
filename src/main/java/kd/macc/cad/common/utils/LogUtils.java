/*
 * Writes an info log line prefixed with a bracketed tag, for example "[tag]message".
 */
package kd.macc.cad.common.utils;

import kd.bos.logging.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    /**
     * 以标签为前缀记录一条info日志，如 "[标签]内容"
     * @param tag 标签（如检查项名称）
     * @param logger 日志对象
     * @param msg 内容
     */
    public static void logInfo(String tag, Log logger, String msg) {
        logger.info("[" + tag + "]" + msg);
    }
}
