package app.constraints

import controllers.WorkConstraintController

/** Maps a constraint controller to the simple name of its class. */
public object ClassNameMapper : (WorkConstraintController) -> String {
    /**
     * The name has no package part, and an anonymous controller class yields an empty name.
     */
    public override fun invoke(it: WorkConstraintController): String = it.javaClass.simpleName
}
