/*
 * Serves incoming broker requests by routing the request's uri to an IceInst and running it with a
 * fresh AmqCtx built from the request's param object. Whatever the instance returns or throws is
 * turned into a JSON reply carrying errcode and errinfo, and the context's Redis connection is
 * released in every case. As the context's Handler it lends pooled Redis connections, makes
 * synchronous broker calls and publishes notices.
 */
package tech.ixnolio.amq;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import com.alibaba.fastjson2.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import tech.ixnolio.ist.IceInst;
import tech.ixnolio.ist.IceParse;
import tech.ixnolio.para.PError;

public class AmqHandler implements Broker.Req, Handler {

	private final Broker broker;

	private final JedisPool pools;

	public AmqHandler(Broker broker, JedisPool pools) {
		this.broker = broker;
		this.pools = pools;
	}

	@Override
	public JSONObject data(JSONObject data) {
		String uri = data.getString("uri");
		IceInst iceInst = IceParse.get(uri);
		AmqCtx amqCtx = new AmqCtx(uri, this, data.getJSONObject("param"));
		try {
			Object rst = iceInst.exec(new Object[] {//
					amqCtx//
			});
			// Results are normalized: null gives errcode 0 and "done"; a JSONObject or Map that
			// already has errcode is returned as is; otherwise errcode 0 and "ok" are added, and
			// any other value is put under "data".
			if (rst == null)
				return new JSONObject() //
						.fluentPut("errcode", 0) //
						.fluentPut("errinfo", "done");
			if (rst instanceof JSONObject) {
				JSONObject tmp = (JSONObject) rst;
				if (tmp.containsKey("errcode")) {
					return tmp;
				} else {
					return tmp //
							.fluentPut("errcode", 0) //
							.fluentPut("errinfo", "ok");
				}
			} else if (rst instanceof Map) {
				if (((Map<?, ?>) rst).containsKey("errcode")) {
					return new JSONObject((Map) rst);
				} else {
					return new JSONObject((Map) rst) //
							.fluentPut("errcode", 0) //
							.fluentPut("errinfo", "ok");
				}
			} else {
				return new JSONObject() //
						.fluentPut("errcode", 0) //
						.fluentPut("errinfo", "ok") //
						.fluentPut("data", rst);
			}
		} catch (InvocationTargetException e) {
			// A PError keeps its own code and message. Any other exception becomes 500 with its
			// own message.
			Throwable ex = e.getTargetException();
			if (ex instanceof PError) {
				return new JSONObject() //
						.fluentPut("errcode", ((PError) ex).code) //
						.fluentPut("errinfo", ((PError) ex).message);
			} else {
				return new JSONObject() //
						.fluentPut("errcode", 500) //
						.fluentPut("errinfo", ex.getMessage());
			}
		} catch (IllegalAccessException | IllegalArgumentException e) {
			return new JSONObject() //
					.fluentPut("errcode", 501) //
					.fluentPut("errinfo", e.getMessage());
		} finally {
			// 释放所占用的redis连接资源
			amqCtx.releaseResouce();
		}
	}

	@Override
	public Jedis redis() {
		return pools.getResource();
	}

	@Override
	public JSONObject call(Channel chnl, JSONObject para) {
		// Blocks the calling thread until the reply arrives or the 30-second timeout yields a 408
		// reply.
		return broker.req(chnl, para, 30);
	}

	@Override
	public void notice(String topic, byte[] para) {
		broker.notice(topic, para);
	}

}
