/*
 * Starts one in-process ActiveMQ broker and joins two Broker nodes to it. svc serves an echo
 * channel and an AmqHandler channel, and caller discovers and calls them. A plain JMS session
 * sends raw messages and fakes node announcements on the $sys.service topic. Discovery is
 * asynchronous, so tests poll with await before asserting, and the nodes and registrations are
 * shared by all tests.
 */
package tech.ixnolio.amq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import redis.clients.jedis.JedisPool;

import tech.ixnolio.ist.IceInst;
import tech.ixnolio.ist.IceParse;

/**
 * Nodes joined as the example joins them, over an in-process broker.
 */
public class BrokerTest {

	/**
	 * create=false makes every connection join the broker started in start() and never create one
	 * of its own.
	 */
	static final String URI = "vm://test?create=false";

	/**
	 * A raw JMS session, used for messages that are not sent through Broker.
	 */
	static Session plain;

	static Broker svc;

	static Broker caller;

	static final Channel ECHO = new Channel("test.echo");

	static final Channel TARGETS = new Channel("test.targets");

	@BeforeAll
	static void start() throws Exception {
		// Non-persistent and without JMX, so nothing is kept between runs.
		BrokerService mq = new BrokerService();
		mq.setBrokerName("test");
		mq.setPersistent(false);
		mq.setUseJmx(false);
		mq.setUseShutdownHook(false);
		mq.start();
		Connection conn = new ActiveMQConnectionFactory(URI).createConnection();
		conn.start();
		plain = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The echo handler returns the request with "echo": true added.
		svc = new Broker(URI, "svc").init();
		svc.lsn(ECHO, data -> data.fluentPut("echo", true));
		// The handler channel needs Redis on localhost:6379 only for targets that call redis().
		svc.lsn(TARGETS, new AmqHandler(svc, new JedisPool("localhost", 6379)));
		caller = new Broker(URI, "caller").init();
		IceParse.put("test/hello", new IceInst(new BrokerTest(), BrokerTest.class.getMethod("hello", AmqCtx.class)));
		IceParse.put("test/call", new IceInst(new BrokerTest(), BrokerTest.class.getMethod("call", AmqCtx.class)));
		IceParse.put("test/notice", new IceInst(new BrokerTest(), BrokerTest.class.getMethod("notice", AmqCtx.class)));
	}

	public JSONObject hello(AmqCtx ctx) {
		return new JSONObject().fluentPut("hello", ctx.param("name"));
	}

	public JSONObject call(AmqCtx ctx) {
		// Makes the target itself call ECHO through its context, so the reply merges the echo
		// answer with the handler's ok fields.
		return ctx.call(ECHO, new JSONObject().fluentPut("from", ctx.uri));
	}

	public Object notice(AmqCtx ctx) {
		ctx.notice("test.notice", ctx.param);
		// A null string payload is sent too, and the test expects a message with an empty body.
		ctx.notice("test.notice", (String) null);
		return null;
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then fails if the condition is still
	 * false.
	 */
	static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(cond.getAsBoolean());
	}

	/**
	 * Broadcasts only if caller has not yet seen the channel, then waits until both nodes list it.
	 */
	static void discover(Channel chnl) throws Exception {
		if (!caller.getPubServices().containsKey(chnl.name))
			caller.broadcast();
		await(() -> caller.getPubServices().containsKey(chnl.name) && svc.getPubServices().containsKey(chnl.name));
	}

	/**
	 * Publishes a fake announcement for a node id that serves nothing, so a caller can list a
	 * channel with no real consumer.
	 */
	static void announce(String cid, String service) throws Exception {
		plain.createProducer(plain.createTopic("$sys.service")).send(plain.createTextMessage(//
				new JSONObject().fluentPut("CID", cid).fluentPut("SVC", new String[] { service }).toJSONString()));
	}

	@Test
	void initJoinsTheServiceTopic() throws Exception {
		announce("ghost-1", "test.joined");
		await(() -> caller.getPubServices().containsKey("test.joined"));
		// The announced CID becomes the only node listed under that service.
		assertEquals("[ghost-1]", caller.getPubServices().get("test.joined").toString());
	}

	@Test
	void lsnRepliesToTheRequestsQueueOnceAChannel() throws Exception {
		Channel chnl = new Channel("test.lsn");
		svc.lsn(chnl, data -> data.fluentPut("first", true));
		// The second handler for an equal channel is ignored, since the reply carries "first".
		svc.lsn(new Channel("test.lsn"), data -> data.fluentPut("second", true));
		new ReqBody(plain, data -> data).close();
		TemporaryQueue replies = plain.createTemporaryQueue();
		MessageConsumer consumer = plain.createConsumer(replies);
		TextMessage msg = plain.createTextMessage("{\"a\":1}");
		msg.setJMSReplyTo(replies);
		msg.setJMSCorrelationID("c-1");
		// The reply must come back on the JMSReplyTo queue with the same correlation id.
		plain.createProducer(plain.createQueue(chnl.name)).send(msg);
		TextMessage reply = (TextMessage) consumer.receive(5000);
		assertEquals("c-1", reply.getJMSCorrelationID());
		assertEquals("{\"a\":1,\"first\":true}", reply.getText());
		svc.lsn(new Channel("test.fail"), data -> {
			throw new IllegalStateException("boom");
		});
		plain.createProducer(plain.createQueue("test.fail")).send(msg);
		// A handler that throws is answered with errcode 500 and the exception message.
		assertEquals("{\"errcode\":500,\"errinfo\":\"boom\"}", ((TextMessage) consumer.receive(5000)).getText());
	}

	@Test
	void broadcastMapsEachChannelToTheNodesServingIt() throws Exception {
		announce("ghost-3", "test.stale");
		await(() -> caller.getPubServices().containsKey("test.stale"));
		// A fresh broadcast rebuilds the table, dropping the ghost's stale entry and keeping the
		// echo channel.
		caller.broadcast();
		await(() -> !caller.getPubServices().containsKey("test.stale") && caller.getPubServices().containsKey(ECHO.name));
		assertEquals(1, caller.getPubServices().get(ECHO.name).size());
		// Only svc serves ECHO, and its node id is its name, a dash and a number.
		assertTrue(caller.getPubServices().get(ECHO.name).iterator().next().matches("svc-\\d+"));
	}

	@Test
	void asyncRequestAnswersThroughTheCallback() throws Exception {
		discover(ECHO);
		CompletableFuture<JSONObject> rsp = new CompletableFuture<>();
		// The callback form returns right away and passes the reply to the consumer later.
		caller.req(ECHO, new JSONObject().fluentPut("n", 1), rsp::complete);
		assertEquals(JSON.parseObject("{\"n\":1,\"echo\":true}"), rsp.get(5, TimeUnit.SECONDS));
	}

	@Test
	void syncRequestReturnsTheReplyOr404Or408() throws Exception {
		discover(ECHO);
		assertEquals(true, caller.req(ECHO, null).get("echo"));
		// A channel that no node announced gives 404 right away.
		assertEquals(404, caller.req(new Channel("test.none"), null).getInteger("errcode"));
		announce("ghost-2", "test.ghost");
		await(() -> caller.getPubServices().containsKey("test.ghost"));
		// The ghost channel is listed but has no consumer, so the call with timeout 1 expires and
		// gives 408.
		JSONObject rsp = caller.req(new Channel("test.ghost"), null, 1);
		assertEquals(JSON.parseObject("{\"errcode\":408,\"errinfo\":\"Request Timeout\"}"), rsp);
	}

	@Test
	void handlerRunsTheTargetRegisteredForTheUri() throws Exception {
		discover(TARGETS);
		JSONObject rsp = caller.req(TARGETS, new JSONObject() //
				.fluentPut("uri", "test/hello") //
				.fluentPut("param", new JSONObject().fluentPut("name", "ann")));
		assertEquals(JSON.parseObject("{\"hello\":\"ann\",\"errcode\":0,\"errinfo\":\"ok\"}"), rsp);
	}

	@Test
	void targetCallsAnotherService() throws Exception {
		discover(TARGETS);
		discover(ECHO);
		JSONObject rsp = caller.req(TARGETS, new JSONObject() //
				.fluentPut("uri", "test/call") //
				.fluentPut("param", new JSONObject()));
		assertEquals(JSON.parseObject("{\"from\":\"test/call\",\"echo\":true,\"errcode\":0,\"errinfo\":\"ok\"}"), rsp);
	}

	@Test
	void noticePublishesThePayloadOnTheTopic() throws Exception {
		MessageConsumer consumer = plain.createConsumer(plain.createTopic("test.notice"));
		discover(TARGETS);
		caller.req(TARGETS, new JSONObject() //
				.fluentPut("uri", "test/notice") //
				.fluentPut("param", new JSONObject().fluentPut("n", 1)));
		// Notices arrive as BytesMessages whose body is the payload's JSON in UTF-8.
		BytesMessage json = (BytesMessage) consumer.receive(5000);
		byte[] body = new byte[(int) json.getBodyLength()];
		json.readBytes(body);
		assertEquals("{\"n\":1}", new String(body, StandardCharsets.UTF_8));
		// The null payload was sent as a message with an empty body.
		assertEquals(0, ((BytesMessage) consumer.receive(5000)).getBodyLength());
	}

	@Test
	void closeDropsTheNodeFromTheOthersTables() throws Exception {
		// A third node serving its own channel, used to check that closing it removes its entries.
		Broker gone = new Broker(URI, "gone").init();
		gone.lsn(new Channel("test.gone"), data -> data);
		caller.broadcast();
		await(() -> caller.getPubServices().containsKey("test.gone") && gone.getPubServices().containsKey(ECHO.name));
		assertEquals(true, gone.req(ECHO, null).get("echo"));
		gone.close();
		// After close, caller drops test.gone but still lists ECHO, and its calls still work.
		await(() -> !caller.getPubServices().containsKey("test.gone") && caller.getPubServices().containsKey(ECHO.name));
		assertEquals(true, caller.req(ECHO, null).get("echo"));
	}

}
