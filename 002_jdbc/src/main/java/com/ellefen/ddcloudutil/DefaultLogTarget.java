package com.ellefen.ddcloudutil;

/**
 * The log target that leaves records to the handlers configured for java.util.logging.
 */
public class DefaultLogTarget {
}
