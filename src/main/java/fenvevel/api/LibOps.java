package fenvevel.api;

/**
 * Named by Formatter's loggers only.
 */
public class LibOps {
}
