package tech.ixnolio.amq;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * Server side of a channel. It runs Req on a thread pool and replies to the JMSReplyTo queue with
 * the request's correlation ID.
 */
public class ReqBody implements MessageListener {

	private final Broker.Req cbk;

	private final Session session;

	private final MessageProducer producer;

	/**
	 * ES belongs to this instance, so close() here shuts it down for this channel only.
	 */
	private final ExecutorService ES = Executors.newCachedThreadPool();

	public ReqBody(Session session, Broker.Req cbk) throws JMSException {
		this.cbk = cbk;
		this.session = session;
		// The producer has no fixed destination, so each reply is sent to its own request's reply
		// queue.
		this.producer = session.createProducer(null);
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);// 不需要消息持久化，提高效率
	}

	@Override
	public void onMessage(Message msg) {
		try {
			// 注意msg在方法执行的时候注销，不能长期持有，因此需要在处理结束后再异步反馈结果
			String uuid = msg.getJMSCorrelationID();
			// Non-text messages get no reply, so the caller receives 408 once its timeout passes.
			if (msg instanceof TextMessage) {
				String text = ((TextMessage) msg).getText();
				ES.execute(() -> { // 返回结果需要异步处理，否则会阻塞消息的继续接收
					// Req must return a non-null object, because it is serialized as the reply
					// body. A Req that throws gets a 500 reply, so the caller does not wait for
					// its timeout.
					JSONObject data;
					try {
						data = cbk.data(JSON.parseObject(text));
					} catch (RuntimeException e) {
						data = new JSONObject() //
								.fluentPut("errcode", 500) //
								.fluentPut("errinfo", e.getMessage());
					}
					// The session is shared by the node and every pool thread, and a JMS session
					// is single-threaded.
					try {
						synchronized (session) {
							TextMessage resp = session.createTextMessage(data.toJSONString());
							resp.setJMSCorrelationID(uuid);
							producer.send(msg.getJMSReplyTo(), resp);
						}
					} catch (JMSException e) {
						e.printStackTrace(System.err);
					}
				});
			}
		} catch (JMSException e) {
			// 不做处理
		}
	}

	/**
	 * 应该手动关闭
	 *
	 * @throws JMSException
	 */
	public void close() throws JMSException {
		if (!ES.isShutdown()) {
			ES.shutdown();
		}
		producer.close();
	}

}
