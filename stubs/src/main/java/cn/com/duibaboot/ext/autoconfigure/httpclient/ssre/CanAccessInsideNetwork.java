// Stand-in for the maker's marker (boot ext httpclient, not served by any registry) that lets an HTTP
// client field reach inside-network addresses. This stand-in restricts no client, so the mark is all
// there is to it.
package cn.com.duibaboot.ext.autoconfigure.httpclient.ssre;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CanAccessInsideNetwork {
}
