/*
 * Drives AmqCtx over JSON params built in memory, with no broker or Redis involved. It checks
 * plain and snake-to-camel lookups, the sorted map that checkParam returns, and the codes it
 * throws: 1101 for a required param that is absent, 1102 for a value its type rejects, and 1103
 * when no related param is given.
 */
package tech.ixnolio.amq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson2.JSON;

import tech.ixnolio.para.Item;
import tech.ixnolio.para.PError;
import tech.ixnolio.para.PType;

/**
 * Param lookup and validation.
 */
public class AmqCtxTest {

	static final PType NUMBER = new PType("number", "\\d+");

	/**
	 * Builds a context for uri "u" with no broker, so only param lookup and checking can be used.
	 */
	static AmqCtx ctx(String json) {
		return new AmqCtx("u", null, JSON.parseObject(json));
	}

	/**
	 * Runs a single item through checkParam, expects it to throw, and returns the PError code.
	 */
	static int code(AmqCtx ctx, Item item) {
		return assertThrows(PError.class, () -> ctx.checkParam(List.of(item))).code;
	}

	@Test
	void paramWithTransLooksUpSnakeKeysAsCamel() {
		AmqCtx ctx = ctx("{\"userId\":\"7\",\"page_no\":\"2\"}");
		assertEquals("7", ctx.param("user_id", true));
		assertEquals("2", ctx.param("page_no", true));
		// Without the trans flag the snake key is looked up as written, and userId does not match
		// user_id.
		assertNull(ctx.param("user_id"));
	}

	@Test
	void checkParamReturnsTheValuesSortedByKey() {
		AmqCtx ctx = ctx("{\"b\":\"2\",\"c\":\"x\"}");
		List<Item> items = Arrays.asList(//
				new Item("b", "%s", true, null, NUMBER), //
				new Item("a", "%s", false, null, NUMBER), //
				new Item("c", "%s", false, List.of("b"), null));
		// a is absent but optional, so it maps to null. c passes because its relation b is given,
		// and c's null type skips the pattern check.
		assertEquals("{a=null, b=2, c=x}", ctx.checkParam(items).toString());
		// A null item list gives an empty map rather than an error.
		assertEquals("{}", ctx.checkParam(null).toString());
	}

	@Test
	void checkParamRejectsAbsentUnmatchedAndUnrelatedParams() {
		AmqCtx ctx = ctx("{\"n\":\"1x\",\"e\":\"\",\"r\":\"\"}");
		PError e = assertThrows(PError.class, () -> ctx.checkParam(List.of(new Item("id", "编号%s", true, null, null))));
		assertEquals("编号id不能为空", e.message);
		assertEquals(1101, e.code);
		assertEquals(1102, code(ctx, new Item("n", "%s", true, null, NUMBER)));
		// e is optional, but the empty string is still matched against \d+ and fails.
		assertEquals(1102, code(ctx, new Item("e", "%s", false, null, NUMBER)));
		// r is given but empty, and "none" is absent, so no related param counts as given.
		assertEquals(1103, code(ctx, new Item("x", "%s", false, List.of("r", "none"), null)));
		// n holds "1x", which fails no check here because relations only test presence, so x
		// passes as null.
		assertEquals("{x=null}", ctx.checkParam(List.of(new Item("x", "%s", false, List.of("r", "n"), null))).toString());
	}

	@Test
	void checkParamWithTransLooksUpSnakeKeysAsCamel() {
		AmqCtx ctx = ctx("{\"userId\":\"7\",\"otherId\":\"8\"}");
		List<Item> items = List.of(new Item("user_id", "%s", true, null, NUMBER), new Item("x", "%s", false, List.of("other_id"), null));
		assertEquals("{user_id=7, x=null}", ctx.checkParam(items, true).toString());
		// The same item without trans looks for user_id itself, finds nothing and reports it as
		// absent.
		assertEquals(1101, code(ctx, items.get(0)));
	}

}
