package I5

/** An action that takes no arguments. */
fun interface NoArgAction {
    operator fun invoke()
}
