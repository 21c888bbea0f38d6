// Stand-in for the Capacitor host (not the real library): the state of a permission alias.
package com.getcapacitor;

/**
 * Capacitor's enum also has PROMPT_WITH_RATIONALE, which this stub lacks.
 */
public enum PermissionState { GRANTED, DENIED, PROMPT }
