// Stand-in for the Mapbox Maps SDK's style sources (a renderer's SDK): a source is its id, type and
// the properties it was given.
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

abstract class Source(val sourceId: String, type: String) {
  val properties = linkedMapOf<String, Any?>("type" to type)
}

fun Style.addSource(source: Source) {
  require(!styleSourceExists(source.sourceId)) { "Source ${source.sourceId} already exists" }
  sources[source.sourceId] = LinkedHashMap(source.properties)
}
