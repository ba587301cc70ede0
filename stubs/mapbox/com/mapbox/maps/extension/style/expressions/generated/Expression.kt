// Stand-in for the Mapbox Maps SDK's style expressions: kept as the expression's JSON-like list.
package com.mapbox.maps.extension.style.expressions.generated

class Expression private constructor(val contents: Any?) {
  companion object {
    private fun of(operator: String, vararg arguments: Any?) = Expression(listOf(operator) + arguments.map { (it as? Expression)?.contents ?: it })

    fun all(vararg expressions: Expression) = of("all", *expressions)

    fun not(expression: Expression) = of("!", expression)

    fun has(key: String) = of("has", key)

    fun neq(left: Expression, right: Expression) = of("!=", left, right)

    fun get(key: String) = of("get", key)

    fun literal(value: String) = Expression(value)

    fun literal(value: Double) = Expression(value)

    fun coalesce(vararg expressions: Expression) = of("coalesce", *expressions)
  }
}
