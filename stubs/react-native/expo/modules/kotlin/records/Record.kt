// Stand-in for Expo's records: a class whose @Field properties the host fills from a JavaScript
// object.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
