package de.garvatia.dranovia.clientmodul.core.crypto;

/**
 * Ereignis, das ausgelöst wird, um den VZD-Cache zurückzusetzen.
 * Dieses Ereignis kann von anderen Komponenten gefeuert werden, um eine Löschung des Cache zu initiieren.
 */
public class ResetVzdCacheEvent {
    // Keine speziellen Daten erforderlich für dieses Event.
}
