/*
 * Checks a phone number field only for emptiness. A null or empty number sets the layout's error
 * message and returns false; any other text returns true and does not clear an earlier error.
 */
package com.lorvivel.sync;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;

import com.lorvivel.standalonesdk.R;

public class PhoneInputValidator {
    public static boolean validatePhoneNumber(Context context, final TextInputLayout textInputLayout,
                                              final String phoneNumber) {
        boolean validate = true;
        if (TextUtils.isEmpty(phoneNumber)) {
            textInputLayout.setError(context.getResources().getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number));
            validate = false;
        }
        return validate;
    }

}
