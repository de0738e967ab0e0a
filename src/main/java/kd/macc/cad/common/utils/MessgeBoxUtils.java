/*
 * Shows operation details in one message box: the title comes first, then each detail's last
 * element on its own line, joined with "\r\n". An empty list shows only the title, and operateName
 * is not used in the text.
 */
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 消息框工具类
 */
public class MessgeBoxUtils {

    /**
     * 以消息框展示操作结果明细：第一行为标题，其后每条明细一行。
     * 明细行为 {操作名称, 级别, 内容}，展示其内容（最后一项）。
     *
     * @param view 当前界面
     * @param operateName 操作名称，如 "导入"
     * @param title 标题，如 "导入失败"
     * @param details 明细
     */
    public static void showDetailsMessageBox(IFormView view, String operateName, String title, List<String[]> details) {
        StringBuilder message = new StringBuilder(title);
        for (String[] detail : details) {
            message.append("\r\n");
            // Only the last element is shown, so the array may have any length but must not be
            // empty.
            message.append(detail[detail.length - 1]);
        }
        view.showMessage(message.toString());
    }
}
