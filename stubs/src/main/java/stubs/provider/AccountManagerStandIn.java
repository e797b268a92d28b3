// Stands in for the account manager of the KIM provider (I_AccountManager_Service with the paths
// /AccountMgmt/v2.3, /AccountMgmt/v2.4 and /AccountMgmt/internal/v1.0, the service information
// /ServiceInformation/v1.0 and the limits /AccountLimit/v1.1): accounts, passwords, one-time
// passwords, Telematik-ID, out-of-office notice, limits and FD client certificates (PKCS#12 from the
// test CA), all in memory.
package stubs.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Pattern;

final class AccountManagerStandIn extends HttpServlet {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final String AUDIENCE = "I_AccountManager_Service";
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9+_.-]+@[a-z0-9.-]+$");
    private static final long OTP_VALIDITY_SECONDS = 600;
    /** Which the program maps to API v2.4 (by its default version mapping). */
    private static final String KIM_SERVICE_VERSION = "1.5.3";
    private static final Pattern PASSWORD_POLICY = Pattern.compile("^.{8,}$");
    private static final String PASSWORD_POLICY_DISPLAY = "Mindestens 8 Zeichen";
    private static final int JWT_EXPIRATION_SECONDS = 86400;
    private static final long QUOTA = 4L * 1024 * 1024 * 1024;
    private static final long MAX_MAIL_SIZE = 734_003_200L;
    /** Days a mail or attachment is kept. */
    static final int DATA_TIME_TO_LIVE = 90;

    /** Answer with status and {"message": ...}. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final ProviderAccounts accounts;
    private final TestCa ca;

    AccountManagerStandIn(ProviderAccounts accounts, TestCa ca) {
        this.accounts = accounts;
        this.ca = ca;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        String method = req.getMethod();
        try {
            if (path.equals("/ServiceInformation/v1.0/serviceinfo") && method.equals("GET")) {
                serviceInformation(resp);
            } else if (path.equals("/AccountLimit/v1.1/limit") && method.equals("GET")) {
                limit(req, resp);
            } else if (path.startsWith("/AccountMgmt/internal/v1.0/account/") && path.endsWith("/unlockAccount")
                    && method.equals("POST")) {
                String user = path.substring("/AccountMgmt/internal/v1.0/account/".length(), path.length() - "/unlockAccount".length());
                unlockAccount(req, resp, user);
            } else if (path.startsWith("/AccountMgmt/v2.3/account") || path.startsWith("/AccountMgmt/v2.4/account")) {
                boolean v24 = path.startsWith("/AccountMgmt/v2.4/");
                account(req, resp, v24, path.substring("/AccountMgmt/v2.3/account".length()), method);
            } else {
                throw new Failure(404, "Unbekannter Pfad " + path);
            }
        } catch (Failure f) {
            if (f.status == 401 && path.equals("/AccountLimit/v1.1/limit")) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"AccountLimit\"");
            }
            json(resp, f.status, MAPPER.createObjectNode().put("message", f.getMessage()));
        }
    }

    private void account(HttpServletRequest req, HttpServletResponse resp, boolean v24, String rest, String method) throws IOException {
        if (rest.isEmpty() || rest.equals("/")) {
            if (!method.equals("POST")) {
                throw new Failure(405, "Methode nicht erlaubt");
            }
            registerAccount(req, resp, v24);
            return;
        }
        String[] parts = rest.substring(1).split("/");
        String user = parts[0];
        String sub = parts.length > 1 ? parts[1] : "";
        switch (sub + " " + method) {
            case " GET" -> getAccount(req, resp, v24, user);
            case " PUT" -> setAccount(req, resp, v24, user);
            case " DELETE" -> {
                ProviderAccounts.Account account = login(req, user);
                account.regStat = "deregistered";
                account.deregDate = Instant.now().getEpochSecond();
                resp.setStatus(204);
            }
            case "revokeDeregistration PUT" -> {
                ProviderAccounts.Account account = login(req, user);
                if (!"deregistered".equals(account.regStat)) {
                    throw new Failure(400, "Account ist nicht deregistriert");
                }
                account.regStat = "registered";
                account.deregDate = null;
                resp.setStatus(204);
            }
            case "cert POST" -> createCert(req, resp, user);
            case "OTP GET" -> getOtp(req, resp, v24, user);
            case "telematikID PUT" -> setTelematikId(req, resp, user);
            case "outofoffice GET" -> {
                ProviderAccounts.Account account = login(req, user);
                ObjectNode ooo = account.outOfOffice;
                json(resp, 200, ooo != null ? ooo : MAPPER.createObjectNode().put("active", false));
            }
            case "outofoffice PUT" -> {
                ProviderAccounts.Account account = login(req, user);
                JsonNode body = body(req);
                ObjectNode ooo = MAPPER.createObjectNode();
                for (String field : new String[] {"message", "active", "startDate", "endDate"}) {
                    if (body.hasNonNull(field)) {
                        ooo.set(field, body.get(field));
                    }
                }
                account.outOfOffice = ooo;
                resp.setStatus(204);
            }
            default -> throw new Failure(404, "Unbekannte Operation " + method + " " + rest);
        }
    }

    private void registerAccount(HttpServletRequest req, HttpServletResponse resp, boolean v24) throws IOException {
        String telematikId = jwtTelematikId(req);
        JsonNode body = body(req);
        String username = text(body, "username");
        String password = v24 ? base64Text(body, "password") : text(body, "password");
        if (username == null || !EMAIL.matcher(username).matches()) {
            throw new Failure(400, "Ungueltige KIM-Adresse");
        }
        if (password == null || password.isEmpty()) {
            throw new Failure(400, "Password is empty");
        }
        checkPolicy(password);
        ProviderAccounts.Account account = new ProviderAccounts.Account(username, password);
        account.telematikId = telematikId;
        account.referenceId = text(body, "referenceID");
        if (text(body, "kimVersion") != null) {
            account.kimVersion = text(body, "kimVersion");
        }
        if (!accounts.add(account)) {
            throw new Failure(409, "Account existiert bereits");
        }
        resp.setStatus(201);
    }

    private void getAccount(HttpServletRequest req, HttpServletResponse resp, boolean v24, String user) throws IOException {
        ProviderAccounts.Account account = login(req, user);
        ObjectNode out = MAPPER.createObjectNode();
        if (v24 && account.referenceId != null) {
            out.put("referenceID", account.referenceId);
        }
        out.put("username", account.username);
        out.put("kimVersion", account.kimVersion);
        out.put("regStat", account.regStat);
        if (account.deregDate != null) {
            out.put("deregDate", account.deregDate);
        }
        if (v24) {
            out.put("dataTimeToLive", DATA_TIME_TO_LIVE);
            out.put("maxMailSize", MAX_MAIL_SIZE);
            out.put("noVzdMailEntry", false);
        }
        json(resp, 200, out);
    }

    private void setAccount(HttpServletRequest req, HttpServletResponse resp, boolean v24, String user) throws IOException {
        ProviderAccounts.Account account = login(req, user);
        JsonNode body = body(req);
        String newPassword = v24 ? base64Text(body, "password") : text(body, "password");
        if (newPassword != null) {
            if (newPassword.equals(account.password)) {
                throw new Failure(400, "Neues Passwort gleich altes");
            }
            checkPolicy(newPassword);
        }
        if (text(body, "kimVersion") != null) {
            account.kimVersion = text(body, "kimVersion");
        }
        if (newPassword != null) {
            accounts.setPassword(account, newPassword);
        }
        resp.setStatus(204);
    }

    private void createCert(HttpServletRequest req, HttpServletResponse resp, String user) throws IOException {
        ProviderAccounts.Account account = login(req, user);
        JsonNode body = body(req);
        String certPassword = base64Text(body, "certPassword");
        try {
            byte[] p12 = ca.issueClientPkcs12(text(body, "commonName"), account.username,
                    (certPassword == null ? "" : certPassword).toCharArray());
            json(resp, 200, MAPPER.createObjectNode().put("file", Base64.getEncoder().encodeToString(p12)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new Failure(500, "Zertifikat konnte nicht ausgestellt werden: " + e.getMessage());
        }
    }

    private void getOtp(HttpServletRequest req, HttpServletResponse resp, boolean v24, String user) throws IOException {
        ProviderAccounts.Account account = login(req, user);
        StringBuilder otp = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            otp.append(TestCa.RANDOM.nextInt(10));
        }
        account.otp = otp.toString();
        account.otpValidUntil = Instant.now().getEpochSecond() + OTP_VALIDITY_SECONDS;
        String value = v24 ? Base64.getEncoder().encodeToString(account.otp.getBytes(StandardCharsets.UTF_8)) : account.otp;
        json(resp, 200, MAPPER.createObjectNode().put("otp", value));
    }

    /** Moves the account to the card of the token (the OTP of the old owner authorises it). */
    private void setTelematikId(HttpServletRequest req, HttpServletResponse resp, String user) {
        String telematikId = jwtTelematikId(req);
        ProviderAccounts.Account account = passwordLogin(req, user);
        if (account.otp == null || Instant.now().getEpochSecond() > account.otpValidUntil
                || !ProviderAccounts.matchesHeader(account.otp, req.getHeader("otp"))) {
            throw new Failure(401, "OTP ungueltig oder abgelaufen");
        }
        if (telematikId == null || telematikId.isEmpty()) {
            throw new Failure(400, "Token-Zertifikat ohne Telematik-ID");
        }
        account.telematikId = telematikId;
        account.otp = null;
        resp.setStatus(204);
    }

    /** Sets a new password for the address; authorised only by the card token of the owning Telematik-ID. */
    private void unlockAccount(HttpServletRequest req, HttpServletResponse resp, String user) throws IOException {
        String telematikId = jwtTelematikId(req);
        ProviderAccounts.Account account = find(user);
        checkOwner(account, telematikId);
        String password = text(body(req), "password");
        if (password == null || password.isEmpty()) {
            throw new Failure(400, "Password is empty");
        }
        checkPolicy(password);
        accounts.setPassword(account, password);
        resp.setStatus(204);
    }

    private void serviceInformation(HttpServletResponse resp) throws IOException {
        ObjectNode out = MAPPER.createObjectNode();
        out.put("kimServiceVersion", KIM_SERVICE_VERSION);
        out.put("passwordPolicyRegEx", PASSWORD_POLICY.pattern());
        out.put("passwordPolicyDisplay", PASSWORD_POLICY_DISPLAY);
        out.put("jwtExpiration", JWT_EXPIRATION_SECONDS);
        out.put("referenceIdRequired", false);
        out.put("initialPasswordRequired", false);
        json(resp, 200, out);
    }

    private void limit(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ProviderAccounts.Account account = basicLogin(req, accounts);
        ObjectNode out = MAPPER.createObjectNode();
        out.put("dataTimeToLive", DATA_TIME_TO_LIVE);
        out.put("maxMailSize", MAX_MAIL_SIZE);
        out.put("quota", QUOTA);
        out.put("remainQuota", remainQuota(account.username));
        json(resp, 200, out);
    }

    long remainQuota(String username) {
        return Math.max(0, QUOTA - accounts.used(username));
    }

    /** Bearer token, password header and owning Telematik-ID, as every account call of the program sends them. */
    private ProviderAccounts.Account login(HttpServletRequest req, String user) {
        String telematikId = jwtTelematikId(req);
        ProviderAccounts.Account account = passwordLogin(req, user);
        checkOwner(account, telematikId);
        return account;
    }

    /** The account of the address with the KIM password in the header "password". */
    private ProviderAccounts.Account passwordLogin(HttpServletRequest req, String user) {
        ProviderAccounts.Account account = find(user);
        if (!ProviderAccounts.matchesHeader(account.password, req.getHeader("password"))) {
            throw new Failure(401, "Unauthorisiert");
        }
        return account;
    }

    private ProviderAccounts.Account find(String user) {
        ProviderAccounts.Account account = accounts.find(user);
        if (account == null) {
            throw new Failure(404, "Account nicht vorhanden");
        }
        return account;
    }

    private static void checkOwner(ProviderAccounts.Account account, String telematikId) {
        if (account.telematikId != null && !account.telematikId.equalsIgnoreCase(telematikId)) {
            throw new Failure(403, "KIM-Adresse gehoert nicht zur Telematik-ID der Karte");
        }
    }

    private void checkPolicy(String password) {
        if (!PASSWORD_POLICY.matcher(password).matches()) {
            throw new Failure(420, "Passwort entspricht nicht den Regeln: " + PASSWORD_POLICY_DISPLAY);
        }
    }

    /**
     * Checks the card token (Authorization: Bearer header.body.signature): audience
     * I_AccountManager_Service, issued-at within jwtExpiration, signature (BP256R1 = ECDSA raw or
     * DER, PS256 = RSASSA-PSS) with the key of the x5c certificate, which must be valid. Returns the
     * Telematik-ID of that certificate.
     */
    private String jwtTelematikId(HttpServletRequest req) {
        String auth = req.getHeader("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new Failure(401, "Kein Token");
        }
        String[] parts = auth.substring(7).trim().split("\\.");
        if (parts.length != 3) {
            throw new Failure(401, "Token ungueltig");
        }
        try {
            JsonNode header = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[0]));
            JsonNode payload = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1]));
            JsonNode aud = payload.get("aud");
            boolean audienceOk = aud != null && (aud.isArray() ? containsText(aud, AUDIENCE) : AUDIENCE.equals(aud.asText()));
            if (!audienceOk) {
                throw new Failure(401, "Token nicht fuer " + AUDIENCE);
            }
            long now = Instant.now().getEpochSecond();
            if (payload.hasNonNull("iat")) {
                long iat = payload.get("iat").asLong();
                if (iat > now + 300 || now > iat + JWT_EXPIRATION_SECONDS) {
                    throw new Failure(401, "Token abgelaufen");
                }
            }
            JsonNode x5c = header.get("x5c");
            String certText = x5c == null ? null : x5c.isArray() ? x5c.path(0).asText(null) : x5c.asText();
            if (certText == null) {
                throw new Failure(401, "Token ohne Zertifikat");
            }
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certText)));
            cert.checkValidity();
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            String alg = header.path("alg").asText();
            String jca = switch (alg) {
                case "BP256R1", "ES256" -> signature.length == 64 ? "SHA256withPLAIN-ECDSA" : "SHA256withECDSA";
                case "PS256" -> "SHA256withRSAandMGF1";
                default -> throw new Failure(401, "Unbekannter Algorithmus " + alg);
            };
            Signature verifier = Signature.getInstance(jca, "BC");
            verifier.initVerify(cert.getPublicKey());
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(signature)) {
                throw new Failure(401, "Token-Signatur ungueltig");
            }
            return TestCa.telematikId(cert);
        } catch (Failure f) {
            throw f;
        } catch (Exception e) {
            throw new Failure(401, "Token ungueltig: " + e.getMessage());
        }
    }

    private static boolean containsText(JsonNode array, String value) {
        for (JsonNode node : array) {
            if (value.equals(node.asText())) {
                return true;
            }
        }
        return false;
    }

    /** Basic auth (KIM address and KIM password) against the account store. */
    static ProviderAccounts.Account basicLogin(HttpServletRequest req, ProviderAccounts accounts) {
        String auth = req.getHeader("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new Failure(401, "Keine Anmeldedaten");
        }
        String decoded = ProviderAccounts.decodeBase64(auth.substring(6));
        int colon = decoded == null ? -1 : decoded.indexOf(':');
        if (colon < 0) {
            throw new Failure(401, "Anmeldedaten ungueltig");
        }
        ProviderAccounts.Account account = accounts.find(decoded.substring(0, colon));
        if (!ProviderAccounts.matches(account, decoded.substring(colon + 1))) {
            throw new Failure(401, "Unauthorisiert");
        }
        return account;
    }

    static void json(HttpServletResponse resp, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        resp.setStatus(status);
        resp.setContentType("application/json; charset=utf-8");
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }

    private static JsonNode body(HttpServletRequest req) throws IOException {
        try (InputStream in = req.getInputStream()) {
            JsonNode node = MAPPER.readTree(in);
            if (node == null || !node.isObject()) {
                throw new Failure(400, "JSON-Objekt erwartet");
            }
            return node;
        } catch (com.fasterxml.jackson.core.JacksonException e) {
            throw new Failure(400, "JSON ungueltig");
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    /** A byte[] field of the program's models travels as Base64 text. */
    private static String base64Text(JsonNode node, String field) {
        String text = text(node, field);
        if (text == null) {
            return null;
        }
        String decoded = ProviderAccounts.decodeBase64(text);
        if (decoded == null) {
            throw new Failure(400, field + " ist kein Base64");
        }
        return decoded;
    }
}
