package tech.ixnolio.qson;

import java.util.Map;

/**
 * Stand-in for the maker's qson JSONObject, which no registry serves. It is fastjson's JSONObject,
 * with fluentPut and the nested getters answering the qson types.
 */
public class JSONObject extends com.alibaba.fastjson.JSONObject {

	public JSONObject() {
	}

	public JSONObject(Map<String, Object> map) {
		putAll(map);
	}

	@Override
	public JSONObject fluentPut(String key, Object value) {
		put(key, value);
		return this;
	}

	@Override
	public JSONObject getJSONObject(String key) {
		com.alibaba.fastjson.JSONObject obj = super.getJSONObject(key);
		return obj == null || obj instanceof JSONObject ? (JSONObject) obj : new JSONObject(obj);
	}

	@Override
	public JSONArray getJSONArray(String key) {
		com.alibaba.fastjson.JSONArray arr = super.getJSONArray(key);
		return arr == null || arr instanceof JSONArray ? (JSONArray) arr : new JSONArray(arr);
	}

}
