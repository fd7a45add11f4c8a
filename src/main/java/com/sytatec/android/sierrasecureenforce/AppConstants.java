/*
 * Gives each named code the fixed integer the server expects. Send the value field, not ordinal():
 * values start at 1, so for every constant here value is ordinal() + 1, and reordering the
 * constants would shift ordinals but not values.
 */
package com.sytatec.android.sierrasecureenforce;

/**
 * Codes sent to the server: SubmittedFrom as a violation's SubmittedFrom, and
 * ViolationDialogChoiceType as DialogChoices[].type.
 */
public class AppConstants {

    public enum SubmittedFrom {
        AndroidIssueViolation(1),
        AndroidResubmitViolation(2);

        public final int value;

        SubmittedFrom(int value) {
            this.value = value;
        }
    }

    public enum ViolationDialogChoiceType {
        CancelViolation(1),
        ConfirmClear(2),
        DataError(3),
        IncompleteData(4),
        NetworkError(5),
        NewPermitParkerFound(6),
        NewValidationFound(7),
        PrintConfirmation(8);

        public final int value;

        ViolationDialogChoiceType(int value) {
            this.value = value;
        }
    }
}
