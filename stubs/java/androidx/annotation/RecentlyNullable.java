// Stands in for androidx.annotation.RecentlyNullable, which the androidx.annotation jar on the
// class path (1.1.0) lacks: a plain marker annotation.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNullable {
}
