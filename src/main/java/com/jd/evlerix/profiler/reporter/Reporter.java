package com.jd.evlerix.profiler.reporter;

import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

/**
 * All reporters's root interface
 */
@SimpleTribe
public interface Reporter extends ActivityService {
}
