/* Stand-in for the host platform's Lang: the language of the current request, always zh_CN here. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
