package nortetor.app.view.photo

/** The screen path the photo flow builds up before it is sent as one screen view. */
object PhotoAnalyticsScreen {
    var screenName: String = ""
}
