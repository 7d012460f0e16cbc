/*
 * Exercises LfSync's single-value handoff between threads: get blocks until put, a put racing the
 * start of get is not lost, timed gets give null when nothing arrives, and after release the node
 * reports stat -1 and a blocking get throws.
 */
package tech.ixnolio.amq;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The blocking handoff.
 */
public class LfSyncTest {

	@Test
	void getBlocksUntilPut() {
		LfSync<String> sync = new LfSync<>();
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			sync.put("v");
		}).start();
		// The put comes about 200 ms later, and the preemptive timeout fails the test if get never
		// wakes.
		assertEquals("v", assertTimeoutPreemptively(ofSeconds(5), () -> sync.get()));
	}

	@Test
	void putJustBeforeTheWaitIsNotLost() throws Exception {
		LfSync<String> sync = new LfSync<>();
		// Reads the private lock object so the test can hold it while get starts.
		Field lock = LfSync.class.getDeclaredField("lock");
		lock.setAccessible(true);
		CompletableFuture<String> got;
		// Holding the lock keeps get from entering its wait, so the put made here happens before
		// get waits and must still be returned.
		synchronized (lock.get(sync)) {
			got = CompletableFuture.supplyAsync(sync::get);
			Thread.sleep(200);
			sync.put("v");
		}
		assertEquals("v", got.get(5, TimeUnit.SECONDS));
	}

	@Test
	void timedGetWithoutPutReturnsNullAndReleasedGetThrows() {
		LfSync<String> sync = new LfSync<>();
		assertNull(sync.get(100));
		// Both timed forms give null when nothing was put.
		assertNull(sync.get(100, TimeUnit.MILLISECONDS));
		sync.release();
		// After release, stat reports -1 and a blocking get throws.
		assertEquals(-1, sync.stat());
		assertThrows(RuntimeException.class, () -> sync.get());
	}

}
