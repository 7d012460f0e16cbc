package tech.ixnolio.qson;

/**
 * Stand-in for the maker's qson JSON library, which no registry serves. Parsing is handed on to
 * fastjson; the result is the qson JSONObject.
 */
public class JSON {

	public static JSONObject parseObject(String text) {
		com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSON.parseObject(text);
		return obj == null ? null : new JSONObject(obj);
	}

}
