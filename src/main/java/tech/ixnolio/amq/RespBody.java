/*
 * Client end of one request channel: requests go out through one queue producer with a temporary
 * queue as their reply address, and replies come back to this object as the listener on that
 * queue. Each request gets a random correlation ID mapped to its callback; the reply or a timer
 * scheduled for the timeout removes that entry, and whichever removes it first answers, so a
 * callback runs once. Reply callbacks run on a cached thread pool, timeout callbacks on a single
 * timer thread.
 */
package tech.ixnolio.amq;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * 封装了一对producer&consumer来同步请求
 */
public class RespBody implements MessageListener {

	private final MessageProducer producer;

	private final MessageConsumer consumer;

	private final TemporaryQueue responseQueue;

	/**
	 * Pending callbacks by correlation ID; an entry lives from send until reply or timeout.
	 */
	private final Map<String, Broker.Resp> cbks = new ConcurrentHashMap<>();

	private final ExecutorService ES = Executors.newCachedThreadPool();

	/**
	 * A single timer thread runs every timeout callback of this channel, so a slow callback delays
	 * the other timeouts.
	 */
	private final ScheduledExecutorService TM = Executors.newSingleThreadScheduledExecutor();

	private static final Logger LOG = LogManager.getLogger();

	public RespBody(MessageProducer producer, MessageConsumer consumer, TemporaryQueue tempQueue) throws JMSException {
		this.producer = producer;
		this.consumer = consumer;
		this.responseQueue = tempQueue;
		consumer.setMessageListener(this);
	}

	public void sendReq(TextMessage msg, Broker.Resp cbk) throws JMSException {
		sendReq(msg, cbk, 30);
	}

	/**
	 * 发送异步请求，timeout为超时秒数
	 *
	 * @param msg
	 * @param cbk
	 * @throws JMSException
	 */
	public void sendReq(TextMessage msg, Broker.Resp cbk, int timeout) throws JMSException {
		msg.setJMSReplyTo(responseQueue);
		// 消息的唯一ID
		// 如果该消息突然没有返回，那么该ID就会一直存在于缓存中，因此该唯一ID还需要超时方法的辅助
		String uuid = UUID.randomUUID().toString();
		msg.setJMSCorrelationID(uuid);
		// The callback is stored before send so a fast reply finds it.
		cbks.put(uuid, cbk);
		producer.send(msg);

		// E.g. with timeout 30 and no reply, the entry is removed after 30 seconds and the
		// callback gets errcode 408.
		TM.schedule(() -> {
			// 此处调用的TM的线程，相应的cbk回调可能也会在该线程，需要小心瀑布流
			Broker.Resp rtx = cbks.remove(uuid);
			if (rtx != null) {// 如果超时仍未返回结果
				rtx.data(new JSONObject()//
						.fluentPut("errcode", 408)//
						.fluentPut("errinfo", "Request Timeout") //
				);
			}
		}, timeout, TimeUnit.SECONDS);
	}

	@Override
	public void onMessage(Message msg) {
		try {
			String uuid = msg.getJMSCorrelationID();
			// Removing the entry claims the answer, so a later timeout finds nothing to answer.
			Broker.Resp cbk = cbks.remove(uuid);
			if (cbk == null)
				return; // The timeout has already answered.
			if (msg instanceof TextMessage) {
				String text = ((TextMessage) msg).getText();
				// The callback runs off the listener thread so a slow callback does not hold up
				// delivery of other replies.
				ES.submit(() -> {
					cbk.data(JSON.parseObject(text));
				});
			} else {
				ES.submit(() -> {
					cbk.data(new JSONObject() //
							.fluentPut("errcode", 505) //
							.fluentPut("errinfo", "Unsupport Result Type!")
					);
				});
			}
		} catch (JMSException ex) {
			LOG.warn("处理返回值出现异常!", ex);
		}
	}

	/**
	 * 调用后，应该手动执行关闭
	 *
	 * @throws JMSException
	 */
	public void close() throws JMSException {
		// ES and TM belong to this instance, so shutdownNow here stops them for this channel only.
		if (!ES.isShutdown())
			ES.shutdownNow();
		if (!TM.isShutdown())
			TM.shutdownNow();
		producer.close();
		consumer.close();
	}

}
