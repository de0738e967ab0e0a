/*
 * A value type for one report configuration row, made of accounting org, period, account book and
 * source bill. Equality and hashing cover all four fields, so a HashSet keeps one entry per
 * combination.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 报告配置：核算组织+期间+账簿+来源单据
 */

@SdkDeprecated
public class MfgFeeReportConfig implements Serializable {

    private Long accountOrgId;
    private Long periodId;
    private Long accountBook;
    private String srcBill;

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    @SdkDeprecated
    public void setAccountOrgId(Long accountOrgId) {
        this.accountOrgId = accountOrgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    @SdkDeprecated
    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getAccountBook() {
        return accountBook;
    }

    @SdkDeprecated
    public void setAccountBook(Long accountBook) {
        this.accountBook = accountBook;
    }

    public String getSrcBill() {
        return srcBill;
    }

    @SdkDeprecated
    public void setSrcBill(String srcBill) {
        this.srcBill = srcBill;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MfgFeeReportConfig that = (MfgFeeReportConfig) o;
        // equals is called on this object's boxed fields, so all four must be set before comparing
        // or adding to a set. A null field here throws NullPointerException, whereas hashCode
        // accepts nulls.
        return accountOrgId.equals(that.accountOrgId) && periodId.equals(that.periodId) &&
                accountBook.equals(that.accountBook) && srcBill.equals(that.srcBill);
    }

    @Override
    public int hashCode() {
        // Hashing the same four fields keeps hashCode consistent with equals; changing a field
        // after insertion into a HashSet leaves the entry in the wrong bucket.
        return Objects.hash(accountOrgId, periodId, accountBook, srcBill);
    }
}
