/*
 * Services given to an AmqCtx: synchronous channel calls, topic notices and Redis connections.
 */
package tech.ixnolio.amq;

import com.alibaba.fastjson2.JSONObject;

import redis.clients.jedis.Jedis;

public interface Handler {

	JSONObject call(Channel chnl, JSONObject para);

	void notice(String topic, byte[] para);

	Jedis redis();

}
