/*
 * Hides list columns before they are created by removing every column whose list field key is in
 * the given set.
 */
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/**
 * 列表界面工具类
 */
public class ListViewUtils {

    /**
     * 创建列表列之前，去掉指定字段的列，使其不显示
     *
     * @param args 创建列表列前事件参数
     * @param fieldKeys 要隐藏的列字段标识
     */
    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> fieldKeys) {
        args.getListColumns().removeIf(column -> fieldKeys.contains(column.getListFieldKey()));
    }
}
