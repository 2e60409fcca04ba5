package com.ralvevio.allin;

/** Counts in-flight forwards; recovery can only begin when none are active, and then blocks new ones. */
final class ForwardRequestGate {
  private int active;
  private boolean draining;

  synchronized boolean enter() {
    if (draining) return false;
    active++;
    return true;
  }

  synchronized void leave() {
    // An unmatched leave never takes the count below zero.
    if (active > 0) active--;
  }

  synchronized int active() {
    return active;
  }

  synchronized boolean beginRecovery() {
    if (draining || active != 0) return false;
    // Draining is never cleared, so enter refuses from now on.
    draining = true;
    return true;
  }
}
