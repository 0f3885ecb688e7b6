/*
 * Contract for showing a toast from text, a string resource, an exception or a parsed API
 * response, each optionally with a canceled-on-touch-outside flag.
 */
package com.kakao.selka.common;

import com.kakao.selka.api.CzResponse;

public interface ManagedToastInterface {
    void showToast(CharSequence message);
    void showToast(CharSequence message, boolean canceledOnTouchOutside);

    void showToast(int resId);
    void showToast(int resId,boolean canceledOnTouchOutside);

    void showErrorToast(Exception e, boolean canceledOnTouchOutside);
    void showErrorToast(CzResponse parsed_response, boolean canceledOnTouchOutside);
}
