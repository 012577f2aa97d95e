package com.taltara.common.health;

/**
 * A check that a service runs once at startup; it throws when the service cannot work.
 */
public interface StartupCheck {

    void startupCheck();

}
