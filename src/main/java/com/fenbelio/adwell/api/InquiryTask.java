/*
 * Builds the form fields for posting an Inquiry, nesting each value under inquiry[...] keys, with
 * the user's name and email under user_attributes.
 */
package com.fenbelio.adwell.api;

import android.text.TextUtils;

import com.fenbelio.adwell.model.Inquiry;
import com.fenbelio.adwell.util.FormPostTask;

public class InquiryTask extends FormPostTask {

    private static final String LOG_TAG = InquiryTask.class.getSimpleName();

    public InquiryTask(Inquiry inquiry) {
        initPostParams(inquiry);
    }

    private void initPostParams(Inquiry inquiry) {
        // Id, phone and dates are sent only when present, while name, email and text are always
        // added.
        if (inquiry.id != null) {
            addPostParam("inquiry[id]", inquiry.id);
        }
        addPostParam("inquiry[user_attributes][name]", inquiry.name);
        addPostParam("inquiry[user_attributes][email]", inquiry.email);
        addPostParam("inquiry[text]", inquiry.message);
        if (!TextUtils.isEmpty(inquiry.phone)) {
            addPostParam("inquiry[phone]", inquiry.phone);
        }
        if (!TextUtils.isEmpty(inquiry.dates)) {
            addPostParam("inquiry[when]", inquiry.dates);
        }
    }
}
