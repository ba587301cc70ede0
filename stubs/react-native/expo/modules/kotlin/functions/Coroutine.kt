// Stand-in for Expo's Coroutine async functions: the name modules import. The forms themselves
// are AsyncFunctionBuilder's member (no arguments) and ModuleDefinitionBuilder's member extensions
// (with arguments), so they resolve with the import and without it.
package expo.modules.kotlin.functions

object Coroutine
