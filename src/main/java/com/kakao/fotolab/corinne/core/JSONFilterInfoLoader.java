/*
 * Builds one FilterInfo from a single filter JSON object by driving a FilterInfo.Builder. load
 * reads the "inputs", "adjustments" and "parameters" arrays in that order, making one node per
 * entry and storing it in a map under the entry's "id" string. It then reads "chain" to connect
 * those nodes by their ids, and finally sets filterId and alias before build orders the graph. The
 * id map lives only for one load call, so chain entries can refer only to ids declared earlier in
 * the same object. loadFilterList applies this to every element of a top-level "filters" array.
 */
package com.kakao.fotolab.corinne.core;

import android.support.annotation.NonNull;

import com.kakao.fotolab.corinne.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFilterInfoLoader {
    private static final String JSON_KEY_FILTERS = "filters";
    private static final String JSON_KEY_FILTER_ID = "filterId";
    private static final String JSON_KEY_FILTER_ALIAS = "alias";
    private static final String JSON_KEY_INPUTS = "inputs";
    private static final String JSON_KEY_ADJUSTMENTS = "adjustments";
    private static final String JSON_KEY_PARAMETERS = "parameters";
    private static final String JSON_KEY_CHAIN = "chain";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_PARAM = "param";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_MODULE = "module";
    private static final String JSON_KEY_PARAMS = "params";

    private JSONObject jsonObject;

    public JSONFilterInfoLoader(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * The three node sections must run before loadConnectSection, because connections are resolved
     * through infoNodes. Builder ids come from a running sequence, so with 2 inputs, 3 adjustments
     * and 1 parameter the nodes get ids 0-1, 2-4 and 5.
     */
    public FilterInfo load() throws JSONException {
        FilterInfo.Builder builder = new FilterInfo.Builder();
        Map<String, FilterInfoNode> infoNodes = new HashMap<>();

        loadInputSection(builder, infoNodes);
        loadAdjustmentsSection(builder, infoNodes);
        loadParametersSection(builder, infoNodes);
        loadConnectSection(builder, infoNodes);

        // Id and alias are set before build because build's IllegalStateException message includes
        // both.
        builder.id(jsonObject.getString(JSON_KEY_FILTER_ID));
        builder.alias(jsonObject.getString(JSON_KEY_FILTER_ALIAS));

        return builder.build();
    }

    /**
     * The "param" value becomes the input node's name; an input named "source" is the one
     * VideoFlow binds to the live video input.
     */
    private void loadInputSection(FilterInfo.Builder builder, Map<String, FilterInfoNode> infoNodes) throws JSONException {
        JSONArray inputJsonArray = jsonObject.getJSONArray(JSON_KEY_INPUTS);
        for (int i = 0; i < inputJsonArray.length(); i++) {
            JSONObject inputJson = inputJsonArray.getJSONObject(i);
            String id = inputJson.getString(JSON_KEY_ID);
            String param = inputJson.getString(JSON_KEY_PARAM);
            infoNodes.put(id, builder.makeInput(param));
        }
    }

    private void loadAdjustmentsSection(FilterInfo.Builder builder, Map<String, FilterInfoNode> infoNodes) throws JSONException {
        JSONArray adjustmentJsonArray = jsonObject.getJSONArray(JSON_KEY_ADJUSTMENTS);
        for (int i = 0; i < adjustmentJsonArray.length(); i++) {
            JSONObject adjustmentJson = adjustmentJsonArray.getJSONObject(i);
            String module = adjustmentJson.getString(JSON_KEY_MODULE);
            String id = adjustmentJson.getString(JSON_KEY_ID);
            // The "params" array is read as flat key/value pairs, and makeAdjustment pairs index i
            // with i+1. For example ["amount","0.5"] becomes {amount: "0.5"}, with values kept as
            // strings. An odd-length array makes makeAdjustment throw
            // ArrayIndexOutOfBoundsException.
            String[] params = convertJsonArrayToStringArray(adjustmentJson.getJSONArray(JSON_KEY_PARAMS));
            infoNodes.put(id, builder.makeAdjustment(module, params));
        }
    }

    private void loadParametersSection(FilterInfo.Builder builder, Map<String, FilterInfoNode> infoNodes) throws JSONException {
        JSONArray paramJsonArray = jsonObject.getJSONArray(JSON_KEY_PARAMETERS);
        for (int i = 0; i < paramJsonArray.length(); i++) {
            JSONObject paramJson = paramJsonArray.getJSONObject(i);
            String id = paramJson.getString(JSON_KEY_ID);
            String name = paramJson.getString(JSON_KEY_NAME);
            // "param" is optional here, so a parameter without it gets null as its node data.
            String param = null;
            if (paramJson.has(JSON_KEY_PARAM)) {
                param = paramJson.getString(JSON_KEY_PARAM);
            }
            infoNodes.put(id, builder.makeParameter(name, param));
        }
    }

    private void loadConnectSection(FilterInfo.Builder builder, Map<String, FilterInfoNode> infoNodes) throws JSONException {
        JSONArray chainJsonArray = jsonObject.getJSONArray(JSON_KEY_CHAIN);
        for (int i = 0; i < chainJsonArray.length(); i++) {
            // Each chain entry is a [fromId, toId, link] triple, where link is the key under which
            // the "to" node sees "from" as a dependency. An id not declared in the node sections
            // maps to null, and connect then throws.
            JSONArray connection = chainJsonArray.getJSONArray(i);
            FilterInfoNode from = infoNodes.get(connection.getString(0));
            FilterInfoNode to = infoNodes.get(connection.getString(1));
            String link = connection.getString(2);
            builder.connect(from, to, link);
        }
    }

    @NonNull
    private String[] convertJsonArrayToStringArray(JSONArray paramJsonArray) throws JSONException {
        String[] params = new String[paramJsonArray.length()];
        for (int j = 0; j < paramJsonArray.length(); j++) {
            params[j] = paramJsonArray.getString(j);
        }
        return params;
    }

    /**
     * Only JSONException is caught. A malformed filter stops the loop and returns the filters
     * parsed so far, while IllegalArgumentException or IllegalStateException from the builder
     * propagates to the caller.
     */
    public static List<FilterInfo> loadFilterList(String jsonString) {
        List<FilterInfo> filterInfoList = new ArrayList<>();
        try {
            JSONObject filterInfosJson = new JSONObject(jsonString);
            JSONArray filterInfoJsonArray = filterInfosJson.getJSONArray(JSON_KEY_FILTERS);
            for (int i = 0; i < filterInfoJsonArray.length(); i++) {
                JSONObject filterJson = filterInfoJsonArray.getJSONObject(i);
                JSONFilterInfoLoader loader = new JSONFilterInfoLoader(filterJson);
                filterInfoList.add(loader.load());
            }
        } catch (JSONException e) {
            L.e(e);
        }
        return filterInfoList;
    }
}
