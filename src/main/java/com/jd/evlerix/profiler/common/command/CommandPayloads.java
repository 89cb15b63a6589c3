/*
 * Holds command payload types; RefreshConfiguration carries a version number that toString writes
 * as plain text and parse reads back from the first |-separated field.
 */
package com.jd.evlerix.profiler.common.command;

public class CommandPayloads {

	public static class RefreshConfiguration {
		private long version;

		public long getVersion() {
			return version;
		}

		public RefreshConfiguration setVersion(long version) {
			this.version = version;
			return this;
		}

		@Override
		public String toString() {
			return String.format("%s", version);
		}

		/**
		 * Example: "42|x" gives version 42; a null string throws NullPointerException and a
		 * non-numeric first field throws NumberFormatException.
		 */
		public static RefreshConfiguration parse(String str) {
			String[] splits = str.split(CommandUtil.PARAM_SEPARATOR);
			RefreshConfiguration refreshConfiguration = new RefreshConfiguration();
			if (splits.length > 0) {
				refreshConfiguration.setVersion(Long.valueOf(splits[0]));
			}
			return refreshConfiguration;
		}
	}
}
