package de.garvatia.dranovia.clientmodul.web.api.mapper;

import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.OutOfOfficeNotification;
import de.garvatia.dranovia.clientmodul.web.api.controller.dto.OutOfOffice;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

public class OutOfOfficeMapper {
    public static OutOfOffice mapToDTO(de.garvatia.dranovia.clientmodul.core.am.account.model.OutOfOffice outOfOffice){
        // Both overloads map the same four fields and differ only in source type.
        return new OutOfOffice(offsetDateTimeToDate(outOfOffice.getStartDate()),
                offsetDateTimeToDate(outOfOffice.getEndDate()),
                outOfOffice.getMessage(),
                outOfOffice.getActive());
    }

    public static OutOfOffice mapToDTO(OutOfOfficeNotification outOfOffice){
        return new OutOfOffice(offsetDateTimeToDate(outOfOffice.getStartDate()),
                offsetDateTimeToDate(outOfOffice.getEndDate()),
                outOfOffice.getMessage(),
                outOfOffice.getActive());
    }

    public static de.garvatia.dranovia.clientmodul.core.am.account.model.OutOfOffice mapToAccountManager(OutOfOffice outOfOfficeParam){
        var outOfOffice = new de.garvatia.dranovia.clientmodul.core.am.account.model.OutOfOffice();
        outOfOffice.setActive(outOfOfficeParam.getActive());
        outOfOffice.setEndDate(dateToOffsetDateTime(outOfOfficeParam.getEndDate()));
        outOfOffice.setStartDate(dateToOffsetDateTime(outOfOfficeParam.getStartDate()));
        outOfOffice.setMessage(outOfOfficeParam.getMessage());
        return outOfOffice;
    }

    private static Date offsetDateTimeToDate(OffsetDateTime date){
        if(date == null)
            return null;
        // Shifts to a fixed +02:00 offset, then expresses the same instant in the system default
        // zone. For example, 10:00Z becomes 12:00+02:00, and on a UTC system that yields 10:00Z.
        ZonedDateTime zdt = date.withOffsetSameInstant(ZoneOffset.of("+02:00"))
                .toZonedDateTime()
                .withZoneSameInstant(ZoneOffset.systemDefault());
        return Date.from(zdt.toInstant());
    }

    private static OffsetDateTime dateToOffsetDateTime(Date date){
        if(date == null)
            return null;
        // Keeps the instant and only expresses it at +02:00, so 10:00Z becomes 12:00+02:00. A trip
        // through both converters returns the same instant.
        return date
                .toInstant()
                .atOffset(ZoneOffset.of("+02:00"));
    }
}
