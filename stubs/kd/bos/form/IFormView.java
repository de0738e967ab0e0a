/*
 * Stand-in for the host platform's IFormView: a plain object that a caller acting as the host's form
 * hands in. It holds the form's show parameter and page id and records what the library shows: forms
 * opened, notifications and messages ("kind: text", kind one of success, tip, error, message,
 * loading) and the visible/enabled state set on control keys.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class IFormView {

    private final FormShowParameter formShowParameter;
    private final String pageId;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();

    public IFormView(FormShowParameter formShowParameter, String pageId) {
        this.formShowParameter = formShowParameter;
        this.pageId = pageId;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getPageId() {
        return pageId;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void showLoading(LocaleString text) {
        notifications.add("loading: " + (text == null ? "" : text.getLocaleValue()));
    }

    /**
     * The duration is ignored in this stub, while the platform uses it for how long the
     * notification stays shown.
     */
    public void showSuccessNotification(String text, int durationMillis) {
        notifications.add("success: " + text);
    }

    public void showTipNotification(String text) {
        notifications.add("tip: " + text);
    }

    public void showErrorNotification(String text) {
        notifications.add("error: " + text);
    }

    public void showMessage(String text) {
        notifications.add("message: " + text);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    /** Stand-in only: the forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Stand-in only: the notifications and messages shown, in order. */
    public List<String> getNotifications() {
        return notifications;
    }

    /** Stand-in only: the visibility set per control key (null when never set). */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Stand-in only: the enabled state set per control key (null when never set). */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }
}
