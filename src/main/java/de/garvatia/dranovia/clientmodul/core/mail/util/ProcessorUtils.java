/*
 * Decides whether a message processor may proceed after an integrity check: the flag overrides it,
 * otherwise the "integrityCheckResult" parameter must hold only VALID codes.
 */
package de.garvatia.dranovia.clientmodul.core.mail.util;

import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.verification.IntegrityCheckResult;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Utility methods for message processors.
 *
 */
public class ProcessorUtils {

  public static boolean integrityCheckHeaderValid(boolean sendMailInCaseOfSignatureError,
                                                  MessageProcessorParameter parameters) {
    var integrityCheckResultCodes = parameters.getParameter("integrityCheckResult", IntegrityCheckResult[].class);

    // noneMatch of "not VALID" means every code is VALID, so an empty array passes, while a
    // missing (null) parameter fails unless the flag is set.
    return sendMailInCaseOfSignatureError
        || (integrityCheckResultCodes != null && Arrays.stream(integrityCheckResultCodes)
        .noneMatch(Predicate.not(result -> result == IntegrityCheckResult.VALID)));
  }
}
