package com.vk.push.clientsdk;

/**
 * This class allows using of default vk-push-client-sdk resources
 */
public final class R {

    /**
     * This class allows using of default vk-push-client-sdk string resources
     */
    public static final class string {
        public static final int vkpns_default_notification_channel_name = ru.rustore.sdk.pushclient.R.string.vkpns_default_notification_channel_name;
    }

    /**
     * This class allows using of default vk-push-client-sdk drawable resources
     */
    public static final class drawable {
        public static final int vkpns_default_notification_icon = ru.rustore.sdk.pushclient.R.drawable.vkpns_default_notification_icon;
    }

}
