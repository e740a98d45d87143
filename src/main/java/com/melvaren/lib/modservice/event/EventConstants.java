package com.melvaren.lib.modservice.event;

/**
 * 事件配置
 */
public final class EventConstants {
}
