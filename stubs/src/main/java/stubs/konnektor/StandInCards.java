// The test SMC-B cards that the Konnektor stand-in keeps "inserted": one card per test mail address,
// each with a card handle, an ICCSN, a Telematik-ID, a PIN state (verifiable, verified after
// VerifyPin) and its keys and certificates (C.AUT, C.ENC and C.SIG, each as RSA and ECC), issued by
// the stand-in's test CA. Keys and certificates are kept in cards.p12 in the stand-in's directory
// and reused at the next start, so mails encrypted to a card stay readable.
package stubs.konnektor;

import de.dranovia.ws.tel.error.v2.Error;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

final class StandInCards {

    static final List<String> REFERENCES = List.of("C.AUT", "C.ENC", "C.SIG");
    static final List<String> CRYPTS = List.of("RSA", "ECC");

    /** Curve of the ECC card keys (as on TI cards). */
    static final String CARD_CURVE = "brainpoolP256r1";

    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    /** A key and its certificate on a card. */
    record CardKey(PrivateKey privateKey, X509Certificate certificate) {
    }

    static final class Card {
        final String mail;
        final String telematikId;
        final String iccsn;
        final String cardHandle;
        final String holderName;
        final int slot;
        final Date insertTime = new Date();
        final Map<String, CardKey> keys = new LinkedHashMap<>();
        volatile boolean pinVerified;

        Card(String mail, String telematikId, String iccsn, String cardHandle, String holderName, int slot) {
            this.mail = mail;
            this.telematikId = telematikId;
            this.iccsn = iccsn;
            this.cardHandle = cardHandle;
            this.holderName = holderName;
            this.slot = slot;
        }

        /** Key of the reference (C.AUT, C.ENC, C.SIG) and crypt (RSA, ECC). */
        CardKey key(String reference, String crypt) {
            return keys.get(reference + "." + crypt);
        }
    }

    private final List<Card> cards = new ArrayList<>();

    /**
     * Creates the cards for the users (mail addresses), reusing keys from cards.p12 where the stored
     * certificates were issued by this CA for the same Telematik-ID.
     */
    static StandInCards loadOrCreate(Path dir, KonnektorCa ca, List<String> users) throws Exception {
        Path storeFile = dir.resolve("cards.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (Files.exists(storeFile)) {
            try (InputStream in = Files.newInputStream(storeFile)) {
                store.load(in, STORE_PASSWORD);
            }
        } else {
            store.load(null, null);
        }
        boolean changed = false;
        StandInCards result = new StandInCards();
        for (int i = 0; i < users.size(); i++) {
            String mail = users.get(i);
            String telematikId = String.format("1-2-STANDIN-%02d", i + 1);
            String iccsn = String.format("80276883110000%06d", i + 1);
            String local = mail.contains("@") ? mail.substring(0, mail.indexOf('@')) : mail;
            Card card = new Card(mail, telematikId, iccsn, "SMC-B-" + (i + 1), "Praxis " + local, i + 1);
            Date notAfter = Date.from(Instant.now().plus(Duration.ofDays(5 * 365)));
            for (String reference : REFERENCES) {
                for (String crypt : CRYPTS) {
                    String alias = (iccsn + "." + reference + "." + crypt).toLowerCase(Locale.ROOT);
                    CardKey key = stored(store, alias, ca, telematikId);
                    if (key == null) {
                        KeyPair pair = "RSA".equals(crypt) ? KonnektorCa.keyPair("RSA", null)
                                : KonnektorCa.keyPair("EC", CARD_CURVE);
                        X509Certificate cert = ca.issueCardCert(reference, pair.getPublic(), card.holderName, iccsn,
                                telematikId, notAfter);
                        key = new CardKey(pair.getPrivate(), cert);
                        store.setKeyEntry(alias, pair.getPrivate(), STORE_PASSWORD, new Certificate[] {cert, ca.getCaCert()});
                        changed = true;
                    }
                    card.keys.put(reference + "." + crypt, key);
                }
            }
            result.cards.add(card);
        }
        if (changed) {
            try (OutputStream out = Files.newOutputStream(storeFile)) {
                store.store(out, STORE_PASSWORD);
            }
        }
        return result;
    }

    private static CardKey stored(KeyStore store, String alias, KonnektorCa ca, String telematikId) throws Exception {
        if (!store.isKeyEntry(alias)) {
            return null;
        }
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);
        if (!ca.issued(cert) || !telematikId.equals(KonnektorCa.telematikId(cert)) || cert.getNotAfter().before(new Date())) {
            return null;
        }
        return new CardKey((PrivateKey) store.getKey(alias, STORE_PASSWORD), cert);
    }

    List<Card> all() {
        return cards;
    }

    /** The card of the handle, else the service's fault (the Konnektor's error 4101). */
    <E extends Exception> Card card(String cardHandle, BiFunction<String, Error, E> fault) throws E {
        return cards.stream().filter(c -> c.cardHandle.equals(cardHandle)).findFirst().orElseThrow(() ->
                fault.apply("Ungültiges Kartenhandle", KonnektorSoap.errorInfo(4101, "Kartenhandle ungültig: " + cardHandle)));
    }

    /** The card of the handle if its PIN is verified, else the service's fault (4101, or 4085 for the PIN). */
    <E extends Exception> Card verifiedCard(String cardHandle, BiFunction<String, Error, E> fault) throws E {
        Card card = card(cardHandle, fault);
        if (!card.pinVerified) {
            throw fault.apply("PIN nicht verifiziert", KonnektorSoap.errorInfo(4085,
                    "Die PIN der Karte " + cardHandle + " ist nicht verifiziert"));
        }
        return card;
    }
}
