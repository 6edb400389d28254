package app.viewmodel.extras

/**
 * A [CreationExtras] that starts with a copy of the values of [initialExtras].
 */
class MutableCreationExtras(initialExtras: CreationExtras = EmptyCreationExtras) :
    CreationExtras() {
    init {
        // Entries are copied once at construction; later additions to initialExtras are not seen
        // here.
        extras.putAll(initialExtras.extras)
    }
}
