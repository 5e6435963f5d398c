/*
 * Stand-in for the platform library's TraceLog (com.uangel.platform), which no registry serves:
 * printf-style logging through slf4j, with a per-thread session label.
 */
package com.uangel.platform.log;

import com.uangel.platform.log.decorator.InvokeInfoDecorator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceLog {
	private static Logger logger = LoggerFactory.getLogger(TraceLog.class);
	private static InvokeInfoDecorator decorator;
	private static final ThreadLocal<String> traceSession = new ThreadLocal<String>();

	public static void openLogger(Class<?> clazz, InvokeInfoDecorator invokeInfoDecorator) {
		logger = LoggerFactory.getLogger(clazz);
		decorator = invokeInfoDecorator;
	}

	public static void newTraceSession(String label) {
		traceSession.set(label);
	}

	public static void removeTraceSession() {
		traceSession.remove();
	}

	public static void debug(String format, Object... args) {
		if (logger.isDebugEnabled()) {
			logger.debug(line(format, args));
		}
	}

	public static void info(String format, Object... args) {
		if (logger.isInfoEnabled()) {
			logger.info(line(format, args));
		}
	}

	public static void warn(String format, Object... args) {
		logger.warn(line(format, args));
	}

	public static void error(String format, Object... args) {
		logger.error(line(format, args));
	}

	public static void printStackTrace(Throwable t) {
		logger.error(line("%s", t), t);
	}

	private static String line(String format, Object... args) {
		String msg = String.format(format, args);
		String label = traceSession.get();
		if (label != null) {
			msg = label + " " + msg;
		}
		return decorator == null ? msg : decorator.decorate(msg);
	}
}
