package cn.qualazo.logto

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The configuration initialize receives from JavaScript. Missing strings stay blank, so
 * initialize refuses them.
 */
class LogtoNativeConfigRecord : Record {
  @Field
  var endpoint: String = ""

  @Field
  var appId: String = ""

  @Field
  var redirectUri: String = ""

  @Field
  var resources: List<String> = emptyList()

  @Field
  var scopes: List<String> = emptyList()

  @Field
  var sharedCredentialStorage: Boolean = false

  @Field
  var loadLegacyCredentials: Boolean = false
}
