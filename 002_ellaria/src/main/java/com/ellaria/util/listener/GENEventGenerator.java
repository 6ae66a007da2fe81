/*
 * Relays installer and unzip events to a set of listeners. The generator itself implements
 * GenListenerIfc, so it can be given to any code that reports events. It forwards each callback
 * unchanged to every listener in its set. Listeners are registered and removed through the
 * synchronized add and remove methods. The five broadcast methods walk the set with no extra
 * logic.
 */
package com.ellaria.util.listener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;

/********************************************************************************************************************************************
 * Will receive all events from GEN Util routines and broadcast them to all its listeners.
 *******************************************************************************************************************************************
 */
public class GENEventGenerator
   implements GenListenerIfc
{
  
  /**
   * Set of registered listeners.
   */
  protected HashSet<GenListenerIfc> listenersHash = new HashSet<GenListenerIfc>();

  // Add listener to the set.
  public synchronized void addListener(GenListenerIfc listener)
  {
    // Null is ignored, so the broadcast loops never call a method on a null listener.
    if (listener == null)
      return;

    // HashSet.add keeps an existing equal element and drops the new one. Removing first makes the
    // set hold the instance just passed, while still keeping one entry per equal listener.
    removeListener(listener);
    listenersHash.add(listener);
  }

  // Remove listener from set.
  public synchronized void removeListener(GenListenerIfc listener)
  {
    if (listener == null)
      return;

    listenersHash.remove(listener);
  }

  public void installEvent(GenEventObject pEvt)
  {
    // Delivery order follows HashSet iteration order, not the order in which listeners were
    // registered.
    Iterator<GenListenerIfc> listeners = listenersHash.iterator();
    while (listeners.hasNext())
      listeners.next().installEvent(pEvt);
  }

  public void fileUnzipped(String pDestination, ZipEntry pZipEntry)
  {
    Iterator<GenListenerIfc> listeners = listenersHash.iterator();
    while (listeners.hasNext())
    {
      listeners.next().fileUnzipped(pDestination, pZipEntry);
    }
  }

  public void numberOfFiles(long pNO, String aZipFile)
  {
    Iterator<GenListenerIfc> listeners = listenersHash.iterator();
    while (listeners.hasNext())
    {
      listeners.next().numberOfFiles(pNO, aZipFile);
    }
  }

  @Override
  public void unzipCompleted(long pNo)
  {
    Iterator<GenListenerIfc> listeners = listenersHash.iterator();
    while (listeners.hasNext())
    {
      listeners.next().unzipCompleted(pNo);
    }
  }

  @Override
  public void getUserInput(UserInputEvent pEvt)
  {
    // Every listener receives the same event object. A yes/no response set by one listener is
    // therefore seen by later listeners and by the caller once this method returns.
    Iterator<GenListenerIfc> listeners = listenersHash.iterator();
    while (listeners.hasNext())
    {
      listeners.next().getUserInput(pEvt);
    }
  }
}
