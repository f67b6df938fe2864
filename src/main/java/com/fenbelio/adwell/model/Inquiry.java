/*
 * Validates the fields of a contact form for one House, returning a string resource id per field,
 * or ERROR_NONE when the value is acceptable. Whether dates are required depends on the house.
 */
package com.fenbelio.adwell.model;

import android.text.TextUtils;
import android.util.Patterns;

import com.fenbelio.adwell.R;

public class Inquiry {

    public static final int ERROR_NONE = 0;

    public CharSequence id = null;
    public CharSequence name = null;
    public CharSequence email = null;
    public CharSequence phone = null;
    public CharSequence dates = null;
    public CharSequence message = null;

    private House mHouse;

    public Inquiry(House house) {
        mHouse = house;
    }

    /* Returns the error string resource for each field, or ERROR_NONE. */
    public int getNameError() {
        int error = ERROR_NONE;
        if (TextUtils.isEmpty(name)) {
            error = R.string.inquiry_error_name_missing;
        } else {
            // Whitespace is trimmed and inner runs collapsed before counting, so "  Jo   Ann "
            // counts as 6 characters and passes the 4 to 50 range.
            CharSequence n = squish(name);
            if (n.length() < 4 ||
                n.length() > 50) {
                error = R.string.inquiry_error_name_invalid;
            }
        }
        return error;
    }

    public int getEmailError() {
        int error = ERROR_NONE;
        if (TextUtils.isEmpty(email)) {
            error = R.string.inquiry_error_email_missing;
        } else {
            // The whole value must match Android's email pattern, not just part of it.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                error = R.string.inquiry_error_email_invalid;
            }
        }
        return error;
    }

    public int getPhoneError() {
        return ERROR_NONE;
    }

    public int getDatesError() {
        int error = ERROR_NONE;
        // Dates are checked only for houses whose datesRequiredForEmail is true; mHouse must not
        // be null here.
        if (mHouse.datesRequiredForEmail() && TextUtils.isEmpty(dates)) {
            error = R.string.inquiry_error_dates_missing;
        }
        return error;
    }

    public int getMessageError() {
        return ERROR_NONE;
    }

    private static CharSequence squish(CharSequence original) {
        return (original == null)
            ? null
            : original.toString().trim().replaceAll("\\s+", " ");
    }
}
