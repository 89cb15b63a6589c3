/*
 * PARAM_SEPARATOR is a regular expression for String.split: the escaped pipe matches a literal |,
 * which a bare | would not.
 */
package com.jd.evlerix.profiler.common.command;

public class CommandUtil {

	public static final String PARAM_SEPARATOR = "\\|";
}
