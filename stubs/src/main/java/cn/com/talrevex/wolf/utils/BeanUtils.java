// Stand-in for the maker's bean copy utility (wolf utils, not served by any registry). copy makes a new
// target and fills each writable property from the source's readable property of the same name; a value
// whose type differs is converted with fastjson (e.g. Long to String, enum to its name), and a property
// that cannot be converted is left unset.
package cn.com.talrevex.wolf.utils;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public final class BeanUtils {

    private BeanUtils() {
    }

    public static <T> T copy(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        T target = org.springframework.beans.BeanUtils.instantiateClass(targetClass);
        for (PropertyDescriptor targetProperty : org.springframework.beans.BeanUtils.getPropertyDescriptors(targetClass)) {
            Method writer = targetProperty.getWriteMethod();
            PropertyDescriptor sourceProperty = org.springframework.beans.BeanUtils.getPropertyDescriptor(source.getClass(), targetProperty.getName());
            Method reader = sourceProperty == null ? null : sourceProperty.getReadMethod();
            if (writer == null || reader == null) {
                continue;
            }
            ReflectionUtils.makeAccessible(reader);
            ReflectionUtils.makeAccessible(writer);
            Object value = ReflectionUtils.invokeMethod(reader, source);
            if (value != null && !ClassUtils.isAssignableValue(writer.getParameterTypes()[0], value)) {
                try {
                    value = TypeUtils.cast(value, writer.getGenericParameterTypes()[0], ParserConfig.getGlobalInstance());
                } catch (RuntimeException e) {
                    continue;
                }
            }
            ReflectionUtils.invokeMethod(writer, target, value);
        }
        return target;
    }
}
