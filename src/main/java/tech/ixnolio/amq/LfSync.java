/*
 * One-slot handoff: get blocks until put stores a value and wakes all waiters, with stat counting
 * waiting threads and -1 marking a released lock.
 */
package tech.ixnolio.amq;

import java.util.concurrent.TimeUnit;

/**
 * 同步锁
 *
 * @param <T>
 */
public class LfSync<T> {

	private final Object lock = new Object();

	private T _message;

	private volatile int stat = 0;

	/**
	 * 设置为永久状态，将不再提供同步锁等待
	 */
	public void release() {
		synchronized (lock) {
			this.put(null);
			stat = -1;
		}
	}

	/**
	 * 重置状态
	 */
	public void reset() {
		this.put(null);
	}

	/**
	 * 状态值，
	 *
	 * <pre>
	 * -1    表示不再响应同步锁的请求
	 * 0     无阻塞
	 * 大于0  表示同步请求当前堆栈并缓存后，其余等待同步请求的线程的数量
	 * </pre>
	 *
	 * @return
	 */
	public int stat() {
		return stat;
	}

	/**
	 * 获取值
	 *
	 * @return
	 */
	public T get() {
		synchronized (lock) {
			// Waits only when no value is stored; a non-null value is returned without waiting.
			// After waking, a stat other than zero means no put has run since, e.g. an interrupt,
			// an expired timed wait, or the -1 that release leaves, so null is returned.
			if (_message == null) {
				// 需要等待资源初始化才能获取锁
				if (stat < 0) {
					throw new RuntimeException("STAT值应该大于或等于0，小于0表示出现异常");
				}
				stat++;
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); // 线程被中断
				}
			}
			if (stat != 0) {
				return null;
			}
			return _message;
		}
	}

	/**
	 * 获取值
	 *
	 * @param time
	 * @return
	 */
	public T get(long time) {
		synchronized (lock) {
			if (_message == null) {
				// 需要等待资源初始化才能获取锁
				if (stat < 0) {
					throw new RuntimeException("STAT值应该大于或等于0，小于0表示出现异常");
				}
				stat++;
				try {
					lock.wait(time);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); // 线程被中断
				}
			}
			if (stat != 0) {
				return null;
			}
			return _message;
		}
	}

	/**
	 * 获取值，带超时时间
	 *
	 * @param time
	 * @return
	 */
	public T get(long time, TimeUnit unit) {
		return get(unit.toMillis(time));
	}

	/**
	 * 设置值，并唤醒comsumer线程
	 *
	 * @param msg
	 */
	public void put(T msg) {
		synchronized (lock) {
			this._message = msg;
			// Resetting stat to 0 marks the wait as answered for every waiter woken here, even
			// when msg is null.
			stat = 0;
			lock.notifyAll();
		}
	}

}
