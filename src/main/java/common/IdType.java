package common;

/**
 * Where a cuid came from. The name is what gets stored and read back.
 */
public enum IdType {
    NULL,
    GAID,
    UUID
}
