package com.talrinor.front.adapter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注了该注解的方法将用来将“内部报文”转换为“外部报文”。<br>
 * 该注解不强制使用。仅当转换Target未指定方法时，内部报文转换器的实现类中必须使用该注解一个方法作为报文转换方法，该方法既可以基于反射机制调用，
 * 也可以基于ASM动态生成的字节码调用。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InnerToOuter {
}
