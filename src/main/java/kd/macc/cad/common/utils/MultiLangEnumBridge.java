/*
 * Holds a display text's default wording, resource key and resource project, and resolves them
 * through ResManager on every loadKDString call, so the text follows the current language.
 */
package kd.macc.cad.common.utils;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：保存枚举显示文本的默认文本、资源键和资源项目，取值时按当前语言加载。
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    // 默认文本
    private final String text;
    // 资源键
    private final String resKey;
    // 资源项目，如 macc-cad-common
    private final String project;

    public MultiLangEnumBridge(String text, String resKey, String project) {
        this.text = text;
        this.resKey = resKey;
        this.project = project;
    }

    /**
     * @return 当前语言的文本，资源中没有时为默认文本
     */
    public String loadKDString() {
        // An empty argument array passes no format parameters.
        return ResManager.loadKDString(text, resKey, project, new Object[0]);
    }
}
