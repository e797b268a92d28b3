package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.config.SystemInfoUtil;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.Properties;

import org.apache.deltaspike.cdise.api.CdiContainer;
import org.apache.deltaspike.cdise.api.CdiContainerLoader;
import org.apache.deltaspike.core.api.config.ConfigResolver;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Static setup steps used at application start. The private constructor prevents instances.
 */
public class BootHelper {
  private static final Logger LOG = LoggerFactory.getLogger(BootHelper.class);

  private BootHelper() {}

  public static void disableStrictParsing() {
    // Jakarta Mail reads these once, when its MIME classes load, so they must be set first:
    // parameters such as unquoted file names with spaces and encoded words inside words are
    // accepted instead of rejected.
    System.setProperty("mail.mime.parameters.strict", "false");
    System.setProperty("mail.mime.decodetext.strict", "false");
  }

  public static void restrictExternalDTDAccess() {
    // JAXP parsers may then resolve external DTDs only through the file protocol. DTDs referenced
    // over http and similar are not fetched.
    System.setProperty("javax.xml.accessExternalDTD", "file");
  }

  public static void redirectLoggingToSLF4J() {
    System.setProperty("openejb.log.factory", "slf4j");

    // redirect Java util logging to SLF4J
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    // The root handlers are removed first so java.util.logging records are not printed twice, once
    // by its console handler and once through SLF4J.
    SLF4JBridgeHandler.install();
  }

  /**
   * Enables BouncyCastle as the preferred TLS algorithm provider and initializes the TLS system properties.
   */
  public static void configureTls() {
    // Positions 1 and 2 put the BouncyCastle JSSE and JCE providers ahead of the JDK's own.
    // Lookups without an explicit provider then reach BouncyCastle first.
    Security.insertProviderAt(new BouncyCastleJsseProvider(), 1);
    Security.insertProviderAt(new BouncyCastleProvider(), 2);

    Boolean validateCertRevocationList =
        ConfigResolver.resolve("clientmodul.core.tls.revocation.check").as(Boolean.class).getValue();
    TlsRestrictions.initTlsSystemProperties(validateCertRevocationList);
  }

  /**
   * boot CDI container and return it
   *
   * @return the container
   */
  public static CdiContainer bootContainer() {
    // Contexts are started right after boot, so scoped beans can be looked up as soon as this
    // returns.
    CdiContainer cdiContainer = CdiContainerLoader.getCdiContainer();
    // The program stops its services and the container itself; Weld's own shutdown hook would end
    // the container while they stop.
    System.setProperty("org.jboss.weld.se.shutdownHook", "false");
    cdiContainer.boot();
    cdiContainer.getContextControl().startContexts();
    return cdiContainer;
  }

  public static void logApplicationInformation() {
    LogTool.logOperation(
        LogTool.LogSeverity.INFO,
        "Clientmodul Version {}",
        getBuildProperty("build.version"));
    LogTool.logOperation(
        LogTool.LogSeverity.INFO,
        "Clientmodul Produkttypversion {}",
        getBuildProperty("cm.pt.version"));
    LogTool.logOperation(
        LogTool.LogSeverity.INFO,
        "Clientmodul Produktversion {}",
        getBuildProperty("cm.produktversion"));
    LogTool.logOperation(
        LogTool.LogSeverity.INFO,
        "Java Version {}",
        System.getProperty("java.version"));
    LogTool.logOperation(
        LogTool.LogSeverity.INFO,
        "Java Vertreiber {}",
        System.getProperty("java.vendor"));
    LogTool.logOperation(
        LogTool.LogSeverity.INFO,
        "Java Pfad {}",
        System.getProperty("java.home"));
  }

  /**
   * The file is read again on every call, through the class loader of SystemInfoUtil. An
   * IOException is logged and gives an empty string. A key absent from the file gives null.
   */
  private static String getBuildProperty(String key) {
    try (InputStream is =
          SystemInfoUtil.class.getClassLoader().getResourceAsStream("build.properties")) {
      Properties properties = new Properties();
      properties.load(is);
      return properties.getProperty(key);
    } catch (IOException e) {
      LOG.error("build.properties could not be loaded", e);
    }
    return "";
  }
}
