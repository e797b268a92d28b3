/*
 * Selects entries from a connector's service directory. A service is found by the local part of
 * its QName. findVersionOfService then picks the first listed version whose target namespace
 * equals the QName's namespace and whose version string is in an accepted list.
 * versionOfServiceIsAtLeast instead compares the service's listed versions against a minimum using
 * SemanticVersion. Lookups that find nothing and version strings that cannot be parsed end in
 * DvdException.
 */
package de.garvatia.dranovia.clientmodul.core.dvd;

import de.garvatia.dranovia.clientmodul.core.util.SemanticVersion;
import de.dranovia.ws.conn.servicedirectory.v3.ConnectorServices;
import de.dranovia.ws.conn.serviceinformation.v2.ServiceType;
import de.dranovia.ws.conn.serviceinformation.v2.ServicesType;
import de.dranovia.ws.conn.serviceinformation.v2.VersionType;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/*
 * Filtert Services und Serviceversionen aus der Dienstverzeichnisdienst-Antwort des Konnektors
 */
@ApplicationScoped
public class ConnectorServicesFilterService {

    /**
     * Finde die gefragte Serviceversion.
     *
     * @param serviceName Name des Service.
     * @param suitableVersions Liste akzeptierter Serviceversionen.
     * @param connectorServices Services des Konnektors.
     * @return Gibt die Service Version zurück
     */
    public VersionType findVersionOfService(
            QName serviceName,
            List<String> suitableVersions,
            ConnectorServices connectorServices) {
        // Only the name is matched here; the namespace is checked afterwards per version, so a
        // service entry with the right name but no version in the wanted namespace fails in the
        // next step.
        ServiceType serviceType =
                findServiceTypeByServiceName(serviceName.getLocalPart(), connectorServices);
        return filterByTargetNameSpaceAndVersion(
                serviceName.getNamespaceURI(),
                suitableVersions,
                serviceType.getVersions().getVersion());
    }

    /**
     * Prüft, ob die gefragte Serviceversion mindestens eine bestimmte Serviceversion unterstützt.
     *
     * @param serviceName Name des Service.
     * @param versionString Zu prüfende Version des Service.
     * @param connectorServices Services des Konnektors.
     * @return true, wenn die unterstützte Version für den Service gleich oder größer als die Minimum-Version ist.
     */
    public boolean versionOfServiceIsAtLeast(
            QName serviceName, String versionString, ConnectorServices connectorServices) {
        // The minimum is parsed before the service lookup, so an unparsable minimum fails even
        // when the service exists. anyMatch stops at the first version reaching the minimum, so an
        // unparsable version listed after it is never parsed. For minimum "7.4.1" and listed
        // "7.4.0", "7.4.1" the result is true; with only "7.4.0" it is false. Namespaces play no
        // part here.
        SemanticVersion version = parseVersion(versionString);
        ServiceType serviceType =
                findServiceTypeByServiceName(serviceName.getLocalPart(), connectorServices);
        return serviceType.getVersions().getVersion().stream()
                .map(this::parseVersionFromVersionType)
                .anyMatch(actualVersion -> actualVersion.compareTo(version) >= 0);
    }

    /**
     * When several entries share a name, the first in directory order wins; the error message
     * lists every service with its versions.
     */
    private ServiceType findServiceTypeByServiceName(
            String serviceNameLocalPart, ConnectorServices connectorServices) {
        return connectorServices.getServiceInformation().getService().stream()
                .filter(st -> st.getName().equals(serviceNameLocalPart))
                .findFirst()
                .orElseThrow(
                        () ->
                                new DvdException(
                                        "Cannot find '"
                                                + serviceNameLocalPart
                                                + "' in "
                                                + toString(
                                                        connectorServices.getServiceInformation())));
    }

    /**
     * Returns the first match in the connector's listing order, not the highest version; with
     * "7.4.0" and "7.4.1" both accepted and listed as 7.4.1 then 7.4.0, 7.4.1 is chosen. A version
     * string must equal an accepted entry exactly.
     */
    private VersionType filterByTargetNameSpaceAndVersion(
            String namespaceURI, List<String> suitableVersions, List<VersionType> versionTypes) {

        return versionTypes.stream()
                .filter(versionType -> versionType.getTargetNamespace().equals(namespaceURI))
                .filter(versionType -> suitableVersions.contains(versionType.getVersion()))
                .findFirst()
                .orElseThrow(
                        () ->
                                new DvdException(
                                        "Cannot find service with namespaceURI '"
                                                + namespaceURI
                                                + "' and acceptable versions: '"
                                                + suitableVersions));
    }

    /**
     * Renders the directory as "[ 'Name' [ namespace / version, ... ], ... ]" for the lookup error
     * message.
     */
    private String toString(ServicesType serviceInformation) {
        return "[ "
                + serviceInformation.getService().stream()
                        .map(this::toString)
                        .collect(Collectors.joining(", "))
                + " ]";
    }

    private String toString(ServiceType serviceType) {
        return "'"
                + serviceType.getName()
                + "' [ "
                + serviceType.getVersions().getVersion().stream()
                        .map(this::toString)
                        .collect(Collectors.joining(", "))
                + " ]";
    }

    private String toString(VersionType v) {
        return v.getTargetNamespace() + " / " + v.getVersion();
    }

    private SemanticVersion parseVersion(String versionString) {
        return SemanticVersion.createVersion(versionString)
                .orElseThrow(() -> new DvdException("Cannot parse '" + versionString + "'"));
    }

    private SemanticVersion parseVersionFromVersionType(VersionType versionType) {
        return parseVersion(versionType.getVersion());
    }
}
