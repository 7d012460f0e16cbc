package tech.ixnolio.qson;

import java.util.List;

/**
 * Stand-in for the maker's qson JSONArray, which no registry serves: fastjson's JSONArray.
 */
public class JSONArray extends com.alibaba.fastjson.JSONArray {

	public JSONArray(List<Object> list) {
		super(list);
	}

}
