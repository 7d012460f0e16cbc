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

import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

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
				TextMessage mm = ((TextMessage) msg);
				String text = mm.getText();
				ES.submit(() -> { // 返回结果需要异步处理，否则会阻塞消息的继续接收
					// Req must return a non-null object, because it is serialized as the reply
					// body.
					JSONObject data = cbk.data(JSON.parseObject(text));
					TextMessage resp = session.createTextMessage(data.toJSONString());
					resp.setJMSCorrelationID(uuid);
					producer.send(msg.getJMSReplyTo(), resp);
					return null;
				});
			}
		} catch (JMSException e) {
			// 不做处理
			;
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
