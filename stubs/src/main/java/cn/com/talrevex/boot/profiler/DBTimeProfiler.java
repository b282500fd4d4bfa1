// Stand-in for the maker's DB/remote time profiling annotation (boot profiler, not served by any
// registry). A marker on methods; this stand-in records no timings.
package cn.com.talrevex.boot.profiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBTimeProfiler {
}
