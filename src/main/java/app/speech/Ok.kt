package app.speech

/** Clean finish: the text to insert. */
internal typealias Ok = OkText
