/*
 * Marks a handler method with its command number; runtime retention lets handlers be found by
 * reflection.
 */
package com.server.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 命令处理方法, value为命令号
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
    int value();
}
