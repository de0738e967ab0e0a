/*
 * Closes a DataSet only when one is given, so callers can close in a finally block without a null
 * check.
 */
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

/**
 * DataSet工具类
 */
public class DataSetUtils {

    /**
     * 关闭DataSet，为空时不处理
     * @param dataSet 数据集
     */
    public static void colse(DataSet dataSet) {
        if (dataSet != null) {
            dataSet.close();
        }
    }
}
