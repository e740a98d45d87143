/*
 * Declares no members, so it holds no state and does nothing.
 */
package com.melvaren.lib.modservice.event;

public class EventBusHolder {
}
