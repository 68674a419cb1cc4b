/*
 * Supplies the service's process name, typed config values with defaults, and the TaskFactory used
 * to build requests.
 */
package com.soltefen.mobile.agent;

public interface ServiceConfig
{
    String getProcessName();
    boolean runsInSeparateProcess();

    <T> T getConfigValue(String key);

    SoltefenService.TaskFactory<?> createTaskFactory();

    Object getConfigValueOrDefault(Object defaultValue, String key);

    <T> void putConfigValue(String key, T value);
}
