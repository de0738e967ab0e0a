/* Stand-in for the host platform's ComboItem: a caption and a value; equal when both are. */
package kd.bos.form.field;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private String text() {
        return caption == null ? null : caption.getLocaleValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComboItem && Objects.equals(value, ((ComboItem) o).value)
                && Objects.equals(text(), ((ComboItem) o).text());
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, text());
    }
}
