/*
 * Computes two values once, when the bean is created, and returns them unchanged from its getters
 * afterwards. In the UnitTest project stage, the application directory is the relative path
 * "target". Otherwise it is the path from SystemInfoUtil.collectAppDataPath(). The directory is
 * created with its parents if missing, and a ConfigException aborts bean creation if that fails.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.core.exception.ConfigException;
import de.garvatia.dranovia.clientmodul.util.be.config.SystemInfoUtil;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;

import java.io.File;

import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.apache.deltaspike.core.util.ProjectStageProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton service to initially provide system information on startup and cache this information. These information are static and does not change during
 * application lifetime.
 */
@ApplicationScoped
public class SystemInfoServiceImpl implements SystemInfoService {
	private static final Logger LOG = LoggerFactory.getLogger(SystemInfoServiceImpl.class);

	private String systemIdentifier;
	private String applicationDirectory;

	@PostConstruct
	public void collectInformation() {
		systemIdentifier = SystemInfoUtil.collectHwInfo();
		// ProjectStageProducer supplies the current DeltaSpike stage, so tests write into the
		// build folder instead of the real application data path.
		applicationDirectory = ProjectStageProducer.getInstance().getProjectStage().equals(ProjectStage.UnitTest) ? "target" : SystemInfoUtil.collectAppDataPath();
		checkOrCreateApplicationDirectory(applicationDirectory);
	}

	private void checkOrCreateApplicationDirectory(String appDataDir) {
		File ksDir = new File(appDataDir);
		LOG.info("Application directory: {}", ksDir.getAbsolutePath());
		// A path that exists as a regular file fails this check. mkdirs then returns false for it,
		// which leads to the ConfigException below.
		if (ksDir.exists() && ksDir.isDirectory()) {
			return;
		}
		if (!ksDir.mkdirs()) {
			LOG.error("Can not create application directory '{}'", ksDir.getAbsolutePath());
			throw new ConfigException("Verzeichnis für die Applikationskonfiguration konnte nicht angelegt werden: " + ksDir.getAbsolutePath());
		}
		LOG.info("Successfully created application directory directory");
	}

	@Override
	public String getSystemIdentifier() {
		return systemIdentifier;
	}

	@Override
	public String getApplicationDirectory() {
		return applicationDirectory;
	}
}
