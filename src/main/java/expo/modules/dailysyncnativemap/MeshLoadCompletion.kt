/*
 * Binds a build revision, ready callback and mesh generation so a later ready flag reaches
 * view.onMeshLoaded with them.
 */
package expo.modules.dailysyncnativemap

class MeshLoadCompletion(
  val view: DailySyncNativeMapView,
  val buildRevision: Long,
  val onReady: ((Boolean) -> Any?)?,
  val meshGeneration: Long,
) : (Boolean) -> Unit {
  override fun invoke(ready: Boolean) = view.onMeshLoaded(buildRevision, onReady, meshGeneration, ready)
}
