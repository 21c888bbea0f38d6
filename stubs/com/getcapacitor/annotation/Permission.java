// Stand-in for the Capacitor host (not the real library): a permission alias of a plugin.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * In this stub both elements must be given, whereas Capacitor gives them defaults.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
