package expo.modules.dailysyncnativemap

class DailySyncNativeMapViewExternalSyntheticLambda18(
  val view: DailySyncNativeMapView,
  val firstStamp: Long,
  val callback: Function1<Any?, Any?>,
  val secondStamp: Long,
) : Function1<Any?, Any?> {
  /**
   * The argument is cast to Boolean; null or any other type throws here.
   */
  override fun invoke(p1: Any?): Any? = this.view.onMeshLoaded(this.firstStamp, this.callback, this.secondStamp, p1 as Boolean)
}
