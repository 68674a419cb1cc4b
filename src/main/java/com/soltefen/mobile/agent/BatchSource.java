/*
 * Empty marker interface with no members.
 */
package com.soltefen.mobile.agent;

public interface BatchSource {}
