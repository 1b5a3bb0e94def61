/* Stand-in for the Google User Messaging Platform consent SDK: the info update succeeds, no form is required, ads may be requested. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
