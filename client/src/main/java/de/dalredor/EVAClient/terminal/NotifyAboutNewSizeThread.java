/*
 * Declares a Thread subclass that adds no fields or methods.
 */
package de.dalredor.EVAClient.terminal;

public class NotifyAboutNewSizeThread extends Thread {
}
