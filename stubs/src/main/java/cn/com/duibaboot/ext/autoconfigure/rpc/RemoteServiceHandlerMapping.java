// Stand-in for the maker's RPC transport (boot ext, not served by any registry), server side. Every
// method of each cn.com.talrevex.thirdparty.api.* interface that a @RestController bean implements is
// served at POST /<InterfaceSimpleName>/<method>: the request body is a JSON array of the arguments,
// converted with fastjson to the parameter types (generics included); the reply is the result as JSON.
// An exception from the method gives HTTP 500 with {"exception": <type>, "message": <message>}.
// Methods overloaded by name are told apart by the number of arguments.
package cn.com.duibaboot.ext.autoconfigure.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.util.ClassUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.handler.AbstractHandlerMapping;

public class RemoteServiceHandlerMapping extends AbstractHandlerMapping implements SmartInitializingSingleton {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteServiceHandlerMapping.class);

    private static final String API_PACKAGE = "cn.com.talrevex.thirdparty.api.";

    /** Keys in a result travel in their encoded form (fastjson cannot read the JDK's key classes). */
    private static final ValueFilter KEYS_ENCODED = (object, name, value) ->
            value instanceof Key ? Base64.getEncoder().encodeToString(((Key) value).getEncoded()) : value;

    private final Map<String, RemoteCallHandler> handlers = new HashMap<>();

    @Override
    public void afterSingletonsInstantiated() {
        for (String beanName : obtainApplicationContext().getBeanNamesForAnnotation(RestController.class)) {
            Object bean = obtainApplicationContext().getBean(beanName);
            for (Class<?> api : ClassUtils.getAllInterfacesForClassAsSet(AopUtils.getTargetClass(bean))) {
                if (!api.getName().startsWith(API_PACKAGE)) {
                    continue;
                }
                for (Method method : api.getMethods()) {
                    String path = "/" + api.getSimpleName() + "/" + method.getName();
                    handlers.computeIfAbsent(path, p -> new RemoteCallHandler()).add(bean, method);
                    LOGGER.info("remote service {} -> {}.{}", path, beanName, method.getName());
                }
            }
        }
    }

    @Override
    protected Object getHandlerInternal(HttpServletRequest request) {
        if (!"POST".equals(request.getMethod())) {
            return null;
        }
        return handlers.get(initLookupPath(request));
    }

    /** The methods served at one path. */
    private static class RemoteCallHandler implements HttpRequestHandler {

        private final List<Object> beans = new ArrayList<>();
        private final List<Method> methods = new ArrayList<>();

        void add(Object bean, Method method) {
            beans.add(bean);
            methods.add(method);
        }

        @Override
        public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Object result;
            try {
                JSONArray args = JSON.parseArray(StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));
                int count = args == null ? 0 : args.size();
                int index = indexOf(count);
                Method method = methods.get(index);
                Type[] types = method.getGenericParameterTypes();
                Object[] params = new Object[count];
                for (int i = 0; i < count; i++) {
                    params[i] = JSON.parseObject(JSON.toJSONString(args.get(i)), types[i]);
                }
                result = method.invoke(beans.get(index), params);
            } catch (InvocationTargetException e) {
                reply(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error(e.getCause()));
                return;
            } catch (Exception e) {
                reply(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error(e));
                return;
            }
            reply(response, HttpServletResponse.SC_OK, JSON.toJSONString(result, KEYS_ENCODED));
        }

        private int indexOf(int argumentCount) {
            for (int i = 0; i < methods.size(); i++) {
                if (methods.get(i).getParameterCount() == argumentCount) {
                    return i;
                }
            }
            throw new IllegalArgumentException("no method " + methods.get(0).getName() + " takes " + argumentCount + " arguments");
        }

        private static String error(Throwable e) {
            LOGGER.warn("remote call failed", e);
            JSONObject body = new JSONObject();
            body.put("exception", e.getClass().getName());
            body.put("message", e.getMessage());
            return body.toJSONString();
        }

        private static void reply(HttpServletResponse response, int status, String json) throws IOException {
            response.setStatus(status);
            response.setContentType("application/json;charset=UTF-8");
            response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
