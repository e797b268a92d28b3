// Stands in for the account database of the KIM provider (Fachdienst): one in-memory store of KIM
// addresses with password, Telematik-ID, KIM version, registration state, out-of-office notice and
// one-time password, shared by the mail server, the account manager and the KAS.
package stubs.provider;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.ToLongFunction;

final class ProviderAccounts {

    static final class Account {
        final String username;
        volatile String password;
        volatile String telematikId;
        volatile String kimVersion = "1.5";
        volatile String referenceId;
        volatile String regStat = "registered";
        volatile Long deregDate;
        volatile ObjectNode outOfOffice;
        volatile String otp;
        volatile long otpValidUntil;

        Account(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final List<BiConsumer<String, String>> passwordListeners = new ArrayList<>();
    private final List<ToLongFunction<String>> usage = new ArrayList<>();

    /** Reads a list "mail:password,mail:password,..." (the password must not contain ','). */
    static ProviderAccounts fromList(String list) {
        ProviderAccounts store = new ProviderAccounts();
        for (String entry : list.split(",")) {
            if (entry.isBlank()) {
                continue;
            }
            String[] parts = entry.trim().split(":", 2);
            if (parts.length < 2) {
                throw new IllegalArgumentException("Benutzereintrag ohne Passwort: " + entry);
            }
            Account account = new Account(parts[0].trim(), parts[1]);
            store.accounts.put(key(account.username), account);
        }
        return store;
    }

    Account find(String username) {
        return username == null ? null : accounts.get(key(username));
    }

    List<Account> all() {
        return new ArrayList<>(accounts.values());
    }

    /** Adds a newly registered account; false if the address exists already. */
    boolean add(Account account) {
        if (accounts.putIfAbsent(key(account.username), account) != null) {
            return false;
        }
        passwordListeners.forEach(l -> l.accept(account.username, account.password));
        return true;
    }

    void setPassword(Account account, String password) {
        account.password = password;
        passwordListeners.forEach(l -> l.accept(account.username, password));
    }

    /** Called with (address, password) for every new account and every password change. */
    void onPassword(BiConsumer<String, String> listener) {
        passwordListeners.add(listener);
    }

    /** Adds a source of used storage (bytes per address), counted against the quota. */
    void addUsage(ToLongFunction<String> source) {
        usage.add(source);
    }

    long used(String username) {
        long sum = 0;
        for (ToLongFunction<String> source : usage) {
            sum += source.applyAsLong(username);
        }
        return sum;
    }

    /** Plain password as the account manager and the KAS receive it (Basic auth or header). */
    static boolean matches(Account account, String given) {
        return account != null && given != null && account.password.equals(given);
    }

    /**
     * Header value as the program sends it: v2.3 plain (Base64 of UTF-8 if it has characters outside
     * printable ASCII), v2.4 always Base64 of UTF-8. Either form is accepted.
     */
    static boolean matchesHeader(String expected, String headerValue) {
        if (expected == null || headerValue == null) {
            return false;
        }
        return expected.equals(headerValue) || expected.equals(decodeBase64(headerValue));
    }

    static String decodeBase64(String value) {
        try {
            return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String key(String username) {
        return username.trim().toLowerCase(Locale.ROOT);
    }
}
