/*
 * Copies username, password, dataTimeToLive and kimVersion from a SetAccountRequest into a new
 * Account or a new AccountUpdate. Both methods set the same four fields in the same way, and any
 * other property of the target keeps its default from the constructor. A null request throws
 * NullPointerException.
 */
package de.garvatia.dranovia.clientmodul.web.api.mapper;

import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountUpdate;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.Account;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.SetAccountRequest;

public class AdmAccountMapper {
    public static Account mapSetAccountRequestToAccount(SetAccountRequest request){
        var acc = new Account();
        acc.setUsername(request.getUsername());
        acc.setPassword(request.getPassword());
        acc.setDataTimeToLive(request.getDataTimeToLive());
        acc.setKimVersion(request.getKimVersion());
        return acc;
    }

    public static AccountUpdate mapSetAccountRequestToAccountUpdate(SetAccountRequest request){
        var acc = new AccountUpdate();
        acc.setUsername(request.getUsername());
        acc.setPassword(request.getPassword());
        acc.setDataTimeToLive(request.getDataTimeToLive());
        acc.setKimVersion(request.getKimVersion());
        return acc;
    }
}
