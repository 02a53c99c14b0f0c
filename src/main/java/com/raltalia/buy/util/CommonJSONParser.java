package com.raltalia.buy.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 把 JSON 对象转成 Map（嵌套对象为 Map，数组为 List） */
public class CommonJSONParser {

	public Map<String, Object> parse(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Map<String, Object> toMap(JSONObject jo) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = jo.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, toValue(jo.get(key)));
		}
		return map;
	}

	private Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray ja = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ja.length(); i++) {
				list.add(toValue(ja.get(i)));
			}
			return list;
		}
		return value;
	}
}
