/*
 * Runs AmqHandler.data directly on requests naming uris registered in IceParse, and checks how
 * each outcome of the target becomes a reply. Null becomes "done", and a JSON object or a Map gets
 * errcode 0 and "ok" merged in unless it already carries an errcode. Any other value is wrapped as
 * data, a PError keeps its own code, and other failures give 500 or 501. It needs a Redis server
 * on localhost:6379.
 */
package tech.ixnolio.amq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import tech.ixnolio.ist.IceInst;
import tech.ixnolio.ist.IceParse;
import tech.ixnolio.para.PError;

/**
 * AmqHandler.data's mapping of a target's outcome, and its Redis connection.
 */
public class AmqHandlerTest {

	static final JedisPool POOL = new JedisPool("localhost", 6379);

	/**
	 * The broker argument is null, so these targets never call or notify other services.
	 */
	static final AmqHandler HANDLER = new AmqHandler(null, POOL);

	@BeforeAll
	static void register() throws Exception {
		// Each name registers both a uri "h/<name>" and the public method of that name taking an
		// AmqCtx.
		for (String name : new String[] { "none", "json", "coded", "map", "codedMap", "value", "perror", "fail", "redis" })
			IceParse.put("h/" + name, new IceInst(new AmqHandlerTest(), AmqHandlerTest.class.getMethod(name, AmqCtx.class)));
		// The target takes a String, so invoking it with an AmqCtx fails, and the test expects
		// 501.
		IceParse.put("h/mismatch", new IceInst(new AmqHandlerTest(), AmqHandlerTest.class.getMethod("mismatch", String.class)));
	}

	public Object none(AmqCtx ctx) {
		return null;
	}

	public Object json(AmqCtx ctx) {
		return new JSONObject().fluentPut("a", 1);
	}

	public Object coded(AmqCtx ctx) {
		return new JSONObject().fluentPut("errcode", 7);
	}

	public Object map(AmqCtx ctx) {
		return Map.of("a", 1);
	}

	public Object codedMap(AmqCtx ctx) {
		return Map.of("errcode", 7);
	}

	public Object value(AmqCtx ctx) {
		return 5;
	}

	public Object perror(AmqCtx ctx) {
		throw new PError(1200, "bad");
	}

	public Object fail(AmqCtx ctx) {
		throw new IllegalStateException("boom");
	}

	public Object mismatch(String s) {
		return s;
	}

	public Object redis(AmqCtx ctx) {
		Jedis redis = ctx.redis();
		// A second redis() call within one request must return the same connection.
		assertSame(redis, ctx.redis());
		redis.set("amq:test", ctx.param("v"));
		// Throwing after the write checks that the connection is still returned to the pool when
		// the target fails.
		throw new PError(1, "after redis");
	}

	/**
	 * Sends a request for h/<name> with param v set to "x".
	 */
	static JSONObject data(String name) {
		return HANDLER.data(new JSONObject().fluentPut("uri", "h/" + name).fluentPut("param", new JSONObject().fluentPut("v", "x")));
	}

	@Test
	void resultsAreMappedToErrcodeJson() {
		assertEquals(JSON.parseObject("{\"errcode\":0,\"errinfo\":\"done\"}"), data("none"));
		assertEquals(JSON.parseObject("{\"a\":1,\"errcode\":0,\"errinfo\":\"ok\"}"), data("json"));
		// A result that already has an errcode is passed through untouched, with no errinfo added.
		assertEquals(JSON.parseObject("{\"errcode\":7}"), data("coded"));
		assertEquals(JSON.parseObject("{\"a\":1,\"errcode\":0,\"errinfo\":\"ok\"}"), data("map"));
		assertEquals(JSON.parseObject("{\"errcode\":7}"), data("codedMap"));
		// A plain value such as 5 goes under "data", next to errcode 0 and "ok".
		assertEquals(JSON.parseObject("{\"data\":5,\"errcode\":0,\"errinfo\":\"ok\"}"), data("value"));
	}

	@Test
	void failuresAreMappedToTheirCodes() {
		assertEquals(JSON.parseObject("{\"errcode\":1200,\"errinfo\":\"bad\"}"), data("perror"));
		assertEquals(500, data("fail").getInteger("errcode"));
		assertEquals(501, data("mismatch").getInteger("errcode"));
	}

	@Test
	void redisConnectionIsReusedAndReleased() {
		assertEquals(JSON.parseObject("{\"errcode\":1,\"errinfo\":\"after redis\"}"), data("redis"));
		// No pool connection may stay borrowed after the request, even though it ended with a
		// PError.
		assertEquals(0, POOL.getNumActive());
		try (Jedis redis = POOL.getResource()) {
			assertEquals("x", redis.get("amq:test"));
		}
	}

}
