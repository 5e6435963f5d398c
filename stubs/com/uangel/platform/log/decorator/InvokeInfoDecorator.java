/*
 * Stand-in for the platform library's InvokeInfoDecorator (com.uangel.platform), which no
 * registry serves: puts the calling class, method and line before each TraceLog line.
 */
package com.uangel.platform.log.decorator;

import com.uangel.platform.log.TraceLog;

public class InvokeInfoDecorator {

	public String decorate(String msg) {
		for (StackTraceElement frame : new Throwable().getStackTrace()) {
			String className = frame.getClassName();
			if (!className.equals(TraceLog.class.getName()) && !className.equals(InvokeInfoDecorator.class.getName())) {
				return String.format("[%s.%s:%d] %s", className.substring(className.lastIndexOf('.') + 1),
						frame.getMethodName(), frame.getLineNumber(), msg);
			}
		}
		return msg;
	}
}
