/*
 * Holds one beta-map feedback entry as nullable text fields: the user's response plus platform,
 * app version, OS version, device and timestamp, which the database handler fills in and writes as
 * a child value.
 */
package uk.co.teldera.isubway.beta

import java.io.Serializable

class BetaFeedback : Serializable {
    var response: String? = null
    var platform: String? = null
    var appVersion: String? = null
    var osVersion: String? = null
    var device: String? = null
    var timestamp: String? = null

    constructor() {}

    /**
     * Every parameter defaults to null, so named arguments can set any subset of fields.
     */
    constructor(
        response: String? = null,
        platform: String? = null,
        appVersion: String? = null,
        osVersion: String? = null,
        device: String? = null,
        timestamp: String? = null
    ) {
        this.response = response
        this.platform = platform
        this.appVersion = appVersion
        this.osVersion = osVersion
        this.device = device
        this.timestamp = timestamp
    }
}
