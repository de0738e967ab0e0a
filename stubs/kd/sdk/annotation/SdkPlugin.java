/* Stand-in for the host platform's SdkPlugin: a marker annotation naming an extension point's plug-in. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkPlugin {
    String name() default "";
}
