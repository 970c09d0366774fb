/*
 * Holds two independent boolean flags, isAdsfree and isContentfree, which equals, hashCode and
 * toString all compare or print by value.
 */
package com.fentenex.core.model;

public class SubscriptionsState {
    private boolean isAdsfree;
    private boolean isContentfree;

    //region Constructors
    public SubscriptionsState() {
    }

    /**
     * Takes isContentfree first and isAdsfree second, the reverse of the field order, so swapped
     * arguments flip the two flags without any error.
     */
    public SubscriptionsState(boolean isContentfree, boolean isAdsfree) {
        this.isContentfree = isContentfree;
        this.isAdsfree = isAdsfree;
    }
    //endregion

    //region Getter / Setter
    public boolean isAdsfree() {
        return isAdsfree;
    }

    public void setAdsfree(boolean adsfree) {
        isAdsfree = adsfree;
    }

    public boolean isContentfree() {
        return isContentfree;
    }

    public void setContentfree(boolean contentfree) {
        isContentfree = contentfree;
    }
    //endregion

    //region Overrides
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubscriptionsState that = (SubscriptionsState) o;

        if (isAdsfree != that.isAdsfree) return false;
        return isContentfree == that.isContentfree;
    }

    @Override
    public int hashCode() {
        // The four possible states hash to distinct values: 0 for neither flag, 1 for content
        // only, 31 for ads only and 32 for both.
        int result = (isAdsfree ? 1 : 0);
        result = 31 * result + (isContentfree ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SubscriptionsState{" +
                "isAdsfree=" + isAdsfree +
                ", isContentfree=" + isContentfree +
                '}';
    }
    //endregion
}
