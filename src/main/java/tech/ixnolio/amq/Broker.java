/*
 * Connects to an ActiveMQ broker and runs a request/reply protocol over named queues plus a shared
 * discovery topic. init opens the connection and session and must run before lsn, req, notice or
 * broadcast, which all use that one session and lock on it where other threads reach it. lsn
 * serves a queue through ReqBody and records its name in services; broadcast makes every node
 * clear its provider map and republish its services, which fills pubServices. req looks a channel
 * up in pubServices, sends through a cached RespBody per channel and hands the reply, or a 404,
 * 408 or 500 object, to a callback or to a waiting caller.
 */
package tech.ixnolio.amq;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class Broker {

	private static final Logger LOG = LogManager.getLogger();

	private Connection conn;

	private Session session;

	private final ActiveMQConnectionFactory factory;

	/**
	 * Served channels, one queue consumer each; lsn uses it to ignore a channel already
	 * registered.
	 */
	private final Map<Channel, MessageConsumer> consumers = new HashMap<>();

	/**
	 * Client side per called channel: a RespBody holding the queue producer and the temporary
	 * reply queue, created on the first request and reused afterwards.
	 */
	private final Map<Channel, RespBody> producers = new HashMap<>();

	private final String TOPIC_BROADCAST = "$sys.service";

	private MessageConsumer lsnService;

	private MessageProducer lsnProducer;

	/**
	 * Names of the channels this node serves, sent in its SYNC reply.
	 */
	private final Set<String> services = new HashSet<>();

	// 缓存有效的服务提供厂商
	// key==服务提供的类型标识，例如com.example.service-sub或com.example.service-pub
	// values==该服务的具体提供商，具体数值是broker客户端的ID
	// [
	// com.example.service-sub -> {uuid1,uuid2,uuid3},
	// com.example.service-pub -> {uuid1,uuid2}
	// ]
	private final Map<String, Set<String>> pubServices = new ConcurrentHashMap<>();

	public Broker(String prefix) {
		this("tcp://mq.broker.example:61616", prefix);
	}

	/**
	 * 构造ActiveMQ代理客户端
	 *
	 * @param uri    代理地址
	 * @param prefix 客户端ID前缀
	 */
	public Broker(String uri, String prefix) {
		factory = new ActiveMQConnectionFactory(uri);
		// The client ID is the prefix plus the current time in milliseconds, and it is the CID
		// other nodes record as this node's provider ID.
		factory.setClientID(prefix + "-" + System.currentTimeMillis());
		factory.setUseAsyncSend(true);// 开启异步模式
		factory.setUseCompression(true);// 开启消息压缩
		factory.setClientInternalExceptionListener(//
				e -> e.printStackTrace(System.err)//
		);
		// 在JVM结束前，优雅的关闭代理
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				Broker.this.close();
			}

		});
	}

	public Broker init() throws JMSException {
		conn = factory.createConnection();
		conn.start();
		session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// 向系统推荐，服务端提供的服务
		Topic topic = session.createTopic(TOPIC_BROADCAST);
		lsnService = session.createConsumer(topic);
		lsnProducer = session.createProducer(topic);
		// Every node listens on the discovery topic; a text message is a node's {CID, SVC} list,
		// and each service name in SVC gains that CID in pubServices. Because the consumer does
		// not set noLocal, this node also receives its own SYNC replies and registers its own
		// services.
		lsnService.setMessageListener(msg -> {
			try {
				if (msg instanceof TextMessage) {// 接收其他节点的服务列表
					JSONObject tmp = JSON.parseObject(((TextMessage) msg).getText());
					String cid = tmp.getString("CID");
					JSONArray arr = tmp.getJSONArray("SVC");
					int j = arr.size();
					for (int i = 0; i < j; i++) {
						Set<String> set = pubServices.get(arr.getString(i));
						if (set == null) {
							set = new HashSet<>();
							pubServices.put(arr.getString(i), set);
						}
						set.add(cid);
					}
				} else if (msg instanceof BytesMessage) {
					// A bytes message carries one UTF command: SYNC answers with this node's ID
					// and services, CLEAR empties the provider map, and other commands are
					// ignored.
					String cmd = ((BytesMessage) msg).readUTF();
					switch (cmd) {
					case "SYNC": {
						TextMessage txmsg = session.createTextMessage(//
								new JSONObject() //
										.fluentPut("CID", factory.getClientID()) //
										.fluentPut("SVC", services) //
										.toJSONString()//
						);
						lsnProducer.send(txmsg);
					}
						break;
					case "CLEAR": // 更新服务列表(所有)
						pubServices.clear();
						break;
					}
				}
			} catch (JMSException e) {
				e.printStackTrace(System.err);
			}
		});
		return this;
	}

	public Map<String, Set<String>> getPubServices() {
		return pubServices;
	}

	/**
	 * 监控服务通道
	 *
	 * @param chnl
	 * @param cbk
	 * @return
	 * @throws JMSException
	 */
	public Broker lsn(Channel chnl, Req cbk) throws JMSException {
		// A repeated channel is ignored. A new one is only seen by other nodes after the next
		// broadcast, since registering publishes nothing.
		if (consumers.containsKey(chnl))
			return this;
		MessageConsumer consumer = session.createConsumer(session.createQueue(chnl.name));
		consumer.setMessageListener(new ReqBody(session, cbk));
		consumers.put(chnl, consumer);
		services.add(chnl.name);
		return this;
	}

	/**
	 * 同步本地服务到网络其他节点
	 *
	 * @throws JMSException
	 */
	public void broadcast() throws JMSException {
		// CLEAR is sent before SYNC so every node drops stale providers before the fresh lists
		// arrive; each node, this one included, then answers SYNC with its own list.
		BytesMessage msg = session.createBytesMessage();
		msg.writeUTF("CLEAR");
		lsnProducer.send(msg);// 通知清空服务列表
		msg = session.createBytesMessage();
		msg.writeUTF("SYNC");
		lsnProducer.send(msg);// 通知同步本地服务列表
	}

	/**
	 * 发布通知到指定主题
	 *
	 * @param topic 主题名称
	 * @param data  通知内容
	 */
	public void notice(String topic, byte[] data) {
		try {
			synchronized (session) {
				// A producer is created and closed for every notice, so no producer per topic is
				// kept.
				MessageProducer producer = session.createProducer(session.createTopic(topic));
				BytesMessage msg = session.createBytesMessage();
				msg.writeBytes(data);
				producer.send(msg);
				producer.close();
			}
		} catch (JMSException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * 异步调用，默认的回调时间是30秒
	 *
	 * @param chnl 服务通道
	 * @param data 请求参数
	 * @param cbk  结果回调
	 * @throws JMSException
	 */
	public Broker req(Channel chnl, JSONObject data, Resp cbk) throws JMSException {
		return req(chnl, data, cbk, 30);
	}

	/**
	 * 异步调用
	 *
	 * @param chnl    服务通道
	 * @param data    请求参数
	 * @param cbk     结果回调
	 * @param timeout 回调等待时间（超过后将返回错误信息：ERR:408）
	 * @throws JMSException
	 */
	public Broker req(Channel chnl, JSONObject data, Resp cbk, int timeout) throws JMSException {
		// The start time lets the log line record the round trip in milliseconds as HS, next to
		// the channel, timeout and errcode of the reply.
		long t = System.currentTimeMillis();
		return _req(chnl, data, rsp -> {
			LOG.info(new JSONObject() //
					.fluentPut("_CT", "BUZZ") //
					.fluentPut("req", data) //
					.fluentPut("chnl", chnl.name) //
					.fluentPut("stoval", timeout) //
					.fluentPut("rsp", rsp) //
					.fluentPut("stat", rsp.getInteger("errcode"))//
					.fluentPut("HS", System.currentTimeMillis() - t) //
			);
			cbk.data(rsp);
		}, timeout);
	}

	private Broker _req(Channel chnl, JSONObject data, Resp cbk, int timeout) throws JMSException {
		// A channel no node has advertised fails at once: the 404 reply is delivered on the
		// caller's thread and nothing is sent.
		if (!pubServices.containsKey(chnl.name)) {
			cbk.data(new JSONObject()//
					.fluentPut("errcode", 404)//
					.fluentPut("errinfo", "service [" + chnl.name + "] not available.")//
			);
			return this;
		}
		// A null payload is sent as an empty JSON object.
		if (data == null)
			data = new JSONObject();
		// The producer and temporary reply queue are created once per channel and cached. The
		// session is shared with the threads that serve requests (ReqBody), so its use is
		// serialized on it.
		synchronized (session) {
			// 先从缓存获取producer，后device对相应队列的监控
			RespBody resps = producers.get(chnl);
			if (resps == null) {
				MessageProducer producer = session.createProducer(session.createQueue(chnl.name));
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);// 不需要消息持久化，提高效率
				TemporaryQueue tempQueue = session.createTemporaryQueue();
				MessageConsumer consumer = session.createConsumer(tempQueue);
				resps = new RespBody(producer, consumer, tempQueue);
				producers.put(chnl, resps);
			}
			TextMessage msg = session.createTextMessage(data.toJSONString());
			resps.sendReq(msg, cbk, timeout);
		}
		return this;
	}

	/**
	 * 同步调用，超时默认为30秒
	 *
	 * @param data
	 * @return
	 */
	public JSONObject req(Channel chnl, JSONObject data) {
		return req(chnl, data, 30);
	}

	/**
	 * 同步调用
	 *
	 * @param chnl    服务通道
	 * @param data    请求参数
	 * @param timeout 调用时间
	 * @return
	 */
	public JSONObject req(Channel chnl, JSONObject data, int timeout) {
		// 同步调用，阻塞当前线程，等待返回结果
		LfSync<JSONObject> result = new LfSync<>();
		try {
			// The callback fills result from whichever thread answers; get() has no limit of its
			// own because a missing reply is answered with 408 by the RespBody timer after timeout
			// seconds. A 404 is put before get() runs, so get() returns it at once; a JMSException
			// while sending becomes a 500 reply.
			req(chnl, data, resp -> result.put(resp), timeout);
			return result.get();
		} catch (JMSException e) {
			LOG.info("同步请求业务出现业务异常", e);
			return new JSONObject()//
					.fluentPut("errcode", 500)//
					.fluentPut("errinfo", e.getMessage());
		}
	}

	/**
	 * 关闭服务端，释放相应资源
	 */
	public void close() {
		System.out.println("...closing...broker...");
		try {
			// Clearing services first makes the closing broadcast advertise an empty list for this
			// node, so other nodes rebuild their provider maps without it.
			services.clear();
			broadcast();
		} catch (JMSException ex) {
			ex.printStackTrace(System.err);
		}
		// Each close error is printed and skipped so the remaining resources still close. The
		// session is closed last, then its connection.
		producers.entrySet().parallelStream().forEach(entry -> {
			try {
				entry.getValue().close();
			} catch (JMSException e1) {
				e1.printStackTrace(System.err);
			}
		});
		consumers.entrySet().parallelStream().forEach(entry -> {
			try {
				entry.getValue().close();
			} catch (JMSException e1) {
				e1.printStackTrace(System.err);
			}
		});
		try {
			lsnService.close();
		} catch (JMSException e) {
			e.printStackTrace(System.err);
		}
		try {
			lsnProducer.close();
		} catch (JMSException ex) {
			ex.printStackTrace(System.err);
		}
		try {
			session.close();
			conn.close();
		} catch (JMSException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Receives a reply, or a 404, 408 or 505 error object in its place.
	 */
	public interface Resp {

		void data(JSONObject result);

	}

	/**
	 * Server-side handler: takes the request body and returns the reply body, which ReqBody
	 * serializes.
	 */
	public interface Req {

		JSONObject data(JSONObject data);

	}

}
