/*
 * Sets the proxy's SMTP and POP3 ports to 1465 and 1995 when the process runs on Linux or macOS,
 * not as root and not in the unit-test project stage. A port is replaced only if it is missing,
 * not a number or below 1000. The input map is only read, and the result carries just the replaced
 * entries, with an empty first list.
 */
package de.garvatia.dranovia.clientmodul.core.config.migrations;

import de.garvatia.dranovia.clientmodul.core.dto.PropertyMigrationResult;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.apache.deltaspike.core.util.ProjectStageProducer;

@ApplicationScoped
public class UnixPortMigration implements PropertyMigration {

	@Override
	public int order() {
		return 50;
	}

	@Override
	public PropertyMigrationResult migrate(Map<String, String> props) {
		Map<String, String> migratedProps = new HashMap<>();
		// All three checks must pass; otherwise migratedProps stays empty and nothing changes.
		if (!ProjectStageProducer.getInstance().getProjectStage().equals(ProjectStage.UnitTest)
				&& !StringUtils.equals(System.getProperty("user.name"), "root")
				&& (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC_OSX)) {
			Integer smtpPort = getPort(props.get("clientmodul.proxy.smtp.port"));
			Integer pop3Port = getPort(props.get("clientmodul.proxy.pop3.port"));
			// Example: an unset port or "abc" parses to null and becomes 1465, as does 25; 1025 is
			// kept.
			if (smtpPort == null || smtpPort < 1000) {
				LogTool.logOperation(LogTool.LogSeverity.INFO,
						"Sie arbeiten unter einem Unix-System. Default SMTP Port des Proxy wird auf " + 1465
								+ " gesetzt.");
				migratedProps.put("clientmodul.proxy.smtp.port", "1465");
			}
			if (pop3Port == null || pop3Port < 1000) {
				LogTool.logOperation(LogTool.LogSeverity.INFO,
						"Sie arbeiten unter einem Unix-System. Default POP3 Port des Proxy wird auf " + 1995
								+ " gesetzt.");
				migratedProps.put("clientmodul.proxy.pop3.port", "1995");
			}
		}
		return new PropertyMigrationResult(Collections.emptyList(), migratedProps);
	}

	/**
	 * Any parse failure, including a null value, yields null instead of an exception.
	 */
	private Integer getPort(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return null;
		}
	}
}
