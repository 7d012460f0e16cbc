/*
 * Runs a broker on a free TCP port, registers hello as target example/hello and serves it with an
 * AmqHandler. It then waits for a second node to discover the channel and sends it two requests.
 * hello checks its params, bumps a Redis counter, publishes a notice and answers with the name,
 * age and count. It needs Redis on localhost:6379.
 */
package tech.ixnolio.amq;

import java.util.Arrays;
import java.util.SortedMap;

import org.apache.activemq.broker.BrokerService;

import com.alibaba.fastjson2.JSONObject;

import redis.clients.jedis.JedisPool;

import tech.ixnolio.ist.IceInst;
import tech.ixnolio.ist.IceParse;
import tech.ixnolio.para.Item;
import tech.ixnolio.para.PType;

/**
 * The host's part: an in-process ActiveMQ broker, a node serving one target and a node calling it.
 * The arguments are the params "name" and "age" of the first request; the second lacks "name".
 */
public class Example {

	public JSONObject hello(AmqCtx ctx) {
		// name must be present and match \w+, while age may be absent, which gives null, but must
		// be digits when given.
		SortedMap<String, String> para = ctx.checkParam(Arrays.asList(//
				new Item("name", "%s", true, null, new PType("word", "\\w+")), //
				new Item("age", "%s", false, null, new PType("number", "\\d+"))));
		// INCR makes one shared count across requests, starting at 1 when the key is new.
		long hits = ctx.redis().incr("example:hits");
		ctx.notice("example.hello", new JSONObject().fluentPut("name", para.get("name")));
		return new JSONObject() //
				.fluentPut("hello", para.get("name")) //
				.fluentPut("age", para.get("age")) //
				.fluentPut("hits", hits);
	}

	public static void main(String[] args) throws Exception {
		BrokerService mq = new BrokerService();
		mq.setPersistent(false);
		mq.setUseJmx(false);
		// The nodes' shutdown hooks close them while the broker still runs.
		mq.setUseShutdownHook(false);
		// Port 0 takes a free port, and the actual URI is read back after start.
		mq.addConnector("tcp://localhost:0");
		mq.start();
		String uri = mq.getTransportConnectors().get(0).getConnectUri().toString();

		Broker svc = new Broker(uri, "svc").init();
		IceParse.put("example/hello", new IceInst(new Example(), Example.class.getMethod("hello", AmqCtx.class)));
		Channel chnl = new Channel("example.service");
		svc.lsn(chnl, new AmqHandler(svc, new JedisPool("localhost", 6379)));

		Broker caller = new Broker(uri, "caller").init();
		// The caller broadcasts to learn the channels, then waits up to about five seconds for
		// this one.
		caller.broadcast();
		for (int i = 0; i < 100 && !caller.getPubServices().containsKey(chnl.name); i++)
			Thread.sleep(50);

		// With no arguments the name is "world" and age is left out.
		JSONObject param = new JSONObject().fluentPut("name", args.length > 0 ? args[0] : "world");
		if (args.length > 1)
			param.put("age", args[1]);
		System.out.println(caller.req(chnl, new JSONObject() //
				.fluentPut("uri", "example/hello") //
				.fluentPut("param", param)));
		// This request has no name, so checkParam throws and the reply carries the code that
		// AmqCtxTest shows for an absent required param, 1101.
		System.out.println(caller.req(chnl, new JSONObject() //
				.fluentPut("uri", "example/hello") //
				.fluentPut("param", new JSONObject())));
		// The exit runs the JVM's shutdown hooks, which close the nodes as described above.
		System.exit(0);
	}

}
