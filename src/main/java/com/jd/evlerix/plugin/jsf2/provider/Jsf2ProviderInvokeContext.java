/*
 * Immutable holder for the alias and caller app name that Jsf2ProviderFilter sets as the span
 * attribute and Jsf2ProviderTagMetricProcessor reads.
 */
package com.jd.evlerix.plugin.jsf2.provider;

public class Jsf2ProviderInvokeContext {
	private final String targetAlias;
	private final String jsfAppName;

	public Jsf2ProviderInvokeContext(String targetAlias,
	                                 String jsfAppName) {
		this.targetAlias = targetAlias;
		this.jsfAppName = jsfAppName;
	}

	public String getTargetAlias() {
		return targetAlias;
	}

	public String getJsfAppName() {
		return jsfAppName;
	}
}
