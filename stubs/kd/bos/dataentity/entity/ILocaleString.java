/* Stand-in for the host platform's ILocaleString: multilingual text. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
