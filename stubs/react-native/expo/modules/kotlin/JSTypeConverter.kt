// Part of the Expo module runtime stand-in: converts JavaScript values (null, numbers, strings,
// booleans, arrays as lists, objects as maps, enum names, shared object references) to the Kotlin
// types a function or record declares, and results back (records and shared objects).
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.sharedobjects.SharedObject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KType
import kotlin.reflect.javaType

object JSTypeConverter {
  @OptIn(ExperimentalStdlibApi::class)
  fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_NULL_ARGUMENT", "Cannot assign null to a non-optional $type", null)
    }
    return convert(value, type.javaType)
  }

  private fun convert(value: Any?, type: Type): Any? {
    if (value == null) return null
    val raw = (if (type is ParameterizedType) type.rawType else type) as Class<*>
    val args = (type as? ParameterizedType)?.actualTypeArguments.orEmpty()
    return when {
      raw == String::class.java -> value as? String ?: fail(value, raw)
      raw == Double::class.java || raw == java.lang.Double::class.java -> number(value, raw).toDouble()
      raw == Float::class.java || raw == java.lang.Float::class.java -> number(value, raw).toFloat()
      raw == Int::class.java || raw == java.lang.Integer::class.java -> number(value, raw).toInt()
      raw == Boolean::class.java || raw == java.lang.Boolean::class.java -> value as? Boolean ?: fail(value, raw)
      List::class.java.isAssignableFrom(raw) -> (value as? List<*> ?: fail(value, raw)).map { convert(it, args[0]) }
      Map::class.java.isAssignableFrom(raw) ->
        (value as? Map<*, *> ?: fail(value, raw)).mapValues { (_, item) -> convert(item, args[1]) }
      Record::class.java.isAssignableFrom(raw) -> record(value as? Map<*, *> ?: fail(value, raw), raw)
      SharedObject::class.java.isAssignableFrom(raw) ->
        ((value as? Map<*, *>)?.get("sharedObjectId") as? Number)?.let { SharedObject.find(it.toInt()) }
          ?.takeIf(raw::isInstance) ?: fail(value, raw)
      raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name.equals(value.toString(), ignoreCase = true) } ?: fail(value, raw)
      raw == Any::class.java -> value
      else -> fail(value, raw)
    }
  }

  /** A function's result as JavaScript sees it. */
  fun toJS(value: Any?): Any? = when (value) {
    is SharedObject -> mapOf("sharedObjectId" to SharedObject.idOf(value))
    is Record -> value.javaClass.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }
      .associate { field -> field.isAccessible = true; field.name to toJS(field.get(value)) }
    is Enum<*> -> value.name
    is Map<*, *> -> value.mapValues { toJS(it.value) }
    is Iterable<*> -> value.map(::toJS)
    else -> value
  }

  private fun number(value: Any, type: Class<*>): Number = value as? Number ?: fail(value, type)

  private fun record(value: Map<*, *>, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }.forEach { field ->
      val item = value[field.name] ?: return@forEach
      field.isAccessible = true
      field.set(record, convert(item, field.genericType))
    }
    return record
  }

  private fun fail(value: Any, type: Class<*>): Nothing =
    throw CodedException("ERR_ARGUMENT_CAST", "Cannot cast '$value' to ${type.simpleName}", null)
}
