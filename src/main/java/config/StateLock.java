package config;

/**
 * A flag and monitor that a waiter sleeps on until the state reply it asked for arrives.
 */
public class StateLock {

    public boolean enabled;
}
