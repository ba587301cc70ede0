// Stand-in for Expo's common exceptions.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : CodedException("The React context has been lost")
}
