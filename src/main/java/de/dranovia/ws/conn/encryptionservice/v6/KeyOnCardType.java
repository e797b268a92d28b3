/*
 * Points to a private key on a card by the card's handle, the key's algorithm and its reference.
 * It is used as DecryptDocument's PrivateKeyOnCard.
 */
package de.dranovia.ws.conn.encryptionservice.v6;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyOnCardType", propOrder = {
        "cardHandle",
        "crypt",
        "keyReference"
})
public class KeyOnCardType {

    // CardHandle is written in the ConnectorCommon namespace, while Crypt and KeyReference take
    // this package's EncryptionService default.
    @XmlElement(name = "CardHandle", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String cardHandle;
    // RSA or ECC: the algorithm of the key to use.
    @XmlElement(name = "Crypt")
    protected String crypt;
    // The key on the card, e.g. C.ENC.
    @XmlElement(name = "KeyReference", required = true)
    protected String keyReference;

    public String getCardHandle() {
        return cardHandle;
    }

    public void setCardHandle(String value) {
        this.cardHandle = value;
    }

    // Null when Crypt was not set, since that element is optional; a null value omits it on
    // output.
    public String getCrypt() {
        return crypt;
    }

    public void setCrypt(String value) {
        this.crypt = value;
    }

    public String getKeyReference() {
        return keyReference;
    }

    public void setKeyReference(String value) {
        this.keyReference = value;
    }

}
