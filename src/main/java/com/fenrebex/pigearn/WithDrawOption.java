/*
 * Holds one withdrawal option from the server: the id sent when withdrawing, the label, isSucceed,
 * which disables a used 新人专享 row in the adapter, and the amount, which is compared with the
 * balance.
 */
package com.fenrebex.pigearn;

import java.math.BigDecimal;

public class WithDrawOption {
    private int optionId;
    private String label;
    private int isSucceed;
    private int isNew;
    private BigDecimal count;
    /**
     * Days of sign-in needed, kept as text; the value "null" means there is no requirement, and
     * any other value is parsed as an int.
     */
    private String day;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIsSucceed() {
        return isSucceed;
    }

    public void setIsSucceed(int isSucceed) {
        this.isSucceed = isSucceed;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }
}
