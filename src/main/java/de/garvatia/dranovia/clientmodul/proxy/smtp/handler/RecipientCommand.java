/*
 * Holds a recipient's mail address together with the command text recorded for it; both are set
 * once by the constructor and only read afterwards.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

public class RecipientCommand {

    private String receiverMail;
    private String command;

    public RecipientCommand(String receiverMail, String command) {
        this.receiverMail = receiverMail;
        this.command = command;
    }

    public String getReceiverMail() {
        return receiverMail;
    }

    public String getCommand() {
        return command;
    }

}
