/*
 * Contract for turning a raw response body string into a typed value, possibly failing with
 * JSONException.
 */
package com.kakao.selka.api.response;

import org.json.JSONException;

public interface JsonStringResponseParser<T> {

    T parse(String respBody) throws JSONException;

}
