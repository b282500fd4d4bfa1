/*
 * Maps each Spring bean of strategy type V to the key given by getKey, so callers can fetch a
 * handler by key. When the context is set, getVClass finds the bean type and each matching bean is
 * registered.
 */
package cn.com.brasavio.tools.strategy;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 策略模式封装工厂
 *
 * @param <K> 策略 key
 * @param <V> 策略实现
 */
public abstract class AbstractStrategyFactory<K, V> implements ApplicationContextAware {

    private final Map<K, V> map = new HashMap<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Map<String, V> map = applicationContext.getBeansOfType(getVClass());
        for (V v : map.values()) {
            registry(v);
        }
    }

    public void registry(V v) {
        K k = getKey(v);
        // On a duplicate key the first strategy is kept and later ones are ignored.
        map.putIfAbsent(k, v);
    }

    public Set<K> getKeySet() {
        return map.keySet();
    }

    protected abstract K getKey(V v);

    public V getHandler(K k) {
        return map.get(k);
    }

    @SuppressWarnings("unchecked")
    public Class<V> getVClass() {
        // Takes the second type argument of the direct superclass. For example, extending
        // AbstractStrategyFactory<String, Handler> yields Handler.class.
        return (Class<V>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
    }
}
