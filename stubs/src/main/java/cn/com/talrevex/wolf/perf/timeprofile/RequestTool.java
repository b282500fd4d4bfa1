// Stand-in for the maker's request helper (wolf perf.timeprofile, not served by any registry): the member
// its callers use.
package cn.com.talrevex.wolf.perf.timeprofile;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class RequestTool {

    private RequestTool() {
    }

    /** The value of the request's cookie of that name, or null when it has none. */
    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
