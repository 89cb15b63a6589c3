/** Stand-in for the in-house JIMDB 2.x client library: the connection parameters a client is built from. Only what the evlerix plug-ins call. */
package com.jd.jim.cli;

/**
 * Parameters of a client's connection; {@link DefaultUserParam} names the cluster by jim URL and
 * config id.
 */
public interface UserParam {
}
