/*
 * Builds the SMTP handler chain from Apache James handlers and project handlers. Most command
 * handlers are wrapped in anonymous subclasses that log the command name and delegate to the
 * parent. On any Throwable the wrapper logs the failure with its stack trace and rethrows it.
 * Every constructor ends in the six-argument one, which stores the collaborators and can load
 * initDefaultHandlers. Each add and addAll runs every handler through checkForAuth. The first time
 * an AuthHook handler arrives, that check inserts a logging SMTPAuthCmdHandler unless an
 * extensible handler already declares AuthHook. STARTTLS is always refused.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp;

import de.garvatia.dranovia.clientmodul.core.am.account.ProcessAccountService;
import de.garvatia.dranovia.clientmodul.core.crypto.EncryptionCertificateService;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.proxy.CallerContextParser;
import de.garvatia.dranovia.clientmodul.proxy.migration.KimVersionMigrationService;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.EhloHandler;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.MailHandler;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.RcptHandler;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.RsetHandler;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.SMTPAuthCmdHandler;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.SmtpConnectHandler;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.SmtpDisconnectHandler;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.SmtpNoopHandler;
import de.garvatia.dranovia.clientmodul.proxy.util.MailProtocolType;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.api.handler.CommandDispatcher;
import org.apache.james.protocols.api.handler.CommandHandlerResultLogger;
import org.apache.james.protocols.api.handler.ExtensibleHandler;
import org.apache.james.protocols.api.handler.ProtocolHandler;
import org.apache.james.protocols.api.handler.ProtocolHandlerChainImpl;
import org.apache.james.protocols.api.handler.WiringException;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.core.DataCmdHandler;
import org.apache.james.protocols.smtp.core.DataLineMessageHookHandler;
import org.apache.james.protocols.smtp.core.ExpnCmdHandler;
import org.apache.james.protocols.smtp.core.HeloCmdHandler;
import org.apache.james.protocols.smtp.core.HelpCmdHandler;
import org.apache.james.protocols.smtp.core.PostmasterAbuseRcptHook;
import org.apache.james.protocols.smtp.core.QuitCmdHandler;
import org.apache.james.protocols.smtp.core.ReceivedDataLineFilter;
import org.apache.james.protocols.smtp.core.UnknownCmdHandler;
import org.apache.james.protocols.smtp.core.VrfyCmdHandler;
import org.apache.james.protocols.smtp.core.esmtp.MailSizeEsmtpExtension;
import org.apache.james.protocols.smtp.core.esmtp.StartTlsCmdHandler;
import org.apache.james.protocols.smtp.dsn.DSNStatus;
import org.apache.james.protocols.smtp.hook.AuthHook;
import org.apache.james.protocols.smtp.hook.Hook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProtocolHandlerChain, für die SMTP-Erweiterung,
 * die Standard Commandos mittels orginl ProtocolHandler verarbeitet,
 * und bei AUTH Services mit eigene Handler einfügt.
 */
public class FdSMTPProtocolHandlerChain extends ProtocolHandlerChainImpl {
    private static final Logger LOG = LoggerFactory.getLogger(FdSMTPProtocolHandlerChain.class);

    private final MetricFactory metricFactory;
    private final CallerContextParser contextParser;
    private final EncryptionCertificateService encryptionCertificateService;
    private final ContextControl ctxControl;
    /**
     * Null when the chain was built by the constructors that pass no migration service. The value
     * is handed unchanged to every SMTPAuthCmdHandler that checkForAuth creates.
     */
    private final KimVersionMigrationService smtpMigrationService;

    public FdSMTPProtocolHandlerChain(MetricFactory metricFactory, CallerContextParser contextParser,
                                      EncryptionCertificateService encryptionCertificateService, ContextControl ctxControl) {
        // Loads the default handlers and leaves the migration service null, so an AUTH handler
        // added later receives null.
        this(metricFactory, true, contextParser, encryptionCertificateService, ctxControl, null);
    }

    public FdSMTPProtocolHandlerChain(MetricFactory metricFactory, CallerContextParser contextParser,
                                      EncryptionCertificateService encryptionCertificateService, ContextControl ctxControl,
                                      DirectoryService directoryService, ProcessAccountService accountService) {
        // Creates a migration service bound to MailProtocolType.SMTP from the directory and
        // account services. The AUTH handler can then use it.
        this(metricFactory, true, contextParser, encryptionCertificateService, ctxControl,
                new KimVersionMigrationService(directoryService, accountService, MailProtocolType.SMTP));
    }

    public FdSMTPProtocolHandlerChain(MetricFactory metricFactory, boolean addDefault,
                                      CallerContextParser contextParser, EncryptionCertificateService encryptionCertificateService,
                                      ContextControl ctxControl) {
        this(metricFactory, addDefault, contextParser, encryptionCertificateService, ctxControl, null);
    }

    public FdSMTPProtocolHandlerChain(MetricFactory metricFactory, boolean addDefault,
                                      CallerContextParser contextParser, EncryptionCertificateService encryptionCertificateService,
                                      ContextControl ctxControl, KimVersionMigrationService smtpMigrationService) {
        // All fields must be set before addAll below. initDefaultHandlers reads metricFactory,
        // ctxControl and encryptionCertificateService, and checkForAuth reads contextParser and
        // smtpMigrationService. Loading the handlers any earlier would build them with null
        // collaborators.
        this.encryptionCertificateService = encryptionCertificateService;
        this.ctxControl = ctxControl;
        this.metricFactory = metricFactory;
        this.contextParser = contextParser;
        this.smtpMigrationService = smtpMigrationService;
        // With false the chain starts empty, and the caller supplies every handler through add or
        // addAll.
        if (addDefault) {
            this.addAll(initDefaultHandlers());
        }
    }

    /**
     * Fügt die übergebenen Hooks hinzu und verdrahtet anschließend die erweiterbaren Handler.
     */
    public FdSMTPProtocolHandlerChain(MetricFactory metricFactory,
                                      CallerContextParser contextParser, EncryptionCertificateService encryptionCertificateService,
                                      ContextControl ctxControl, Hook... hooks) throws WiringException {
        this(metricFactory, true, contextParser, encryptionCertificateService, ctxControl, null);
        // Each hook goes through the overridden add, so an AuthHook among them makes checkForAuth
        // insert the AUTH command handler first.
        for (Hook hook : hooks) {
            this.add(hook);
        }
        // Wiring runs only after the defaults and all hooks are in the chain, so the extensible
        // handlers are connected to every hook passed here. No other constructor calls it, which
        // leaves the wiring to the caller.
        wireExtensibleHandlers();
    }


    /**
     * Initialisiert und gibt eine Liste mit den Standard ProtocolHandlern zurück
     *
     * @return list the list with all default Hooks
     */
    protected List<ProtocolHandler> initDefaultHandlers() {

        // List order is the order in which the handlers are added to the chain through addAll.
        List<ProtocolHandler> defaultHandlers = new ArrayList<>();

        defaultHandlers.add(new CommandDispatcher());

        // EXPN
        defaultHandlers.add(new ExpnCmdHandler() {

            // Rethrowing the caught Throwable compiles because the try block throws only unchecked
            // exceptions. The caller therefore sees the parent's exception unchanged. The same
            // pattern repeats in the wrappers below.
            public Response onCommand(SMTPSession session, Request request) {
                logCommand("EXPN");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "EXPN Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        // EHLO
        defaultHandlers.add(new EhloHandler(metricFactory) {

            // Uses the project's own EhloHandler instead of the James one. The logging and rethrow
            // wrapper is the same as for EXPN.
            public Response onCommand(SMTPSession session, Request request) {
                logCommand("EHLO");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "EHLO Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        // HELO
        defaultHandlers.add(new HeloCmdHandler(metricFactory) {

            public Response onCommand(SMTPSession session, Request request) {
                logCommand("HELO");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "HELO Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        // HELP
        defaultHandlers.add(new HelpCmdHandler() {

            public Response onCommand(SMTPSession session, Request request) {
                logCommand("HELP");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "HELP Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        // MAIL
        defaultHandlers.add(new MailHandler(metricFactory) {

            // The project's MailHandler takes the metric factory. Only logging is added here.
            public Response onCommand(SMTPSession session, Request request) {
                logCommand("MAIL");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "MAIL Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        // NOOP
        defaultHandlers.add(new SmtpNoopHandler() {

            public Response onCommand(SMTPSession session, Request request) {
                logCommand("NOOP");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "NOOP Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        // QUIT
        defaultHandlers.add(new QuitCmdHandler(metricFactory) {

            public Response onCommand(SMTPSession session, Request request) {
                logCommand("QUIT");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "QUIT Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        // RCPT
        defaultHandlers.add(new RcptHandler(metricFactory, ctxControl, encryptionCertificateService) {

            // The project's RcptHandler also receives the CDI context control and the encryption
            // certificate service stored by the constructor.
            public Response onCommand(SMTPSession session, Request request) {
                logCommand("RCPT");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "RCPT Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        // RSET
        defaultHandlers.add(new RsetHandler() {

            // The project's RsetHandler is wrapped the same way, without extra arguments.
            public Response onCommand(SMTPSession session, Request request) {
                logCommand("RSET");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "RSET Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        // VRFY
        defaultHandlers.add(new VrfyCmdHandler() {

            public Response onCommand(SMTPSession session, Request request) {
                logCommand("VRFY");
                try {
                    return super.onCommand(session, request);
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "VRFY Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });

        defaultHandlers.add(new DataCmdHandler(metricFactory) {

            public Response onCommand(SMTPSession session, Request request) {
                logCommand("DATA");
                try {
                    // The parent call still runs, and any exception from it is rethrown below. A
                    // non-354 response from it is passed on; otherwise the client receives 354
                    // with this fixed text.
                    Response response = super.onCommand(session, request);
                    // Only the return code string is compared, so any 354 from the parent is
                    // replaced whatever its text.
                    if (!"354".equals(response.getRetCode())) {
                        return response;
                    }
                    return new SMTPResponse("354", "Start mail input; end with <CRLF>.<CRLF>").immutable();
                } catch (Throwable ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "DATA Kommando fehlgeschlagen");
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    throw ex;
                }
            }

        });


        // This handler and the data-line handlers below are added without a logging wrapper, so
        // they write no command log entry.
        defaultHandlers.add(new MailSizeEsmtpExtension());

        // Catche Rcpts von postmaster
        defaultHandlers.add(new PostmasterAbuseRcptHook());

        // The received-header filter is placed ahead of DataLineMessageHookHandler in the list.
        defaultHandlers.add(new ReceivedDataLineFilter());
        defaultHandlers.add(new DataLineMessageHookHandler());

        //STARTTLS
        defaultHandlers.add(new StartTlsCmdHandler() {

            @Override
            public Response onCommand(SMTPSession session, Request request) {
                logCommand("STARTTLS");
                // The parent is never called, so this handler never starts TLS. Every STARTTLS
                // gets a 500 reply whose text begins with the permanent status built by DSNStatus.
                return new SMTPResponse("500", DSNStatus.getStatus(DSNStatus.PERMANENT, "5.1")
                        + " Command STARTTLS unrecognized.").immutable();
            }


        });


        // Acts as the catch-all for commands that no handler above registers. It carries no
        // logging wrapper.
        defaultHandlers.add(new UnknownCmdHandler(metricFactory));

        // SMTP RESULTLOGGER
        defaultHandlers.add(new CommandHandlerResultLogger());

        // SMTP CONNECT- und DISCONNECT-Handler
        defaultHandlers.add(new SmtpConnectHandler());
        // Verbindungsende
        defaultHandlers.add(new SmtpDisconnectHandler());

        return defaultHandlers;
    }

    /**
     * Finde auch, falls erweiterbar, die Auth-aware Handlers.
     */
    private synchronized boolean checkForAuth(ProtocolHandler handler) {
        // Runs before the AuthHook test, so adding any handler to a read-only chain throws
        // UnsupportedOperationException. That includes handlers that are not AuthHooks.
        if (this.isReadyOnly()) {
            throw new UnsupportedOperationException("Read-Only");
        }
        // The handler is AuthHook aware so only add it to the chain if we don't have a AuthCmdHandler in the chain yet
        if (handler instanceof AuthHook) {
            // If any extensible handler already lists AuthHook among its marker interfaces, no
            // second AUTH handler is created. For example, a second AuthHook added after the first
            // one's AUTH handler returns true here.
            List<ExtensibleHandler> handlers = getHandlers(ExtensibleHandler.class);
            for (ExtensibleHandler h : handlers) {
                if (h.getMarkerInterfaces().contains(AuthHook.class)) {
                    return true;
                }
            }

            // Goes through this class's add, so checkForAuth runs again for the new AUTH handler.
            // The synchronized lock is reentrant, so this does not block. The AUTH handler is
            // appended before the AuthHook handler that triggered it.
            if (!this.add(new SMTPAuthCmdHandler(contextParser, smtpMigrationService) {

                @Override
                public Response onCommand(SMTPSession session, Request request) {
                    logCommand("AUTH");
                    try {
                        return super.onCommand(session, request);
                    } catch (Throwable ex) {
                        LogTool.logOperation(LogTool.LogSeverity.ERROR, "AUTH Kommando fehlgeschlagen");
                        LOG.error(ExceptionUtils.getStackTrace(ex));
                        throw ex;
                    }
                }

            })) {
                // False only when adding the AUTH handler itself failed. Handlers that are not
                // AuthHooks always yield true.
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean add(ProtocolHandler handler) {
        // The handler is added whatever checkForAuth returns. Any AUTH handler it inserted ends up
        // ahead of this handler.
        this.checkForAuth(handler);
        return super.add(handler);
    }


    @Override
    public boolean addAll(Collection<? extends ProtocolHandler> c) {
        // allMatch stops at the first false, and then super.addAll is skipped. AUTH handlers
        // already inserted for earlier elements stay in the chain. An empty collection passes
        // straight to super.addAll.
        return c.stream().allMatch(this::checkForAuth) && super.addAll(c);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(int index, Collection<? extends ProtocolHandler> c) {
        // The collection goes in at index. An AUTH handler inserted by checkForAuth is appended
        // through add instead, so it can end up after the collection.
        return c.stream().allMatch(this::checkForAuth) && super.addAll(index, c);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void add(int index, ProtocolHandler element) {
        // The return value is ignored here as well. An inserted AUTH handler is appended at the
        // end, while this element goes in at index.
        this.checkForAuth(element);
        super.add(index, element);
    }


    /**
     * Shared by every wrapper above. It writes one INFO entry per handled command, before the
     * parent handler runs.
     */
    private static void logCommand(String command) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite SMTP-Kommando " + command);
    }
}
