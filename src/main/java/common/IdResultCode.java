package common;

/**
 * How an id lookup ended: NOT_ERR with a value, NOT_INIT before init, NOT_GOT before the provider
 * answered, INIT_ERR when the provider answered without one.
 */
public enum IdResultCode {
    NOT_ERR,
    NOT_INIT,
    NOT_GOT,
    INIT_ERR
}
