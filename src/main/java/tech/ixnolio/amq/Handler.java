package tech.ixnolio.amq;

import redis.clients.jedis.Jedis;

import tech.ixnolio.qson.JSONObject;

/**
 * Services that AmqCtx delegates to: requests, notices and Redis connections.
 */
public interface Handler {

	JSONObject call(Channel chnl, JSONObject para);

	void notice(String topic, byte[] para);

	Jedis redis();

}
