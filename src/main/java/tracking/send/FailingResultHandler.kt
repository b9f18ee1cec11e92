package tracking.send

// Always fails: a null argument is rejected and any other value has the wrong type.
val FailingResultHandler: (Any?) -> Nothing = {
    if (it == null) throw NullPointerException("it")
    throw ClassCastException()
}
