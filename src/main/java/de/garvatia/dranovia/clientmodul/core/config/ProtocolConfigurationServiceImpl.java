/*
 * Configures Log4j rolling file appenders for the operation, memory and HTTP logs under the
 * application directory's "log" folder, and switches them on or off from CoreConfigurationService
 * flags. init resolves the paths, creates the folder and optionally attaches a debug appender to
 * the root logger. start, run as an AutostartService, first checks write access and then starts or
 * stops each appender. configChanged repeats the on/off decision at runtime for each changed
 * property. Every change edits the live LoggerContext configuration and ends with updateLoggers so
 * existing loggers pick it up.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.exception.ProtocolConfigurationException;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.IfAny;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.pattern.RegexReplacement;
import org.apache.logging.log4j.core.util.Builder;
import org.apache.logging.log4j.core.util.Clock;
import org.apache.logging.log4j.core.util.ClockFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ProtocolConfigurationServiceImpl implements ProtocolConfigurationService, AutostartService {
	private static final Logger LOG = LoggerFactory.getLogger(ProtocolConfigurationServiceImpl.class);
	private static final String OP_APPENDER_NAME = "OperationProtocol";
	private static final String MEMORY_APPENDER_NAME = "MemoryProtocol";
	private static final String HTTP_APPENDER_NAME = "HttpProtocol";

	/**
	 * One instance is shared by the delete actions of all rolling appenders, so a retainDays
	 * change is applied by mutating it rather than rebuilding appenders.
	 */
	private TtlPathCondition ttlPathCondition;

	@Inject
	private SystemInfoService systemInfoService;
	@Inject
	private CoreConfigurationService coreConfigurationService;

	private Path logDir;
	private Path logOperation;
	private Path logMemory;
	private Path logRequests;

	@PostConstruct
	void init() {
		// This must be created before any appender is built, because initAppender passes this
		// field into each DeleteAction.
		ttlPathCondition = new TtlPathCondition(coreConfigurationService.getLogRetainDays());
		logDir = Paths.get(systemInfoService.getApplicationDirectory(), "log");
		logOperation = logDir.resolve("operation.log");
		logMemory = logDir.resolve("memory.log");
		logRequests = logDir.resolve("http.log");

		// createDirectory creates only the last path element, so the application directory must
		// already exist; otherwise createLogDir throws and bean creation fails.
		if (!logDir.toFile().exists()) {
			createLogDir(logDir);
		}

		maybeEnableDebugLog();
	}

	private void maybeEnableDebugLog() {

		// Any failure here is logged and swallowed so startup continues without the debug file.
		// The root level is raised to DEBUG, which affects only loggers that have no level of
		// their own.
		if (coreConfigurationService.isDebugmode()) {
			try {
				FileAppender appender = FileAppender.newBuilder()
						.setName("debug-file-appender")
						.withFileName(System.getProperty("user.home") + "/kimCm/log/kim-cm-debug.log")
						.withFileOwner(System.getProperty("user.name"))
						.withFilePermissions("rw-------")
						.withImmediateFlush(true)
						.withAppend(true)
						.setLayout(PatternLayout.newBuilder()
								.withPattern("%d{yyy-MM-dd HH:mm:ss.SSS} %-5level %logger{1.} %X - %msg%n").build())
						.build();

				// The appender is started before it is registered, so it can accept events as soon
				// as the root logger references it.
				appender.start();

				LoggerContext lc = (LoggerContext) LogManager.getContext(false);
				Configuration configuration = lc.getConfiguration();
				LoggerConfig rootLoggerConfig = configuration.getRootLogger();

				configuration.addAppender(appender);
				rootLoggerConfig.setLevel(Level.DEBUG);
				rootLoggerConfig.addAppender(appender, Level.DEBUG, null);

				// Without updateLoggers, already created Logger instances would keep using their
				// old level and appender set.
				lc.updateLoggers();
			} catch (Exception e) {
				LOG.error("Cannot enable debugmode in logging system", e);
			}
		}
	}

	void createLogDir(Path logDir) {
		try {
			Files.createDirectory(logDir);
		} catch (IOException e) {
			LOG.error("Failed to create log directory: {}", logDir, e);
			throw new ProtocolConfigurationException("Das Protokollierungsverzeichnis konnte nicht erstellt werden.");
		}
	}

	/**
	 * Write access is checked first, so an unwritable folder fails here before any appender opens
	 * a file. When isLogMemory is false, this method changes nothing for the memory log.
	 */
	public void start() {
		checkForWriteAccess(logDir);

		if (coreConfigurationService.isLogMemory()) {
			startMemoryAppender();
		}

		if (coreConfigurationService.isLogOperation()) {
			startOperationAppender();
		} else {
			stopAppender(OP_APPENDER_NAME, "de.garvatia.dranovia.clientmodul.OperationLog");
			LOG.info("Operation log is disabled");
		}

		if (coreConfigurationService.isLogRequests()) {
			startHttpAppender();
			// After the appender is added, this re-applies level INFO and non-additivity on the
			// request logger, undoing an OFF level left by an earlier disable.
			disableRequestLogger(false);
		} else {
			stopAppender(HTTP_APPENDER_NAME, "org.apache.cxf.services");
			disableRequestLogger(true);
			LOG.info("HTTP log is disabled");
		}
	}

	/**
	 * Files.isWritable also returns false when the path does not exist, which produces the same
	 * exception.
	 */
	void checkForWriteAccess(Path path) {
		if (!Files.isWritable(path)) {
            LOG.error("User does not have permissions to write logs");
			throw new ProtocolConfigurationException("Sie verfügen nicht über die nötigen Berechtigungen, um Log-Dateien zu schreiben.\nBitte starten Sie die Applikation neu und überprüfen Sie die Berechtigungen des Protokollierungsverzeichnis.");
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public int getPriority() {
		return 100;
	}

	private void startMemoryAppender() {
		// %d becomes the date and %i the rollover index; the .zip suffix makes Log4j compress
		// rolled files. The resulting names such as memory-<yyyy-MM-dd>.log.1.zip match the regex
		// in TtlPathCondition.
		Path rotLogFilePath = logDir.resolve("memory-%d{yyyy-MM-dd}.log.%i.zip");
		activateAppender(configuration -> initAppender(configuration, MEMORY_APPENDER_NAME, logDir, logMemory, rotLogFilePath).build(), "de.garvatia.dranovia.clientmodul.MemoryLog");
		LOG.info("Memory log appender was started. log-file: {}", logMemory);
	}

	private void startOperationAppender() {
		Path rotLogFilePath = logDir.resolve("operation-%d{yyyy-MM-dd}.log.%i.zip");
		// The two-argument activateAppender uses additive true and level INFO, so operation events
		// also reach the appenders of parent loggers.
		activateAppender(configuration -> initAppender(configuration, OP_APPENDER_NAME, logDir, logOperation, rotLogFilePath).build(), "de.garvatia.dranovia.clientmodul.OperationLog");
		LOG.info("Operation log appender was started. log-file: {}", logOperation);
	}

	private void startHttpAppender() {
		Path rotLogFilePath = logDir.resolve("http-%d{yyyy-MM-dd}.log.%i.zip");

		LoggerContext lc = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = lc.getConfiguration();
		// Unlike activateAppender, this looks for an existing HTTP appender on the logger config
		// itself rather than in the whole configuration.
		LoggerConfig loggerConfig = getOrCreateDedicatedLoggerConfig(configuration, "org.apache.cxf.services", false);
		loggerConfig.setAdditive(false);

		// avoid duplication of http appenders
		Appender existingAppender = loggerConfig.getAppenders().get(HTTP_APPENDER_NAME);
		// When the appender is already attached, only the level is restored to INFO, so repeated
		// enables never attach a second appender.
		if (existingAppender == null) {
			// Additivity false keeps HTTP traffic out of parent loggers, so it is written only to
			// http.log.
			activateAppender(cfg -> initAppender(cfg, HTTP_APPENDER_NAME, logDir, logRequests, rotLogFilePath).build(), "org.apache.cxf.services", false, Level.INFO);
			LOG.info("HTTP-log appender was started. log-file: {}", logRequests);
		} else {
			loggerConfig.setLevel(Level.INFO);
			lc.updateLoggers();
		}
	}

	/**
	 * Returns the builder unbuilt; callers call build(). A file rolls over at 100 MB or when the
	 * date in the file pattern changes, with up to 10 indexed files per date. After each rollover,
	 * the delete action scans logDir at depth 1 and removes files accepted by ttlPathCondition.
	 * The regex masks the text of XML elements whose prefixed name ends in Base64Data,
	 * Base64Signature or X509Certificate; for example "<ns:Base64Data>abc</ns:Base64Data>" becomes
	 * "<ns:Base64Data>***MASKED***</ns:Base64Data>". An unprefixed tag, or content that spans
	 * lines, is not masked.
	 */
	private RollingFileAppender.Builder<? extends Builder<RollingFileAppender>> initAppender(Configuration configuration, String name, Path logDir, Path logFilePath, Path rotLogFilePath) {
		boolean posixAvailable = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
		RollingFileAppender.Builder<? extends Builder<RollingFileAppender>> builder = RollingFileAppender.newBuilder()
				.setName(name)
				.setConfiguration(configuration)
				.setLayout(PatternLayout.newBuilder()
						.withPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level %X %msg%n")
						.withRegexReplacement(RegexReplacement.createRegexReplacement(Pattern.compile("(:((Base64Data)|(Base64Signature)|(X509Certificate))[^>]*>)(.*?)(</)"), "$1***MASKED***</")).build())
				.withAppend(true)
				.withFileName(logFilePath.toString())
				.withFilePattern(rotLogFilePath.toString())
				.withPolicy(SizeBasedTriggeringPolicy.createPolicy("100M"))
				.withPolicy(TimeBasedTriggeringPolicy.newBuilder().build())
				.withStrategy(DefaultRolloverStrategy.newBuilder()
						.withMax("10")
						.withCustomActions(new Action[]{DeleteAction.createDeleteAction(logDir.toString(), false, 1, false, null, new PathCondition[]{IfAny.createOrCondition(new PathCondition[]{ttlPathCondition})}, null, configuration)})
						.build());
		// File owner and permissions are only set where the default file system supports the POSIX
		// attribute view.
		if (posixAvailable) {
			builder.withFileOwner(System.getProperty("user.name")).withFilePermissions("rw-------");
		}
		return builder;
	}

	/**
	 * A dedicated logger config is created if needed, so setting OFF cannot silence a parent or
	 * root logger. The appender is also removed from the configuration's map, so a later
	 * getAppender lookup in activateAppender no longer finds it.
	 */
	private void stopAppender(String appenderName, String loggerName) {
		LoggerContext lc = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = lc.getConfiguration();

		LoggerConfig loggerConfig = getOrCreateDedicatedLoggerConfig(configuration, loggerName, true);
		loggerConfig.removeAppender(appenderName);
		loggerConfig.setLevel(Level.OFF);

		Appender appender = configuration.getAppender(appenderName);
		if (appender != null) {
			appender.stop();
			configuration.getAppenders().remove(appenderName);
			LOG.info("{} appender was stopped.", appenderName);
		}

		lc.updateLoggers();
	}

	/**
	 * Only properties named in the event are handled, and the memory log is not touched here. A
	 * new retainDays value takes effect at the next rollover, because only the delete action reads
	 * it.
	 */
	void configChanged(@Observes ConfigChangeEvent configChangeEvent) {
		if (configChangeEvent.containsProperty("clientmodul.core.log.operation")) {
			if (coreConfigurationService.isLogOperation()) {
				startOperationAppender();
			} else {
				stopAppender(OP_APPENDER_NAME, "de.garvatia.dranovia.clientmodul.OperationLog");
			}
		}

		if (configChangeEvent.containsProperty("clientmodul.core.log.requests")) {
			if (coreConfigurationService.isLogRequests()) {
				disableRequestLogger(false);
				startHttpAppender();
			} else {
				stopAppender(HTTP_APPENDER_NAME, "org.apache.cxf.services");
				disableRequestLogger(true);
			}
		}

		if (configChangeEvent.containsProperty("clientmodul.core.log.retainDays")) {
			ttlPathCondition.setTtlDays(coreConfigurationService.getLogRetainDays());
		}
	}

	/**
	 * Additivity is forced off in both cases, so turning request logging off never sends events to
	 * parent loggers.
	 */
	private void disableRequestLogger(boolean disable) {
		LoggerContext lc = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = lc.getConfiguration();
		LoggerConfig loggerConfig = getOrCreateDedicatedLoggerConfig(configuration, "org.apache.cxf.services", false);
		loggerConfig.setAdditive(false);
		loggerConfig.setLevel(disable ? Level.OFF : Level.INFO);
		lc.updateLoggers();
	}

	private void activateAppender(Function<Configuration, Appender> appenderProducerFunc, String appendToLogger) {
		activateAppender(appenderProducerFunc, appendToLogger, true, Level.INFO);
	}

	private void activateAppender(Function<Configuration, Appender> appenderProducerFunc, String appendToLogger, boolean additive, Level level) {
		LoggerContext lc = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = lc.getConfiguration();

		// avoid duplication of appenders
		Appender existingAppender = configuration.getAppender(resolveAppenderName(appendToLogger));
		if (existingAppender != null) {
			stopAppender(existingAppender.getName(), appendToLogger);
			// fetch the configuration again after stopping the existing appender
			configuration = lc.getConfiguration();
		}

		Appender appender = appenderProducerFunc.apply(configuration);
		appender.start();
		configuration.addAppender(appender);

		LoggerConfig loggerConfig = getOrCreateDedicatedLoggerConfig(configuration, appendToLogger, additive);
		loggerConfig.setLevel(level);
		loggerConfig.setAdditive(additive);
		// ensure appender is added only once
		loggerConfig.removeAppender(appender.getName());
		loggerConfig.addAppender(appender, level, null);

		lc.updateLoggers();
	}

	/**
	 * Returns the logger config with exactly the given name. If only a parent config matches, a dedicated config is created for the name.
	 */
	private LoggerConfig getOrCreateDedicatedLoggerConfig(Configuration configuration, String loggerName, boolean additive) {
		// getLoggerConfig returns the nearest ancestor (finally the root) when no exact config
		// exists. The name comparison prevents level or appender changes from landing on that
		// ancestor.
		LoggerConfig existing = configuration.getLoggerConfig(loggerName);
		if (existing.getName().equals(loggerName)) {
			return existing;
		}
		LoggerConfig dedicated = new LoggerConfig(loggerName, Level.INFO, additive);
		configuration.addLogger(loggerName, dedicated);
		return configuration.getLoggerConfig(loggerName);
	}

	/**
	 * Unknown logger names map to themselves, so such a logger must share its name with its
	 * appender for the duplicate check to find it.
	 */
	private String resolveAppenderName(String loggerName) {
		if ("de.garvatia.dranovia.clientmodul.OperationLog".equals(loggerName)) {
			return OP_APPENDER_NAME;
		} else if ("de.garvatia.dranovia.clientmodul.MemoryLog".equals(loggerName)) {
			return MEMORY_APPENDER_NAME;
		} else if ("org.apache.cxf.services".equals(loggerName)) {
			return HTTP_APPENDER_NAME;
		} else {
			return loggerName;
		}
	}

	/**
	 * Acts as the delete condition for rolled log files: it accepts a file once its date in the
	 * file name plus ttlDays has passed. ttlDays is volatile, so a change from configChanged is
	 * visible to the thread that runs the rollover.
	 */
	public static class TtlPathCondition implements PathCondition {
		private volatile int ttlDays;
		/**
		 * matches() requires the whole relative path to fit, so active files such as
		 * operation.log, and files in subfolders, are never accepted.
		 */
		private final Pattern p = Pattern.compile("(operation|memory|http|performance)-(\\d{4}-\\d{2}-\\d{2})\\.log\\.\\d+\\.(log|zip)");
		private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		private final Clock loggingClock = ClockFactory.getClock();

		public TtlPathCondition(int ttlDays) {
			this.ttlDays = ttlDays;
		}

		public void setTtlDays(int ttlDays) {
			this.ttlDays = ttlDays;
		}

		public void beforeFileTreeWalk() {
		}

		public boolean accept(final Path baseDir, final Path relativePath, final BasicFileAttributes attrs) {
			Matcher matcher = p.matcher(relativePath.toString());
			if (matcher.matches()) {
				String group = matcher.group(2);
				LocalDate logDate = LocalDate.parse(group, formatter);
				// Example: a file dated day D with ttlDays 7 gets deleteAt = start of day D+7 in
				// the system zone, and is removed at the first rollover after that instant. With
				// ttlDays 0, even files dated today qualify once midnight has passed.
				Instant deleteAt = logDate.plusDays(ttlDays).atStartOfDay(ZoneId.systemDefault()).toInstant();
				// Current time comes from Log4j's configured Clock rather than directly from
				// System.currentTimeMillis.
				return Instant.ofEpochMilli(loggingClock.currentTimeMillis()).isAfter(deleteAt);
			}

			return false;
		}
	}
}
