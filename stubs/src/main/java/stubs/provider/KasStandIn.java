// Stands in for the KOM-LE/KIM attachment service (KAS) of the provider: /attachments/v2.3/attachment
// and /attachments/v2.4/attachment. Uploads (multipart, Basic auth with KIM address and password)
// are kept in memory and served to the listed recipients (header "recipient") by HEAD and GET of the
// shared link; the sender or a recipient can delete them.
package stubs.provider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

final class KasStandIn extends HttpServlet {

    private static final String V23 = "/attachments/v2.3/attachment";
    private static final String V24 = "/attachments/v2.4/attachment";

    private static final class Stored {
        final String owner;
        final Set<String> recipients;
        final Instant expires;
        final byte[] data;

        Stored(String owner, Set<String> recipients, Instant expires, byte[] data) {
            this.owner = owner;
            this.recipients = recipients;
            this.expires = expires;
            this.data = data;
        }
    }

    private final Map<String, Stored> attachments = new ConcurrentHashMap<>();
    private final ProviderAccounts accounts;
    private final String publicBase;
    private final ToLongFunction<String> remainQuota;

    /**
     * @param publicBase   https://host:port that goes into the shared link
     * @param remainQuota  remaining quota of an address (bytes), as the account manager reports it
     */
    KasStandIn(ProviderAccounts accounts, String publicBase, ToLongFunction<String> remainQuota) {
        this.accounts = accounts;
        this.publicBase = publicBase;
        this.remainQuota = remainQuota;
        accounts.addUsage(this::storedBytes);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        String base = path.startsWith(V24) ? V24 : path.startsWith(V23) ? V23 : null;
        try {
            if (base == null) {
                throw new AccountManagerStandIn.Failure(404, "Unbekannter Pfad " + path);
            }
            String rest = path.substring(base.length());
            if (rest.isEmpty() || rest.equals("/")) {
                if (!req.getMethod().equals("POST")) {
                    throw new AccountManagerStandIn.Failure(405, "Methode nicht erlaubt");
                }
                add(req, resp, base);
                return;
            }
            String id = rest.substring(1);
            switch (req.getMethod()) {
                case "HEAD", "GET" -> {
                    Stored stored = forRecipient(req, id);
                    resp.setStatus(200);
                    resp.setContentType("application/octet-stream");
                    resp.setContentLengthLong(stored.data.length);
                    if (req.getMethod().equals("GET")) {
                        resp.getOutputStream().write(stored.data);
                    }
                }
                case "DELETE" -> delete(req, resp, id);
                default -> throw new AccountManagerStandIn.Failure(405, "Methode nicht erlaubt");
            }
        } catch (AccountManagerStandIn.Failure f) {
            if (f.status == 401) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"KAS\"");
            }
            AccountManagerStandIn.json(resp, f.status, AccountManagerStandIn.MAPPER.createObjectNode().put("message", f.getMessage()));
        }
    }

    /** Parts recipients (comma separated), expires (RFC 5322 date) and attachment (the encrypted mail). */
    private void add(HttpServletRequest req, HttpServletResponse resp, String base) throws IOException, ServletException {
        ProviderAccounts.Account sender = AccountManagerStandIn.basicLogin(req, accounts);
        String recipients = partText(req, "recipients");
        String expires = partText(req, "expires");
        Part attachment = req.getPart("attachment");
        if (attachment == null || recipients == null || recipients.isBlank()) {
            throw new AccountManagerStandIn.Failure(400, "Teile recipients und attachment sind erforderlich");
        }
        byte[] data;
        try (InputStream in = attachment.getInputStream()) {
            data = in.readAllBytes();
        }
        if (data.length > remainQuota.applyAsLong(sender.username)) {
            throw new AccountManagerStandIn.Failure(507, "Speicherplatz nicht ausreichend");
        }
        Set<String> to = Arrays.stream(recipients.split(","))
                .map(r -> r.trim().toLowerCase(Locale.ROOT)).filter(r -> !r.isEmpty())
                .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet));
        String id = UUID.randomUUID().toString();
        attachments.put(id, new Stored(sender.username, to, parseExpires(expires), data));
        AccountManagerStandIn.json(resp, 201, AccountManagerStandIn.MAPPER.createObjectNode()
                .put("sharedLink", publicBase + base + "/" + id));
    }

    private Stored forRecipient(HttpServletRequest req, String id) {
        Stored stored = live(id);
        String recipient = req.getHeader("recipient");
        if (recipient == null || !stored.recipients.contains(recipient.trim().toLowerCase(Locale.ROOT))) {
            throw new AccountManagerStandIn.Failure(403, "Kein Empfaenger dieses Anhangs");
        }
        return stored;
    }

    /** The sender removes the attachment; a recipient (authenticated as himself) removes only his own access. */
    private void delete(HttpServletRequest req, HttpServletResponse resp, String id) {
        ProviderAccounts.Account user = AccountManagerStandIn.basicLogin(req, accounts);
        Stored stored = live(id);
        String recipient = req.getHeader("recipient");
        if (stored.owner.equalsIgnoreCase(user.username)) {
            attachments.remove(id);
        } else if (recipient != null && recipient.trim().equalsIgnoreCase(user.username)
                && stored.recipients.remove(user.username.toLowerCase(Locale.ROOT))) {
            if (stored.recipients.isEmpty()) {
                attachments.remove(id);
            }
        } else {
            throw new AccountManagerStandIn.Failure(403, "Nicht berechtigt");
        }
        resp.setStatus(204);
    }

    private Stored live(String id) {
        Stored stored = attachments.get(id);
        if (stored != null && Instant.now().isAfter(stored.expires)) {
            attachments.remove(id);
            stored = null;
        }
        if (stored == null) {
            throw new AccountManagerStandIn.Failure(404, "Anhang nicht vorhanden");
        }
        return stored;
    }

    private long storedBytes(String username) {
        Instant now = Instant.now();
        return attachments.values().stream()
                .filter(s -> s.owner.equalsIgnoreCase(username) && now.isBefore(s.expires))
                .mapToLong(s -> s.data.length).sum();
    }

    /** v2.4 sends "EEE, dd MMM yyyy HH:mm:ss Z" (English), v2.3 "dd MMM yy HH:mm:ss Z" (German). */
    private Instant parseExpires(String expires) {
        if (expires != null && !expires.isBlank()) {
            for (SimpleDateFormat format : new SimpleDateFormat[] {
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US),
                    new SimpleDateFormat("dd MMM yy HH:mm:ss Z", Locale.GERMAN)}) {
                try {
                    return format.parse(expires.trim()).toInstant();
                } catch (ParseException e) {
                    // next format
                }
            }
        }
        return Instant.now().plusSeconds(AccountManagerStandIn.DATA_TIME_TO_LIVE * 86400L);
    }

    private static String partText(HttpServletRequest req, String name) throws IOException, ServletException {
        Part part = req.getPart(name);
        if (part == null) {
            return null;
        }
        try (InputStream in = part.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
