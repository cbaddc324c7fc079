// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.core.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The compared ids and, per property, each CI's value in the same order.
 */
public class Comparison implements Serializable {
    private final List<String> ids;
    private final Map<String, List<Object>> values;

    public Comparison(List<String> ids, Map<String, List<Object>> values) {
        this.ids = new ArrayList<>(ids);
        this.values = new LinkedHashMap<>(values);
    }

    public List<String> getIds() {
        return ids;
    }

    public Map<String, List<Object>> getValues() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("ids: " + ids);
        for (Map.Entry<String, List<Object>> entry : values.entrySet()) {
            text.append("\n").append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return text.toString();
    }
}
