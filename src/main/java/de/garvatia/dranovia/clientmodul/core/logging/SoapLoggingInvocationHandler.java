/*
 * An InvocationHandler for dynamic proxies around SOAP ports that forwards each call to the
 * delegate by reflection. For methods declared on Object or BindingProvider it only forwards the
 * call. For all other methods it unwraps InvocationTargetException, so callers receive the
 * original fault. Along the way it logs a warning, and it adds an operation-log entry that
 * includes the Konnektor error code whenever the fault carries one.
 */
package de.garvatia.dranovia.clientmodul.core.logging;

import static de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity.ERROR;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.dranovia.ws.tel.error.v2.Error;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.WebFault;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoapLoggingInvocationHandler<T> implements InvocationHandler {

    /**
     * Filled once by the static block below and only read afterwards. Because entries are matched
     * by name alone, a port method that shares a name with an Object or BindingProvider method is
     * also excluded from logging.
     */
    private static final Set<String> EXCLUDED_METHODS = new HashSet<>();

    static {
        excludeDeclaredMethods(Object.class);
        excludeDeclaredMethods(BindingProvider.class);
    }

    private final Logger logger;
    private final T delegate;

    public SoapLoggingInvocationHandler(T delegate, Class loggerClass) {
        this.delegate = delegate;
        logger = LoggerFactory.getLogger(loggerClass);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // Exceptions thrown by excluded methods stay wrapped in InvocationTargetException, because
        // this path does not unwrap them.
        if (EXCLUDED_METHODS.contains(method.getName())) {
            return method.invoke(delegate, args);
        }

        try {
            return method.invoke(delegate, args);

        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause != null) {
                logger.warn("Konnektor Aufruf ist gescheitert: {}", cause.getMessage());

                Error.Trace konnektorError = extractKonnektorError(cause);
                if (konnektorError != null) {
                    LogTool.logOperation(ERROR, "Konnektor Aufruf von '{}' ist gescheitert. Fehlercode: {}", method.getName(), konnektorError.getCode());
                } else {
                    LogTool.logOperation(ERROR, "Konnektor Aufruf von '{}' ist gescheitert", method.getName());
                }

                // Throwing the cause lets the proxy's caller receive the declared SOAP fault
                // rather than a reflection wrapper.
                throw cause;
            }
            // A wrapper without a cause is rethrown as it is, without logging.
            throw ite;
        }
    }

    private static void excludeDeclaredMethods(Class clazz) {
        for (Method method : clazz.getDeclaredMethods()) {
            EXCLUDED_METHODS.add(method.getName());
        }
    }

    private Error.Trace extractKonnektorError(Throwable e) {
        // Only exceptions annotated with WebFault are inspected, and their getFaultInfo method is
        // then looked up reflectively by name.
        if (!e.getClass().isAnnotationPresent(WebFault.class)) {
            return null;
        }
        try {
            Method getFaultInfo = e.getClass().getMethod("getFaultInfo");
            // If getFaultInfo returns something other than Error, the cast fails; the catch below
            // logs that and returns null.
            Error errorInfo = (Error) getFaultInfo.invoke(e);
            if (errorInfo == null || errorInfo.getTrace().isEmpty()) {
                return null;
            }
            // Only the first trace entry is used for the error code.
            return errorInfo.getTrace().get(0);
        } catch (Exception ex) {
            logger.warn("Failed to extract Konnektor error", ex);
            return null;
        }
    }

}
