package de.garvatia.dranovia.clientmodul.util.be.config;

import java.util.Locale;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.MDC;

public class MdcUtils {

	/**
	 * 36 symbols; every character is already uppercase, so the later toUpperCase leaves the ID
	 * unchanged.
	 */
	private static final String TRACE_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
	private static final String TRACE_KEY = "Trace-ID";

	private MdcUtils() {
		// private constructor
	}

	/**
	 * Erstellt eine TraceID und speichert sie im MDC ab.
	 * 
	 * Die Verwaltung via MDC (Mapped Diagnostic Context) ermöglicht es, Logging-Ausgaben mit zusätzlichen 
	 * Kontextinformationen zu versehen, welche dann durch das Logging-Framework (z. B. Logback oder Log4j2) 
	 * ausgegeben werden.
	 */
	public static void startTracing() {
		// MDC is thread-local, so the ID tags only log output from the current thread.
		MDC.put(TRACE_KEY, generateId());
	}

	/**
	 * Must run on the same thread as startTracing, otherwise the ID stays attached to that thread.
	 */
	public static void stopTracing() {
		MDC.remove(TRACE_KEY);
	}

	/**
	 * Generiert eine 20-stellige ID, z.B. "VH4X4KB9AYS7S58VXWUK" für die Nutzung als TraceID
	 * 
	 * @return den erzeugten String
	 */
	private static String generateId() {
		return RandomStringUtils.random(20, TRACE_ID_CHARS).toUpperCase(Locale.ROOT);
	}
}
