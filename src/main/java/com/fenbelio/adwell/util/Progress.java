/*
 * Lifecycle states that ProgressManager.updateProgress turns into dialogs.
 */
package com.fenbelio.adwell.util;

public class Progress
{
    public enum State { NOT_STARTED, IN_PROGRESS, COMPLETE, FAILED }
}
