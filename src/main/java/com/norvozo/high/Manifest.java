/*
 * Holds the push-service permission name declared for this package.
 */
package com.norvozo.high;

public final class Manifest {

    public static final class permission {
        public static final String high = "getui.permission.GetuiService.com.norvozo.high";
    }
}
