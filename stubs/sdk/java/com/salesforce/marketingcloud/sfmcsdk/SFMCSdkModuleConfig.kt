// Stand-in for the marketing push SDK's module configuration (holds the push module's configuration).
package com.salesforce.marketingcloud.sfmcsdk

import com.salesforce.marketingcloud.MarketingCloudConfig

class SFMCSdkModuleConfig private constructor(val pushModuleConfig: MarketingCloudConfig?) {

    class Builder {
        @set:JvmName("assignPushModuleConfig")
        var pushModuleConfig: MarketingCloudConfig? = null

        fun setPushModuleConfig(config: MarketingCloudConfig) = apply { pushModuleConfig = config }

        fun build() = SFMCSdkModuleConfig(pushModuleConfig)
    }

    companion object {
        @JvmStatic
        fun build(block: Builder.() -> Unit) = Builder().apply(block).build()
    }
}
