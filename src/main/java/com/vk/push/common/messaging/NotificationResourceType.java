/*
 * Four constants distinguishing kinds of notification resource.
 */
package com.vk.push.common.messaging;

public enum NotificationResourceType {
    MANIFEST,
    DEFAULT_SDK,
    PAYLOAD,
    STUB
}
