// Stand-in for the maker's image loader failure (com.leo.imageloader.core.FailReason): the cause Universal-Image-Loader reported.
package com.leo.imageloader.core;

public class FailReason {
    private final Throwable cause;

    public FailReason(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
