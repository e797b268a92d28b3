/*
 * Upgrades an account's KIM version from 1.0 to 1.5 during login. It looks the address up in the
 * directory service and, if needed, asks the account service to store the new version. A static
 * list shared by all instances remembers usernames that need no further check, so their later
 * logins make no remote calls. Exceptions are logged and swallowed, so the caller's login
 * continues whatever the outcome.
 */
package de.garvatia.dranovia.clientmodul.proxy.migration;

import de.garvatia.dranovia.clientmodul.core.am.account.ProcessAccountService;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.mail.model.VzdEntryInfo;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.core.vzd.EmailNotFoundInVzdException;
import de.garvatia.dranovia.clientmodul.proxy.util.MailProtocolType;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to migrate KIM version from 1.0 to 1.5 for legacy accounts
 *
 */
public class KimVersionMigrationService {
    private static final Logger LOG = LoggerFactory.getLogger(KimVersionMigrationService.class);
    /**
     * Static, so a user settled through one protocol's instance is skipped by every other instance
     * too. The copy-on-write list copes with concurrent logins, and two racing logins can both add
     * the same name.
     */
    private static final List<String> ALREADY_CHECKED_CACHE = new CopyOnWriteArrayList<>();
    private final DirectoryService directoryService;
    private final ProcessAccountService accountService;
    private final MailProtocolType mailProtocolType;



    public KimVersionMigrationService(
            DirectoryService directoryService,
            ProcessAccountService accountService,
            MailProtocolType mailProtocolType) {
        this.directoryService = directoryService;
        this.accountService = accountService;
        this.mailProtocolType = mailProtocolType;
    }

    /**
     * Checks if a user needs KIM version migration (1.0 to 1.5) and performs it if necessary.
     * This method queries the directory service for the user's VZD entry, retrieves the current KIM version,
     * and updates the version to 1.5 if it is currently 1.0.
     *
     * @param ctx The login context containing the username, password and konnektor context.
     */
    public void maybeUpdateKimVersion(LoginContext ctx) {
        // A cached user returns here before any directory or account call.
        if (isInCache(ctx.getUsername())) {
            return;
        }
        try {
            VzdEntryInfo vzdEntryInfo;
            try {
                vzdEntryInfo = directoryService.findVzdEntryByEmailAddress(ctx.getUsername());
            } catch (EmailNotFoundInVzdException e) {
                // not cached, so the lookup is repeated on the next login
                LogTool.logOperation(
                        LogTool.LogSeverity.INFO,
                        "Kim+ Update ({}): E-Mail {} nicht im VZD gefunden, Migration wird übersprungen.",
                        mailProtocolType,
                        ctx.getUsername()
                );
                return;
            }

            KimVersion version = vzdEntryInfo.getKimVersion();

            // Only exactly 1.0 triggers the update. Because the constant is on the left, a null
            // version goes to the else branch and is cached as needing nothing.
            if (KimVersion.KIM_VERSION1_0.equals(version)) {

                // Uses the login's own password and connector context, so the update runs with the
                // user's credentials.
                boolean success = accountService.setKimVersion(
                        ctx.getKonnektorContext(),
                        ctx.getUsername(),
                        ctx.getPassword(),
                        KimVersion.KIM_VERSION1_5
                );

                // Only a successful update caches the user; a false result leaves them uncached,
                // so the next login tries again.
                if (success) {
                    ALREADY_CHECKED_CACHE.add(ctx.getUsername());
                    LogTool.logOperation(LogTool.LogSeverity.INFO,
                            "Kim+ Update ({}) erfolgreich für {}. Version ist jetzt {}",
                            mailProtocolType,
                            ctx.getUsername(),
                            KimVersion.KIM_VERSION1_5
                    );
                } else {
                    LogTool.logOperation(LogTool.LogSeverity.INFO,
                            "Kim+ Update ({}) für {} wurde nicht durchgeführt (z.B. HBA ohne UserId).",
                            mailProtocolType,
                            ctx.getUsername()
                    );
                }
            } else {
                LogTool.logOperation(LogTool.LogSeverity.INFO,
                        "Kim+ Update ({}) nicht notwendig für {}. Version ist bereits {}",
                        mailProtocolType,
                        ctx.getUsername(),
                        version
                );
                // Any version other than 1.0, null included, counts as settled until clearCache is
                // called.
                ALREADY_CHECKED_CACHE.add(ctx.getUsername());
            }
        } catch (Exception e) {
            // Covers lookup and update failures other than not-found. The user stays uncached, so
            // the next login retries. The message goes to the operation log, and the full stack
            // trace goes to the class logger.
            LogTool.logOperation(LogTool.LogSeverity.ERROR,
                    "Unerwarteter Fehler bei der {} KIM-Versions-Migration für {}: {}",
                    mailProtocolType,
                    ctx.getUsername(),
                    e.getMessage()
            );
            LOG.error("{} KIM-Version migration failed for {}", mailProtocolType, ctx.getUsername(), e);
        }
    }

    /**
     * Empties the shared list, so every user is checked again at their next login.
     */
    public static void clearCache() {
        ALREADY_CHECKED_CACHE.clear();
    }

    /**
     * Exact, case-sensitive string match against the username as it was given at login.
     */
    public static boolean isInCache(String username) {
        return ALREADY_CHECKED_CACHE.contains(username);
    }
}
