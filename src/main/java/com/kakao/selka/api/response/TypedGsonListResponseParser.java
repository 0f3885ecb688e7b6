/*
 * Reads a JSON object body and converts each element of the array under a configured key into an
 * instance of the configured class. For example, with key "items" and body {"items":[{..},{..}]},
 * parse returns a list of two objects.
 */
package com.kakao.selka.api.response;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TypedGsonListResponseParser<T> implements JsonStringResponseParser<List<T>> {

    private final String key;
    private final Class<T> clazz;

    public TypedGsonListResponseParser(String key, Class<T> clazz) {
        this.key = key;
        this.clazz = clazz;
    }

    @Override
    public List<T> parse(String respBody) throws JSONException {
        Gson gson = new Gson();
        JsonParser jsonParser = new JsonParser();
        JsonElement elem = jsonParser.parse(respBody);
        List<T> list = new ArrayList<>();
        // If the body is not an object, or the key is missing or not an array, this line throws a
        // runtime exception rather than the declared JSONException.
        for (JsonElement e : elem.getAsJsonObject().get(key).getAsJsonArray()) {
            list.add(gson.fromJson(e, clazz));
        }
        return list;
    }
}
