/*
 * Lets an object receive the ProfilerContext through one setter call.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.service.ProfilerContext;

public interface ProfilerContextAware {

	void setProfilerContext(ProfilerContext profilerContext);
}
