/*
 * Defines command handlers. Each implementation claims a command name through match and runs it
 * through invoke on the raw byte payload, returning a success or fault CommandResult. The three
 * nested handlers are activity services that fetch their collaborators from the ProfilerContext in
 * doInitialize, so invoke relies on initialization having run first. Each reports an active order
 * of -100 and has nothing to release on shutdown.
 */
package com.jd.evlerix.profiler.command;

import com.jd.evlerix.profiler.common.command.CommandPayloads;
import com.jd.evlerix.profiler.common.command.CommandResult;
import com.jd.evlerix.profiler.common.command.CommandResultCode;
import com.jd.evlerix.profiler.common.command.CommandType;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.service.impl.AdvancedConfigurationResource;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

import java.util.concurrent.TimeUnit;

@SimpleTribe
public interface CommandHandler {
    /**
     * Each nested handler compares with equals, so the name must match its command type's name
     * exactly.
     */
    boolean match(String command);

    CommandResult invoke(String command, byte[] data);

    /**
     * Turns on the per-second report switch of each metric key (or key prefix) carried by the
     * command.
     */
    class SubscribeSecondMetric extends AbstractActivityService implements CommandHandler {

        private static final String SUPPORT_COMMAND = CommandType.SUBSCRIBE_SECOND_METRIC.getName();

        private AdvancedConfigurationResource configurationResource;

        @Override
        public boolean match(String command) {
            return SUPPORT_COMMAND.equals(command);
        }

        @Override
        public CommandResult invoke(String command, byte[] data) {
            // The payload is split on '|', and each non-blank field is a metric key whose switch is
            // put above the remote settings.
            boolean subscribed = false;
            // Decodes with the platform default charset. For " cpu | |heap" the keys are "cpu" and
            // "heap"; the blank middle field is skipped.
            for (String field : new String(data).split("\\|")) {
                String key = field.trim();
                if (!StringUtil.isEmpty(key)) {
                    configurationResource.put(ConfigKey.REMOTE_SECONDS_REPORT_SWITCH.get(key).key(), "true");
                    subscribed = true;
                }
            }
            // Reached when every field is blank, for example a payload of "| |" or an empty
            // payload.
            if (!subscribed) {
                return CommandResult.fault(CommandResultCode.EXECUTE_ERROR.getCode(), "No metric key to subscribe !");
            }
            return CommandResult.success("Subscribe second metric succeed !".getBytes());
        }

        @Override
        protected boolean doInitialize(ProfilerContext profilerContext) {
            this.configurationResource = profilerContext.getService(AdvancedConfigurationResource.class);
            return true;
        }

        @Override
        protected void doShutdown() {

        }

        @Override
        public int activeOrder() {
            return -100;
        }
    }

    /**
     * Parses the payload as a refresh request and asks the configuration service to refresh to the
     * version it carries; the reply only says the refresh has begun.
     */
    class RefreshConfiguration extends AbstractActivityService implements CommandHandler {

        private static final String SUPPORT_COMMAND = CommandType.REFRESH_CONFIG.getName();

        private ConfigurationService configurationService;

        @Override
        public boolean match(String command) {
            return SUPPORT_COMMAND.equals(command);
        }

        @Override
        public CommandResult invoke(String command, byte[] data) {
            // There is no catch here, so a parse failure propagates to the caller instead of
            // becoming a fault result.
            CommandPayloads.RefreshConfiguration configuration = CommandPayloads.RefreshConfiguration.parse(new String(data));
            configurationService.refresh(configuration.getVersion());
            return CommandResult.success("Begin refresh configuration succeed !".getBytes());
        }

        @Override
        protected boolean doInitialize(ProfilerContext profilerContext) {
            this.configurationService = profilerContext.getService(ConfigurationService.class);
            return true;
        }

        @Override
        protected void doShutdown() {

        }

        @Override
        public int activeOrder() {
            return -100;
        }
    }

    /**
     * Points the remote report server URI at the address carried by the command.
     */
    class Reconnection extends AbstractActivityService implements CommandHandler {

        private static final String SUPPORT_COMMAND = CommandType.RECONNECTION.getName();

        private AdvancedConfigurationResource configurationResource;

        private ScheduledService scheduledService;

        @Override
        public boolean match(String command) {
            return SUPPORT_COMMAND.equals(command);
        }

        @Override
        public CommandResult invoke(String command, byte[] data) {
            try {
                // Only the first field is used. An empty payload still yields one empty field,
                // which would be stored as the URI.
                String[] params = new String(data).split("\\|");
                final String jmtpUrl = params[0];
                // The new URI is stored a moment later, so the reply leaves on the channel it
                // came on before storing it rebuilds that channel; the connection is made
                // asynchronously.
                scheduledService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        configurationResource.put(ConfigKey.REMOTE_REPORT_SERVER_URI.key(), jmtpUrl);
                    }
                }, 1, TimeUnit.SECONDS);
                return CommandResult.success("Reconnection succeed and will connect async!".getBytes());
            } catch (Exception e) {
                return CommandResult.fault(CommandResultCode.EXECUTE_ERROR.getCode(), e.getMessage());
            }
        }

        @Override
        protected boolean doInitialize(ProfilerContext profilerContext) {
            this.configurationResource = profilerContext.getService(AdvancedConfigurationResource.class);
            // Both lookups must succeed before invoke runs, since invoke uses the two services
            // without a null check.
            this.scheduledService = profilerContext.getService(ScheduledService.class);
            return true;
        }

        @Override
        protected void doShutdown() {

        }

        @Override
        public int activeOrder() {
            return -100;
        }
    }
}
