// Stand-in for the VK push SDK's com.vk.push.common.analytics.AnalyticsCallback, which Maven does
// not serve here: the app-supplied receiver of the SDK's analytics events (the app's push code
// only passes it along).
package com.vk.push.common.analytics

interface AnalyticsCallback
