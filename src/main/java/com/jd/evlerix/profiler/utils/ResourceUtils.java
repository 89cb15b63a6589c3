package com.jd.evlerix.profiler.utils;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ResourceUtils {

    /**
     * Reads each resource line by line. Lines are trimmed, blank lines and lines starting with
     * commitPrefix are skipped, and the rest are converted and kept only if filter is null or
     * accepts them.
     */
    public static <T> EnumerationFactory<T> lineEntry(final int bufferSize, final String commitPrefix,
                                                      final Converter<String, T> converter, final Filter<T> filter) {
        return new EnumerationFactory<T>() {
            @Override
            public EntryEnumeration<T> create(URL resourceUrl) {
                return new LineEnumeration<T>(resourceUrl, bufferSize, commitPrefix, converter, filter);
            }
        };
    }

    /**
     * Chains the entries of all urls in order. Each resource is closed once exhausted, and
     * resources that yield nothing are skipped.
     */
    public static <T> Iterable<T> toIterable(final Enumeration<URL> urls, final EnumerationFactory<T> enumerationFactory) {
        return new Iterable<T>() {

            EntryEnumeration<T> entryEnumeration;

            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {
                    @Override
                    public boolean hasNext() {
                        // Moves to the next resource only when the current one is exhausted.
                        if (entryEnumeration == null || !entryEnumeration.hasMoreElements()) {
                            if (entryEnumeration != null) {
                                try {
                                    entryEnumeration.close();
                                } catch (IOException e) {
                                    // ignored
                                }
                            }
                            while (urls.hasMoreElements()) {
                                if ((entryEnumeration = enumerationFactory.create(urls.nextElement())) != null && entryEnumeration.hasMoreElements()) {
                                    break;
                                }
                            }
                        }
                        return entryEnumeration != null && entryEnumeration.hasMoreElements();
                    }

                    @Override
                    public T next() {
                        // Relies on hasNext having positioned entryEnumeration first.
                        return entryEnumeration.nextElement();
                    }

                    @Override
                    public void remove() {
                    }
                };
            }
        };
    }

    private static class LineEnumeration<T> implements EntryEnumeration<T> {

        private static final Logger LOGGER = LoggerFactory.getLogger(LineEnumeration.class);

        private final URL resourceUrl;
        private final String commitPrefix;
        private final Converter<String, T> converter;
        private BufferedReader bufferedReader;
        /**
         * One-entry lookahead. When it is non-null, hasMoreElements has already read the entry and
         * nextElement must hand it out.
         */
        private T next;
        private boolean isEnd = false;
        private final Filter<T> filter;

        private LineEnumeration(URL resourceUrl, int bufferSize, String commitPrefix,
                                Converter<String, T> converter, Filter<T> filter) {
            this.resourceUrl = resourceUrl;
            this.commitPrefix = commitPrefix;
            this.converter = converter;
            this.filter = filter;
            try {
                this.bufferedReader = new BufferedReader(new InputStreamReader(resourceUrl.openStream()), bufferSize);
            } catch (IOException e) {
                // The error is logged rather than thrown, so a resource that cannot be opened acts
                // as an empty one.
                LOGGER.error("init reader error. url={}", resourceUrl, e);
            }
        }

        private String readLine() {
            // the reader stays unset when the resource could not be opened
            if (bufferedReader == null) {
                return null;
            }
            try {
                return bufferedReader.readLine();
            } catch (IOException e) {
                LOGGER.error("read line error. url={}", resourceUrl, e);
                // A read error ends this resource as if the stream had ended.
                return null;
            }
        }

        @Override
        public boolean hasMoreElements() {
            if (next != null) {
                return true;
            }
            if (isEnd) {
                return false;
            }
            String nextLine;
            while ((nextLine = readLine()) != null) {
                nextLine = nextLine.trim();
                if (!nextLine.isEmpty() && !nextLine.startsWith(commitPrefix)) {
                    next = converter.convert(nextLine);
                    if (filter == null || filter.filter(next)) {
                        break;
                    } else {
                        next = null;
                    }
                }
            }
            // Records the end so later calls return false without touching the reader again.
            this.isEnd = next == null;
            return next != null;
        }

        @Override
        public T nextElement() {
            // Fills the lookahead if hasMoreElements was not called first.
            if (!hasMoreElements()) {
                throw new NoSuchElementException("no more content");
            }
            T result = next;
            this.next = null;
            return result;
        }

        @Override
        public void close() {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }


    /**
     * Enumeration that holds an open resource and must be closed after use.
     */
    public interface EntryEnumeration<T> extends Enumeration<T>, Closeable {

    }

    public interface EnumerationFactory<T> {

        EntryEnumeration<T> create(URL resourceUrl);
    }
}
