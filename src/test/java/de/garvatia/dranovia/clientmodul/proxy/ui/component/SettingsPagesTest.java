/*
 * Drives each page of the settings window through the SettingsWindow helpers, which run every
 * action on the FX thread. The window opens once for the whole class. Most tests first enter a
 * wrong value and compare the error label's exact text. They then enter good values and read the
 * saved result back through ConfigResolver, the config service or the status map. All tests share
 * one window and one program configuration. Tests that add a Konnektor or switch malware scanning
 * undo it in finally; the others leave their saved values in place.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import static de.garvatia.dranovia.clientmodul.proxy.ui.SettingsWindow.await;
import static de.garvatia.dranovia.clientmodul.proxy.ui.SettingsWindow.awaitSaved;
import static de.garvatia.dranovia.clientmodul.proxy.ui.SettingsWindow.error;
import static de.garvatia.dranovia.clientmodul.proxy.ui.SettingsWindow.fx;
import static de.garvatia.dranovia.clientmodul.proxy.ui.SettingsWindow.menu;
import static de.garvatia.dranovia.clientmodul.proxy.ui.SettingsWindow.page;
import static de.garvatia.dranovia.clientmodul.proxy.ui.SettingsWindow.press;
import static de.garvatia.dranovia.clientmodul.proxy.ui.SettingsWindow.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.TestKonnektor;
import de.garvatia.dranovia.clientmodul.TestProgram;
import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatusHolder;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.proxy.ui.NavigationService;
import de.garvatia.dranovia.clientmodul.proxy.ui.SettingsWindow;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.apache.commons.lang3.StringUtils;
import org.apache.deltaspike.core.api.config.ConfigResolver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pages of the settings window, each saved with good values and refusing a wrong one with its message.
 */
class SettingsPagesTest {

    /**
     * The service is looked up once, after the window has started the program.
     */
    private static CmConfigService config;

    @BeforeAll
    static void openWindow() throws Exception {
        SettingsWindow.open();
        config = TestProgram.bean(CmConfigService.class);
    }

    @Test
    void overviewListsTheKonnektorsWithTheirConnection() throws Exception {
        // Removing the entry makes the await pass only after the overview has checked the
        // connection again.
        KonnektorStatusHolder.getKonnektorStatusMap().remove(TestKonnektor.ID);
        Parent page = menu("overviewButton");

        await(() -> Boolean.TRUE.equals(KonnektorStatusHolder.getKonnektorStatusMap().get(TestKonnektor.ID)));
        // The row of the standard Konnektor shows its ID followed by " (Standard)".
        assertTrue(fx(() -> ((TableView<?>) page.lookup(".table-view")).getItems().stream()
                .anyMatch(row -> ((KonnektorOverviewRow) row).getKonnektorIdLink().getText().equals(TestKonnektor.ID + " (Standard)"))));
    }

    @Test
    void newKonnektorIsSavedAndAnIdWithBlanksRefused() throws Exception {
        // The text has a space, so the button helper skips the fx:id lookup and matches the button
        // text.
        press(menu("overviewButton"), "Konnektor hinzufügen");
        Parent page = page();
        // The blank in "ui neu" must be refused before anything is saved.
        type(page, "konnektorId", "ui neu");
        press(page, "saveBtn");
        assertEquals("Konnektor-ID: Nicht erlaubte Zeichen enthalten", error(page));

        type(page, "konnektorId", "uineu");
        type(page, "konnektorHostOrIpAddress", "localhost:" + TestKonnektor.start().getHttpsPort());
        type(page, "contextMandantId", "Mandant1");
        type(page, "contextWorkplaceId", "Workplace1");
        type(page, "contextClientSystemId", "ClientSystem1");
        press(page, "saveBtn");
        try {
            // After a save the window switches to the page of the new Konnektor.
            await(() -> page() instanceof KonnektorSettingsController);
            // The host:port entry is stored as an https URI ending in /connector.sds.
            assertEquals("https://localhost:" + TestKonnektor.start().getHttpsPort() + "/connector.sds",
                    ConfigResolver.getPropertyValue("clientmodul.core.konnektor.uineu.uri"));
            assertEquals("false", ConfigResolver.getPropertyValue("clientmodul.core.konnektor.uineu.isStandardKonnektor"));
        } finally {
            // Deleting the entry in finally keeps a later run from finding uineu already there.
            config.deleteKonnektorProperties("uineu");
        }
    }

    @Test
    void konnektorPageTestsTheConnectionShowsAWrongUriAndDeletesTheKonnektor() throws Exception {
        // The map is copied so the standard flag can be added before saving.
        Map<String, String> konnektor = new HashMap<>(TestKonnektor.start().konnektorProperties("uiedit"));
        konnektor.put("clientmodul.core.konnektor.uiedit.isStandardKonnektor", "false");
        config.saveProperties(konnektor);
        // The CA certificate lets the connection check for uiedit complete.
        TestProgram.bean(TrustManagerService.class).addCertificate(TlsPartnerType.KON, TestKonnektor.start().getCaCertificate(), "uiedit");
        fx(() -> {
            // refresh must run on the FX thread; it shows the page for uiedit directly.
            TestProgram.bean(NavigationService.class).refresh(new KonnektorSettingsController("uiedit", Optional.empty()));
            return null;
        });
        Parent page = page();
        press(page, "statusCheckButton");
        await(() -> Boolean.TRUE.equals(KonnektorStatusHolder.getKonnektorStatusMap().get("uiedit")));

        // The space in "local host" makes the URI invalid, so saving is refused.
        type(page, "konnektorHostOrIpAddress", "local host");
        press(page, "standardKonnektor");
        press(page, "saveBtn");
        assertEquals("Hostname oder IP-Adresse: Fehlerhaft konfigurierte Konnektor-URI", error(page));
        // a page that is not saved leaves the standard Konnektor as it was
        assertEquals(TestKonnektor.ID, config.getStandardKonnektorId());
        // The second press turns the standard flag back off before the next save.
        press(page, "standardKonnektor");

        // Port 1 gets no answer, so after saving the status turns false.
        type(page, "konnektorHostOrIpAddress", "localhost:1");
        press(page, "saveBtn");
        await(() -> Boolean.FALSE.equals(KonnektorStatusHolder.getKonnektorStatusMap().get("uiedit")));
        assertEquals("https://localhost:1/connector.sds", ConfigResolver.getPropertyValue("clientmodul.core.konnektor.uiedit.uri"));

        // The removal asks for confirmation, which the helper answers with YES.
        press(page(), "Konnektor entfernen", ButtonType.YES);
        assertFalse(config.getKonnektorIds().contains("uiedit"));
    }

    @Test
    void generalPageSavesThePoolSizeAndRefusesOneAboveTwenty() throws Exception {
        Parent page = menu("generalButton");
        // 25 is above the maximum of 20.
        type(page, "konnektorVzdPoolSize", "25");
        press(page, "saveBtn");
        assertEquals("Verbindungen zum Verzeichnisdienst (1-20): Der Wert '25' für 'poolSize' muss kleiner oder gleich '20' sein",
                error(page));

        type(page, "konnektorVzdPoolSize", "7");
        press(page, "saveBtn");
        awaitSaved(page);
        assertEquals("7", ConfigResolver.getPropertyValue("clientmodul.core.general.konnektor.vzd.poolSize"));
        // cancelling takes the success message away
        press(page, "cancelBtn");
        // defaultString turns null into "", so a null label text also passes.
        assertEquals("", fx(() -> StringUtils.defaultString(((Label) page.lookup("#successMessageLabel")).getText())));
    }

    @Test
    void tlsPageRemovesTheFdCertificateAndWantsAClientCaForClientCertificates() throws Exception {
        TestProgram.storeFdCertificate();
        Parent page = menu("tlsButton");
        // Turning on client-certificate authentication without a chosen file makes saving fail.
        press(page, "tlsClientCertAuth");
        press(page, "saveBtn");
        assertEquals("Bitte wählen Sie eine Zertifikatsdatei.", error(page));

        press(page, "tlsEnabled");
        press(page, "Löschen");
        // The save opens a dialog, which is answered with NEXT.
        press(page, "saveBtn", ButtonType.NEXT);
        awaitSaved(page);
        assertTrue(TestProgram.bean(KeyManagerService.class).getClientCertificate(TlsPartnerType.FD).isEmpty());
        assertEquals("TLS", ConfigResolver.getPropertyValue("clientmodul.proxy.tls"));
    }

    @Test
    void proxyPageSavesTheTimeoutsAndRefusesAPortAboveTheRange() throws Exception {
        Parent page = menu("proxyButton");
        // 70000 is above the highest port, 65535.
        type(page, "proxySmtpPort", "70000");
        press(page, "submitBtn");
        assertEquals("SMTP-Port: Der Wert '70000' für 'Port' muss kleiner oder gleich '65535' sein", error(page));

        // The SMTP port is put back to its configured value, so saving does not move the running
        // proxy.
        type(page, "proxySmtpPort", String.valueOf(TestProgram.port("clientmodul.proxy.smtp.port")));
        type(page, "proxyPop3TimeoutClient", "240");
        type(page, "proxyKasTimeoutClient", "900");
        press(page, "submitBtn");
        awaitSaved(page);
        assertEquals("240", ConfigResolver.getPropertyValue("clientmodul.proxy.pop3.timeout.client"));
        // The KAS timeout is stored under the core general key, not under the proxy's key.
        assertEquals("900", ConfigResolver.getPropertyValue("clientmodul.core.general.kas.timeout"));
    }

    @Test
    void malwarePageSavesTheIcapScannerAndRefusesAPortAboveTheRange() throws Exception {
        Parent page = menu("malwareProtectionButton");
        press(page, "icapScanner");
        type(page, "icapHost", "127.0.0.1");
        type(page, "icapPort", "99999");
        type(page, "icapServiceName", "virus_scan");
        press(page, "consentResponsibility");
        press(page, "saveBtn");
        assertEquals("ICAP-Port: Der Wert '99999' für 'Port' muss kleiner oder gleich '65535' sein", error(page));

        type(page, "icapPort", "1344");
        press(page, "saveBtn");
        try {
            awaitSaved(page);
            assertEquals("ICAP", ConfigResolver.getPropertyValue("clientmodul.core.malware"));
            assertEquals("1344", ConfigResolver.getPropertyValue("clientmodul.core.malware.icap.port"));
            assertEquals("true", ConfigResolver.getPropertyValue("clientmodul.core.malware.consent.responsibility"));
        } finally {
            // Scanning is reset to NONE so later tests run without the ICAP scanner.
            config.saveProperties(Map.of("clientmodul.core.malware", "NONE"));
        }
    }
}
