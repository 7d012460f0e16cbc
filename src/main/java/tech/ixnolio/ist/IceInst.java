/*
 * Pairs a receiver object with a reflected method so the pair can be run later with an argument
 * array; reflection's checked exceptions from invoke pass straight to the caller.
 */
package tech.ixnolio.ist;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A target method with the object it runs on.
 */
public class IceInst {

	private final Object target;

	private final Method method;

	public IceInst(Object target, Method method) {
		this.target = target;
		this.method = method;
	}

	public Object exec(Object[] args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return method.invoke(target, args);
	}

}
