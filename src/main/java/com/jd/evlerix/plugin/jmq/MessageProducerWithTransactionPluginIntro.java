/*
 * Declares an empty class with no members, no interface and no interception points.
 */
package com.jd.evlerix.plugin.jmq;

public class MessageProducerWithTransactionPluginIntro {
}
