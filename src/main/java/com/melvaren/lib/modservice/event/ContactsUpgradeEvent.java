/*
 * Immutable value carrying the running state, success state and error text of a contacts upgrade,
 * compared and hashed by all three. A second constructor uses a bit mask to replace isSuccess and
 * error with defaults before delegating to the main constructor, which refuses a null error.
 */
package com.melvaren.lib.modservice.event;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ContactsUpgradeEvent {

    private final boolean isRunning;

    private final boolean isSuccess;

    private final String error;

    public ContactsUpgradeEvent(boolean isRunning, boolean isSuccess, String error) {
        // The error text must not be null; Intrinsics rejects it before any field is set.
        Intrinsics.checkParameterIsNotNull(error, "error");
        this.isRunning = isRunning;
        this.isSuccess = isSuccess;
        this.error = error;
    }

    public ContactsUpgradeEvent(boolean isRunning, boolean isSuccess, String error, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 2 forces isSuccess to false and bit 4 forces error to the empty literal, so
        // isRunning always comes from the argument. For mask 6 with isSuccess true and error null,
        // this becomes this(isRunning, false, "") and passes the null check.
        this(isRunning, (defaultsMask & 2) != 0 ? false : isSuccess, (defaultsMask & 4) != 0 ? "" : error);
    }

    public final boolean isRunning() {
        return this.isRunning;
    }

    public final boolean isSuccess() {
        return this.isSuccess;
    }

    public final String getError() {
        return this.error;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ContactsUpgradeEvent)) {
                return false;
            }
            ContactsUpgradeEvent contactsUpgradeEvent = (ContactsUpgradeEvent) obj;
            if (!(this.isRunning == contactsUpgradeEvent.isRunning)) {
                return false;
            }
            if (!(this.isSuccess == contactsUpgradeEvent.isSuccess)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.error, contactsUpgradeEvent.error)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int running = this.isRunning ? 1 : 0;
        int success = this.isSuccess ? 1 : 0;
        // For isRunning true and isSuccess false, result is ((1 * 31) + 0) * 31 = 961 before the
        // error's hash is added.
        int result = ((running * 31) + success) * 31;
        String error = this.error;
        return result + (error != null ? error.hashCode() : 0);
    }

    public String toString() {
        return "ContactsUpgradeEvent(isRunning=" + this.isRunning + ", isSuccess=" + this.isSuccess + ", error=" + this.error + ")";
    }
}
