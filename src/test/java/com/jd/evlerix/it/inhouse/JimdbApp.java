/*
 * Exercises JIMDB clients for eight rounds. A JIMDB 1 cluster from ReloadableJimClientFactory does
 * set, get and a pipeline get. Two JIMDB 2 BaseShardClients sharing one single-thread executor run
 * a sync SET and GET, a GET inside the PFTracing-annotated asyncGet, and a pair of async commands
 * from different clients issued together. A final three-second wait precedes executor shutdown.
 */
package com.jd.evlerix.it.inhouse;

import com.jd.evlerix.profiler.sdk.trace.PFTracing;
import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.PipelineClient;
import com.jd.jim.cli.ReloadableJimClientFactory;
import com.jd.jim.cli.core.BaseShardClient;
import com.jd.jim.cli.core.JimContext;
import com.jd.jim.cli.protocol.CommandType;
import com.jd.jim.cli.protocol.JimCommand;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JIMDB 1 (cluster and pipeline) and JIMDB 2 (sync and async) set/get, a few rounds.
 */
public class JimdbApp {

    public static void main(String[] args) throws Exception {
        ReloadableJimClientFactory factory = new ReloadableJimClientFactory();
        factory.setConfigId("cfg1");
        factory.setJimUrl(" jim://127.0.0.1/one ");
        Cluster cluster = factory.getClient();
        DefaultUserParam param = new DefaultUserParam();
        param.setConfigId("cfg2");
        param.setJimUrl("jim://127.0.0.1/two");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        BaseShardClient client = new BaseShardClient(executor, new JimContext(param));
        DefaultUserParam otherParam = new DefaultUserParam();
        otherParam.setJimUrl("jim://127.0.0.1/three");
        // A second client on the same executor with its own URL and no config id, used only for
        // the untraced EXISTS.
        BaseShardClient other = new BaseShardClient(executor, new JimContext(otherParam));
        for (int i = 0; i < 8; i++) {
            cluster.set("k", "v" + i);
            System.out.println("jimdb1 " + cluster.get("k"));
            PipelineClient pipeline = new PipelineClient(cluster);
            pipeline.get("k");
            pipeline.flushAndReturnAll();
            client.syncExecute(new JimCommand(CommandType.SET, "k", "w" + i));
            System.out.println("jimdb2 " + client.syncExecute(new JimCommand(CommandType.GET, "k")));
            System.out.println("jimdb2 async " + new JimdbApp().asyncGet(client));
            // two untraced async commands of two clients pending at once
            CountDownLatch gate = new CountDownLatch(1);
            // Occupies the single executor thread until the gate opens, so EXISTS and INCR are
            // both issued before either can run on it.
            executor.execute(() -> {
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
            });
            CompletableFuture<Object> exists = other.asyncExecute(new JimCommand(CommandType.EXISTS, "k"));
            CompletableFuture<Object> incr = client.asyncExecute(new JimCommand(CommandType.INCR, "n"));
            gate.countDown();
            // Waits on both; InhousePluginsIT then checks EXISTS is named with the three URL and
            // INCR with the two URL, never swapped.
            System.out.println("jimdb2 untraced " + exists.get() + " " + incr.get());
            Thread.sleep(600);
        }
        Thread.sleep(3000);
        executor.shutdown();
    }

    @PFTracing(name = "asyncGet")
    public Object asyncGet(BaseShardClient client) throws Exception {
        // The async GET is awaited inside the traced method, so it is issued and completes while
        // the asyncGet trace is active.
        return client.asyncExecute(new JimCommand(CommandType.GET, "k")).get();
    }
}
