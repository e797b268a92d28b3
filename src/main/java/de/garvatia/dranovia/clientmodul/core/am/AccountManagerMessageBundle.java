/*
 * Declares typed accessors for the account manager's error texts. DeltaSpike implements the
 * interface at runtime and resolves each {key} template from the "accountmanagermessages" message
 * source, so callers get the localized text by calling a method.
 */
package de.garvatia.dranovia.clientmodul.core.am;

import org.apache.deltaspike.core.api.message.MessageBundle;
import org.apache.deltaspike.core.api.message.MessageContextConfig;
import org.apache.deltaspike.core.api.message.MessageTemplate;

/**
 * Message bundle for the account manager component.
 */
@MessageBundle
@MessageContextConfig(messageSource = "accountmanagermessages")
public interface AccountManagerMessageBundle {

    /**
     * This is the only template that takes an argument; the body passed in is available to the
     * resolved text, while every other message is fixed.
     */
    @MessageTemplate("{error.am.account.bad_request}")
    String kimAmAccountBadRequest(String body);

    @MessageTemplate("{error.am.account.unauthorized}")
    String kimAmAccountUnauthorized();

    @MessageTemplate("{error.am.account.forbidden}")
    String kimAmAccountForbidden();

    @MessageTemplate("{error.am.account.conflict}")
    String kimAmAccountConflict();

    @MessageTemplate("{error.am.account.not_found}")
    String kimAmAccountNotFound();

    @MessageTemplate("{error.am.account.policy_not_fulfilled}")
    String kimAmAccountPolicyNotFulfilled();

    @MessageTemplate("{error.am.account.unprocessable}")
    String kimAmAccountUnprocessable();

    @MessageTemplate("{error.am.account.bad_gateway}")
    String kimAmAccountBadGateway();

    /**
     * Resolves to a different key than kimAmAccountRequestTimeout, so a failed connection setup
     * and a timed-out request report different texts.
     */
    @MessageTemplate("{error.am.account.connectiontimeout}")
    String kimAmAccountConnectionTimeout();

    @MessageTemplate("{error.am.account.internal_server_error}")
    String kimAmAccountInternalServerError();

    @MessageTemplate("{error.am.account.certificate_not_found}")
    String kimAmFDCertificateNotFound();

    /**
     * Uses the error.am.service_information prefix rather than error.am.account, so its text lives
     * in a separate group of the bundle.
     */
    @MessageTemplate("{error.am.service_information.not_found}")
    String kimAmServiceInformationNotFound();

    @MessageTemplate("{error.am.account.timeout}")
    String kimAmAccountRequestTimeout();

    @MessageTemplate("{error.am.account.unknown}")
    String kimAmAccountUnknownError();

    /**
     * Uses the error.am.internal prefix, separating this internal lookup failure from errors
     * reported for an account.
     */
    @MessageTemplate("{error.am.internal.service_not_found}")
    String kimInternalAmServiceNotFound();

    @MessageTemplate("{error.am.account.invalid_otp}")
    String kimAmAccountInvalidOTP();

    /**
     * Together with the next method, this splits registration failures into a DNS lookup problem
     * and a missing directory.
     */
    @MessageTemplate("{error.am.account.registration.dnslookup}")
    String kimAmAccountErrorRegistrationDnsLookup();

    @MessageTemplate("{error.am.account.registration.directorynotfound}")
    String kimAmAccountErrorRegistrationDirectoryNotFound();
}
