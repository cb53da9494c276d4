/*
 * Names the lifecycle states an activity can be in.
 */
package com.galletor.galletor;

public enum ActivityLifeCycleState
{
    RESUMED, CREATED, DESTROYED, STARTED, PAUSED, STOPPED
}
