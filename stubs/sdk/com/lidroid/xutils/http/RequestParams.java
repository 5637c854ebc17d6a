// Stand-in for xUtils 2's RequestParams: the body fields of a request, text and streams.
package com.lidroid.xutils.http;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    /** One body field: a text value or a stream. */
    public static class Part {
        public final String name;
        public final String value;
        public final InputStream stream;

        Part(String name, String value, InputStream stream) {
            this.name = name;
            this.value = value;
            this.stream = stream;
        }
    }

    private final List<Part> parts = new ArrayList<Part>();

    /** A null value is left out of the request. */
    public void addBodyParameter(String name, String value) {
        if (value != null) {
            parts.add(new Part(name, value, null));
        }
    }

    /** A null stream is left out of the request; a stream makes the body multipart. */
    public void addBodyParameter(String name, InputStream stream, long length) {
        if (stream != null) {
            parts.add(new Part(name, null, stream));
        }
    }

    public List<Part> getParts() {
        return parts;
    }

    public boolean hasStream() {
        for (Part part : parts) {
            if (part.stream != null) {
                return true;
            }
        }
        return false;
    }
}
