package com.jd.evlerix.it.mdc;

import com.jd.evlerix.profiler.sdk.trace.PFTracing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logs with slf4j inside and after a traced call, on one pooled thread.
 */
public class MdcLogApp {
    private static final Logger LOGGER = LoggerFactory.getLogger(MdcLogApp.class);

    @PFTracing(name = "mdc-work")
    public void work() {
        step();
        LOGGER.info("inside");
    }

    @PFTracing(name = "mdc-step")
    public void step() {
        LOGGER.info("step");
    }

    public static void main(String[] args) throws Exception {
        MdcLogApp app = new MdcLogApp();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        for (int i = 0; i < 3; i++) {
            pool.submit(() -> {
                app.work();
                LOGGER.info("after");
            }).get();
        }
        pool.shutdown();
        System.out.println("mdc app done");
        Thread.sleep(30000);
    }
}
