/*
 * Builds a java.lang.reflect.Proxy that implements only java.sql.Connection and sends each call
 * through one handler, which logs the method name and arguments with SpyLoggerForDriver and then
 * invokes the same method on the wrapped BaseConnection by reflection.
 */
package com.ellefen.jdbcspyddcloud;

import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;

/**
 * Wraps a connection so that each call on it is logged before it runs.
 */
public class SpyClassUtility {
    public static Connection wrapConnection(final BaseConnection connection, final SpyLoggerForDriver logger) {
        return (Connection) Proxy.newProxyInstance(SpyClassUtility.class.getClassLoader(), new Class<?>[] {Connection.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // A call without arguments arrives with null args and is logged as "()";
                        // otherwise Arrays.toString gives, for example,
                        // "Connection.prepareStatement[SELECT 1]".
                        logger.log("Connection." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                        try {
                            return method.invoke(connection, args);
                        } catch (InvocationTargetException e) {
                            // Reflection wraps whatever the target method throws in
                            // InvocationTargetException, so the cause is rethrown to give callers
                            // the original SQLException.
                            throw e.getCause();
                        }
                    }
                });
    }
}
