/*
 * Implements ConsentListener while declaring no members of its own.
 */
package app.listeners;

import callbacks.ConsentListener;

public class EmptyConsentListener implements ConsentListener
{
}
