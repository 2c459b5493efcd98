/*
 * Converts messages between the inner and outer forms by calling a method on a convertor object
 * that a Target supplies. Each direction gathers the inner message body (spread out if it is an
 * array), the outer message and the throwable from the WrappedMessage. fitArgs then matches these
 * values to the chosen method's parameters by type. The method comes from the name stored in the
 * Target, or else from the convertor's method annotated with InnerToOuter or OuterToInner, whose
 * name is then written back into the Target. ReflectASM accessors are cached statically per class
 * name and shared by all instances.
 */
package com.talrinor.front.adapter;

import com.esotericsoftware.reflectasm.ConstructorAccess;
import com.esotericsoftware.reflectasm.MethodAccess;
import com.talrinor.front.message.MessageSpecInf;
import com.talrinor.front.message.Target;
import com.talrinor.front.message.WrappedMessage;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageAdapter {

    // 反射信息缓存，避免重复反射
    private static final Map<String, MethodAccess> reflectCache = new ConcurrentHashMap<String, MethodAccess>();

    /**
     * Filled lazily by getConstructor and keyed by class name, like reflectCache.
     */
    private static final Map<String, ConstructorAccess> constructorCache = new ConcurrentHashMap<String, ConstructorAccess>();

    // 内部报文转换为外部报文，target为转换目标
    public MessageSpecInf cvtInnerToOuter(WrappedMessage wm, Target target, boolean isOuterRequest) throws Exception {

        // Throws NullPointerException for a null target, and IllegalArgumentException when its
        // target or target method is missing, before any message data is read.
        validateTarget(target);

        Object[] innerArgs = getInnerArgs(wm);

        // 填装转换参数
        Object[] primitiveArgs = new Object[innerArgs.length + 2];
        System.arraycopy(innerArgs, 0, primitiveArgs, 0, innerArgs.length);
        // The outer message and the throwable always take the last two slots; for example, a body
        // {a, b} gives {a, b, outer, throwable}.
        primitiveArgs[innerArgs.length] = wm.getOuterMsg();
        primitiveArgs[innerArgs.length + 1] = wm.getThrowable();

        // A direction-specific transformOut convertor takes priority over the general one.
        Object convertor = target.getTransformOut() != null ? target.getTransformOut() : target.getConvertor();

        MethodAccess access = getMethod(convertor.getClass());

        // 确定实际的传入参数类型
        Class[] paramTypes;
        // 确定转换方法名称
        if (target.getTransformOutMethod() != null) {
            Class[][] parameterTypes = access.getParameterTypes();
            // getIndex resolves by name only, so the first method with that name in MethodAccess
            // order supplies the parameter types; an unknown name makes ReflectASM throw
            // IllegalArgumentException.
            int methIndex = access.getIndex(target.getTransformOutMethod());
            paramTypes = parameterTypes[methIndex];
        }
        else {
            Method method = getAnnotatedMethod(convertor.getClass(), InnerToOuter.class);
            paramTypes = method.getParameterTypes();
            // Storing the name changes the shared Target, so later calls with this Target take the
            // name branch above and skip the annotation search.
            target.setTransformOutMethod(method.getName());
        }

        Object[] args = fitArgs(paramTypes, primitiveArgs);

        // Invoked by name through ReflectASM; a result that is not a MessageSpecInf fails the cast
        // with ClassCastException.
        return (MessageSpecInf) access.invoke(convertor, target.getTransformOutMethod(), args);

    }

    /**
     * 将内部参数适配到方法签名上，主要目的是处理由于继承等引其的参数不匹配问题
     * <p>
     * 匹配策略1：如果实际参数类型与方法参数类型完全一致，则填充<br>
     * 匹配策略2：如果方法参数类型是实际参数类型的父类或接口，则填充
     */
    private Object[] fitArgs(Class[] parameterTypes, Object[] primitiveArgs) {

        // Cloned because matched entries are set to null below to mark them as used, and the
        // caller's array must stay intact.
        primitiveArgs = primitiveArgs.clone();
        Object[] args = new Object[parameterTypes.length];
        // 按类型完全匹配
        for (int i = 0; i < parameterTypes.length; i++) {

            // The exact pass comes first. With parameters (Object, String) and values {"s", 5},
            // String gets "s" here and Object gets 5 in the second pass; without this pass, Object
            // would take "s" and String would stay empty.
            for (int j = 0; j < primitiveArgs.length; j++) {
                if (primitiveArgs[j] != null && primitiveArgs[j].getClass().equals(parameterTypes[i])) {
                    args[i] = primitiveArgs[j];
                    primitiveArgs[j] = null;
                    break;
                }
            }
        }

        // 未匹配的参数按类型兼容匹配剩余实参
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                for (int j = 0; j < primitiveArgs.length; j++) {
                    // Fills each remaining slot with the first unused value assignable to the
                    // parameter type. A null value never matches, and a primitive parameter type
                    // never accepts a boxed value, so those slots stay null.
                    if (primitiveArgs[j] != null && parameterTypes[i].isAssignableFrom(primitiveArgs[j].getClass())) {
                        args[i] = primitiveArgs[j];
                        primitiveArgs[j] = null;
                        break;
                    }
                }
            }
        }

        // The result length always equals the parameter count; values left unmatched are dropped.
        return args;
    }

    private Method getAnnotatedMethod(Class clazz, Class<? extends Annotation> annotationClass) {
        // getMethods covers public methods, including inherited ones, in no order the JDK defines,
        // so when several are annotated any one of them may be picked.
        for (Method method : clazz.getMethods()) {
            if (method.isAnnotationPresent(annotationClass)) {
                return method;
            }

        }
        throw new RuntimeException(clazz + " has no method annotated with " + annotationClass);
    }

    private Object[] getInnerArgs(WrappedMessage wm) {
        Object[] innerArgs = null;
        MessageSpecInf inner = wm.getInnerMessage();
        if (inner != null) {
            // An array body is used as the argument list itself, without a copy; any other body,
            // including null, becomes a single argument.
            if (inner.getBodyObject() instanceof Object[]) {
                innerArgs = (Object[]) inner.getBodyObject();
            }
            else {
                innerArgs = new Object[] { inner.getBodyObject() };
            }

        }
        else {
            // A missing inner message still yields one null slot, so the outer message and the
            // throwable keep their places after it.
            innerArgs = new Object[] { null };
        }
        return innerArgs;
    }

    public static MethodAccess getMethod(Class clazz) {
        MethodAccess methodAccess = reflectCache.get(clazz.getName());
        // On a miss, ReflectASM builds the accessor for the class and it is stored under the class
        // name for later calls.
        if (methodAccess == null) {
            methodAccess = MethodAccess.get(clazz);
            reflectCache.put(clazz.getName(), methodAccess);
        }
        return methodAccess;
    }

    public static ConstructorAccess getConstructor(Class clazz) {
        ConstructorAccess constructorAccess = constructorCache.get(clazz.getName());
        if (constructorAccess == null) {
            constructorAccess = ConstructorAccess.get(clazz);
            constructorCache.put(clazz.getName(), constructorAccess);
        }
        return constructorAccess;
    }

    /**
     * Mirrors cvtInnerToOuter using transformIn, transformInMethod and OuterToInner, but returns
     * the convertor's result uncast, so any type may come back.
     */
    public Object cvtOuterToInner(WrappedMessage wm, Target target, boolean isOuterRequest) throws Exception {

        validateTarget(target);

        Object[] innerArgs = getInnerArgs(wm);

        // 填装转换参数
        Object[] primitiveArgs = new Object[innerArgs.length + 2];
        System.arraycopy(innerArgs, 0, primitiveArgs, 0, innerArgs.length);
        primitiveArgs[innerArgs.length] = wm.getOuterMsg();
        primitiveArgs[innerArgs.length + 1] = wm.getThrowable();

        Object convertor = target.getTransformIn() != null ? target.getTransformIn() : target.getConvertor();

        MethodAccess access = getMethod(convertor.getClass());

        // 确定实际的传入参数类型
        Class[] paramTypes;
        // 确定转换方法名称
        if (target.getTransformInMethod() != null) {
            Class[][] parameterTypes = access.getParameterTypes();
            int methIndex = access.getIndex(target.getTransformInMethod());
            paramTypes = parameterTypes[methIndex];
        }
        else {
            Method method = getAnnotatedMethod(convertor.getClass(), OuterToInner.class);
            paramTypes = method.getParameterTypes();
            target.setTransformInMethod(method.getName());
        }

        Object[] args = fitArgs(paramTypes, primitiveArgs);
        return access.invoke(convertor, target.getTransformInMethod(), args);
    }

    protected void validateTarget(Target target) {
        if (target == null) {
            throw new NullPointerException("Target is null");
        }
        if (target.getTarget() == null) {
            throw new IllegalArgumentException("Target.getTarget is null");
        }

        if (target.getTargetMethod() == null) {
            throw new IllegalArgumentException("Target.getTargetMethod is null");
        }
    }
}
