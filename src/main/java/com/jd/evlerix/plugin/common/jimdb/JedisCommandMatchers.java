package com.jd.evlerix.plugin.common.jimdb;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.isStatic;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.named;
import static evlerix.shade.net.bytebuddy.matcher.ElementMatchers.not;

/**
 * Selects the Redis command methods of a JIMDB 1.x cluster. Types are matched by name only, so
 * this class needs nothing from JIMDB.
 */
public class JedisCommandMatchers {

    private static final String CLUSTER_CLASS = "com.jd.jim.cli.Cluster";

    /**
     * Redis command names in upper case. Jedis-style methods that name a command with its option
     * (zrangeWithScores, zrangeByScoreWithScores, ...) are listed as their upper-cased name.
     */
    private static final Set<String> COMMANDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            // keys
            "DEL", "UNLINK", "EXISTS", "EXPIRE", "EXPIREAT", "PEXPIRE", "PEXPIREAT", "PERSIST", "TTL", "PTTL",
            "TYPE", "RENAME", "RENAMENX", "KEYS", "SCAN", "DUMP", "RESTORE", "TOUCH", "SORT",
            // strings and bits
            "GET", "SET", "SETNX", "SETEX", "PSETEX", "GETSET", "GETDEL", "GETEX", "MGET", "MSET", "MSETNX",
            "APPEND", "STRLEN", "INCR", "INCRBY", "INCRBYFLOAT", "DECR", "DECRBY", "GETRANGE", "SETRANGE",
            "SUBSTR", "GETBIT", "SETBIT", "BITCOUNT", "BITPOS", "BITOP", "BITFIELD",
            // hashes
            "HGET", "HSET", "HSETNX", "HMGET", "HMSET", "HDEL", "HEXISTS", "HLEN", "HKEYS", "HVALS", "HGETALL",
            "HINCRBY", "HINCRBYFLOAT", "HSTRLEN", "HSCAN",
            // lists
            "LPUSH", "RPUSH", "LPUSHX", "RPUSHX", "LPOP", "RPOP", "LLEN", "LRANGE", "LINDEX", "LSET", "LREM",
            "LTRIM", "LINSERT", "RPOPLPUSH", "BLPOP", "BRPOP", "BRPOPLPUSH",
            // sets
            "SADD", "SREM", "SMEMBERS", "SISMEMBER", "SCARD", "SPOP", "SRANDMEMBER", "SMOVE", "SINTER",
            "SINTERSTORE", "SUNION", "SUNIONSTORE", "SDIFF", "SDIFFSTORE", "SSCAN",
            // sorted sets
            "ZADD", "ZREM", "ZCARD", "ZCOUNT", "ZSCORE", "ZINCRBY", "ZRANK", "ZREVRANK", "ZRANGE", "ZREVRANGE",
            "ZRANGEBYSCORE", "ZREVRANGEBYSCORE", "ZRANGEBYLEX", "ZREVRANGEBYLEX", "ZREMRANGEBYRANK",
            "ZREMRANGEBYSCORE", "ZREMRANGEBYLEX", "ZLEXCOUNT", "ZINTERSTORE", "ZUNIONSTORE", "ZSCAN",
            "ZRANGEWITHSCORES", "ZREVRANGEWITHSCORES", "ZRANGEBYSCOREWITHSCORES", "ZREVRANGEBYSCOREWITHSCORES",
            // hyperloglog and geo
            "PFADD", "PFCOUNT", "PFMERGE",
            "GEOADD", "GEODIST", "GEOHASH", "GEOPOS", "GEORADIUS", "GEORADIUSBYMEMBER",
            // scripting and publishing
            "EVAL", "EVALSHA", "PUBLISH")));

    /**
     * Public instance methods declared by the cluster class whose name, upper-cased, is a Redis
     * command: get and hGetAll match; constructors, static methods and other methods don't.
     */
    public static final ElementMatcher.Junction<MethodDescription> ALL = ElementMatchers.<MethodDescription>isPublic()
            .and(not(isStatic()))
            .and(isDeclaredBy(named(CLUSTER_CLASS)))
            .and(new CommandNameMatcher());

    private static class CommandNameMatcher extends ElementMatcher.Junction.AbstractBase<MethodDescription> {

        @Override
        public boolean matches(MethodDescription target) {
            return COMMANDS.contains(target.getName().toUpperCase(Locale.ENGLISH));
        }
    }
}
