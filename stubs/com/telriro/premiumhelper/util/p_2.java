/*
 * Stand-in for the result type of the premium helper library's native ad request (the library
 * is served by no registry). The app fills its ad container only when the result is a c_2, whose
 * a() is the ad view; this build only ever delivers a Failure.
 */
package com.telriro.premiumhelper.util;

public abstract class p_2 {

    private p_2() {
    }

    /**
     * A loaded ad: a() is the view to show.
     */
    public static final class c_2 extends p_2 {

        private final Object value;

        public c_2(Object value) {
            this.value = value;
        }

        public Object a() {
            return value;
        }
    }

    /**
     * No ad: getError() says why.
     */
    public static final class Failure extends p_2 {

        private final Exception error;

        public Failure(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return error;
        }
    }
}
