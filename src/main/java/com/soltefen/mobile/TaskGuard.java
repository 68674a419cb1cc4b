package com.soltefen.mobile;

/**
 * The guard an event queue holds for its locked sections.
 */
public final class TaskGuard implements TaskRegistrar.Guard {
}
