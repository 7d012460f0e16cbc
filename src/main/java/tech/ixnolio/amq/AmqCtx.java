/*
 * Wraps one request's parameters, its URI and a Handler for the service code that serves it.
 * Parameters can be read as given or, with trans set, through a snake_case to camelCase fallback,
 * and checkParam validates a list of Item rules against them. The context borrows one Jedis from
 * the handler on first use and keeps it until releaseResouce closes it; calls and notices are
 * forwarded to the handler.
 */
package tech.ixnolio.amq;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import com.alibaba.fastjson2.JSONObject;

import redis.clients.jedis.Jedis;

import tech.ixnolio.para.Item;
import tech.ixnolio.para.PError;

public class AmqCtx {

	public final JSONObject param;

	public final Handler handler;

	private Jedis redis;

	public final String uri;

	public AmqCtx(String uri, Handler handler, JSONObject param) {
		this.param = param;
		this.handler = handler;
		this.uri = uri;
	}

	public String param(String key) {
		return this.param.getString(key);
	}

	/**
	 * With trans, an exact key wins and only a missing key is retried in camelCase, e.g.
	 * "user_name" is then looked up as "userName". Without trans the key is used as given.
	 */
	public String param(String key, boolean trans) {
		if (trans) {
			if (this.param.containsKey(key)) {
				return this.param.getString(key);
			} else {
				// 从example_a格式转换到exampleA格式
				String[] tmp = key.split("_");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < tmp.length; i++) {
					if (i == 0) {
						sb.append(tmp[i]);
					} else {
						sb.append(tmp[i].toUpperCase().substring(0, 1)) //
								.append(tmp[i].substring(1));
					}
				}
				return this.param.getString(sb.toString());
			}
		} else {
			return this.param.getString(key);
		}
	}

	/**
	 * 校验参数合法性，所有key为原始的命名格式
	 *
	 * @param lst
	 * @return
	 * @throws PError
	 */
	public SortedMap<String, String> checkParam(List<Item> lst) throws PError {
		return checkParam(lst, false);
	}

	/**
	 * 校验参数合法性，所有key为原始的命名格式
	 *
	 * @param lst
	 * @return
	 * @throws PError
	 */
	public SortedMap<String, String> checkParam(List<Item> lst, boolean trans) throws PError {
		SortedMap<String, String> para = new TreeMap<>();

		if (lst == null)
			return para;

		// Items are checked in list order and the first failure throws, so later items are not
		// recorded. PError is thrown from inside the forEach lambda, so it propagates unchecked
		// out of this method.
		lst.forEach(p -> {
			String tmp = param(p.key, trans);
			if (tmp == null) {
				if (p.require)
					throw new PError(1101, String.format(p.tip + "不能为空", p.key));
				else {
					// 必填性检查通过，且关联性不为空
					if (p.relation != null) {// 如果关联性不为空
						// 所有关联参数都为空时，该参数不通过关联性限定
						boolean allEmpty = true;
						for (String key : p.relation) {
							// The relation check passes as soon as one related key is non-null and
							// non-empty; e.g. relation [phone, email] with only email="" present
							// still fails with 1103.
							if (param(key, trans) != null && !param(key, trans).isEmpty()) {
								// 只要其中之一不为空，该条件都将通过
								allEmpty = false;
							}
						}
						// 根据所有检查结果，来判断是否验证通过
						if (allEmpty)
							throw new PError(1103, "参数字段" + p.relation + "不能同时为空");
					}
				}
			} else {
				// 对于可能为空的参数无需再做是否为空的校验
				if (p.type != null) {
					// matches() requires the whole value to fit the pattern, not just a substring
					// of it.
					if (!p.type.pattern.matcher(tmp).matches())
						throw new PError(1102, String.format(p.tip + "未通过【" + p.type.name + "】规则认证。", p.key, p.type.name));
				}
			}
			// The result is keyed by the item's own key even when the value was found under its
			// camelCase form, and a missing optional value is stored as null.
			para.put(p.key, tmp);
		});
		return para;
	}

	public JSONObject call(Channel chnl, JSONObject para) {
		return handler.call(chnl, para);
	}

	/**
	 * One connection per context: the first call borrows it and later calls reuse it.
	 */
	public Jedis redis() {
		if (redis == null)
			redis = handler.redis();
		return redis;
	}

	public void notice(String topic, JSONObject para) {
		if (para == null)
			para = new JSONObject();
		handler.notice(topic, para.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	public void notice(String topic, String info) {
		if (info == null)
			info = "";
		handler.notice(topic, info.getBytes(StandardCharsets.UTF_8));
	}

	public void releaseResouce() {
		if (redis == null)
			return;
		redis.close();
		// Reset to null so a later redis() borrows a new connection instead of reusing the closed
		// one.
		redis = null;
	}

}
